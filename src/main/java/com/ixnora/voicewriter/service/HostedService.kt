package com.ixnora.voicewriter.service

import com.ixnora.voicewriter.core.HostedException
import com.ixnora.voicewriter.core.Http
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Auth + quota bookkeeping for the built-in hosted model proxy. This object builds the authorised
 * Request for a given proxy path, validates error statuses, and tracks the quota reported by the
 * proxy.
 */
object HostedService {

    /** Usage snapshot for the current license, in seconds. */
    data class Quota(val usedSeconds: Int, val limitSeconds: Int) {
        val fraction: Double
            get() = if (limitSeconds > 0) {
                // Clamped to 1.0: used 90 of 60 gives 1.0, and 30 of 60 gives 0.5. A limit of zero
                // or less gives 0.0 instead of dividing by it.
                minOf(1.0, usedSeconds.toDouble() / limitSeconds)
            } else {
                0.0
            }
    }

    private val _quota = MutableStateFlow<Quota?>(null)
    /** Last known quota, from the proxy's X-Quota-* headers or [refreshQuota] (null until known). */
    val quota: StateFlow<Quota?> = _quota

    /** Build an authorised request builder for a proxy path. */
    @Throws(HostedException::class)
    fun authorizedRequestBuilder(path: String): Request.Builder {
        // Throws before any request is built when no license key is stored.
        val key = requireLicenseKey()
        return Request.Builder()
            .url("${SettingsService.hostedBaseURL}/$path")
            .header("Authorization", "Bearer $key")
    }

    @Throws(HostedException::class)
    fun requireLicenseKey(): String =
        SettingsService.licenseKey ?: throw HostedException(
            "内置模型需要有效许可证。请在「设置 → License」激活，或改用自己的 API key。",
        )

    /** Record the quota headers and translate an error status into a user-facing message. */
    @Throws(HostedException::class)
    fun validate(response: Response) {
        // The quota is recorded before the status check, so error replies such as 402 still update
        // it.
        recordQuota(response)
        val code = response.code
        if (code in 200..299) return
        throw HostedException(
            when (code) {
                401 -> "许可证未通过验证，内置模型暂不可用。请重新激活，或改用自己的 API key。"
                402 -> "本月内置模型额度已用完。可在「设置」页填入自己的 API key 继续使用。"
                429 -> "请求过于频繁，请稍等几秒再试。"
                502 -> "内置模型服务暂时不可用，请稍后重试。"
                else -> "内置模型服务出错（$code）。"
            },
        )
    }

    private fun recordQuota(response: Response) {
        // Both headers must parse as integers. Otherwise the previous quota stays unchanged.
        val used = response.header("X-Quota-Used-Seconds")?.toIntOrNull() ?: return
        val limit = response.header("X-Quota-Limit-Seconds")?.toIntOrNull() ?: return
        _quota.value = Quota(used, limit)
    }

    /** Pull fresh usage (GET v1/quota: {"usedSeconds":N,"limitSeconds":M}). */
    @Throws(HostedException::class, IOException::class)
    suspend fun refreshQuota(): Quota {
        val request = authorizedRequestBuilder("v1/quota").get().build()
        Http.execute(Http.api, request).use { response ->
            validate(response)
            // Any parse failure becomes a HostedException, so callers see one error type for a bad
            // body.
            val json = try {
                JSONObject(response.body?.string().orEmpty())
            } catch (e: Exception) {
                throw HostedException("内置模型返回了无法解析的响应。")
            }
            // Missing fields count as 0, which makes fraction 0.0.
            val q = Quota(
                usedSeconds = json.optInt("usedSeconds", 0),
                limitSeconds = json.optInt("limitSeconds", 0),
            )
            _quota.value = q
            return q
        }
    }
}
