/*
 * Sends a chat to the Anthropic Messages API and returns the first text block of the reply,
 * trimmed. The first system message is moved into the top-level system field, and every other
 * message goes into messages in its original order. A non-200 status, a reply with no text block
 * or unparsable JSON all surface as LLMException.
 */
package com.ixnora.voicewriter.core

import com.ixnora.voicewriter.model.ChatMessage
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Anthropic Claude provider. */
class ClaudeProvider : LLMProvider {
    override val providerType = ProviderType.CLAUDE

    override suspend fun complete(messages: List<ChatMessage>, model: String?, apiKey: String?): String {
        // A null key fails before any request is made; an empty key is still sent.
        if (apiKey == null) throw LLMException("API key required for Claude")

        // Only the first system message is used, and the filter below drops every system message
        // from the conversation.
        val systemMessage = messages.find { it.role == "system" }?.content
        val conversationMessages = messages.filter { it.role != "system" }

        val body = JSONObject().apply {
            put("model", model)
            put("max_tokens", 4096)
            if (systemMessage != null) put("system", systemMessage)
            val arr = JSONArray()
            conversationMessages.forEach {
                arr.put(JSONObject().put("role", it.role).put("content", it.content))
            }
            put("messages", arr)
        }

        val response = Http.execute(Http.api, Request.Builder()
            .url("https://api.anthropic.com/v1/messages")
            .header("x-api-key", apiKey)
            .header("anthropic-version", "2023-06-01")
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build())

        response.use { resp ->
            val text = resp.body?.string() ?: ""
            // The body is read before the status check, but its text is not included in the error.
            if (resp.code != 200) throw LLMException("LLM API error (${resp.code}): request failed")
            // LLMExceptions pass through unchanged, while any other parse failure, such as a
            // missing content array, becomes a generic error.
            return try {
                val json = JSONObject(text)
                val content = json.getJSONArray("content")
                var result: String? = null
                for (i in 0 until content.length()) {
                    val block = content.getJSONObject(i)
                    if (block.getString("type") == "text") { result = block.getString("text"); break }
                }
                result ?: throw LLMException("LLM returned empty response")
            } catch (e: LLMException) { throw e }
            catch (e: Exception) { throw LLMException("Invalid response from LLM API") }.trim()
        }
    }
}
