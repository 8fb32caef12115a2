package com.ixnora.voicewriter

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixnora.voicewriter.core.ProviderType
import com.ixnora.voicewriter.service.SettingsService
import com.ixnora.voicewriter.ui.AppTab
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app as its host does; `mvn -B test -Dtest=StartTest` prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun opensOnTheDictationTab() {
        StandIn.ensureRunning()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
            scenario.onActivity { assertTrue(it.application is VoiceWriterApp) }
            AppTab.entries.forEach { rule.onNodeWithText(it.label).assertIsDisplayed() }
            rule.onNodeWithText(AppTab.DICTATION.label).assertIsSelected()
            rule.onNodeWithText("按住说话 · 轻点连续录音").assertIsDisplayed()
            rule.onNodeWithText("自动 (Auto)").assertIsDisplayed()
        }
    }

    @Test
    fun autoRecordExtraStartsALockedRecordingOnce() {
        fun intent() = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_AUTO_RECORD, true)
        ActivityScenario.launch<MainActivity>(intent()).use {
            rule.waitForText("请先授予麦克风权限")
        }

        StandIn.ensureRunning()
        SettingsService.saveApiKey("sk-test", ProviderType.OPENAI)
        speak(ApplicationProvider.getApplicationContext(), "hello_world.wav")
        ActivityScenario.launch<MainActivity>(intent()).use { scenario ->
            rule.waitForText("录音中 · 轻点结束")
            scenario.onActivity { assertFalse(it.intent.hasExtra(MainActivity.EXTRA_AUTO_RECORD)) }
            Thread.sleep(500)
            rule.tapMic()
            rule.waitForText("完成，已复制")
        }
    }
}
