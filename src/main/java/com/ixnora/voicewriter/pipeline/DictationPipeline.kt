/*
 * DictationPipeline runs one dictation session as a state machine over RecordingState, exposed
 * through StateFlows. startRecording checks the microphone permission and the provider settings,
 * then starts the recorder. stopAndProcess stops it, drops empty or very short clips, and launches
 * a coroutine that passes the file to DictationEngine and folds the outcome into the accumulated
 * text. finish shows Inserting for 1200 ms before returning to Idle. cancel can interrupt either
 * phase. All methods share the state, the result text, a one-level undo snapshot, the current
 * audio file and the processing job.
 */
package com.ixnora.voicewriter.pipeline

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.ixnora.voicewriter.core.AudioRecorder
import com.ixnora.voicewriter.core.TranscriptionProviderFactory
import com.ixnora.voicewriter.core.VoiceCommand
import com.ixnora.voicewriter.model.HistoryEntry
import com.ixnora.voicewriter.model.RecordingState
import com.ixnora.voicewriter.service.HistoryStore
import com.ixnora.voicewriter.service.Log
import com.ixnora.voicewriter.service.ModeManager
import com.ixnora.voicewriter.service.SettingsService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 当前一段听写会话的状态容器（一次录音 → 转写 → 润色 → 文本，或一条语音指令）。
 */
