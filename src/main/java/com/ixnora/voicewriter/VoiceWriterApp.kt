/*
 * At process start, hands the application context to SettingsService and then loads the mode,
 * dictionary and history stores, in that order.
 */
package com.ixnora.voicewriter

import android.app.Application
import com.ixnora.voicewriter.service.DictionaryManager
import com.ixnora.voicewriter.service.HistoryStore
import com.ixnora.voicewriter.service.ModeManager
import com.ixnora.voicewriter.service.SettingsService

/** 进程入口。 */
class VoiceWriterApp : Application() {

    override fun onCreate() {
        super.onCreate()
        SettingsService.init(this)
        ModeManager.load()
        DictionaryManager.load()
        HistoryStore.load()
    }
}
