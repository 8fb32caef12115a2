package com.ixnora.voicewriter

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixnora.voicewriter.core.ProviderType
import com.ixnora.voicewriter.core.TranscriptionProviderType
import com.ixnora.voicewriter.service.DictionaryManager
import com.ixnora.voicewriter.service.HostedService
import com.ixnora.voicewriter.service.Log
import com.ixnora.voicewriter.service.SettingsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun openSettings() {
        StandIn.ensureRunning()
        rule.onNodeWithText("设置").performClick()
    }

    private fun open(row: String) = rule.onNodeWithText("$row ›").performScrollTo().performClick()

    @Test
    fun settingsAreSavedAndSurviveARestart() {
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("Claude").performScrollTo().performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollTo()
        rule.onNodeWithText("claude-opus-4-6-20250514").performClick()

        val claudeKey = rule.onNode(hasSetTextAction() and hasText("Claude API Key"))
        claudeKey.performScrollTo().performTextInput("sk-claude")
        rule.onNodeWithText("sk-claude", substring = true).assertDoesNotExist()
        rule.onAllNodesWithText("显示")[2].performScrollTo().performClick()
        rule.onNodeWithText("sk-claude", substring = true).assertIsDisplayed()
        rule.onAllNodesWithText("保存")[2].performScrollTo().performClick()
        assertEquals("sk-claude", SettingsService.apiKey(ProviderType.CLAUDE))

        // the hosted transcription shows the last known quota (a refresh without a licence fails quietly)
        rule.onAllNodesWithText("内置模型 (Included)")[1].performScrollTo().performClick()
        rule.onNodeWithText("内置模型额度").performScrollTo().assertIsDisplayed()
        val quota = HostedService.quota.value?.let { "已用 ${it.usedSeconds} / ${it.limitSeconds} 秒" } ?: "--"
        rule.onNodeWithText(quota).performScrollTo().assertIsDisplayed()
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()

        assertEquals(
            listOf(false, ProviderType.CLAUDE, "claude-opus-4-6-20250514", TranscriptionProviderType.HOSTED, false),
            listOf(SettingsService.isPolishEnabled, SettingsService.llmProvider, SettingsService.llmModel,
                SettingsService.transcriptionProvider, SettingsService.isAutoCopyEnabled),
        )

        rule.activityRule.scenario.recreate()
        rule.onAllNodes(isToggleable())[0].assertIsOff()
        rule.onNodeWithText("已保存").performScrollTo().assertIsDisplayed()
        rule.onAllNodesWithText("删除")[2].performScrollTo().performClick()
        assertNull(SettingsService.apiKey(ProviderType.CLAUDE))
        rule.onNodeWithText("已保存").assertDoesNotExist()
    }

    @Test
    fun dictionaryEntriesAreAddedEditedAndDeleted() {
        open("个人词典")
        rule.onNodeWithText("添加").performClick()
        rule.onNode(hasSetTextAction() and hasText("词条")).performTextInput("Kotlin")
        rule.onNode(hasSetTextAction() and hasText("读音（可选）")).performTextInput("kot-lin")
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("kot-lin").assertIsDisplayed()
        assertEquals("Kotlin (kot-lin)", DictionaryManager.whisperPromptHint())
        assertTrue(DictionaryManager.llmCorrectionRules()!!.endsWith("- Kotlin (pronounced: kot-lin)"))

        rule.onNodeWithText("编辑").performClick()
        rule.onNode(hasSetTextAction() and hasText("Kotlin")).performTextReplacement("Ktor")
        rule.onNodeWithText("保存").performClick()
        DictionaryManager.load()
        assertEquals("Ktor (kot-lin)", DictionaryManager.whisperPromptHint())

        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("Ktor").assertDoesNotExist()
        DictionaryManager.load()
        assertNull(DictionaryManager.whisperPromptHint())

        // the system back returns to the settings page
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("AI 润色").assertIsDisplayed()
    }

    @Test
    fun licenceServerRefusesEveryKey() {
        open("License")
        rule.waitForText("未激活")
        rule.onNodeWithText("激活").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("VW-1234-5678")
        rule.onNodeWithText("激活").performClick()
        rule.waitForText("Invalid license key")
        assertNull(SettingsService.licenseKey)

        rule.onNodeWithText("‹ 返回").performClick()
        rule.onNodeWithText("AI 润色").assertIsDisplayed()
    }

    @Test
    fun logsShowNewestFirstExportAndClear() {
        Log.clear()
        Log.info("older line")
        Log.error("newer line")
        open("日志")
        val newer = rule.onNodeWithText("newer line").fetchSemanticsNode().boundsInRoot.top
        assertTrue(newer < rule.onNodeWithText("older line").fetchSemanticsNode().boundsInRoot.top)

        rule.onNodeWithText("导出").performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.endsWith("[INFO] older line\n" + text.lines().last()) && text.lines().last().endsWith("[ERROR] newer line"))

        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("本次启动以来的运行日志会显示在这里").assertIsDisplayed()
        assertFalse(Log.exportText().contains("line"))
    }
}
