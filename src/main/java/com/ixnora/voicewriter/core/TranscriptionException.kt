/*
 * Carries a message for the user when transcription cannot be set up or run.
 */
package com.ixnora.voicewriter.core

class TranscriptionException(message: String) : Exception(message)
