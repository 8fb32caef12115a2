/*
 * Lists the app's top-level tabs, each with its display label.
 */
package com.ixnora.voicewriter.ui

enum class AppTab(val label: String) {
    DICTATION("听写"),
    HISTORY("历史"),
    MODES("模式"),
    SETTINGS("设置"),
}
