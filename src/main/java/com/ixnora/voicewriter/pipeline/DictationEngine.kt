package com.ixnora.voicewriter.pipeline

import com.ixnora.voicewriter.core.CommandDetectionResult
import com.ixnora.voicewriter.core.LLMStructurer
import com.ixnora.voicewriter.core.ProviderFactory
import com.ixnora.voicewriter.core.TranscriptionProviderFactory
import com.ixnora.voicewriter.core.VoiceCommand
import com.ixnora.voicewriter.core.VoiceCommandDetector
import com.ixnora.voicewriter.model.Mode
import com.ixnora.voicewriter.service.DictionaryManager
import com.ixnora.voicewriter.service.ModeManager
import com.ixnora.voicewriter.service.SettingsService
import java.io.File

/**
 * The dictation pipeline: the ASR prompt → transcribe →
 * voice-command detection → (LLM polish) chain, producing a
 * [DictationOutcome]. Call [process] from a coroutine; it is plain
 * suspend work, no coroutine ownership of its own. The engine
 * takes the finished audio file.
 */
object DictationEngine {

    suspend fun process(
        audioFile: File,
        mode: Mode = ModeManager.selectedMode,
        onProgress: (Progress) -> Unit = {},
    ): DictationOutcome {
        val provider = TranscriptionProviderFactory.current()
        val language = ModeManager.currentLanguage
        val prompt = DictionaryManager.whisperPromptHint()
        val text = provider.transcribe(audioFile, language, prompt).trim()
        // Whitespace-only transcriptions also end here as Empty, and the LLM is never called for
        // them.
        if (text.isEmpty()) return DictationOutcome.Empty

        return when (val result = VoiceCommandDetector.detect(text)) {
            is CommandDetectionResult.Command -> when (val cmd = result.command) {
                is VoiceCommand.SelfCorrection -> DictationOutcome.Text(polish(cmd.correctedText, mode, onProgress))
                else -> DictationOutcome.Command(cmd)
            }
            is CommandDetectionResult.Corrected -> DictationOutcome.Text(polish(result.text, mode, onProgress))
            is CommandDetectionResult.Passthrough -> DictationOutcome.Text(polish(result.text, mode, onProgress))
        }
    }

    private suspend fun polish(
        transcription: String,
        mode: Mode,
        onProgress: (Progress) -> Unit,
    ): String {
        if (!SettingsService.isPolishEnabled) return transcription
        // Progress is reported only when polishing runs, before the LLM call, so callers get no
        // callback when polish is off.
        onProgress(Progress(structuring = true))
        val llm = SettingsService.llmProvider
        return LLMStructurer.structure(
            text = transcription,
            apiKey = SettingsService.apiKey(llm),
            model = SettingsService.llmModel,
            systemPrompt = ModeManager.resolvePrompt(mode, LLMStructurer.detectLanguageFromText(transcription)),
            dictionaryRules = DictionaryManager.llmCorrectionRules(),
            targetLanguage = mode.targetLanguage,
            provider = ProviderFactory.provider(llm),
        )
    }

    /**
     * Punctuation char for a spoken punctuation command, matching the last
     * preceding character's script (CJK vs Latin). Null for non-punctuation.
     */
    fun punctuationString(command: VoiceCommand, precedingText: String): String? {
        // Empty preceding text counts as Latin, so it gets ASCII punctuation.
        val isCJK = precedingText.lastOrNull()?.let { isCJK(it) } ?: false
        return when (command) {
            VoiceCommand.Period -> if (isCJK) "。" else "."
            VoiceCommand.Comma -> if (isCJK) "，" else ","
            VoiceCommand.QuestionMark -> if (isCJK) "？" else "?"
            VoiceCommand.ExclamationMark -> if (isCJK) "！" else "!"
            VoiceCommand.Colon -> if (isCJK) "：" else ":"
            VoiceCommand.Semicolon -> if (isCJK) "；" else ";"
            else -> null
        }
    }

    /**
     * Appends one dictated segment onto existing draft text with the
     * correct boundary spacing for its scripts: no space around CJK,
     * a single space between Latin words.
     */
    fun appendSegment(existing: String, segment: String): String {
        if (existing.isEmpty()) return segment
        if (existing.last().isWhitespace()) return existing + segment
        val endIsCJK = isCJK(existing.last())
        val startIsCJK = segment.firstOrNull()?.let { isCJK(it) } ?: false
        // For example, "你好" + "world" gives "你好world", and "hello" + "world" gives "hello world".
        // An empty segment counts as non-CJK.
        return if (endIsCJK || startIsCJK) existing + segment else "$existing $segment"
    }

    /**
     * These are the CJK Unified Ideographs, CJK Symbols and Punctuation, and Halfwidth and
     * Fullwidth Forms blocks. Only one UTF-16 unit is tested, so kana and ideographs outside the
     * BMP count as Latin.
     */
    private fun isCJK(c: Char): Boolean =
        c.code in 0x4E00..0x9FFF || c.code in 0x3000..0x303F || c.code in 0xFF00..0xFFEF

    data class Progress(val structuring: Boolean)
}
