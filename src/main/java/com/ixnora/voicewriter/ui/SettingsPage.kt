/*
 * Lists the screens that the settings area can switch between.
 */
package com.ixnora.voicewriter.ui

enum class SettingsPage {
    MAIN,
    DICTIONARY,
    LICENSE,
    LOGS,
}
