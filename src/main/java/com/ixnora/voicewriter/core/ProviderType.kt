/*
 * Enumerates the text-model providers, each with a stored id, a display label, a default model and
 * a list of models. HOSTED is the only provider that needs no API key, and it offers no models to
 * choose from.
 */
package com.ixnora.voicewriter.core

enum class ProviderType(val id: String) {
    OPENAI("openai"),
    DEEPSEEK("deepseek"),
    CLAUDE("claude"),
    HOSTED("hosted");

    val displayName: String get() = when (this) {
        OPENAI -> "OpenAI"
        DEEPSEEK -> "DeepSeek"
        CLAUDE -> "Claude"
        HOSTED -> "内置模型 (Included)"
    }

    val requiresAPIKey: Boolean get() = this != HOSTED

    val defaultModel: String get() = when (this) {
        OPENAI -> "gpt-4o-mini"
        DEEPSEEK -> "deepseek-chat"
        CLAUDE -> "claude-sonnet-4-6-20250514"
        HOSTED -> "hosted"
    }

    val availableModels: List<String> get() = when (this) {
        OPENAI -> listOf("gpt-5.2", "gpt-5", "gpt-5-mini", "gpt-5-nano", "gpt-4.1", "gpt-4.1-mini", "gpt-4.1-nano", "gpt-4o", "gpt-4o-mini", "o3", "o4-mini")
        DEEPSEEK -> listOf("deepseek-chat", "deepseek-reasoner")
        CLAUDE -> listOf("claude-opus-4-6-20250514", "claude-sonnet-4-6-20250514", "claude-haiku-4-5-20251001")
        HOSTED -> emptyList()
    }

    companion object {
        /**
         * A null or unknown id falls back to OPENAI, so a missing or stale stored id still gives a
         * usable provider.
         */
        fun fromId(id: String?): ProviderType = values().firstOrNull { it.id == id } ?: OPENAI
    }
}
