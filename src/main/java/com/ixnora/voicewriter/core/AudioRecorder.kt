/*
 * Records microphone audio into a cache WAV file and publishes a live loudness level. start
 * creates the AudioRecord and writes a 44-byte header with a zero data size. It then launches an
 * IO coroutine that reads frames, updates averagePower and appends little-endian samples, and when
 * the loop ends it rewrites the header with the real byte count. stop clears isRecording, which
 * ends that loop, blocks until the coroutine finishes, then releases the recorder and resets
 * state. isRecording is both the public status and the loop's stop signal; stop without a prior
 * start returns a null file and 0 seconds.
 */
package com.ixnora.voicewriter.core

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.ixnora.voicewriter.service.Log
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 录音服务 — 输出 16 kHz 单声道 16-bit PCM WAV
 * 实时发布 averagePower (0-1)
 */
class AudioRecorder {
    companion object {
        const val SAMPLE_RATE = 16_000
        private const val CHANNELS = 1
        private const val SAMPLES_PER_FRAME = 2048
    }

    private val _averagePower = MutableStateFlow(0f)
    val averagePower: StateFlow<Float> = _averagePower

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording

    private var record: AudioRecord? = null
    private var outputFile: File? = null
    private var startedAt: Long = 0L
    private var readJob: Job? = null

    /**
     * Wall-clock time since start; it reads 0 when idle because stop resets startedAt to 0.
     */
    val durationSeconds: Double
        get() = if (startedAt == 0L) 0.0 else (System.currentTimeMillis() - startedAt) / 1000.0

    /** Start recording. Returns the WAV file. */
    fun start(cacheDir: File): File {
        val bufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (bufferSize <= 0) throw IllegalStateException("录音初始化失败，请检查麦克风")

        // The buffer size is in bytes: twice the minimum, but at least SAMPLE_RATE bytes, which is
        // half a second of 16-bit mono audio. For example, a minimum of 1280 gives max(2560,
        // 16000) = 16000.
        val rec = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(bufferSize * 2, SAMPLE_RATE),
        )
        // A recorder that failed to initialize is released before throwing, so its native
        // resources are not held.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            throw IllegalStateException("无法访问麦克风，请检查录音权限")
        }

        val file = File(cacheDir, "voicewriter_${System.currentTimeMillis()}.wav")
        writeWavHeader(file, 0L) // placeholder, rewritten with real size when recording ends
        rec.startRecording()
        record = rec
        outputFile = file
        startedAt = System.currentTimeMillis()
        _isRecording.value = true

        // The loop runs in a fresh IO scope that is tied to no lifecycle, so only stop, by
        // clearing _isRecording, ends it.
        readJob = CoroutineScope(Dispatchers.IO).launch {
            val buf = ShortArray(SAMPLES_PER_FRAME)
            // Opening with "rw" keeps the header already written and allows the seek back to
            // offset 0 at the end.
            RandomAccessFile(file, "rw").use { randomAccess ->
                randomAccess.seek(44) // skip WAV header
                var totalBytes = 0L
                while (_isRecording.value) {
                    // Zero or negative read results are skipped without ending the loop, so read
                    // errors never stop recording on their own.
                    val n = rec.read(buf, 0, buf.size)
                    if (n > 0) {
                        updatePower(buf, n)
                        // write PCM 16-bit little-endian
                        val bytes = ByteArray(n * 2)
                        // Low byte first: a sample of -2 (0xFFFE) becomes the bytes 0xFE, 0xFF.
                        for (i in 0 until n) {
                            bytes[i * 2] = (buf[i].toInt() and 0xFF).toByte()
                            bytes[i * 2 + 1] = ((buf[i].toInt() shr 8) and 0xFF).toByte()
                        }
                        randomAccess.write(bytes)
                        totalBytes += bytes.size
                    }
                }
                // rewrite header with correct data size
                randomAccess.seek(0)
                // For example, 3 s of audio gives 96000 data bytes, so the RIFF size field becomes
                // 96036.
                randomAccess.write(wavHeaderBytes(totalBytes))
            }
        }

        Log.info("[AudioRecorder] Recording started → ${file.name}")
        return file
    }

    /** Stop recording. Returns (file, durationSeconds). */
    fun stop(): Pair<File?, Double> {
        // Duration must be read here, before startedAt is reset below.
        val dur = durationSeconds
        _isRecording.value = false
        // Waiting for the loop lets it finish the header rewrite, so the returned file is
        // complete; any failure during the wait is swallowed.
        runCatching {
            runBlocking { readJob?.join() }
        }
        readJob = null
        runCatching {
            // Exceptions from stop or release are ignored so that the state reset below still
            // runs.
            record?.stop()
            record?.release()
        }
        record = null

        val path = outputFile
        outputFile = null
        startedAt = 0L
        // Resets the meter so observers do not keep showing the last frame's level.
        _averagePower.value = 0f
        Log.info("[AudioRecorder] Recording stopped — duration: ${"%.1f".format(dur)}s")
        return Pair(path, dur)
    }

    private fun updatePower(buffer: ShortArray, count: Int) {
        var sum = 0.0
        for (i in 0 until count) {
            val v = buffer[i] / 32768.0
            sum += v * v
        }
        val rms = sqrt(sum / count)
        // dB → linear 0-1 (noise floor ~ -60 dB)
        val db = 20.0 * log10(maxOf(rms, 1e-7))
        val normalized = maxOf(0.0, minOf(1.0, (db + 60) / 60))
        _averagePower.value = normalized.toFloat()
    }

    // ==================== WAV Header ====================
    private fun writeWavHeader(file: File, dataSize: Long) {
        FileOutputStream(file).use { it.write(wavHeaderBytes(dataSize)) }
    }

    /**
     * The RIFF size at offset 4 is the data size plus the 36 header bytes that follow that field.
     */
    private fun wavHeaderBytes(dataSize: Long): ByteArray {
        val header = ByteArray(44)
        // RIFF
        "RIFF".toByteArray().copyInto(header, 0)
        putLE32(header, 4, 36 + dataSize)
        "WAVE".toByteArray().copyInto(header, 8)
        // fmt chunk
        "fmt ".toByteArray().copyInto(header, 12)
        putLE32(header, 16, 16)
        putLE16(header, 20, 1) // PCM
        putLE16(header, 22, CHANNELS)
        putLE32(header, 24, SAMPLE_RATE.toLong())
        // The byte rate is 16000 × 1 × 2 = 32000 bytes per second.
        putLE32(header, 28, SAMPLE_RATE.toLong() * CHANNELS * 2)
        putLE16(header, 32, CHANNELS * 2)
        putLE16(header, 34, 16) // bits
        "data".toByteArray().copyInto(header, 36)
        putLE32(header, 40, dataSize)
        return header
    }

    /**
     * Only the low 32 bits of value are written, so larger sizes wrap.
     */
    private fun putLE32(buf: ByteArray, offset: Int, value: Long) {
        buf[offset] = (value and 0xFF).toByte()
        buf[offset + 1] = ((value shr 8) and 0xFF).toByte()
        buf[offset + 2] = ((value shr 16) and 0xFF).toByte()
        buf[offset + 3] = ((value shr 24) and 0xFF).toByte()
    }

    private fun putLE16(buf: ByteArray, offset: Int, value: Int) {
        buf[offset] = (value and 0xFF).toByte()
        buf[offset + 1] = ((value shr 8) and 0xFF).toByte()
    }
}
