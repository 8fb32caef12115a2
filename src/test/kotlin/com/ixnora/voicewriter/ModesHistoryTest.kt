package com.ixnora.voicewriter

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixnora.voicewriter.model.HistoryEntry
import com.ixnora.voicewriter.service.HistoryStore
import com.ixnora.voicewriter.service.ModeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModesHistoryTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun addSelectEditAndDeleteModes() {
        rule.onNodeWithText("模式").performClick()
        rule.onNodeWithText("+").performClick()
        rule.onNode(hasSetTextAction() and hasText("名称")).performTextReplacement("Email")
        // the last icon chip lies past a phone-width dialog's edge
        rule.onNodeWithText("📊").performScrollTo().performClick()
        rule.onNodeWithText("中文").performClick()
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("日本語").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("系统提示词")).performTextInput("Be formal.")
        rule.onNodeWithText("保存").performClick()

        val email = ModeManager.modes.value.last()
        assertEquals(listOf("Email", "📊", "zh", "ja", "Be formal."),
            listOf(email.name, email.icon, email.language, email.targetLanguage, email.systemPrompt))
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Email"))
        rule.onNodeWithText("Email").performClick()

        // built-in modes can be edited too
        rule.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        rule.onAllNodesWithText("编辑")[0].performClick()
        rule.onNode(hasSetTextAction() and hasText("名称")).performTextReplacement("Auto 2")
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("Auto 2").assertIsDisplayed()

        // what a restart loads: the custom mode and the selection
        ModeManager.load()
        assertEquals("Email", ModeManager.selectedMode.name)

        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Email"))
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("Email").assertDoesNotExist()
        ModeManager.load()
        assertTrue(ModeManager.modes.value.none { it.name == "Email" })
        assertEquals(ModeManager.AUTO_MODE_ID, ModeManager.selectedMode.id)
    }

    @Test
    fun historyShowsNewestFirstDeletesAndClears() {
        listOf("first", "second", "third").forEach {
            HistoryStore.add(HistoryEntry(text = it, modeIcon = "🌐", modeName = "自动 (Auto)"))
        }
        rule.onNodeWithText("历史").performClick()
        val top = rule.onNodeWithText("third").fetchSemanticsNode().boundsInRoot.top
        assertTrue(top < rule.onNodeWithText("first").fetchSemanticsNode().boundsInRoot.top)

        rule.onAllNodesWithText("删除")[1].performClick()
        rule.onNodeWithText("second").assertDoesNotExist()
        HistoryStore.load()
        assertEquals(listOf("third", "first"), HistoryStore.entries.value.map { it.text })

        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("听写记录会显示在这里").assertIsDisplayed()
        HistoryStore.load()
        assertTrue(HistoryStore.entries.value.isEmpty())
    }
}
