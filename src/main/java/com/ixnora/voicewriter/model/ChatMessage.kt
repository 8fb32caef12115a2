package com.ixnora.voicewriter.model

/**
 * One chat message: role is "system", "user" or "assistant".
 */
data class ChatMessage(val role: String, val content: String)
