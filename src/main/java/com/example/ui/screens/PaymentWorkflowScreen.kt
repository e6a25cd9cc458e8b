/*
 * Displays the payment step for state.selectedTableId. It shows a summary card of subtotal, tax,
 * gratuity and total from state.paymentSummary, the gratuity chips, the card reader prompt and a
 * Charge button in the bottom bar. The screen computes no amounts itself: it formats the given
 * values with state.currencyCode and forwards choices through callbacks. Its only local state is
 * whether the custom gratuity dialog is open. That dialog parses the typed text into a Double and
 * stays open, showing state.gratuityError, while onSetCustomGratuity returns false.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.ui.components.BottomActionBar
import com.example.ui.components.ChipRow
import com.example.ui.components.Choice
import com.example.ui.components.DineviquePrimaryButton
import com.example.ui.components.LanScreen
import com.example.ui.components.StaleStateNotice
import com.example.ui.components.formatMoney
import com.example.ui.theme.borderLinen
import com.example.ui.theme.statusAlert
import com.example.ui.theme.statusSuccess
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textInk
import com.example.ui.theme.textMuted
import com.example.viewmodel.PelteroUiState
import com.peltero.contract.MoneyMath

/**
 * The check from paymentSummary, gratuity presets, no tip and a custom amount, the card reader
 * prompt and Charge. The custom dialog closes only when onSetCustomGratuity accepts the amount.
 */
@Composable
fun PaymentWorkflowScreen(
    state: PelteroUiState,
    onBackToOrder: () -> Unit,
    onApplyGratuityPreset: (Int) -> Unit,
    onDismissGratuity: () -> Unit,
    onSetCustomGratuity: (Double) -> Boolean,
    onProcessPayment: () -> Unit,
    onToggleLanConnection: () -> Unit
) {
    val summary = state.paymentSummary
    // The formatter binds the currency code once for this composition, so every money string on
    // the screen uses the same currency.
    val money = { amount: Double -> formatMoney(amount, state.currencyCode) }
    // This is plain remember rather than rememberSaveable, so an open dialog is closed again after
    // the activity is recreated.
    var customOpen by remember { mutableStateOf(false) }
    // Precedence is dismissed, then custom, then percent. If gratuityDismissed is true and
    // customGratuity is also set, the label reads "No tip".
    val gratuityLabel = when {
        summary.gratuityDismissed -> "No tip"
        summary.customGratuity != null -> "Custom"
        else -> "${summary.gratuityPercent}%"
    }

    LanScreen(
        title = "Payment · Table ${state.selectedTableId}",
        icon = Icons.Filled.Payments,
        connectionStatus = state.connectionStatus,
        onToggleLanConnection = onToggleLanConnection,
        bottomBar = {
            BottomActionBar {
                // The Charge label repeats the same totalPayment shown in the Total row, and the
                // button has no enabled condition here.
                DineviquePrimaryButton(
                    text = "Charge ${money(summary.totalPayment)}",
                    onClick = onProcessPayment,
                    icon = Icons.Filled.Payments,
                    containerColor = statusSuccess,
                    contentColor = surfaceWhite,
                    testTag = "process_payment_button"
                )
            }
        }
    ) {
        TextButton(onClick = onBackToOrder, modifier = Modifier.testTag("payment_back_button")) {
            Text("‹ Back to Order", color = textInk)
        }
        // The notice receives the same connection toggle that LanScreen gets for its header.
        StaleStateNotice(state.staleStateNotice, onToggleLanConnection)
        Surface(shape = RoundedCornerShape(12.dp), color = surfaceWhite, border = BorderStroke(1.dp, borderLinen)) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SummaryRow("Subtotal", money(summary.checkSubtotal), "payment_subtotal")
                SummaryRow("Tax", money(summary.taxAmount), "payment_tax")
                // The gratuity row's label carries the active mode, for example "Gratuity (18%)"
                // when an 18 percent preset applies.
                SummaryRow("Gratuity ($gratuityLabel)", money(summary.gratuityAmount), "payment_gratuity")
                HorizontalDivider(color = borderLinen)
                SummaryRow("Total", money(summary.totalPayment), "payment_total", bold = true)
            }
        }
        Text("Gratuity", style = MaterialTheme.typography.titleSmall, color = textInk, fontWeight = FontWeight.Bold)
        ChipRow {
            // A preset is marked selected only when neither No Tip nor Custom is active. This
            // mirrors the label's precedence, so a preset chip never lights together with either
            // of those.
            MoneyMath.PRESET_TIP_PERCENTS.forEach { percent ->
                val selected = !summary.gratuityDismissed && summary.customGratuity == null && summary.gratuityPercent == percent
                Choice("$percent%", selected, "tip_preset_$percent") { onApplyGratuityPreset(percent) }
            }
            Choice("No Tip", summary.gratuityDismissed, "tip_none", onDismissGratuity)
            // Tapping Custom only opens the dialog. The Custom chip lights once
            // state.paymentSummary reports a customGratuity.
            Choice("Custom", summary.customGratuity != null, "tip_custom") { customOpen = true }
        }
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = surfaceWhite,
            border = BorderStroke(1.dp, borderLinen),
            modifier = Modifier.fillMaxWidth().testTag("card_reader_prompt")
        ) {
            // The prompt lambda is invoked directly as the Surface content.
            PaymentWorkflowContent.cardReaderPrompt()
        }
    }

    // The dialog is composed after LanScreen. As an AlertDialog it opens in its own window above
    // the whole screen.
    if (customOpen) {
        // maxAllowed arrives already formatted. onApply closes the dialog only when
        // onSetCustomGratuity returns true; otherwise it stays open so the error text can show.
        CustomGratuityDialog(
            maxAllowed = money(summary.maxAllowedCustomGratuity),
            error = state.gratuityError,
            onClose = { customOpen = false },
            onApply = { amount -> if (onSetCustomGratuity(amount)) customOpen = false }
        )
    }
}

