/*
 * Turns raw text into a polished or transformed result by building a system prompt and sending it,
 * with the text as the user message, to an LLMProvider. structure handles dictation and transform
 * handles text that is already written. Both detect the language from the text, build their prompt
 * and make one provider.complete call. Prompt sections are collected in a list in a fixed order
 * and joined with blank lines, so later sections such as the translation rules come after the ones
 * they override.
 */
package com.ixnora.voicewriter.core

import com.ixnora.voicewriter.model.ChatMessage
import com.ixnora.voicewriter.model.Mode

/** Structures raw dictation text into polished prose via the selected provider. */
object LLMStructurer {

    /**
     * Returns "zh" as soon as any character falls in the CJK Unified Ideographs range
     * 0x4E00–0x9FFF, and "en-US" otherwise, including for empty text. One ideograph is enough:
     * "Call 张三 at 3" yields "zh", so the whole prompt switches to the Chinese rules. It never
     * returns "en-GB", so that branch of languageRules is reached only when a caller passes the
     * code to a builder directly.
     */
    fun detectLanguageFromText(text: String): String {
        for (ch in text) {
            if (ch.code in 0x4E00..0x9FFF) return "zh"
        }
        return "en-US"
    }

    // ── Prompt components ────────────────────────────────────────────────────────

    private fun baseRules(language: String): String =
        if (language == "zh") """
## 口语纠错（必须执行）
语音转录文本中可能包含说话人的自我纠正和口误，你必须：
- 识别自我纠正，保留纠正后的内容，删除被纠正的部分
  例："我今天10点有空，哦不，是明天10点" → "我明天10点有空"
  例："发给张三，不对，发给李四" → "发给李四"
  例："这个价格是两百，啊三百块" → "这个价格是三百块"
- 去除所有填充词（嗯、啊、那个、就是、然后、对、这个、所以说、反正等）
- 合并无意义的重复（"对对对" → 删除，"这个这个" → 删除，"就是就是" → 删除）
- 补全口语中省略的成分，使句意完整
- 数字口语转书面格式（"两百块" → "200元"，"一千五" → "1500"）
""".trim()
        else """
## Speech Correction (mandatory)
The transcribed text may contain speaker self-corrections and false starts. You must:
- Detect self-corrections and keep ONLY the corrected version, removing the original mistake
  e.g. "Send it to John, no wait, to Mike" → "Send it to Mike"
  e.g. "The meeting is at 2, sorry, 3 PM" → "The meeting is at 3 PM"
  e.g. "I think we should, actually no, let's not do that" → "Let's not do that"
- Remove all filler words (um, uh, like, you know, sort of, right, basically, I mean, well etc.)
- Collapse meaningless repetitions ("yeah yeah yeah" → remove, "so so" → remove)
- Complete fragmentary sentences to make them whole
- Normalize spoken numbers to written form ("two hundred bucks" → "$200")
""".trim()

    /**
     * Only "zh" and "en-GB" have their own style rules; any other code, including "en-US" and
     * unknown codes, gets the American English rules.
     */
    private fun languageRules(language: String): String = when (language) {
        "zh" -> """
## 语言风格
- 将口语句式改写为标准书面语（书面语）
- 使用中文标点（，。、；：！？）
- 修正标点和段落结构
- 保留原意；可重组句子提升书面表达质量
""".trim()
        "en-GB" -> """
## Language Style
- Rewrite colloquial sentence patterns into formal written English
- Use British English spelling and conventions (colour, organise, centre etc.)
- Fix punctuation, capitalisation, and paragraph structure
- Preserve the original meaning; you may restructure sentences to improve written quality
""".trim()
        else -> """
## Language Style
- Rewrite colloquial sentence patterns into formal written English
- Use American English spelling and conventions (color, organize, center etc.)
- Fix punctuation, capitalization, and paragraph structure
- Preserve the original meaning; you may restructure sentences to improve written quality
""".trim()
    }

    // ── Translation ──────────────────────────────────────────────────────────────

    /**
     * Hard translation rules added when a target language is set. Placed after the mode prompt
     * and before the dictionary rules, so the target-language requirement overrides any
     * same-language directive contributed by the polish level.
     */
    private fun translationRules(targetLanguage: String): String {
        // The returned name is interpolated into each of the four rules, so the model sees the
        // target language stated repeatedly.
        val name = Mode.targetLanguagePromptName(targetLanguage)
        return """
## Translation (mandatory)
- Translate the text into $name.
- The output MUST be entirely in $name, regardless of the spoken language and regardless of any polishing-level directive below. Polishing level only controls the tone and formality of the translation, never its language.
- Produce natural, native-sounding $name; do not translate word-for-word.
- Keep proper nouns, brand names, and technical terms in their conventional $name form.
""".trim()
    }

