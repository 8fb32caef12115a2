package com.ixnora.voicewriter

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixnora.voicewriter.core.ClaudeProvider
import com.ixnora.voicewriter.core.HostedException
import com.ixnora.voicewriter.core.HostedLLMProvider
import com.ixnora.voicewriter.core.LLMException
import com.ixnora.voicewriter.core.LLMStructurer
import com.ixnora.voicewriter.core.ProviderFactory
import com.ixnora.voicewriter.core.ProviderType
import com.ixnora.voicewriter.model.ChatMessage
import com.ixnora.voicewriter.model.DictionaryEntry
import com.ixnora.voicewriter.model.HistoryEntry
import com.ixnora.voicewriter.service.DictionaryManager
import com.ixnora.voicewriter.service.HistoryStore
import com.ixnora.voicewriter.service.HostedService
import com.ixnora.voicewriter.service.LicenseManager
import com.ixnora.voicewriter.service.LicenseState
import com.ixnora.voicewriter.service.ModeManager
import com.ixnora.voicewriter.service.SettingsService
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("voicewriter", Context.MODE_PRIVATE)

    private inline fun <reified T : Throwable> failure(block: () -> Unit): T =
        try {
            block()
            throw AssertionError("no ${T::class.simpleName}")
        } catch (e: Throwable) {
            e as? T ?: throw e
        }

    @Test
    fun transformReturnsTheProvidersAnswer() = runBlocking {
        StandIn.ensureRunning()
        val text = "  please   send the report  "
        assertEquals("Please send the report.",
            LLMStructurer.transform(text, "sk-test", "gpt-4o-mini", null, null, ProviderFactory.provider(ProviderType.OPENAI)))
        assertEquals("Please send the report.",
            LLMStructurer.transform(text, "key", "claude-haiku-4-5-20251001", "Formal.", "en", ClaudeProvider()))
        assertEquals("LLM API error (404): request failed", failure<LLMException> {
            runBlocking { LLMStructurer.transform(text, "key", "gpt-4o", null, null, ProviderFactory.provider(ProviderType.DEEPSEEK)) }
        }.message)
        assertEquals("API key required for Claude", failure<LLMException> {
            runBlocking { ClaudeProvider().complete(listOf(ChatMessage("user", "x")), "claude-x", null) }
        }.message)
    }

    @Test
    fun hostedServiceStaysBehindTheLicence() {
        val refusal = failure<HostedException> { runBlocking { HostedLLMProvider().complete(emptyList(), null, null) } }
        assertTrue(refusal.message!!.startsWith("内置模型需要有效许可证"))
        failure<HostedException> { runBlocking { HostedService.refreshQuota() } }

        fun response(code: Int) = Response.Builder()
            .request(Request.Builder().url("https://hosted.test/v1/chat").build())
            .protocol(Protocol.HTTP_1_1).code(code).message("")
            .header("X-Quota-Used-Seconds", "90").header("X-Quota-Limit-Seconds", "60").build()
        assertEquals("本月内置模型额度已用完。可在「设置」页填入自己的 API key 继续使用。",
            failure<HostedException> { HostedService.validate(response(402)) }.message)
        assertEquals("内置模型服务出错（418）。", failure<HostedException> { HostedService.validate(response(418)) }.message)
        // the quota is recorded from error replies too, and clamped
        assertEquals(HostedService.Quota(90, 60), HostedService.quota.value)
        assertEquals(1.0, HostedService.quota.value!!.fraction, 0.0)
        assertEquals(0.0, HostedService.Quota(5, 0).fraction, 0.0)
    }

    @Test
    fun licenceRefusalsAndOfflineGrace() = runBlocking {
        StandIn.ensureRunning()
        LicenseManager.activate("   ")
        assertEquals(LicenseState.Error("License key cannot be empty"), LicenseManager.state.value)
        LicenseManager.validate()
        assertEquals(LicenseState.Unlicensed, LicenseManager.state.value)

        // a stored activation that the server no longer knows loses its grace window
        SettingsService.licenseKey = "VW-OLD"
        SettingsService.licenseActivationId = "act-1"
        SettingsService.licenseLastValidatedAt = System.currentTimeMillis()
        LicenseManager.validate()
        assertEquals(LicenseState.Unlicensed, LicenseManager.state.value)
        assertEquals(0L, SettingsService.licenseLastValidatedAt)
        assertFalse(LicenseManager.isUsingOfflineGrace.value)

        // deactivating a key the server does not know clears it locally
        LicenseManager.deactivate()
        assertNull(SettingsService.licenseKey)
        assertNull(SettingsService.licenseActivationId)
        assertEquals(LicenseState.Unlicensed, LicenseManager.state.value)
    }

    @Test
    fun storesKeepTheirRules() {
        (1..51).forEach { HistoryStore.add(HistoryEntry(text = "entry $it", modeIcon = "🌐", modeName = "Auto")) }
        HistoryStore.load()
        assertEquals(HistoryStore.MAX_ENTRIES, HistoryStore.entries.value.size)
        assertEquals("entry 51", HistoryStore.entries.value.first().text)
        assertEquals("entry 2", HistoryStore.entries.value.last().text)

        DictionaryManager.addEntry(DictionaryEntry(term = "Kotlin"))
        DictionaryManager.addEntry(DictionaryEntry(term = "Ktor", pronunciation = "kay-tor"))
        assertEquals("Kotlin, Ktor (kay-tor)", DictionaryManager.whisperPromptHint())
        val rules = DictionaryManager.llmCorrectionRules()!!
        assertTrue(rules.startsWith("## Personal Dictionary") && rules.endsWith("- Kotlin\n- Ktor (pronounced: kay-tor)"))

        // unknown stored values fall back rather than fail
        prefs.edit().putString("llmProvider", "bogus").putString("openai-api-key", "  ")
            .putString("customModes", "not json").putString("selectedModeId", "gone").commit()
        assertEquals(ProviderType.OPENAI, SettingsService.llmProvider)
        assertNull(SettingsService.apiKey(ProviderType.OPENAI))
        ModeManager.load()
        assertEquals(ModeManager.builtinModes, ModeManager.modes.value)
        assertEquals(ModeManager.AUTO_MODE_ID, ModeManager.selectedMode.id)
        ModeManager.deleteMode(ModeManager.AUTO_MODE_ID)
        assertEquals(ModeManager.builtinModes, ModeManager.modes.value)
    }
}