/**
 * The label takes all spare width, so the value sits right-aligned. bold switches the font weight
 * of both texts and darkens the label.
 */
@Composable
private fun SummaryRow(label: String, value: String, tag: String, bold: Boolean = false) {
    val weight = if (bold) FontWeight.Bold else FontWeight.Normal
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = if (bold) textInk else textMuted, fontWeight = weight, modifier = Modifier.weight(1f))
        Text(value, color = textInk, fontWeight = weight, modifier = Modifier.testTag(tag))
    }
}

/** Text that is not a number is passed on as NaN, which the view model refuses. */
@Composable
private fun CustomGratuityDialog(maxAllowed: String, error: String?, onClose: () -> Unit, onApply: (Double) -> Unit) {
    // The text state lives inside the dialog, so it starts empty each time the dialog is opened
    // again.
    var text by remember { mutableStateOf("") }
    // Apply and Cancel share these colours, so both labels draw in textInk.
    val labels = ButtonDefaults.textButtonColors(contentColor = textInk)
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = surfaceWhite,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted Box pushes the close icon to the trailing edge of the title row.
                Box(Modifier.weight(1f)) { PaymentWorkflowContent.customGratuityTitle() }
                IconButton(onClick = onClose, modifier = Modifier.testTag("custom_gratuity_close")) {
                    PaymentWorkflowContent.closeIcon()
                }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The Decimal keyboard is only a hint. On Apply the text is trimmed and parsed: "
                // 12.5 " gives 12.5, while "" or "12,5" gives NaN.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    prefix = PaymentWorkflowContent.dollarPrefix,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth().testTag("custom_gratuity_input")
                )
                // "(30%)" is fixed text; only the amount comes from maxAllowedCustomGratuity.
                Text("Up to $maxAllowed (30%)", color = textMuted, style = MaterialTheme.typography.bodySmall)
                // The error comes from state, so it stays on screen until the view model clears
                // gratuityError.
                if (error != null) {
                    Text(error, color = statusAlert, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("custom_gratuity_error"))
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onApply(text.trim().toDoubleOrNull() ?: Double.NaN) },
                colors = labels,
                modifier = Modifier.testTag("custom_gratuity_apply"),
                content = PaymentWorkflowContent.applyLabel
            )
        },
        dismissButton = {
            TextButton(
                onClick = onClose,
                colors = labels,
                modifier = Modifier.testTag("custom_gratuity_cancel"),
                content = PaymentWorkflowContent.cancelLabel
            )
        }
    )
}
