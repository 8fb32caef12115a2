/*
 * Sends JSON POST requests to a license-key endpoint to activate, validate and deactivate keys.
 * Each public method builds a string map that always carries the key and organizationID, then
 * hands it to post. post appends the action name to baseURL, runs the request through
 * Http.execute, and turns any non-2xx status into a PolarLicenseError. activate and validate then
 * read fields from the returned JSONObject, and a missing required field becomes
 * BadServerResponse.
 */
package com.ixnora.voicewriter.service

import com.ixnora.voicewriter.core.Http
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client for Polar's customer-portal license-key API: activates, validates and
 * deactivates keys for the configured organization.
 */
class PolarLicense(
    private val baseURL: String = "https://api.polar.sh/v1/customer-portal/license-keys",
    private val organizationID: String = "YOUR_POLAR_ORGANIZATION_ID",
) {
    /** Register this device against a key and return the activation. */
    suspend fun activate(key: String, label: String): PolarActivation {
        val json = post(
            "activate",
            mapOf("key" to key, "organization_id" to organizationID, "label" to label),
        )
        // getJSONObject and getString throw when a field is absent, and the catch turns that into
        // BadServerResponse; optInt makes the limit 0 when absent, and customerName is null
        // without a customer object.
        return try {
            val license = json.getJSONObject("license_key")
            PolarActivation(
                id = json.getString("id"),
                status = license.getString("status"),
                limitActivations = license.optInt("limit_activations", 0),
                customerName = license.optJSONObject("customer")?.optString("name"),
            )
        } catch (e: Exception) {
            throw PolarLicenseError.BadServerResponse()
        }
    }

    /**
     * Check a key: its status, activation limit and customer name.
     * [activationId] is sent along when given.
     */
    suspend fun validate(key: String, activationId: String?): PolarValidatedKey {
        val body = buildMap {
            put("key", key)
            put("organization_id", organizationID)
            // A null activationId leaves the field out of the payload entirely rather than sending
            // a JSON null.
            if (activationId != null) put("activation_id", activationId)
        }
        val json = post("validate", body)
        return try {
            PolarValidatedKey(
                status = json.getString("status"),
                limitActivations = json.optInt("limit_activations", 0),
                customerName = json.optJSONObject("customer")?.optString("name"),
            )
        } catch (e: Exception) {
            throw PolarLicenseError.BadServerResponse()
        }
    }

    /** Free this device's activation seat. */
    suspend fun deactivate(key: String, activationId: String) {
        // The parsed response is discarded, so any 2xx reply counts as success, even one with a
        // blank body.
        post(
            "deactivate",
            mapOf("key" to key, "organization_id" to organizationID, "activation_id" to activationId),
        )
    }

    private suspend fun post(path: String, body: Map<String, String>): JSONObject {
        val payload = JSONObject().also { obj -> body.forEach { (k, v) -> obj.put(k, v) } }
        val request = Request.Builder()
            .url("$baseURL/$path")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        Http.execute(Http.api, request).use { resp ->
            val raw = resp.body?.string().orEmpty()
            val code = resp.code
            // 403 gives NotPermitted with the server's detail and 404 gives InvalidKey regardless
            // of body; for example, 500 with {"detail":"x"} gives ServerError(500, "x").
            if (code !in 200..299) {
                throw when (code) {
                    403 -> PolarLicenseError.NotPermitted(errorDetail(raw))
                    404 -> PolarLicenseError.InvalidKey()
                    else -> PolarLicenseError.ServerError(resp.code, errorDetail(raw))
                }
            }
            return try {
                // A blank 2xx body yields an empty JSONObject, so a caller that reads required
                // fields then fails with BadServerResponse.
                if (raw.isBlank()) JSONObject() else JSONObject(raw)
            } catch (e: Exception) {
                throw PolarLicenseError.BadServerResponse()
            }
        }
    }

    /**
     * Returns the detail only when the body parses as a JSON object with a non-blank "detail";
     * otherwise it returns null, so the error falls back to its default message.
     */
    private fun errorDetail(raw: String): String? = try {
        JSONObject(raw).optString("detail").takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }
}
