/*
 * Uploads an audio file as a multipart form to the OpenAI transcription endpoint with a fixed
 * model and returns the text field of the JSON reply. The language field is sent only for a
 * language other than "auto", after mapping through whisperLanguage, and the prompt only when it
 * is non-empty. A non-200 status or a reply without text raises TranscriptionException.
 */
package com.ixnora.voicewriter.core

import java.io.File
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/** OpenAI transcription — multipart upload to the OpenAI Audio Transcriptions API. */
class OpenAITranscriptionProvider(private val apiKey: String) : TranscriptionProvider {

    override val providerType = TranscriptionProviderType.OPENAI

    override suspend fun transcribe(file: File, language: String, prompt: String?): String {
        // The file part is always named audio.wav and sent with the WAV media type, whatever the
        // file's own name is.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("model", "gpt-4o-transcribe")
            .addFormDataPart("response_format", "json")
            .apply {
                // `auto` sends no `language` field so the model detects the spoken language itself.
                if (language != "auto") {
                    addFormDataPart("language", whisperLanguage(language))
                }
            }
            .apply { if (!prompt.isNullOrEmpty()) addFormDataPart("prompt", prompt) }
            .addFormDataPart("file", "audio.wav", file.asRequestBody(WAV_MEDIA_TYPE))
            .build()

        val request = Request.Builder()
            .url("https://api.openai.com/v1/audio/transcriptions")
            .header("Authorization", "Bearer $apiKey")
            .post(body)
            .build()

        // Uses the Http.transcription client. The reply is read before the status is checked, and
        // use closes it on every path.
        Http.execute(Http.transcription, request).use { response ->
            val responseText = response.body?.string() ?: ""
            if (response.code != 200) {
                throw TranscriptionException("Transcription API error (${response.code}): request failed")
            }
            return try {
                // Only the text field is read, and an empty string is returned as is, unlike the
                // chat provider, which rejects blank content.
                JSONObject(responseText).getString("text")
            } catch (e: Exception) {
                throw TranscriptionException("Invalid response from transcription service")
            }
        }
    }
}
