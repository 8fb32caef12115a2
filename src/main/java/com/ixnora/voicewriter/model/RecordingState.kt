/*
 * Lists the stages a recording passes through, from idle to inserting, with Error carrying a
 * message.
 */
package com.ixnora.voicewriter.model

sealed class RecordingState {
    data object Idle : RecordingState()
    data object Recording : RecordingState()
    data object Transcribing : RecordingState()
    data object Structuring : RecordingState()
    data object Inserting : RecordingState()
    data class Error(val message: String) : RecordingState()
}
