/*
 * Three modal dialogs for the current table: seat a walk-in, transfer the table to another server,
 * and review the draft ticket. Each one returns at once when its isOpen flag is false, so its
 * remembered input leaves composition and starts fresh when reopened. Local input state is also
 * keyed on the selected table id. Confirm buttons only call the caller's callbacks; closing is
 * left to the caller's flags. orderItemDetails builds the detail line under each ticket item.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.model.OrderItem
import com.example.ui.theme.statusAlert
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textInk
import com.example.ui.theme.textMuted

/** Guest count stepper starting at 2, never below 1. */
@Composable
fun SeatWalkInDialog(
    isOpen: Boolean,
    selectedTableId: String,
    onClose: () -> Unit,
    onSeatWalkIn: (Int) -> Unit
) {
    // Returning here drops the remembered guest count, so each opening starts again at 2.
    if (!isOpen) return
    // Keyed on the table id, so switching tables also resets the count to 2.
    var guests by remember(selectedTableId) { mutableIntStateOf(2) }
    // A tap outside or back calls onClose.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = surfaceWhite,
        title = { Text("Seat Walk-in · Table $selectedTableId", fontWeight = FontWeight.Bold) },
        text = {
            Stepper("Guests", guests, "walkin_guests", { guests = (guests - 1).coerceAtLeast(1) }) { guests += 1 }
        },
        confirmButton = {
            TextButton(onClick = { onSeatWalkIn(guests) }, modifier = Modifier.testTag("walkin_seat_confirm")) {
                // The confirm button passes the current count and does not close the dialog
                // itself.
                Text("Seat Guests", color = textInk, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, modifier = Modifier.testTag("walkin_cancel")) { Text("Cancel", color = textMuted) }
        }
    )
}

/** The target server's name is typed; Transfer stays disabled while it is blank. */
@Composable
fun TransferTableDialog(
    isOpen: Boolean,
    selectedTableId: String,
    activeServerName: String,
    onClose: () -> Unit,
    onTransferTable: (String) -> Unit
) {
    // Returning here drops the typed name, so the field is empty on each opening.
    if (!isOpen) return
    // Keyed on the table id, so switching tables clears the field.
    var target by remember(selectedTableId) { mutableStateOf("") }
    // A tap outside or back calls onClose.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = surfaceWhite,
        title = { Text("Transfer Table $selectedTableId", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Shows the name the caller resolved for the table.
                Text("Current server: $activeServerName", color = textMuted, modifier = Modifier.testTag("transfer_current_server"))
                // The raw text is kept; only the confirm call trims it. For example, "  Ana " is
                // sent as "Ana".
                OutlinedTextField(
                    value = target,
                    onValueChange = { target = it },
                    label = { Text("Target server") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("transfer_server_input")
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onTransferTable(target.trim()) },
                enabled = target.isNotBlank(),
                modifier = Modifier.testTag("transfer_confirm")
            ) { Text("Transfer", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onClose, modifier = Modifier.testTag("transfer_cancel")) { Text("Cancel", color = textMuted) }
        }
    )
}

/** Every line of the current order with a void button each, the total, and Fire. */
@Composable
fun DraftTicketDialog(
    isOpen: Boolean,
    selectedTableId: String,
    currentOrderItems: List<OrderItem>,
    onClose: () -> Unit,
    onVoidTicketItem: (String) -> Unit,
    onFireCourse: () -> Unit
) {
    // Nothing is composed while closed.
    if (!isOpen) return
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = surfaceWhite,
        title = { Text("Draft Ticket · Table $selectedTableId", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // An empty order still shows the divider and a total of "$0.00", and Fire stays
                // enabled.
                if (currentOrderItems.isEmpty()) {
                    Text("No items on this ticket", color = textMuted)
                }
                // Each line's tag and void button use item.id, so ids must be unique among the
                // lines.
                currentOrderItems.forEach { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("draft_line_${item.id}"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weighted column takes the width left after the price and the void
                        // button.
                        Column(Modifier.weight(1f)) {
                            // For example "2x Burger".
                            Text("${item.quantity}x ${item.name}", color = textInk, fontWeight = FontWeight.SemiBold)
                            // A line with seat 1, no temperature, no sauces and a blank
                            // instruction shows just "Seat 1".
                            Text(orderItemDetails(item), color = textMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        // Shows the line's totalPrice in the default USD.
                        Text(formatMoney(item.totalPrice), color = textInk)
                        // The item's id is passed up; the list changes only when the caller's
                        // order changes.
                        IconButton(onClick = { onVoidTicketItem(item.id) }, modifier = Modifier.testTag("void_item_${item.id}")) {
                            // The description "Void <name>" makes each button findable by item
                            // name.
                            Icon(Icons.Filled.Delete, contentDescription = "Void ${item.name}", tint = statusAlert)
                        }
                    }
                }
                // The divider separates the lines from the total.
                HorizontalDivider()
                // The total row sits under the divider.
                Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    // The weight pushes the amount to the right edge.
                    Text("Total", fontWeight = FontWeight.Bold, color = textInk, modifier = Modifier.weight(1f))
                    // The doubles are summed first and converted to cents once. For example, 12.5
                    // + 3.25 gives "$15.75".
                    Text(
                        formatMoney(currentOrderItems.sumOf { it.totalPrice }),
                        fontWeight = FontWeight.Bold,
                        color = textInk,
                        modifier = Modifier.testTag("draft_total")
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onFireCourse, modifier = Modifier.testTag("draft_fire_button")) {
                // Fire calls the caller's onFireCourse; any closing is left to the caller.
                Text("Fire", color = textInk, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, modifier = Modifier.testTag("draft_close_button")) { Text("Close", color = textMuted) }
        }
    )
}

/** Seat, temperature, sauces, nested choices and instruction, joined with " · ". */
internal fun orderItemDetails(item: OrderItem): String =
    (listOf("Seat ${item.seat}") + listOfNotNull(item.temp?.label) + item.sauces.map { it.name } +
        item.selectedNestedModifiers + listOf(item.kitchenInstruction).filter { it.isNotBlank() })
        .joinToString(" · ")
