package com.ixnora.voicewriter.model

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * A personal dictionary term; an empty pronunciation means none was given.
 */
data class DictionaryEntry(
    val id: String = UUID.randomUUID().toString(),
    val term: String,
    val pronunciation: String = "",
) {
    companion object {
        fun listFromJson(json: String): List<DictionaryEntry> {
            val arr = JSONArray(json)
            return (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                DictionaryEntry(
                    id = obj.getString("id"),
                    term = obj.getString("term"),
                    pronunciation = obj.optString("pronunciation", ""),
                )
            }
        }

        fun listToJson(entries: List<DictionaryEntry>): String = JSONArray().apply {
            entries.forEach {
                put(JSONObject().put("id", it.id).put("term", it.term).put("pronunciation", it.pronunciation))
            }
        }.toString()
    }
}
