/*
 * Lists the speech-to-text backends and their labels. fromId maps a null or unknown stored id to
 * OPENAI.
 */
package com.ixnora.voicewriter.core

enum class TranscriptionProviderType(val id: String) {
    OPENAI("openai"),
    HOSTED("hosted");

    val displayName: String get() = when (this) {
        OPENAI -> "OpenAI Whisper API"
        HOSTED -> "内置模型 (Included)"
    }

    companion object {
        fun fromId(id: String?): TranscriptionProviderType = values().firstOrNull { it.id == id } ?: OPENAI
    }
}
