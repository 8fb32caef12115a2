package com.ixnora.voicewriter.ui

import com.ixnora.voicewriter.service.HostedService

/**
 * 静默刷新配额，吞掉所有异常。
 */
internal suspend fun refreshQuotaQuietly() {
    // Any failure, including cancellation, is caught and dropped; the caller gets no result.
    runCatching { HostedService.refreshQuota() }
}
