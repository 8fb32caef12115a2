/*
 * Builds the dictation screen in Compose from the pipeline's state, result text, lock flag and
 * recorder level, each collected as lifecycle-aware state. The layout stacks mode chips, an
 * editable result field, a status line, the mic button and an action row. Control starts in the
 * mic button's gesture loop. onPress either asks for RECORD_AUDIO or starts recording, and
 * onRelease uses the held time and whether recording was already running at press to lock, stop or
 * do nothing. Mode selection goes through the global ModeManager, and the screen writes the
 * pipeline's isLocked flag directly when it locks a recording.
 */
package com.ixnora.voicewriter.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixnora.voicewriter.model.RecordingState
import com.ixnora.voicewriter.pipeline.DictationPipeline
import com.ixnora.voicewriter.service.ModeManager
import com.ixnora.voicewriter.service.SettingsService

/**
 * 主听写界面：
 * - 可编辑结果文本区
 * - 模式 chips（点按即切换，写入全局 ModeManager）
 * - 多功能麦克风：按住录音 / 轻点锁定 / 再点停止；锁定录音时显示停止图标
 * - 操作按钮：复制·分享·撤销·清空（仅保留图标，无文字）
 */
@Composable
fun DictationScreen(
    pipeline: DictationPipeline,
    modifier: Modifier = Modifier,
    autoRecord: Boolean = false,
    onAutoRecordConsumed: () -> Unit = {},
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so these
    // values stop updating in the background.
    val state by pipeline.state.collectAsStateWithLifecycle()
    val text by pipeline.resultText.collectAsStateWithLifecycle()
    val locked by pipeline.isLocked.collectAsStateWithLifecycle()
    val level by pipeline.recorder.averagePower.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // On a grant, recording starts from this callback rather than from the press that triggered
    // the request, and the lock flag is not touched here.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) pipeline.startRecording() }

    // autoRecord 为真时：进入界面即自动开始录音
    LaunchedEffect(autoRecord) {
        // The effect is keyed on autoRecord, so it reruns whenever the flag changes. The consume
        // callback fires first so the caller can reset the flag. The guard stops a second start
        // while recording or processing is already under way.
        if (autoRecord) {
            onAutoRecordConsumed()
            if (!pipeline.isRecording && !pipeline.isProcessing) {
                pipeline.startRecording()
                pipeline.isLocked.value = true // 锁定：持续录音，再次轻点停止
            }
        }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ModeChips()

        // 结果文本区（可编辑），占据剩余空间
        OutlinedTextField(
            value = text,
            onValueChange = { pipeline.setResultText(it) },
            modifier = Modifier.fillMaxWidth().weight(1f),
            placeholder = { Text("识别结果将显示在这里") },
        )

        // 状态文字（上）+ 麦克风按钮（下）
        StatusLine(state, locked)

        // While the pipeline is processing the button is disabled and its gesture handler is not
        // installed, so presses cannot start a new recording.
        MicButton(
            state = state,
            locked = locked,
            level = level,
            enabled = !pipeline.isProcessing,
            onPress = {
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // Without permission the press only shows the request and starts nothing; any
                    // recording begins later from the launcher callback.
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                } else if (!pipeline.isRecording) {
                    pipeline.startRecording()
                }
            },
            onRelease = { heldMs, wasRecording ->
                if (pipeline.isRecording) {
                    // Decision on release, applied only while recording. A tap during a locked
                    // recording stops it. Otherwise the held time decides: 200 ms is under the 350
                    // ms threshold, so the recording is locked and continues, while 800 ms is a
                    // hold, so it stops and is processed.
                    if (wasRecording && locked) {
                        // 锁定录音中再次轻点：停止并处理
                        pipeline.stopAndProcess()
                    } else if (heldMs < TAP_THRESHOLD_MS) {
                        pipeline.isLocked.value = true // 轻点：锁定继续录音
                    } else {
                        pipeline.stopAndProcess() // 按住松手：停止
                    }
                }
            },
        )

        // 操作按钮行：复制·分享·撤销·清空
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // 复制：把编辑好的文本复制到系统剪贴板
            IconButton(
                onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("VoiceWriter", text))
                },
                enabled = text.isNotEmpty(),
            ) { Icon(Icons.Default.ContentCopy, "复制") }
            // 分享：调起系统分享面板
            IconButton(
                onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                    }
                    context.startActivity(Intent.createChooser(send, "分享"))
                },
                enabled = text.isNotEmpty(),
            ) { Icon(Icons.Default.Share, "分享") }
            // canUndo is read as a plain property here, so the button's enabled state follows it
            // only when this screen recomposes.
            IconButton(onClick = { pipeline.undoLastSegment() }, enabled = pipeline.canUndo) {
                Icon(Icons.AutoMirrored.Filled.Undo, "撤销")
            }
            IconButton(onClick = { pipeline.clearResult() }, enabled = text.isNotEmpty()) {
                Icon(Icons.Default.Delete, "清空")
            }
            // The cancel button exists only while processing, which is also when the mic button is
            // disabled.
            if (pipeline.isProcessing) {
                TextButton(onClick = { pipeline.cancel() }) {
                    Text("取消")
                }
            }
        }
    }
}

