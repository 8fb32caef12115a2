/*
 * Tracks the app's license status as observable flows, running activation, validation and
 * deactivation through the `license` client and storing key, activation id and last-validation
 * time in SettingsService. activate stores the key and activation id that validate and deactivate
 * later read back; if either is missing they publish Unlicensed without a network call. Each call
 * publishes Validating before it contacts the server. Temporary outages during validate fall back
 * to a three-day offline grace counted from the last successful validation, while definitive
 * failures zero that timestamp.
 */
package com.ixnora.voicewriter.service

import android.os.Build
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object LicenseManager {

    private val license = PolarLicense()
    /**
     * Stays Unknown until one of the three operations publishes a result.
     */
    private val _state = MutableStateFlow<LicenseState>(LicenseState.Unknown)
    val state: StateFlow<LicenseState> = _state
    private val _customerName = MutableStateFlow("")
    val customerName: StateFlow<String> = _customerName
    /**
     * Set true only by the offline grace path; a successful server response and every clearing
     * path reset it.
     */
    private val _isUsingOfflineGrace = MutableStateFlow(false)
    val isUsingOfflineGrace: StateFlow<Boolean> = _isUsingOfflineGrace

    var activationLimit: Int = 0
        private set

    private val deviceName: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}"

    suspend fun activate(key: String) {
        val trimmed = key.trim()
        if (trimmed.isEmpty()) {
            _state.value = LicenseState.Error("License key cannot be empty")
            return
        }

        _state.value = LicenseState.Validating
        try {
            val response = license.activate(trimmed, deviceName)
            // Persisted only after the server call succeeds, so a failed attempt leaves any
            // previously stored key and activation id in place.
            SettingsService.licenseKey = trimmed
            SettingsService.licenseActivationId = response.id
            SettingsService.licenseLastValidatedAt = System.currentTimeMillis()
            _isUsingOfflineGrace.value = false
            activationLimit = response.limitActivations
            _customerName.value = response.customerName ?: ""
            _state.value = LicenseState.Licensed
            Log.info("[LicenseManager] Activated for $deviceName")
        } catch (e: PolarLicenseError.InvalidKey) {
            _state.value = LicenseState.Error("Invalid license key")
        } catch (e: PolarLicenseError.NotPermitted) {
            _state.value = LicenseState.Error(e.detail ?: "Activation limit reached or license not active")
        } catch (e: PolarLicenseError) {
            // This general PolarLicenseError clause must follow the InvalidKey and NotPermitted
            // clauses, or their specific messages would never be reached.
            _state.value = LicenseState.Error(e.message ?: "Server error")
        } catch (e: Exception) {
            _state.value = LicenseState.Error(e.message ?: "Activation failed")
        }
    }

    suspend fun validate() {
        val key = SettingsService.licenseKey
        val activationId = SettingsService.licenseActivationId

        if (key == null || activationId == null) {
            _state.value = LicenseState.Unlicensed
            return
        }

        _state.value = LicenseState.Validating
        try {
            val response = license.validate(key, activationId)
            // "granted" refreshes the grace timestamp, "revoked" maps to Expired, and any other
            // status string becomes Unlicensed; both non-granted branches end the grace window.
            when (response.status) {
                "granted" -> {
                    activationLimit = response.limitActivations
                    _customerName.value = response.customerName ?: ""
                    SettingsService.licenseLastValidatedAt = System.currentTimeMillis()
                    _isUsingOfflineGrace.value = false
                    _state.value = LicenseState.Licensed
                    Log.info("[LicenseManager] License valid")
                }
                "revoked" -> {
                    clearOfflineGraceWindow()
                    _state.value = LicenseState.Expired
                    Log.info("[LicenseManager] License revoked (expired)")
                }
                else -> {
                    clearOfflineGraceWindow()
                    _state.value = LicenseState.Unlicensed
                    Log.info("[LicenseManager] License invalid (${response.status})")
                }
            }
        } catch (e: PolarLicenseError.InvalidKey) {
            clearOfflineGraceWindow()
            _state.value = LicenseState.Unlicensed
            Log.info("[LicenseManager] License key not found")
        } catch (e: PolarLicenseError.NotPermitted) {
            clearOfflineGraceWindow()
            _state.value = LicenseState.Unlicensed
            Log.info("[LicenseManager] License validation not permitted")
        } catch (e: PolarLicenseError.ServerError) {
            // Rate limiting (429) and 5xx codes count as transient outages eligible for grace; any
            // other code, such as 400, is definitive.
            if (e.code == 429 || e.code in 500..599) {
                handleTemporaryValidationFailure(e)
            } else {
                clearOfflineGraceWindow()
                _state.value = LicenseState.Unlicensed
                Log.error("[LicenseManager] Definitive validation failure: $e")
            }
        } catch (e: IOException) {
            handleTemporaryValidationFailure(e)
        } catch (e: Exception) {
            clearOfflineGraceWindow()
            _state.value = LicenseState.Error("License verification unavailable")
            Log.error("[LicenseManager] Unexpected validation failure: $e")
        }
    }

    suspend fun deactivate() {
        val key = SettingsService.licenseKey
        val activationId = SettingsService.licenseActivationId

        if (key == null || activationId == null) {
            _state.value = LicenseState.Unlicensed
            return
        }

        _state.value = LicenseState.Validating
        try {
            // Any failure other than InvalidKey returns early, keeping the stored key and id so
            // deactivation can be retried.
            license.deactivate(key, activationId)
        } catch (e: PolarLicenseError.InvalidKey) {
            // Key not found on server — clear local state anyway
            clearLocalLicense()
            Log.info("[LicenseManager] Key not found on server; cleared locally")
            return
        } catch (e: Exception) {
            _state.value = LicenseState.Error(e.message ?: "Deactivation failed")
            return
        }

        clearLocalLicense()
        Log.info("[LicenseManager] Deactivated")
    }

    /**
     * Resets persisted data and every exposed value, leaving the manager Unlicensed as if nothing
     * had been activated.
     */
    private fun clearLocalLicense() {
        SettingsService.clearLicenseData()
        activationLimit = 0
        _customerName.value = ""
        _isUsingOfflineGrace.value = false
        _state.value = LicenseState.Unlicensed
    }

    private fun clearOfflineGraceWindow() {
        // Zero fails the `lastValidatedAt > 0` check in handleTemporaryValidationFailure, so no
        // outage can keep the license Licensed until a new successful validation.
        SettingsService.licenseLastValidatedAt = 0L
        _isUsingOfflineGrace.value = false
    }

    /**
     * Keep the activation only during a bounded temporary outage: the license
     * stays valid for up to three days after the last successful validation.
     */
    private fun handleTemporaryValidationFailure(error: Exception) {
        val lastValidatedAt = SettingsService.licenseLastValidatedAt
        val elapsedMillis = System.currentTimeMillis() - lastValidatedAt
        // Example: validated at T and failing at T + 2 days gives an elapsed time of 172,800,000,
        // which is within 259,200,000, so the state is Licensed. At T + 4 days, or when a clock
        // set back makes the elapsed time negative, the grace check fails and the state becomes
        // Error.
        if (lastValidatedAt > 0 && elapsedMillis in 0..OFFLINE_GRACE_MILLIS) {
            _isUsingOfflineGrace.value = true
            _state.value = LicenseState.Licensed
            Log.error("[LicenseManager] Validation failed; using offline grace: $error")
        } else {
            clearOfflineGraceWindow()
            _state.value = LicenseState.Error("License verification unavailable")
            Log.error("[LicenseManager] Validation failed without valid offline grace: $error")
        }
    }

    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, computed in Long.
     */
    private const val OFFLINE_GRACE_MILLIS = 3L * 24L * 60L * 60L * 1_000L
}
