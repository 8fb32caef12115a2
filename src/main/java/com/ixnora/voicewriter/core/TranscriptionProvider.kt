/*
 * Turns an audio file into text for a language, with an optional prompt.
 */
package com.ixnora.voicewriter.core

import java.io.File

interface TranscriptionProvider {
    val providerType: TranscriptionProviderType
    suspend fun transcribe(file: File, language: String, prompt: String?): String
}
