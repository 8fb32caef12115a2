/*
 * Posts a chat-completion request to the endpoint chosen by providerType and returns the trimmed
 * content of the first choice's message. The body holds the model and the messages as role/content
 * objects in list order. The bearer header is added only when the type requires a key and one was
 * given. The request runs through Http.execute on the Http.api client, and a non-200 status, an
 * unparsable body or blank content each ends in LLMException.
 */
package com.ixnora.voicewriter.core

import com.ixnora.voicewriter.model.ChatMessage
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * OpenAI-compatible chat completions (OpenAI, DeepSeek).
 *
 * Endpoints (POST, `Authorization: Bearer <key>`):
 * - OpenAI:   https://api.openai.com/v1/chat/completions
 * - DeepSeek: https://api.deepseek.com/chat/completions
 */
class OpenAICompatibleProvider(override val providerType: ProviderType) : LLMProvider {

    /**
     * This is a getter, so the URL is resolved on every request. Building this class with an
     * unsupported type succeeds, and the IllegalArgumentException appears only when complete is
     * called.
     */
    private val baseURL: String
        get() = when (providerType) {
            ProviderType.OPENAI -> "https://api.openai.com/v1/chat/completions"
            ProviderType.DEEPSEEK -> "https://api.deepseek.com/chat/completions"
            else -> throw IllegalArgumentException(
                "OpenAICompatibleProvider does not support $providerType",
            )
        }

    override suspend fun complete(messages: List<ChatMessage>, model: String?, apiKey: String?): String {
        val body = JSONObject().apply {
            // A null model leaves the field out of the JSON, since org.json removes a key that is
            // put with a null value.
            put("model", model)
            put(
                "messages",
                JSONArray().apply {
                    messages.forEach { msg ->
                        put(JSONObject().put("role", msg.role).put("content", msg.content))
                    }
                },
            )
        }

        val builder = Request.Builder()
            .url(baseURL)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
        // Guard both so a null key never sends a literal "Bearer null" header.
        if (providerType.requiresAPIKey && apiKey != null) {
            builder.header("Authorization", "Bearer $apiKey")
        }

        // The body is read before the status check, and use closes the response on every path.
        // Error messages carry only the status code, never the response text.
        Http.execute(Http.api, builder.build()).use { response ->
            val responseText = response.body?.string() ?: ""
            if (response.code != 200) {
                throw LLMException("LLM API error (${response.code}): request failed")
            }
            // An empty choices array, a missing key or a non-JSON body all land in the catch and
            // become the same error.
            val content = try {
                JSONObject(responseText)
                    .getJSONArray("choices")
                    .getJSONObject(0)
                    .getJSONObject("message")
                    .getString("content")
            } catch (e: Exception) {
                throw LLMException("Invalid response from LLM API")
            }
            if (content.isBlank()) throw LLMException("LLM returned empty response")
            return content.trim()
        }
    }
}
