package com.ixnora.voicewriter

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.io.IOException
import java.net.Socket
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Starts stubs/StandIn.java once per JVM (or uses one already listening on 127.0.0.1:443). */
object StandIn {
    @Synchronized
    fun ensureRunning() {
        if (listening()) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/StandIn.java")
            .redirectErrorStream(true)
            .redirectOutput(File("target/standin.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(300) {
            if (listening()) return
            Thread.sleep(100)
        }
        error("stand-in did not start: see target/standin.log")
    }

    private fun listening() = try {
        Socket("127.0.0.1", 443).close()
        true
    } catch (_: IOException) {
        false
    }
}

/** Grants the microphone and makes AudioRecord read the samples of a WAV from src/test/resources/audio. */
fun speak(application: Application, wav: String) {
    shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val bytes = StandIn::class.java.getResourceAsStream("/audio/$wav")!!.readBytes()
    // 44-byte RIFF header, then 16-bit little-endian mono samples
    val samples = ShortArray((bytes.size - 44) / 2) { i ->
        ((bytes[44 + 2 * i].toInt() and 0xFF) or (bytes[45 + 2 * i].toInt() shl 8)).toShort()
    }
    var position = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val count = minOf(sizeInShorts, samples.size - position)
            samples.copyInto(audioData, offsetInShorts, position, position + count)
            position += count
            return count
        }
    })
}

/** Holds the mic button for [millis] of real time, then releases it. */
fun ComposeTestRule.holdMic(millis: Long) {
    onNodeWithContentDescription("录音").performTouchInput { down(center) }
    Thread.sleep(millis)
    onNodeWithContentDescription("录音").performTouchInput { up() }
}

/** Taps the mic button (a press far shorter than the hold threshold). */
fun ComposeTestRule.tapMic() {
    onNodeWithContentDescription("录音").performTouchInput { down(center); up() }
}

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 30_000) {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}
