package com.ixnora.voicewriter

import com.ixnora.voicewriter.core.CommandDetectionResult.Command
import com.ixnora.voicewriter.core.CommandDetectionResult.Corrected
import com.ixnora.voicewriter.core.CommandDetectionResult.Passthrough
import com.ixnora.voicewriter.core.LLMStructurer
import com.ixnora.voicewriter.core.VoiceCommand
import com.ixnora.voicewriter.core.VoiceCommandDetector
import com.ixnora.voicewriter.model.Mode
import com.ixnora.voicewriter.pipeline.DictationEngine
import com.ixnora.voicewriter.service.ModeManager
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the dictation jobs rest on; no Android classes involved. */
class RulesTest {

    @Test
    fun voiceCommandsFollowTheirPriority() {
        val cases = mapOf(
            "撤销" to Command(VoiceCommand.Undo),
            "Scratch that" to Command(VoiceCommand.Undo),
            "undo the last step" to Passthrough("undo the last step"),
            "其实是明天" to Command(VoiceCommand.SelfCorrection("明天")),
            "Actually Friday" to Command(VoiceCommand.SelfCorrection("Friday")),
            // a correction prefix wins over an inline marker
            "actually no, five" to Command(VoiceCommand.SelfCorrection("no, five")),
            "actuality" to Passthrough("actuality"),
            "今天是星期四，不对， 星期五" to Corrected("星期五"),
            "Meet at two, sorry, three" to Corrected("three"),
            "不对" to Passthrough("不对"),
            // a marker corrects only as a clause of its own, set off by punctuation
            "这不是问题" to Passthrough("这不是问题"),
            "是星期四，不是星期五" to Passthrough("是星期四，不是星期五"),
            "I was waiting for the bus" to Passthrough("I was waiting for the bus"),
            "I'm sorry for the delay" to Passthrough("I'm sorry for the delay"),
            "New Line" to Command(VoiceCommand.NewLine),
            "新段落" to Command(VoiceCommand.NewParagraph),
            " Full Stop " to Command(VoiceCommand.Period),
            "逗号" to Command(VoiceCommand.Comma),
            "period." to Passthrough("period."),
            "  hello  " to Passthrough("  hello  "),
        )
        cases.forEach { (text, expected) -> assertEquals(text, expected, VoiceCommandDetector.detect(text)) }
    }

    @Test
    fun segmentsAndPunctuationFollowTheScript() {
        assertEquals("hello", DictationEngine.appendSegment("", "hello"))
        assertEquals("hello world", DictationEngine.appendSegment("hello", "world"))
        assertEquals("你好world", DictationEngine.appendSegment("你好", "world"))
        assertEquals("hello世界", DictationEngine.appendSegment("hello", "世界"))
        assertEquals("line\nnext", DictationEngine.appendSegment("line\n", "next"))
        assertEquals("。", DictationEngine.punctuationString(VoiceCommand.Period, "你好"))
        assertEquals("？", DictationEngine.punctuationString(VoiceCommand.QuestionMark, "好，"))
        assertEquals(".", DictationEngine.punctuationString(VoiceCommand.Period, ""))
        assertEquals(";", DictationEngine.punctuationString(VoiceCommand.Semicolon, "a"))
        assertNull(DictationEngine.punctuationString(VoiceCommand.NewLine, "a"))
    }

    @Test
    fun systemPromptsAreLaidOutInOrder() {
        assertEquals("zh", LLMStructurer.detectLanguageFromText("Meet at 明天"))
        assertEquals("en-US", LLMStructurer.detectLanguageFromText(""))

        val zh = LLMStructurer.buildSystemPrompt("zh", null)
        assertTrue(zh.contains("## 口语纠错") && zh.contains("## 语言风格") && zh.endsWith("Return ONLY the polished text with no explanations or commentary."))
        val gb = LLMStructurer.buildSystemPrompt("en-GB", "")
        assertTrue(gb.contains("British English"))
        // a mode prompt replaces the style rules
        assertFalse(LLMStructurer.buildSystemPrompt("en-US", "Be terse.").contains("## Language Style"))

        val translate = LLMStructurer.buildSystemPrompt("en-US", "Be terse.", "## Personal Dictionary", "ja")
        assertFalse(translate.contains("## Language Style"))
        val order = listOf("## Speech Correction", "Be terse.", "Translate the text into Japanese.", "## Personal Dictionary", "Return ONLY")
            .map { translate.indexOf(it) }
        assertTrue(order.toString(), order.all { it >= 0 } && order == order.sorted())

        val transform = LLMStructurer.buildTransformSystemPrompt("en-US", null, "fr")
        assertTrue(transform.contains("NOT a speech transcript") && transform.contains("into French"))
        assertFalse(transform.contains("Speech Correction"))
    }

    @Test
    fun modesRoundTripAndResolveTheirPrompts() {
        val mode = Mode.newCustomMode().copy(name = "Mail", targetLanguage = "de")
        assertEquals(mode, Mode.fromJson(mode.toJson()))
        val plain = mode.copy(targetLanguage = null)
        assertFalse(plain.toJson().has("targetLanguage"))
        assertEquals(plain, Mode.fromJson(JSONObject(plain.toJson().toString())))
        assertEquals("✏️", Mode.fromJson(JSONObject("""{"id":"x","name":"n"}""")).icon)
        try {
            Mode.fromJson(JSONObject("""{"id":"x"}"""))
            throw AssertionError("a mode without a name was accepted")
        } catch (_: JSONException) {
        }
        assertEquals("Spanish", Mode.targetLanguagePromptName("es"))
        assertEquals("xx", Mode.targetLanguagePromptName("xx"))

        val auto = ModeManager.builtinModes[0]
        val zhPrompt = ModeManager.builtinModes.first { it.language == "zh" }.systemPrompt
        val usPrompt = ModeManager.builtinModes.first { it.language == "en-US" }.systemPrompt
        assertEquals(zhPrompt, ModeManager.resolvePrompt(auto, "zh"))
        assertEquals(usPrompt, ModeManager.resolvePrompt(auto, null))
        assertEquals(usPrompt, ModeManager.resolvePrompt(auto, "fr"))
        assertEquals("", ModeManager.resolvePrompt(auto, "auto"))
        assertEquals("Be brief.", ModeManager.resolvePrompt(mode.copy(systemPrompt = "Be brief."), "zh"))
        assertTrue(ModeManager.builtinModes.single { it.isPromptMode }.isBuiltin)
    }
}
