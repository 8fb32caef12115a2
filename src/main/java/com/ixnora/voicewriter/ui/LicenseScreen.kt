/*
 * Shows license status and actions driven entirely by LicenseManager's state flows. It reads the
 * license state, customer name and offline-grace flag, and asks the manager to validate once on
 * entry. When licensed it shows user details, an offline-grace notice and an unbind button; while
 * validating only a spinner; in every other state a key field with an activate button. Button
 * clicks launch manager calls in a coroutine and ignore their results, so the screen changes only
 * when those flows emit.
 */
package com.ixnora.voicewriter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixnora.voicewriter.service.LicenseManager
import com.ixnora.voicewriter.service.LicenseState
import kotlinx.coroutines.launch

@Composable
fun LicenseScreen() {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so values
    // may lag until the screen is visible again.
    val state by LicenseManager.state.collectAsStateWithLifecycle()
    val customerName by LicenseManager.customerName.collectAsStateWithLifecycle()
    val isUsingOfflineGrace by LicenseManager.isUsingOfflineGrace.collectAsStateWithLifecycle()
    // The scope is tied to this composition, so leaving the screen cancels any activate or
    // deactivate coroutine still running.
    val scope = rememberCoroutineScope()
    // remember keeps the typed key across recompositions but not when the screen leaves
    // composition or the activity is recreated.
    var licenseKey by remember { mutableStateOf("") }

    // With Unit as the key, validation runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { LicenseManager.validate() }

    Column(
        modifier = Modifier.padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Status row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("状态")
            // Binding to s gives a stable local that can be smart-cast, which is what lets the
            // Error branch read s.message.
            when (val s = state) {
                is LicenseState.Licensed -> Text("✓ 已激活", color = Color(0xFF2E7D32))
                is LicenseState.Unlicensed -> Text("未激活", color = MaterialTheme.colorScheme.onSurfaceVariant)
                is LicenseState.Expired -> Text("已过期", color = MaterialTheme.colorScheme.error)
                is LicenseState.Validating -> CircularProgressIndicator(modifier = Modifier.padding(4.dp))
                is LicenseState.Error -> Text(s.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                is LicenseState.Unknown -> Text("--")
            }
        }

        // Unknown, Unlicensed, Expired and Error all reach the else branch, so an expired or
        // failed check offers key entry again.
        when (state) {
            is LicenseState.Licensed -> {
                if (customerName.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("用户")
                        Text(customerName, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }

                // The grace notice appears only alongside Licensed; in other states this flag is
                // never shown.
                if (isUsingOfflineGrace) {
                    Text(
                        "当前处于离线宽限期（72 小时）",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                OutlinedButton(
                    onClick = { scope.launch { LicenseManager.deactivate() } },
                ) {
                    Text("解绑设备")
                }
            }
            is LicenseState.Validating -> { /* spinner shown in status row */ }
            else -> {
                OutlinedTextField(
                    value = licenseKey,
                    onValueChange = { licenseKey = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("输入 License Key") },
                )

                // A key of only spaces keeps the button disabled, but a non-blank key is passed as
                // typed, without trimming.
                Button(
                    onClick = { scope.launch { LicenseManager.activate(licenseKey) } },
                    enabled = licenseKey.isNotBlank(),
                ) {
                    Text("激活")
                }

                Text(
                    "与 macOS 版共用同一个 License Key，可在 shop.example 购买",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
