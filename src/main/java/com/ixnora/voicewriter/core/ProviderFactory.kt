/*
 * Maps each ProviderType to a new provider on every call; the when has no else, so a new type must
 * be handled here before the code compiles.
 */
package com.ixnora.voicewriter.core

/** Builds an [LLMProvider] from a [ProviderType]. */
object ProviderFactory {
    fun provider(type: ProviderType): LLMProvider = when (type) {
        ProviderType.OPENAI -> OpenAICompatibleProvider(ProviderType.OPENAI)
        ProviderType.DEEPSEEK -> OpenAICompatibleProvider(ProviderType.DEEPSEEK)
        ProviderType.CLAUDE -> ClaudeProvider()
        ProviderType.HOSTED -> HostedLLMProvider()
    }
}
