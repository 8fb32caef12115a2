/*
 * Sends a chat conversation to the hosted v1/chat endpoint and returns the reply text. Each
 * message becomes a role/content object in a JSON messages array. The request is authorized
 * through HostedService and run on the api client. The response is validated, read for its content
 * field and closed by use.
 */
package com.ixnora.voicewriter.core

import com.ixnora.voicewriter.model.ChatMessage
import com.ixnora.voicewriter.service.HostedService
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class HostedLLMProvider : LLMProvider {
    override val providerType = ProviderType.HOSTED

    override suspend fun complete(messages: List<ChatMessage>, model: String?, apiKey: String?): String {
        val payload = JSONObject().put(
            "messages",
            JSONArray().apply { messages.forEach { put(JSONObject().put("role", it.role).put("content", it.content)) } },
        )
        val response = Http.execute(
            Http.api,
            HostedService.authorizedRequestBuilder("v1/chat")
                .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE)).build(),
        )
        return response.use {
            HostedService.validate(it)
            val content = try {
                // A missing body becomes an empty string, which JSONObject rejects, so it surfaces
                // as HostedException.
                JSONObject(it.body?.string().orEmpty()).getString("content")
            } catch (_: Exception) {
                throw HostedException("内置模型返回了无法解析的响应。")
            }
            content.takeIf(String::isNotBlank)
                ?: throw LLMException("LLM returned empty response")
        }
    }
}
