/*
 * Keeps the user's dictionary terms in an observable list that is restored from and written back
 * to a JSON string in SettingsService, and turns that list into two prompt texts. load replaces
 * the list from storage. Each edit publishes a new list and then saves the whole list, so load
 * must run before the first edit, or that save overwrites the stored dictionary. Both prompt
 * builders read the current list and return null when it is empty.
 */
package com.ixnora.voicewriter.service

import com.ixnora.voicewriter.model.DictionaryEntry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object DictionaryManager {

    private val _entries = MutableStateFlow<List<DictionaryEntry>>(emptyList())
    val entries: StateFlow<List<DictionaryEntry>> = _entries

    /** Load the dictionary from the stored settings JSON. */
    fun load() {
        // A missing stored string gives an empty list, and the parsed list replaces the current
        // one rather than merging with it.
        _entries.value = SettingsService.dictionaryJson
            ?.let { DictionaryEntry.listFromJson(it) }
            ?: emptyList()
    }

    fun addEntry(entry: DictionaryEntry) {
        // No duplicate check is made, so adding an entry whose id already exists leaves two
        // entries with that id.
        _entries.value = _entries.value + entry
        save()
    }

    fun updateEntry(entry: DictionaryEntry) {
        // Every entry with a matching id is replaced; if none matches, the list is unchanged but
        // still saved.
        _entries.value = _entries.value.map { if (it.id == entry.id) entry else it }
        save()
    }

    fun deleteEntry(id: String) {
        _entries.value = _entries.value.filter { it.id != id }
        save()
    }

    // ---- Prompt builders ----

    /** Compact hint string for Whisper's 'prompt' field */
    fun whisperPromptHint(): String? {
        val entries = _entries.value
        if (entries.isEmpty()) return null
        // For example, "Kotlin" with no pronunciation and "Ktor" with pronunciation "kay-tor" give
        // "Kotlin, Ktor (kay-tor)".
        return entries.joinToString(", ") { e ->
            if (e.pronunciation.isEmpty()) e.term
            else "${e.term} (${e.pronunciation})"
        }
    }

    /** Correction rules block for LLM system prompt injection */
    fun llmCorrectionRules(): String? {
        val entries = _entries.value
        if (entries.isEmpty()) return null
        // trim strips the leading newline of the heading and the final line break.
        return buildString {
            appendLine("\n## Personal Dictionary — Proper Noun Correction")
            appendLine("The following terms are domain-specific vocabulary, proper nouns, or technical terms that the user uses frequently. If the transcription contains phonetically similar but incorrect words, correct them to match these terms:")
            entries.forEach { e ->
                if (e.pronunciation.isEmpty()) appendLine("- ${e.term}")
                else appendLine("- ${e.term} (pronounced: ${e.pronunciation})")
            }
        }.trim()
    }

    // ---- Persistence ----
    private fun save() {
        SettingsService.dictionaryJson = DictionaryEntry.listToJson(_entries.value)
    }
}
