package com.ixnora.voicewriter

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import com.ixnora.voicewriter.core.ProviderType
import com.ixnora.voicewriter.service.HistoryStore
import com.ixnora.voicewriter.service.SettingsService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DictationTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        StandIn.ensureRunning()
    }

    @Test
    fun holdToTalkPolishesCopiesAndKeepsHistory() {
        SettingsService.saveApiKey("sk-test", ProviderType.OPENAI)
        speak(rule.activity.application, "hello_world.wav")

        rule.holdMic(800)
        rule.waitForText("完成，已复制")

        rule.onNodeWithText("Hello world.").assertIsDisplayed()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Hello world.", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Hello world.", HistoryStore.entries.value.first().text)
    }

    @Test
    fun tapLocksThenTapStopsAndFullStopAppendsAPeriod() {
        SettingsService.saveApiKey("sk-test", ProviderType.OPENAI)
        speak(rule.activity.application, "full_stop.wav")

        rule.tapMic()
        rule.waitForText("录音中 · 轻点结束")
        Thread.sleep(500)
        rule.tapMic()
        rule.waitForText("完成，已复制")
        rule.onNodeWithText(".").assertIsDisplayed()
    }
}