@Composable
private fun ModeChips() {
    // The mode list and the selected id both come from ModeManager, so selecting a chip writes
    // there and the highlight follows the flow back.
    val modes by ModeManager.modes.collectAsStateWithLifecycle()
    val selected by ModeManager.selectedModeId.collectAsStateWithLifecycle()
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keys must be unique within a LazyRow, so two modes with the same id would make the list
        // fail.
        items(modes, key = { it.id }) { mode ->
            FilterChip(
                selected = mode.id == selected,
                onClick = { ModeManager.selectMode(mode.id) },
                label = { Text(mode.name) },
            )
        }
    }
}

@Composable
private fun StatusLine(state: RecordingState, locked: Boolean) {
    // Maps each pipeline phase to one line of feedback. Transcribing and Structuring add a
    // spinner, and Error shows the pipeline's message centred so long text wraps.
    when (state) {
        is RecordingState.Idle -> Text(
            "按住说话 · 轻点连续录音",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        is RecordingState.Recording -> Text(
            if (locked) "录音中 · 轻点结束" else "录音中 · 松开结束",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
        is RecordingState.Transcribing -> ProcessingLine("转写中…")
        is RecordingState.Structuring -> ProcessingLine("润色中…")
        is RecordingState.Inserting -> Text(
            if (SettingsService.isAutoCopyEnabled)
                "完成，已复制" else "完成",
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF2E7D32),
        )
        is RecordingState.Error -> Text(
            state.message,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun ProcessingLine(text: String) {
    // Pairs a small spinner with the given text for the busy phases.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
        Text(text, style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun MicButton(
    state: RecordingState,
    locked: Boolean,
    level: Float,
    enabled: Boolean,
    onPress: () -> Unit,
    onRelease: (heldMs: Long, wasRecording: Boolean) -> Unit,
) {
    // isRec drives drawing during composition; the gesture loop reads the same fact through the
    // updated state below.
    val isRec = state is RecordingState.Recording
    // The gesture loop below outlives recompositions, so it reads the flag through this state.
    val isRecording by rememberUpdatedState(isRec)
    // The fill colour animates between the error colour while recording and the primary colour
    // otherwise.
    val color by animateColorAsState(
        if (isRec) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        label = "micColor"
    )
    Box(modifier = Modifier.height(120.dp), contentAlignment = Alignment.Center) {
        // The halo grows with the input level, scaled by 1 + level × 0.35. For example, a level of
        // 0.4 gives 1.14, so the 116 dp circle draws at about 132 dp. Scaling changes only
        // drawing, not the 120 dp layout height.
        if (isRec) {
            Box(
                modifier = Modifier
                    .size(116.dp)
                    .scale(1f + level * 0.35f)
                    .background(color.copy(alpha = 0.15f), CircleShape)
            )
        }
        Box(
            modifier = Modifier
                .size(88.dp)
                .scale(if (isRec) 1.08f else 1f)
                .background(if (enabled) color else color.copy(alpha = 0.5f), CircleShape)
                .pointerInput(enabled) {
                    // pointerInput restarts when enabled changes, so returning early here leaves a
                    // disabled button with no gesture handling.
                    if (!enabled) return@pointerInput
                    awaitEachGesture {
                        awaitFirstDown()
                        // Recording state is captured before onPress runs. This lets onRelease
                        // tell a press that started a recording apart from one that landed on a
                        // recording already in progress.
                        val pressedAt = System.currentTimeMillis()
                        val wasRecording = isRecording
                        onPress()
                        // This returns on lift or when the gesture is cancelled, and onRelease
                        // runs in both cases with the elapsed time.
                        waitForUpOrCancellation()
                        // 回传按住时长，以及按下时是否已在录音
                        onRelease(System.currentTimeMillis() - pressedAt, wasRecording)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The stop icon appears only for a locked recording, hinting that the next tap ends
            // it; an unlocked recording keeps the mic icon because releasing ends it.
            Icon(
                imageVector = if (isRec && locked) Icons.Default.Stop else Icons.Default.Mic,
                contentDescription = "录音",
                modifier = Modifier.size(40.dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * Presses shorter than this many milliseconds count as taps, which lock the recording; longer
 * presses are holds, which stop it on release.
 */
private const val TAP_THRESHOLD_MS = 350L
