/*
 * Records log messages to logcat and to an in-memory list capped at 500 entries, published as a
 * StateFlow. The debug, info and error methods all route through append, which timestamps each
 * entry; clear empties the list and exportText renders it as text.
 */
package com.ixnora.voicewriter.service

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Simple in-app logger with in-memory ring buffer.
 */
object Log {
    private const val TAG = "VoiceWriter"
    private const val MAX_ENTRIES = 500

    data class Entry(val timestamp: Long, val level: String, val message: String)

    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries

    fun debug(message: String) {
        append("DEBUG", message) { android.util.Log.d(TAG, message) }
    }

    fun info(message: String) {
        append("INFO", message) { android.util.Log.i(TAG, message) }
    }

    fun error(message: String) {
        append("ERROR", message) { android.util.Log.e(TAG, message) }
    }

    private fun append(level: String, message: String, logcat: () -> Unit) {
        // Logcat may throw outside a device; the entry below is recorded regardless.
        try {
            logcat()
        } catch (_: RuntimeException) {
        }
        // A new list is assigned rather than the old one mutated, so collectors see the change;
        // takeLast drops the oldest entry once a 501st is added.
        _entries.value = (_entries.value + Entry(System.currentTimeMillis(), level, message))
            .takeLast(MAX_ENTRIES)
    }

    fun clear() {
        _entries.value = emptyList()
    }

    fun exportText(): String {
        // Timestamps are formatted in the device's default time zone; an empty buffer yields an
        // empty string.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return _entries.value.joinToString("\n") { e ->
            "${fmt.format(Date(e.timestamp))} [${e.level}] ${e.message}"
        }
    }
}
