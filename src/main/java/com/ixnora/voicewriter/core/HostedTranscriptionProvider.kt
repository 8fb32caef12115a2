/*
 * Uploads a WAV recording to the hosted v1/transcribe endpoint as a multipart form and returns the
 * transcribed text. The form holds an optional language mapped through whisperLanguage, an
 * optional prompt and the audio file. The request runs on the transcription client, whose timeouts
 * are longer. The response is validated, parsed for its text field and closed by use.
 */
package com.ixnora.voicewriter.core

import com.ixnora.voicewriter.service.HostedService
import java.io.File
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

class HostedTranscriptionProvider : TranscriptionProvider {
    override val providerType = TranscriptionProviderType.HOSTED

    override suspend fun transcribe(file: File, language: String, prompt: String?): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            // The value "auto" leaves the language field out of the form.
            if (language != "auto") addFormDataPart("language", whisperLanguage(language))
            if (!prompt.isNullOrEmpty()) addFormDataPart("prompt", prompt)
            addFormDataPart("file", "audio.wav", file.asRequestBody(WAV_MEDIA_TYPE))
        }.build()
        val response = Http.execute(
            Http.transcription,
            HostedService.authorizedRequestBuilder("v1/transcribe").post(body).build(),
        )
        return response.use {
            HostedService.validate(it)
            try {
                JSONObject(it.body?.string().orEmpty()).getString("text")
            } catch (_: Exception) {
                throw HostedException("内置模型返回了无法解析的响应。")
            }
        }
    }
}
