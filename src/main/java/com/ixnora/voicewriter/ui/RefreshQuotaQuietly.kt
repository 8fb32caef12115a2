package com.ixnora.voicewriter.ui

import com.ixnora.voicewriter.service.HostedService
import kotlin.coroutines.cancellation.CancellationException

/**
 * 静默刷新配额，吞掉取消以外的所有异常。
 */
internal suspend fun refreshQuotaQuietly() {
    // Any failure is caught and dropped; the caller gets no result. Cancellation still propagates.
    runCatching { HostedService.refreshQuota() }.onFailure { if (it is CancellationException) throw it }
}
