/*
 * Shows the in-memory log as a Compose screen. It collects `Log.entries`, shows export and clear
 * buttons only while entries exist, and lists the entries newest first with level, time and
 * message. Export passes `Log.exportText()` to the system share sheet as plain text. Clear calls
 * `Log.clear()`, and the collected flow then recomposes the screen.
 */
package com.ixnora.voicewriter.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixnora.voicewriter.service.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun LogsScreen() {
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below STARTED, and each new list it emits
    // recomposes the screen.
    val entries by Log.entries.collectAsStateWithLifecycle()
    // A formatter is created on each recomposition. It uses 24-hour time in the device's default
    // time zone, so an entry logged at 2:05:09 PM shows as 14:05:09.
    val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    Column(modifier = Modifier.fillMaxSize()) {
        if (entries.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // The export text is built when the button is clicked, so it holds the entries
                // present at that moment. The chooser lets the user pick the receiving app.
                TextButton(onClick = {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, Log.exportText())
                    }
                    context.startActivity(Intent.createChooser(intent, "导出日志"))
                }) { Text("导出") }
                // Once the entries are cleared, this button row disappears and the centered
                // placeholder appears instead.
                TextButton(onClick = { Log.clear() }) { Text("清空") }
            }
        }
        if (entries.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "本次启动以来的运行日志会显示在这里",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // `reversed()` builds a new list on each recomposition. With no keys given, rows are
            // tracked by their position.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Newest entries first
                items(entries.reversed()) { e ->
                    Column {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // `ERROR` uses the theme's error color, `INFO` uses a fixed blue, and
                            // any other level uses the muted variant color.
                            Text(
                                e.level,
                                style = MaterialTheme.typography.labelSmall,
                                color = when (e.level) {
                                    "ERROR" -> MaterialTheme.colorScheme.error
                                    "INFO" -> Color(0xFF1565C0)
                                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                                },
                            )
                            // `Date` reads `timestamp` as epoch milliseconds.
                            Text(
                                timeFmt.format(Date(e.timestamp)),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Text(e.message, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
    }
}
