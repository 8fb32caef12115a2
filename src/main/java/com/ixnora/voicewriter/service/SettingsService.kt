/*
 * Stores the app's settings in one private SharedPreferences file and exposes each one as a typed
 * property or a small function with a built-in default. init must run before any other member is
 * touched, because prefs is lateinit. Every write goes through apply(), which updates the
 * in-memory values at once and saves to disk in the background. API keys are stored under a
 * separate preference for each provider, and the HOSTED provider has none.
 */
package com.ixnora.voicewriter.service

import android.content.Context
import android.content.SharedPreferences

import com.ixnora.voicewriter.core.ProviderType
import com.ixnora.voicewriter.core.TranscriptionProviderType

object SettingsService {
    private const val HOSTED_DEFAULT_API_BASE_URL = "https://api.hosted-service.example"

    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("voicewriter", Context.MODE_PRIVATE)
    }

    /**
     * Returns null for HOSTED, so saving or deleting a HOSTED key does nothing and apiKey returns
     * null for it.
     */
    private fun apiKeyPref(provider: ProviderType): String? = when (provider) {
        ProviderType.OPENAI -> "openai-api-key"
        ProviderType.DEEPSEEK -> "deepseek-api-key"
        ProviderType.CLAUDE -> "claude-api-key"
        ProviderType.HOSTED -> null
    }

    fun saveApiKey(key: String, provider: ProviderType) {
        apiKeyPref(provider)?.let { prefs.edit().putString(it, key).apply() }
    }

    fun apiKey(provider: ProviderType): String? {
        val pref = apiKeyPref(provider) ?: return null
        // A blank stored key reads as null. For example, after saving "  " this returns null.
        return prefs.getString(pref, null)?.takeIf { it.isNotBlank() }
    }

    fun deleteApiKey(provider: ProviderType) {
        apiKeyPref(provider)?.let { prefs.edit().remove(it).apply() }
    }

    var isPolishEnabled: Boolean
        get() = prefs.getBoolean("polishEnabled", true)
        set(value) { prefs.edit().putBoolean("polishEnabled", value).apply() }

    var llmProvider: ProviderType
        get() = ProviderType.fromId(prefs.getString("llmProvider", null))
        set(value) { prefs.edit().putString("llmProvider", value.id).apply() }

    var llmModel: String
        get() = prefs.getString("llmModel", null) ?: ProviderType.OPENAI.defaultModel
        set(value) { prefs.edit().putString("llmModel", value).apply() }

    var transcriptionProvider: TranscriptionProviderType
        get() = TranscriptionProviderType.fromId(prefs.getString("transcriptionProvider", null))
        set(value) { prefs.edit().putString("transcriptionProvider", value.id).apply() }

    var isAutoCopyEnabled: Boolean
        get() = prefs.getBoolean("autoCopyResult", true)
        set(value) { prefs.edit().putBoolean("autoCopyResult", value).apply() }

    var selectedModeId: String?
        get() = prefs.getString("selectedModeId", null)
        set(value) { prefs.edit().putString("selectedModeId", value).apply() }

    var customModesJson: String?
        get() = prefs.getString("customModes", null)
        set(value) { prefs.edit().putString("customModes", value).apply() }

    var dictionaryJson: String?
        get() = prefs.getString("personalDictionary", null)
        set(value) { prefs.edit().putString("personalDictionary", value).apply() }

    var historyJson: String?
        get() = prefs.getString("historyEntries", null)
        set(value) { prefs.edit().putString("historyEntries", value).apply() }

    var licenseKey: String?
        get() = prefs.getString("license-key", null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString("license-key", value).apply() }
    var licenseActivationId: String?
        get() = prefs.getString("license-instance-id", null)
        set(value) { prefs.edit().putString("license-instance-id", value).apply() }
    var licenseLastValidatedAt: Long
        get() = prefs.getLong("license-last-validated-at", 0)
        set(value) { prefs.edit().putLong("license-last-validated-at", value).apply() }

    /**
     * Removes all three license entries in one editor, applied together.
     */
    fun clearLicenseData() {
        prefs.edit()
            .remove("license-key")
            .remove("license-instance-id")
            .remove("license-last-validated-at")
            .apply()
    }

    /**
     * Read-only. Falls back to the constant when the value is absent or blank.
     */
    val hostedBaseURL: String
        get() = (prefs.getString("hostedBaseURL", null)?.takeIf { it.isNotBlank() })
            ?: HOSTED_DEFAULT_API_BASE_URL

    var isOnboardingComplete: Boolean
        get() = prefs.getBoolean("onboardingComplete", false)
        set(value) { prefs.edit().putBoolean("onboardingComplete", value).apply() }
}
