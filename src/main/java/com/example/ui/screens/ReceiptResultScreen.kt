/*
 * Shows the completed payment from state.receiptData: a paid header, the charged total in
 * state.currencyCode, tender, auth code, order reference and one line per itemsSummary entry.
 * Below it sit three actions. Share first calls onMarkReceiptShared and then opens a system
 * chooser for a plain-text ACTION_SEND carrying receipt.buildShareReceiptText(). Print and Back to
 * Tables only forward to their callbacks. The screen keeps no state of its own and reads the
 * Context only to start the chooser.
 */
package com.example.ui.screens

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.DineviquePrimaryButton
import com.example.ui.components.LanScreen
import com.example.ui.components.StaleStateNotice
import com.example.ui.components.formatMoney
import com.example.ui.theme.borderLinen
import com.example.ui.theme.canvasIvory
import com.example.ui.theme.darkSlate
import com.example.ui.theme.statusSuccess
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textInk
import com.example.ui.theme.textMuted
import com.example.viewmodel.PelteroUiState

/**
 * The settled check from receiptData. Share marks the receipt shared, then opens Android's share
 * sheet with the receipt text.
 */
@Composable
fun ReceiptResultScreen(
    state: PelteroUiState,
    onBackToOrder: () -> Unit,
    onMarkReceiptShared: () -> Unit,
    onPrintCounter: () -> Unit,
    onReturnToTableSelect: () -> Unit,
    onToggleLanConnection: () -> Unit
) {
    // receiptData is read without a null check; every field shown below comes from this one
    // object.
    val receipt = state.receiptData
    // The Context is captured during composition because the click handler runs outside
    // composition and cannot read LocalContext itself.
    val context = LocalContext.current

    LanScreen(
        title = "Receipt · Table ${receipt.tableId}",
        icon = Icons.Filled.Receipt,
        connectionStatus = state.connectionStatus,
        onToggleLanConnection = onToggleLanConnection
    ) {
        // Back goes to the order through onBackToOrder, not to the payment step.
        TextButton(onClick = onBackToOrder, modifier = Modifier.testTag("receipt_back_button")) {
            Text("‹ Back", color = textInk)
        }
        // The stale-state notice gets the same connection toggle as the header.
        StaleStateNotice(state.staleStateNotice, onToggleLanConnection)
        Surface(shape = RoundedCornerShape(12.dp), color = surfaceWhite, border = BorderStroke(1.dp, borderLinen)) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon has no content description because the text beside it already says
                    // "Paid".
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = statusSuccess, modifier = Modifier.size(22.dp))
                    Text(" Paid · Table ${receipt.tableId}", color = textInk, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("receipt_table"))
                }
                Text(
                    formatMoney(receipt.totalCharged, state.currencyCode),
                    style = MaterialTheme.typography.headlineMedium,
                    color = textInk,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.testTag("receipt_total")
                )
                Text("Tender: ${receipt.tenderLabel}", color = textMuted, modifier = Modifier.testTag("receipt_tender"))
                Text("Auth code: ${receipt.authCode}", color = textMuted, modifier = Modifier.testTag("receipt_auth_code"))
                Text("Order reference: ${receipt.orderId}", color = textMuted, modifier = Modifier.testTag("receipt_order_id"))
                HorizontalDivider(color = borderLinen)
                // The tags follow list order: receipt_item_0, receipt_item_1 and so on.
                receipt.itemsSummary.forEachIndexed { index, line ->
                    Text(line, color = textInk, modifier = Modifier.testTag("receipt_item_$index"))
                }
            }
        }
        // onMarkReceiptShared runs before the chooser starts, so the receipt counts as shared even
        // if the user then cancels the chooser. createChooser shows the app picker each time
        // rather than using a default app.
        DineviquePrimaryButton(
            text = "Share Receipt",
            onClick = {
                onMarkReceiptShared()
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, receipt.buildShareReceiptText())
                context.startActivity(Intent.createChooser(send, "Share receipt"))
            },
            icon = Icons.Filled.Share,
            testTag = "receipt_share_button"
        )
        // Print only calls onPrintCounter; no printing happens in this screen.
        DineviquePrimaryButton(
            text = "Print at Counter",
            onClick = onPrintCounter,
            icon = Icons.Filled.Print,
            containerColor = darkSlate,
            contentColor = canvasIvory,
            testTag = "receipt_print_button"
        )
        // Back to Tables only calls onReturnToTableSelect. It uses the white container, which sets
        // it apart from the other two action buttons.
        DineviquePrimaryButton(
            text = "Back to Tables",
            onClick = onReturnToTableSelect,
            icon = Icons.Filled.TableRestaurant,
            containerColor = surfaceWhite,
            contentColor = textInk,
            testTag = "receipt_return_button"
        )
    }
}