class DictationPipeline(
    private val context: Context,
    private val scope: CoroutineScope
) {
    val recorder = AudioRecorder()

    private val _state = MutableStateFlow<RecordingState>(RecordingState.Idle)
    val state: StateFlow<RecordingState> = _state

    /** 当前会话累计的成品文本。 */
    private val _resultText = MutableStateFlow("")
    val resultText: StateFlow<String> = _resultText

    /** 录音交互锁定。 */
    val isLocked = MutableStateFlow(false)

    /**
     * The accumulated text as it was before the last dictated segment was appended. It gives one
     * level of undo, and null means there is nothing to undo.
     */
    private var previousResultText: String? = null
    /**
     * The file being recorded or processed is held here so that cancel can delete it.
     */
    private var audioFile: File? = null

    val isRecording: Boolean get() = _state.value is RecordingState.Recording
    val isProcessing: Boolean get() = _state.value is RecordingState.Transcribing || _state.value is RecordingState.Structuring
    val canUndo: Boolean get() = previousResultText != null

    /**
     * This is the handle of the coroutine started by stopAndProcess. cancel uses it, and the
     * coroutine's finally block clears it.
     */
    private var processingJob: Job? = null

    // MARK: - Recording

    fun startRecording() {
        // 允许从 Idle / Error 状态进入录音
        if (_state.value !is RecordingState.Idle && _state.value !is RecordingState.Error) {
            // Any other state ignores the call, including the 1200 ms Inserting window after a
            // result.
            return
        }

        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            _state.value = RecordingState.Error("请先授予麦克风权限")
            return
        }

        // 配置校验：转写凭据缺失时尽早提示，而非录完才失败。
        try {
            // The returned provider is discarded, because the call only serves to throw when
            // transcription is not configured.
            TranscriptionProviderFactory.current()
        } catch (e: Exception) {
            _state.value = RecordingState.Error(e.message ?: "转写服务未配置")
            return
        }
        val llm = SettingsService.llmProvider
        // The API key is only required when polishing is on and the selected LLM provider needs a
        // key.
        if (SettingsService.isPolishEnabled && llm.requiresAPIKey
            && SettingsService.apiKey(llm) == null) {
            _state.value = RecordingState.Error("请先在「设置」中填写 ${llm.displayName} API Key，或关闭润色")
            return
        }

        try {
            // The state becomes Recording only after start returns. If start throws, the catch
            // below sets Error instead.
            audioFile = recorder.start(context.cacheDir)
            _state.value = RecordingState.Recording
            haptic()
        } catch (e: Exception) {
            _state.value = RecordingState.Error(e.message ?: "录音启动失败")
            Log.error("[DictationPipeline] Failed to start recording: $e")
        }
    }

    fun stopAndProcess() {
        if (_state.value !is RecordingState.Recording) return

        isLocked.value = false
        haptic()

        // stop returns the file and its duration, and a null file means there is nothing to
        // process.
        val (file, duration) = recorder.stop()
        if (file == null) {
            _state.value = RecordingState.Idle
            return
        }

        // Clips shorter than 0.3 are deleted and never sent for transcription.
        if (duration < 0.3) {
            file.delete()
            audioFile = null
            _state.value = RecordingState.Idle
            return
        }

        _state.value = RecordingState.Transcribing

        // The progress callback only moves the state from Transcribing to Structuring and never
        // back.
        processingJob = scope.launch {
            try {
                val outcome = DictationEngine.process(file) { progress ->
                    if (progress.structuring) {
                        _state.value = RecordingState.Structuring
                    }
                }
                apply(outcome)
            } catch (e: Exception) {
                // A cancelled run ends here quietly: cancel() has already reset the state.
                ensureActive()
                _state.value = RecordingState.Error(e.message ?: "处理失败")
                Log.error("[DictationPipeline] Processing failed: $e")
            } finally {
                // The recording is deleted on success, on failure and on cancellation.
                file.delete()
                audioFile = null
                processingJob = null
            }
        }
    }

    fun cancel() {
        // The job is cancelled before the state is reset to Idle, so the catch block's
        // ensureActive rethrows instead of overwriting Idle with Error.
        processingJob?.cancel()
        processingJob = null
        // 仍在录音时停止录音并丢弃录音文件。
        if (recorder.isRecording.value) recorder.stop().first?.delete()
        // While processing is running, this points at the same file that the job's finally block
        // also deletes.
        audioFile?.delete()
        audioFile = null
        isLocked.value = false
        _state.value = RecordingState.Idle
    }

    // MARK: - Result session

    fun clearResult() {
        _resultText.value = ""
        // Clearing the text also drops the undo snapshot, so undo cannot bring back text from
        // before the clear.
        previousResultText = null
        _state.value = RecordingState.Idle
    }

    /** 用外部修改后的文本替换累计文本。 */
    fun setResultText(text: String) {
        _resultText.value = text
    }

    fun undoLastSegment() {
        // After one restore the snapshot is set to null, so a second undo does nothing.
        previousResultText?.let {
            _resultText.value = it
            previousResultText = null
        }
    }

    /** 把领域结果折叠进累计文本：指令改文本、听写追加段落。 */
    private fun apply(outcome: DictationOutcome) {
        when (outcome) {
            is DictationOutcome.Empty -> {
                // 没听清：保持当前结果，回到空闲。
                _state.value = RecordingState.Idle
            }
            is DictationOutcome.Command -> {
                // Commands do not update previousResultText, so a later undo reverts to the text
                // before the last segment and discards any newlines or punctuation added after it.
                when (outcome.command) {
                    VoiceCommand.Undo -> undoLastSegment()
                    VoiceCommand.NewLine -> _resultText.value += "\n"
                    VoiceCommand.NewParagraph -> _resultText.value += "\n\n"
                    else -> DictationEngine.punctuationString(outcome.command, _resultText.value)
                        ?.let { _resultText.value += it }
                }
                finish(copySegment = null)
            }
            is DictationOutcome.Text -> {
                // The pre-append text is taken as the snapshot before appendSegment decides how
                // the new segment is joined.
                previousResultText = _resultText.value
                _resultText.value = DictationEngine.appendSegment(_resultText.value, outcome.segment)
                val mode = ModeManager.selectedMode
                // History stores only the new segment, tagged with the mode that is selected at
                // this moment.
                HistoryStore.add(
                    HistoryEntry(text = outcome.segment, modeIcon = mode.icon, modeName = mode.name)
                )
                finish(copySegment = outcome.segment)
            }
        }
    }

    private fun finish(copySegment: String?) {
        // Only dictated segments are auto-copied, because commands pass null.
        if (copySegment != null && SettingsService.isAutoCopyEnabled) {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("VoiceWriter", copySegment))
        }
        _state.value = RecordingState.Inserting
        haptic()
        scope.launch {
            // The state returns to Idle only if nothing else has changed it during the delay. For
            // example, an Error from a later call is left untouched.
            delay(1200)
            if (_state.value is RecordingState.Inserting) _state.value = RecordingState.Idle
        }
    }

    private fun haptic() {
        // If the device has no vibrator service, the method returns without any feedback.
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        // API 29 and later use the predefined click effect. Older versions fall back to a fixed 30
        // ms vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(30)
        }
    }
}
