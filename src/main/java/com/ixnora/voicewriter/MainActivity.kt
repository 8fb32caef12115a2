package com.ixnora.voicewriter

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.ixnora.voicewriter.pipeline.DictationPipeline
import com.ixnora.voicewriter.ui.AppTab
import com.ixnora.voicewriter.ui.DictationScreen
import com.ixnora.voicewriter.ui.HistoryScreen
import com.ixnora.voicewriter.ui.ModesScreen
import com.ixnora.voicewriter.ui.SettingsScreen

/** 启动界面：底部四个标签页，听写会话随本 Activity 存在。 */
class MainActivity : ComponentActivity() {

    companion object {
        /** Boolean extra: start a locked recording as soon as the dictation tab opens. */
        const val EXTRA_AUTO_RECORD = "autoRecord"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pipeline = DictationPipeline(this, lifecycleScope)
        var autoRecord by mutableStateOf(intent.getBooleanExtra(EXTRA_AUTO_RECORD, false))

        setContent {
            MaterialTheme {
                var tab by rememberSaveable { mutableStateOf(AppTab.DICTATION) }
                Scaffold(
                    bottomBar = {
                        NavigationBar {
                            AppTab.entries.forEach {
                                NavigationBarItem(
                                    selected = tab == it,
                                    onClick = { tab = it },
                                    icon = {},
                                    label = { Text(it.label) },
                                )
                            }
                        }
                    },
                ) { padding ->
                    val modifier = Modifier.padding(padding)
                    when (tab) {
                        AppTab.DICTATION -> DictationScreen(
                            pipeline,
                            modifier,
                            autoRecord = autoRecord,
                            onAutoRecordConsumed = {
                                autoRecord = false
                                intent.removeExtra(EXTRA_AUTO_RECORD)
                            },
                        )
                        AppTab.HISTORY -> HistoryScreen(modifier)
                        AppTab.MODES -> ModesScreen(modifier)
                        AppTab.SETTINGS -> SettingsScreen(modifier)
                    }
                }
            }
        }
    }
}
