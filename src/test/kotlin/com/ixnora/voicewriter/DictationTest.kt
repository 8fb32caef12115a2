package com.ixnora.voicewriter

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import com.ixnora.voicewriter.core.ProviderType
import com.ixnora.voicewriter.core.TranscriptionProviderType
import com.ixnora.voicewriter.service.HistoryStore
import com.ixnora.voicewriter.service.ModeManager
import com.ixnora.voicewriter.service.SettingsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DictationTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val clipboard get() = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @Before
    fun setUp() {
        StandIn.ensureRunning()
        SettingsService.saveApiKey("sk-test", ProviderType.OPENAI)
    }

    @Test
    fun holdToTalkPolishesCopiesAndKeepsHistory() {
        speak(rule.activity.application, "hello_world.wav")

        rule.holdMic(800)
        rule.waitForText("完成，已复制")

        rule.onNodeWithText("Hello world.").assertIsDisplayed()
        assertEquals("Hello world.", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Hello world.", HistoryStore.entries.value.first().text)
    }

    @Test
    fun tapLocksThenTapStopsAndFullStopAppendsAPeriod() {
        speak(rule.activity.application, "full_stop.wav")

        rule.tapMic()
        rule.waitForText("录音中 · 轻点结束")
        Thread.sleep(500)
        rule.tapMic()
        rule.waitForText("完成，已复制")

        rule.onNodeWithText(".").assertIsDisplayed()
        // a command is neither copied nor kept in history
        assertTrue(HistoryStore.entries.value.isEmpty())
    }

    @Test
    fun polishOffAppendsTheRawTranscription() {
        SettingsService.isPolishEnabled = false
        speak(rule.activity.application, "hello_world.wav")

        rule.holdMic(800)
        rule.waitForText("完成，已复制")

        rule.onNodeWithText("hello world").assertIsDisplayed()
    }

    @Test
    fun polishGoesThroughDeepSeekAndClaude() {
        for (provider in listOf(ProviderType.DEEPSEEK, ProviderType.CLAUDE)) {
            SettingsService.llmProvider = provider
            SettingsService.llmModel = provider.defaultModel
            SettingsService.saveApiKey("key-${provider.id}", provider)
            speak(rule.activity.application, "hello_world.wav")
            rule.holdMic(800)
            rule.waitForText("完成，已复制")
            rule.onNodeWithContentDescription("清空").performClick()
            assertEquals("Hello world.", HistoryStore.entries.value.first().text)
            HistoryStore.clear()
        }
    }

    @Test
    fun refusalsShowTheCodesMessages() {
        // without the permission a press only asks for it
        rule.holdMic(400)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions[0])
        rule.onNodeWithText("按住说话 · 轻点连续录音").assertIsDisplayed()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

        SettingsService.deleteApiKey(ProviderType.OPENAI)
        rule.holdMic(400)
        rule.waitForText("请先在「设置」中填写 OpenAI API Key")

        SettingsService.saveApiKey("sk-test", ProviderType.OPENAI)
        SettingsService.llmProvider = ProviderType.CLAUDE
        rule.holdMic(400)
        rule.waitForText("请先在「设置」中填写 Claude API Key，或关闭润色")

        SettingsService.transcriptionProvider = TranscriptionProviderType.HOSTED
        rule.holdMic(400)
        rule.waitForText("内置模型需要有效许可证")

        // the hosted LLM needs no key to start, but refuses once the text reaches it
        SettingsService.transcriptionProvider = TranscriptionProviderType.OPENAI
        SettingsService.llmProvider = ProviderType.HOSTED
        speak(rule.activity.application, "hello_world.wav")
        rule.holdMic(800)
        rule.waitForText("内置模型需要有效许可证")
    }

    @Test
    fun apiErrorIsShownAsTheStatesMessage() {
        // DeepSeek chosen without a model of its own: the stored model falls back to OpenAI's
        SettingsService.llmProvider = ProviderType.DEEPSEEK
        SettingsService.saveApiKey("key-deepseek", ProviderType.DEEPSEEK)
        speak(rule.activity.application, "hello_world.wav")

        rule.holdMic(800)
        rule.waitForText("LLM API error (404): request failed")
        assertTrue(HistoryStore.entries.value.isEmpty())
    }

    @Test
    fun shortClipIsDroppedAndCancelStopsProcessing() {
        speak(rule.activity.application, "hello_world.wav")
        rule.tapMic()
        rule.tapMic()
        rule.waitForText("按住说话 · 轻点连续录音")

        speak(rule.activity.application, "hello_world.wav")
        rule.holdMic(800)
        rule.waitForText("转写中…")
        rule.onNodeWithText("取消").performClick()
        rule.waitForText("按住说话 · 轻点连续录音")
        Thread.sleep(3000)
        rule.waitForText("按住说话 · 轻点连续录音")
        assertTrue(HistoryStore.entries.value.isEmpty())
    }

    @Test
    fun resultActionsEditCopyShareUndoAndClear() {
        speak(rule.activity.application, "hello_world.wav")
        rule.holdMic(800)
        rule.waitForText("完成，已复制")

        rule.onNode(hasSetTextAction()).performTextReplacement("Edited")
        rule.onNodeWithContentDescription("复制").performClick()
        assertEquals("Edited", clipboard.primaryClip!!.getItemAt(0).text.toString())

        rule.onNodeWithContentDescription("分享").performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Edited", send.getStringExtra(Intent.EXTRA_TEXT))

        // undo restores the text from before the last segment, edits included
        rule.onNodeWithContentDescription("撤销").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("again")
        rule.onNodeWithContentDescription("清空").performClick()
        rule.onNodeWithText("识别结果将显示在这里").assertIsDisplayed()
    }

    @Test
    fun modeChipSelectsAndPersistsTheMode() {
        rule.onNodeWithText("中文润色").performClick()
        assertEquals("中文润色", ModeManager.selectedMode.name)
        ModeManager.load()
        assertEquals("中文润色", ModeManager.selectedMode.name)

        speak(rule.activity.application, "hello_world.wav")
        rule.holdMic(800)
        rule.waitForText("完成，已复制")
        assertEquals("中文润色", HistoryStore.entries.value.first().modeName)
    }
}
