/*
 * Keeps a newest-first observable list of history entries, loaded from and saved as a JSON string
 * in SettingsService. Every change publishes a new list and then rewrites the whole stored string.
 */
package com.ixnora.voicewriter.service

import com.ixnora.voicewriter.model.HistoryEntry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Persistent history store backed by the stored settings JSON. */
object HistoryStore {
    const val MAX_ENTRIES = 50

    private val _entries = MutableStateFlow<List<HistoryEntry>>(emptyList())
    val entries: StateFlow<List<HistoryEntry>> = _entries
    fun load() {
        // No cap is applied here, so a stored list longer than MAX_ENTRIES stays that long until
        // the next add.
        _entries.value = SettingsService.historyJson
            ?.let { HistoryEntry.listFromJson(it) }
            ?: emptyList()
    }

    fun add(entry: HistoryEntry) {
        // The new entry goes first, so with 50 entries already held, adding one drops the oldest,
        // which was last.
        _entries.value = (listOf(entry) + _entries.value).take(MAX_ENTRIES)
        save()
    }

    fun delete(id: String) {
        _entries.value = _entries.value.filter { it.id != id }
        save()
    }

    fun clear() {
        _entries.value = emptyList()
        save()
    }

    private fun save() {
        SettingsService.historyJson = HistoryEntry.listToJson(_entries.value)
    }
}
