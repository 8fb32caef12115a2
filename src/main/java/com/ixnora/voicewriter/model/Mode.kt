/*
 * Describes a configurable mode (name, system prompt, language, icon, optional target language)
 * and converts it to and from JSON. newCustomMode builds a non-builtin mode with a random UUID,
 * and fromJson restores one, using defaults for absent optional keys. toJson writes it back and
 * leaves out a null target language. One fixed id marks the prompt mode.
 */
package com.ixnora.voicewriter.model

import java.util.UUID
import org.json.JSONObject

data class Mode(
    val id: String,
    var name: String,
    var systemPrompt: String,
    var language: String,
    var icon: String,
    val isBuiltin: Boolean,
    var targetLanguage: String? = null,
) {
    /**
     * Identity comes only from the fixed id, so a mode loaded from JSON with that id counts as the
     * prompt mode whatever its other fields hold.
     */
    val isPromptMode: Boolean get() = id == PROMPT_MODE_ID

    companion object {
        const val PROMPT_MODE_ID = "00000000-0000-0000-0000-000000000007"

        fun newCustomMode(): Mode = Mode(
            id = UUID.randomUUID().toString(),
            name = "New Mode",
            systemPrompt = "",
            language = "auto",
            icon = "✏️",
            isBuiltin = false,
            targetLanguage = null,
        )

        /**
         * A missing id or name makes getString throw; the other defaults match newCustomMode.
         */
        fun fromJson(obj: JSONObject): Mode = Mode(
            id = obj.getString("id"),
            name = obj.getString("name"),
            systemPrompt = obj.optString("systemPrompt", ""),
            language = obj.optString("language", "auto"),
            icon = obj.optString("icon", "✏️"),
            isBuiltin = obj.optBoolean("isBuiltin", false),
            targetLanguage = if (obj.has("targetLanguage")) obj.getString("targetLanguage") else null,
        )

        val targetLanguageOptions: List<Pair<String, String>> = listOf(
            "en" to "English",
            "zh-Hans" to "简体中文",
            "zh-Hant" to "繁體中文",
            "ja" to "日本語",
            "ko" to "한국어",
            "fr" to "Français",
            "de" to "Deutsch",
            "es" to "Español",
            "pt" to "Português",
            "ru" to "Русский",
        )

        // Maps a language code to its English name for use in prompts; unknown codes pass through.
        fun targetLanguagePromptName(code: String): String = when (code) {
            "en" -> "English"
            "zh-Hans" -> "Simplified Chinese"
            "zh-Hant" -> "Traditional Chinese"
            "ja" -> "Japanese"
            "ko" -> "Korean"
            "fr" -> "French"
            "de" -> "German"
            "es" -> "Spanish"
            "pt" -> "Portuguese"
            "ru" -> "Russian"
            else -> code
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("systemPrompt", systemPrompt)
        put("language", language)
        put("icon", icon)
        put("isBuiltin", isBuiltin)
        // The key is left out when null because fromJson tests has() and then yields null again.
        targetLanguage?.let { put("targetLanguage", it) }
    }
}
