package com.ixnora.voicewriter.core

/** Voice commands parsed from transcription results. */
sealed class VoiceCommand {
    /**
     * Only SelfCorrection carries text. Every other command is a singleton compared by identity.
     */
    data object Period : VoiceCommand()
    data object Comma : VoiceCommand()
    data object QuestionMark : VoiceCommand()
    data object ExclamationMark : VoiceCommand()
    data object Colon : VoiceCommand()
    data object Semicolon : VoiceCommand()
    data object NewLine : VoiceCommand()
    data object NewParagraph : VoiceCommand()
    /**
     * Detected only when the whole utterance is an undo phrase.
     */
    data object Undo : VoiceCommand()

    /** Self-correction: "actually I meant [correctedText]". The corrected text is what follows. */
    data class SelfCorrection(val correctedText: String) : VoiceCommand()
}
