/*
 * Renders the form that pairs this handheld with a Master Terminal over the LAN. Host, port,
 * pairing code and device name are held in local saveable state, and the caller supplies the
 * discovered list, the busy flag and any error. Rescan only forwards to onScanLan. Pair is enabled
 * only when no request is running, host and code are non-blank and the port text parses as an Int.
 * It then hands onPairClick the trimmed strings and the parsed port, while the fields keep the raw
 * text that was typed.
 */
package com.example.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.model.ConnectionStatus
import com.example.network.DiscoveredHandheldMaster
import com.example.ui.components.DineviquePrimaryButton
import com.example.ui.components.LanScreen
import com.example.ui.theme.amberBrand
import com.example.ui.theme.borderLinen
import com.example.ui.theme.statusAlert
import com.example.ui.theme.textInk
import com.example.ui.theme.textMuted

/**
 * LAN pairing: the discovered Masters (a tap fills host and port), rescan, the four pairing fields
 * and Pair. isScanning is true while a pairing request runs.
 */
@Composable
fun HandheldPairingScreen(
    discoveredMasters: List<DiscoveredHandheldMaster>,
    isScanning: Boolean,
    errorMsg: String?,
    onScanLan: () -> Unit,
    onPairClick: (String, Int, String, String) -> Unit
) {
    // rememberSaveable keeps the typed text across configuration changes and process recreation,
    // since plain Strings can be saved in a Bundle.
    var host by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("") }
    var pairingCode by rememberSaveable { mutableStateOf("") }
    var deviceName by rememberSaveable { mutableStateOf("") }
    // The text is trimmed before parsing, so " 8080 " gives 8080. "80a" or an empty field gives
    // null, which keeps Pair disabled.
    val portNumber = port.trim().toIntOrNull()
    // Device name is not part of the check, so pairing can go ahead with a blank name, which
    // reaches onPairClick as "".
    val canPair = !isScanning && host.isNotBlank() && portNumber != null && pairingCode.isNotBlank()

    // Unpaired: no Master link yet.
    LanScreen(title = "Pair Handheld", icon = Icons.Filled.Router, connectionStatus = ConnectionStatus.MASTER_UNREACHABLE, onToggleLanConnection = null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Master Terminals on this LAN",
                style = MaterialTheme.typography.titleSmall,
                color = textInk,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onScanLan, modifier = Modifier.testTag("pairing_rescan_button")) {
                Text("Rescan", color = textInk)
            }
        }
        if (discoveredMasters.isEmpty()) {
            Text("No Master Terminal found yet", color = textMuted, style = MaterialTheme.typography.bodySmall)
        }
        discoveredMasters.forEach { master ->
            val chosen = master.host == host && master.port.toString() == port
            // The border comes before clickable and padding, so the whole padded card is tappable
            // and the 2dp amber outline marks the chosen Master.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(if (chosen) 2.dp else 1.dp, if (chosen) amberBrand else borderLinen, RoundedCornerShape(10.dp))
                    .clickable { host = master.host; port = master.port.toString() }
                    .padding(12.dp)
                    .testTag("discovered_master_${master.serviceName}")
            ) {
                Text(master.serviceName, color = textInk, fontWeight = FontWeight.SemiBold)
                Text("${master.host}:${master.port}", color = textMuted, style = MaterialTheme.typography.bodySmall)
            }
        }

        PairingField(host, { host = it }, "Master host", "pairing_host_input")
        // The Number keyboard is only a hint, since pasted text can still hold other characters;
        // portNumber being null is what actually guards the port.
        PairingField(port, { port = it }, "Port", "pairing_port_input", KeyboardType.Number)
        PairingField(pairingCode, { pairingCode = it }, "Pairing code", "pairing_code_input")
        PairingField(deviceName, { deviceName = it }, "Device name", "pairing_device_name_input")

        if (errorMsg != null) {
            Text(errorMsg, color = statusAlert, fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("pairing_error_text"))
        }
        // canPair is false for as long as isScanning is true, so the spinner row shows while the
        // Pair button is disabled, which blocks a second submit.
        if (isScanning) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(color = amberBrand, modifier = Modifier.size(22.dp).testTag("pairing_progress"))
                Text("  Pairing with Master Terminal…", color = textMuted)
            }
        }
        // The `?: return@DineviquePrimaryButton` leaves the click lambda without calling
        // onPairClick if the port fails to parse. This is a second guard beside canPair.
        DineviquePrimaryButton(
            text = "Pair with Master",
            onClick = { onPairClick(host.trim(), portNumber ?: return@DineviquePrimaryButton, pairingCode.trim(), deviceName.trim()) },
            icon = Icons.Filled.Link,
            enabled = canPair,
            containerColor = if (canPair) amberBrand else borderLinen,
            contentColor = if (canPair) textInk else textMuted,
            testTag = "pairing_submit_button"
        )
    }
}

/**
 * A single-line outlined field at full width. The tag lets UI tests find each of the four fields,
 * and keyboardType is a Text keyboard unless the caller passes one.
 */
@Composable
private fun PairingField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}
