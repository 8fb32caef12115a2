/*
 * Contract for chat-completion backends: a provider type plus a suspending complete call that
 * returns text.
 */
package com.ixnora.voicewriter.core

import com.ixnora.voicewriter.model.ChatMessage

interface LLMProvider {
    val providerType: ProviderType
    suspend fun complete(messages: List<ChatMessage>, model: String?, apiKey: String?): String
}
