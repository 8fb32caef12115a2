/*
 * Shared JSON content type with a UTF-8 charset for request bodies.
 */
package com.ixnora.voicewriter.core

import okhttp3.MediaType.Companion.toMediaType

internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
