package com.ixnora.voicewriter.core

/**
 * Detects voice commands in transcribed text.
 *
 * Supports Chinese and English natural-language commands for punctuation,
 * undo/delete, and self-correction. English is matched case-insensitively;
 * Chinese is matched as-is.
 *
 * Detection priority:
 * 1. Undo patterns ("撤销" / "scratch that" ...)
 * 2. Self-correction ("其实是" / "actually i meant" ...)
 * 3. Inline correction ("不对" / "sorry" ...)
 * 4. New line / paragraph
 * 5. Punctuation names ("句号" / "period" ...)
 * 6. Passthrough (normal text)
 */
object VoiceCommandDetector {

    // --- Undo patterns ---
    private val undoPatterns = listOf(
        "撤销", "取消", "删掉", "删除", "撤回",
        "scratch that", "undo that", "undo", "never mind", "nevermind",
        "delete that", "remove that"
    )

    // --- Self-correction prefixes (text that follows these is the replacement) ---
    private val correctionPrefixesCN = listOf("其实是", "不对是", "应该是", "改成", "更正为")
    /**
     * The trailing space stops words such as "actually," or "actuality" from matching as prefixes.
     */
    private val correctionPrefixesEN = listOf(
        "actually ", "i meant ", "i mean ", "correction ", "no i meant "
    )

    // --- Inline correction markers: "X，不对，Y" or "Sorry, Y" ---
    private val inlineCorrectionMarkersCN = listOf("不对", "不是", "哦不", "啊不")
    /**
     * List order decides which marker wins, not its position in the text.
     */
    private val inlineCorrectionMarkersEN = listOf("no wait", "no actually", "sorry", "wait", "actually no", "no no")

    /**
     * Detect and parse a voice command from transcribed text.
     * Returns the detection result; unrecognized text is passed through unchanged.
     */
    fun detect(text: String): CommandDetectionResult {
        // Matching uses trimmed text, but passthrough returns the original untrimmed input.
        val trimmed = text.trim()
        val lowered = trimmed.lowercase()

        // 1) Undo
        if (isUndoCommand(lowered)) {
            // Exact match only, so "undo the last step" is not an undo command.
            return CommandDetectionResult.Command(VoiceCommand.Undo)
        }

        // 2) Self-correction
        val correction = extractSelfCorrection(trimmed, lowered)
        // Prefixes are checked before inline markers, so "actually no, five" gives "no, five".
        if (correction != null) {
            return CommandDetectionResult.Command(VoiceCommand.SelfCorrection(correction))
        }

        // 3) Inline correction: "X，不对，Y" / "X, no actually, Y"
        val inlineCorrected = extractInlineCorrection(trimmed)
        if (inlineCorrected != null) {
            // Returns replacement text rather than a command. Everything before the marker is
            // dropped.
            return CommandDetectionResult.Corrected(inlineCorrected)
        }

        // 4) Structural commands
        if (lowered in listOf("换行", "new line", "newline")) {
            return CommandDetectionResult.Command(VoiceCommand.NewLine)
        }
        if (lowered in listOf("新段落", "new paragraph", "下一段")) {
            return CommandDetectionResult.Command(VoiceCommand.NewParagraph)
        }

        // 5) Punctuation commands
        val punct = matchPunctuation(lowered)
        if (punct != null) {
            return CommandDetectionResult.Command(punct)
        }

        // 6) Passthrough
        return CommandDetectionResult.Passthrough(text)
    }

    private fun isUndoCommand(lowered: String): Boolean {
        return lowered in undoPatterns
    }

    private fun extractSelfCorrection(text: String, lowered: String): String? {
        // Check Chinese prefixes
        for (prefix in correctionPrefixesCN) {
            if (text.startsWith(prefix)) {
                // "其实是明天" gives "明天". A bare prefix with nothing after it falls through.
                val corrected = text.drop(prefix.length).trim()
                if (corrected.isNotEmpty()) return corrected
            }
        }
        // Check English prefixes (case-insensitive)
        for (prefix in correctionPrefixesEN) {
            if (lowered.startsWith(prefix)) {
                // Matching runs on lowered text, but slicing uses the original, so casing is kept:
                // "Actually Friday" gives "Friday".
                val corrected = text.drop(prefix.length).trim()
                if (corrected.isNotEmpty()) return corrected
            }
        }
        return null
    }

    /**
     * Detect inline self-corrections inside a longer transcription.
     * Pattern: "原来X，不对，应该Y" or "今天是星期四，不对，星期五"
     * Returns the corrected text (after "不对" or equivalent), or null if no correction found.
     */
    private fun extractInlineCorrection(text: String): String? {
        val lowered = text.lowercase()
        for (marker in inlineCorrectionMarkersCN) {
            // A marker counts only as a clause of its own (see markerIndex). Only its first such
            // occurrence is used.
            val index = markerIndex(text, marker)
            if (index >= 0) {
                val afterMarker = text.substring(index + marker.length)
                // "星期四，不对，星期五" gives "星期五". Leading commas and 、 are stripped.
                val corrected = afterMarker.trim().trim('，', ',', '、').trim()
                if (corrected.isNotEmpty()) return corrected
            }
        }
        for (marker in inlineCorrectionMarkersEN) {
            // An index found in lowered text is applied to the original text.
            val index = markerIndex(lowered, marker)
            if (index >= 0) {
                val afterMarker = text.substring(index + marker.length)
                val corrected = afterMarker.trim().trim('，', ',').trim()
                if (corrected.isNotEmpty()) return corrected
            }
        }
        return null
    }

    /**
     * Index of the first [marker] at the start or after punctuation and followed by a comma, as in
     * "星期四，不对，星期五" or "two, sorry, three", so that "这不是问题" or "I was waiting" stay
     * ordinary text; -1 when there is none.
     */
    private fun markerIndex(text: String, marker: String): Int =
        Regex("(^|[,，、。.!?！？;；]\\s*)" + Regex.escape(marker) + "\\s*[,，、]").find(text)
            ?.let { it.range.first + it.groupValues[1].length } ?: -1

    private fun matchPunctuation(lowered: String): VoiceCommand? {
        return when {
            // Trailing punctuation such as "period." prevents a match, so the text passes through.
            lowered in listOf("句号", "period", "full stop", "句点") -> VoiceCommand.Period
            lowered in listOf("逗号", "comma") -> VoiceCommand.Comma
            lowered in listOf("问号", "question mark") -> VoiceCommand.QuestionMark
            lowered in listOf("感叹号", "叹号", "exclamation mark", "exclamation point") -> VoiceCommand.ExclamationMark
            lowered in listOf("冒号", "colon") -> VoiceCommand.Colon
            lowered in listOf("分号", "semicolon") -> VoiceCommand.Semicolon
            else -> null
        }
    }
}
