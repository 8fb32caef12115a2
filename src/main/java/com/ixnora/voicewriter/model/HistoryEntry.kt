package com.ixnora.voicewriter.model

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * One dictated segment with the mode it was dictated in.
 */
data class HistoryEntry(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val modeIcon: String,
    val modeName: String,
) {
    companion object {
        fun listFromJson(json: String): List<HistoryEntry> {
            val arr = JSONArray(json)
            return (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                HistoryEntry(
                    id = obj.getString("id"),
                    text = obj.getString("text"),
                    modeIcon = obj.optString("modeIcon", ""),
                    modeName = obj.optString("modeName", ""),
                )
            }
        }

        fun listToJson(entries: List<HistoryEntry>): String = JSONArray().apply {
            entries.forEach {
                put(JSONObject().put("id", it.id).put("text", it.text).put("modeIcon", it.modeIcon).put("modeName", it.modeName))
            }
        }.toString()
    }
}