    // ── System prompt builder ────────────────────────────────────────────────────

    fun buildSystemPrompt(
        language: String,
        modePrompt: String?,
        dictionaryRules: String? = null,
        targetLanguage: String? = null,
    ): String {
        // The speech-correction rules always follow the opening line, whatever mode or target is
        // chosen.
        val parts = mutableListOf("You are a text polishing assistant.")
        parts.add(baseRules(language))

        if (targetLanguage != null) {
            // Translate-to mode: skip the language style rules (they assume the source language);
            // the mode prompt only controls tone, which the translation rules already accommodate.
            if (!modePrompt.isNullOrEmpty()) parts.add(modePrompt)
            parts.add(translationRules(targetLanguage))
        } else {
            // Plain polish mode.
            parts.add(if (modePrompt.isNullOrEmpty()) languageRules(language) else modePrompt)
        }

        // Dictionary rules come after the mode, style and translation sections and are added
        // verbatim. Only null skips them, so an empty string still adds an empty section between
        // blank lines.
        if (dictionaryRules != null) parts.add(dictionaryRules)
        parts.add("Return ONLY the polished text with no explanations or commentary.")
        // With no mode prompt, target or dictionary this yields four sections: the opening line,
        // the speech rules, the style rules for the language and the return-only instruction.
        return parts.joinToString("\n\n")
    }

    // ── Transform prompt (selected written text; not dictation) ──────────────────

    private fun writtenTextNote(language: String): String = when (language) {
        "zh" -> """
## 输入说明
输入是已有的书面文本，不是语音转写。不要做口头语清理或转写纠错，直接按下方规则改写。
""".trim()
        else -> """
## Input
The input is existing written text, NOT a speech transcript. Do not apply speech-transcription cleanup; transform the text according to the rules below.
""".trim()
    }

    /**
     * Mirrors buildSystemPrompt with two differences: the written-text note replaces the
     * speech-correction rules, and no dictionary rules are taken, so this prompt has at most five
     * sections.
     */
    fun buildTransformSystemPrompt(
        language: String,
        modePrompt: String?,
        targetLanguage: String?,
    ): String {
        val parts = mutableListOf("You are a text transformation assistant.")
        parts.add(writtenTextNote(language))
        if (targetLanguage != null) {
            if (!modePrompt.isNullOrEmpty()) parts.add(modePrompt)
            parts.add(translationRules(targetLanguage))
        } else {
            parts.add(if (modePrompt.isNullOrEmpty()) languageRules(language) else modePrompt)
        }
        parts.add("Return ONLY the transformed text with no explanations or commentary.")
        return parts.joinToString("\n\n")
    }

    // ── Structure ────────────────────────────────────────────────────────────────

    /**
     * Sends [text] to the given LLM [provider] and returns the structured output.
     *
     * @throws LLMException on failure.
     */
    suspend fun structure(
        text: String,
        apiKey: String?,
        model: String?,
        systemPrompt: String?,
        dictionaryRules: String? = null,
        targetLanguage: String? = null,
        provider: LLMProvider,
    ): String {
        // The language comes from the input text, not from targetLanguage, so the speech rules
        // match what was spoken while the translation rules set the output language. The caller's
        // systemPrompt fills the mode-prompt slot.
        val lang = detectLanguageFromText(text)
        val prompt = buildSystemPrompt(lang, systemPrompt, dictionaryRules, targetLanguage)
        // Exactly two messages are sent, system then user; anything the provider throws passes
        // straight to the caller.
        return provider.complete(
            messages = listOf(ChatMessage("system", prompt), ChatMessage("user", text)),
            model = model,
            apiKey = apiKey,
        )
    }

    // ── Transform ────────────────────────────────────────────────────────────────

    /** Transforms selected written [text] with [systemPrompt] via the given provider. */
    suspend fun transform(
        text: String,
        apiKey: String?,
        model: String?,
        systemPrompt: String?,
        targetLanguage: String?,
        provider: LLMProvider,
    ): String {
        // Same detection as structure, so Chinese written input gets the Chinese note and style
        // rules unless a mode prompt replaces the style rules.
        val lang = detectLanguageFromText(text)
        val prompt = buildTransformSystemPrompt(lang, systemPrompt, targetLanguage)
        return provider.complete(
            messages = listOf(ChatMessage("system", prompt), ChatMessage("user", text)),
            model = model,
            apiKey = apiKey,
        )
    }
}
