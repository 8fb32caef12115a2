package com.ixnora.voicewriter.pipeline

import com.ixnora.voicewriter.core.VoiceCommand

/**
 * Result of running a finished recording through the dictation pipeline.
 */
sealed class DictationOutcome {
    /** A burst of dictated text to append at the cursor / draft. */
    data class Text(val segment: String) : DictationOutcome()

    /** A spoken voice command (e.g. punctuation) to handle. */
    data class Command(val command: VoiceCommand) : DictationOutcome()

    /** Nothing to write (blank transcription). */
    data object Empty : DictationOutcome()
}
