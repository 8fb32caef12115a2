/*
 * Renders the label for the API-key visibility toggle. It shows the "hide" text while the key is
 * visible and the "show" text otherwise.
 */
package com.ixnora.voicewriter.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ApiKeyToggleLabel(showApiKey: MutableState<Boolean>) {
    Text(text = if (showApiKey.value) "隐藏" else "显示")
}
