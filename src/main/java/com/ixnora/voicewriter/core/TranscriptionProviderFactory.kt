/*
 * Builds a new transcription provider for the type currently chosen in settings. Settings are read
 * again on every call, so a change applies to the next provider built.
 */
package com.ixnora.voicewriter.core

import com.ixnora.voicewriter.service.HostedService
import com.ixnora.voicewriter.service.SettingsService

object TranscriptionProviderFactory {
    fun current(): TranscriptionProvider {
        return when (SettingsService.transcriptionProvider) {
            TranscriptionProviderType.OPENAI -> {
                val key = SettingsService.apiKey(ProviderType.OPENAI)
                // Without a stored OpenAI key, this stops and asks the user to enter one in
                // settings.
                if (key == null) throw TranscriptionException("请先在「设置」中填写 OpenAI API Key")
                OpenAITranscriptionProvider(key)
            }
            TranscriptionProviderType.HOSTED -> {
                // Hosted transcription requires a license key
                HostedService.requireLicenseKey()
                HostedTranscriptionProvider()
            }
        }
    }
}
