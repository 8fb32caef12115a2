/*
 * Shows the list of modes from ModeManager and lets the user pick one, add one, edit one or delete
 * a custom one. The list and the current selection come from two ModeManager flows, so every
 * change made through ModeManager redraws the screen. Two local state values decide which dialog
 * is open: a flag for the new-mode dialog and the mode being edited. ModeEditDialog edits its own
 * working copy of the fields and only returns a new Mode through onSave. The caller passes that
 * Mode to addMode or updateMode and then closes the dialog by clearing its state.
 */
package com.ixnora.voicewriter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixnora.voicewriter.model.Mode
import com.ixnora.voicewriter.service.ModeManager

@Composable
fun ModesScreen(modifier: Modifier = Modifier) {
    // Collection pauses while the lifecycle is below STARTED, and each new emission from
    // ModeManager triggers recomposition with the latest list.
    val modes by ModeManager.modes.collectAsStateWithLifecycle()
    val selectedModeId by ModeManager.selectedModeId.collectAsStateWithLifecycle()
    // A non-null value opens the edit dialog for that mode, and setting it back to null closes the
    // dialog; nothing is persisted here.
    var editingMode by remember { mutableStateOf<Mode?>(null) }
    var showNewDialog by remember { mutableStateOf(false) }

    Column(modifier = modifier.fillMaxSize().padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("模式", style = MaterialTheme.typography.titleLarge)
            IconButton(onClick = { showNewDialog = true }) {
                Text("+", style = MaterialTheme.typography.headlineMedium)
            }
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id ties each card's state to its mode when items are removed or reordered;
            // LazyColumn rejects duplicate keys, so mode ids must be unique.
            items(modes, key = { it.id }) { mode ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { ModeManager.selectMode(mode.id) },
                    colors = CardDefaults.cardColors(
                        containerColor = if (selectedModeId == mode.id)
                            MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surface,
                    ),
                ) {
                    // Tapping the whole card and tapping the radio button both call selectMode, so
                    // either target changes the selection.
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                        // Radio
                        RadioButton(
                            selected = selectedModeId == mode.id,
                            onClick = { ModeManager.selectMode(mode.id) },
                        )

                        Spacer(Modifier.width(8.dp))

                        // Icon
                        Text(mode.icon, modifier = Modifier.padding(top = 4.dp))

                        Spacer(Modifier.width(8.dp))

                        // Name + info
                        Column(Modifier.weight(1f)) {
                            Text(mode.name, style = MaterialTheme.typography.bodyLarge)
                            // The subtitle is chosen in order: built-in modes get a fixed label,
                            // "auto" shows the name alone, and any other code is prefixed with its
                            // label. For example, "en-GB" with name "Mail" gives "English (UK)
                            // Mail", and a code missing from languageOptions such as "fr" gives
                            // "fr Mail".
                            val desc = when {
                                mode.isBuiltin -> "系统内置模式"
                                mode.language == "auto" -> mode.name
                                else -> {
                                    val label = languageOptions.find { it.first == mode.language }?.second ?: mode.language
                                    "$label ${mode.name}"
                                }
                            }
                            Text(desc, style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }

                        // Actions
                        when {
                            // Built-in modes get only the edit action, so they can be changed but
                            // not removed from this screen.
                            mode.isBuiltin -> {
                                IconButton(onClick = { editingMode = mode }) {
                                    Text("编辑")
                                }
                            }
                            else -> {
                                IconButton(onClick = { editingMode = mode }) {
                                    Text("编辑")
                                }
                                // Deletion goes straight to ModeManager with no confirmation step.
                                IconButton(onClick = { ModeManager.deleteMode(mode.id) }) {
                                    Text("删除")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (showNewDialog) {
        // The dialog starts from a mode built by Mode.newCustomMode. The saved copy goes to
        // addMode rather than updateMode, and clearing the flag removes the dialog.
        val newMode = Mode.newCustomMode()
        ModeEditDialog(
            mode = newMode,
            onDismiss = { showNewDialog = false },
            onSave = { saved ->
                ModeManager.addMode(saved)
                showNewDialog = false
            }
        )
    }

    // The edited copy keeps the original mode's id and other untouched fields, and it is written
    // back with updateMode.
    editingMode?.let { mode ->
        ModeEditDialog(
            mode = mode,
            onDismiss = { editingMode = null },
            onSave = { saved ->
                ModeManager.updateMode(saved)
                editingMode = null
            }
        )
    }
}

/**
 * Each editable field is copied into remembered state when the dialog opens, so typing does not
 * touch the original mode. Save builds mode.copy from those values and keeps every field that is
 * not edited here. Cancel or dismiss drops the working copy.
 */
@Composable
private fun ModeEditDialog(
    mode: Mode,
    onDismiss: () -> Unit,
    onSave: (Mode) -> Unit,
) {
    var name by remember { mutableStateOf(mode.name) }
    var icon by remember { mutableStateOf(mode.icon) }
    var language by remember { mutableStateOf(mode.language) }
    var systemPrompt by remember { mutableStateOf(mode.systemPrompt) }
    // Translation is treated as on exactly when the mode already has a target language.
    var translationEnabled by remember { mutableStateOf(mode.targetLanguage != null) }
    // When the mode has no target, "en" is preselected, so turning the switch on and saving stores
    // "en". When the switch is off at save time, null is stored and any chosen target is dropped.
    var targetLanguage by remember { mutableStateOf(mode.targetLanguage ?: "en") }

    // Save is disabled while the name is blank. A name of only spaces keeps it disabled, but a
    // non-blank name is saved as typed, including any surrounding spaces.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSave(mode.copy(name = name, systemPrompt = systemPrompt, language = language, icon = icon,
                    targetLanguage = if (translationEnabled) targetLanguage else null)) },
                enabled = name.isNotBlank()
            ) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text(if (mode.isBuiltin) mode.name else "编辑模式") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("名称") }
                )

                // Icon picker: eight chips are wider than the dialog, so the row scrolls
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // A chip is highlighted only when the current icon equals that option. A mode
                    // whose icon is not in the list shows no highlighted chip but keeps its icon
                    // unless a chip is tapped.
                    iconOptions.forEach { opt ->
                        FilterChip(
                            selected = icon == opt,
                            onClick = { icon = opt },
                            label = { Text(opt) }
                        )
                    }
                }

                // Language picker
                Text("语言", style = MaterialTheme.typography.labelMedium)
                // This row does not scroll, unlike the icon row, so it relies on the four language
                // options fitting the dialog width.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // As with icons, a mode language that is not among these codes leaves every
                    // chip unselected until one is picked.
                    languageOptions.forEach { (code, label) ->
                        FilterChip(
                            selected = language == code,
                            onClick = { language = code },
                            label = { Text(label) }
                        )
                    }
                }

                // Translation toggle
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("翻译成指定语言")
                    Switch(checked = translationEnabled, onCheckedChange = { translationEnabled = it })
                }

                // Target language picker (when translation enabled)
                if (translationEnabled) {
                    // Hiding the picker does not reset targetLanguage, so switching translation
                    // off and on again restores the earlier choice within the same dialog.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Target languages are laid out three per row, so the ten options give
                            // rows of 3, 3, 3 and 1.
                            Mode.targetLanguageOptions.chunked(3).forEach { row ->
                                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    row.forEach { (code, label) ->
                                        FilterChip(
                                            selected = targetLanguage == code,
                                            onClick = { targetLanguage = code },
                                            label = { Text(label) }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // The fixed height keeps a long prompt from growing the field, and the surrounding
                // column scrolls vertically so the whole form stays reachable in the dialog.
                OutlinedTextField(
                    value = systemPrompt,
                    onValueChange = { systemPrompt = it },
                    label = { Text("系统提示词") },
                    modifier = Modifier.height(160.dp),
                )

            }
        }
    )
}

/**
 * Each pair maps a stored language code to its display label. The same list feeds both the picker
 * in the dialog and the subtitle lookup in the list, so adding an entry here updates both.
 */
private val languageOptions = listOf(
    "auto" to "自动",
    "zh" to "中文",
    "en-US" to "English (US)",
    "en-GB" to "English (UK)",
)

/**
 * Chosen icons are stored as these literal strings in Mode.icon and shown as plain Text on each
 * card.
 */
private val iconOptions = listOf("✏️", "📧", "💼", "💬", "📝", "🎯", "🔬", "📊")
