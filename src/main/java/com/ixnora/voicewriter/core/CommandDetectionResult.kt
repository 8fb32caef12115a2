package com.ixnora.voicewriter.core

/**
 * Outcome of checking transcribed text: passed through unchanged, a voice command, or corrected
 * text.
 */
sealed class CommandDetectionResult {
    /** Text passed through unchanged. */
    data class Passthrough(val text: String) : CommandDetectionResult()

    /** A voice command was detected. */
    data class Command(val command: VoiceCommand) : CommandDetectionResult()

    /** Corrected text. */
    data class Corrected(val text: String) : CommandDetectionResult()
}
