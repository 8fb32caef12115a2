/*
 * Shares the WAV upload media type and a language trim, e.g. "zh-CN" to "zh".
 */
package com.ixnora.voicewriter.core

import okhttp3.MediaType.Companion.toMediaType

internal val WAV_MEDIA_TYPE = "audio/wav".toMediaType()

internal fun whisperLanguage(appLanguage: String): String = appLanguage.take(2)
