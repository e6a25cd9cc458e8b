/*
 * Renders the table picker from a PelteroUiState snapshot: section chips derived from the tables,
 * cards for the chosen section, and a bottom bar to open or transfer the selected table. Section
 * and table taps go out through callbacks, and the state that comes back is what moves the amber
 * outline and changes the card list. TableCard draws one table, and statusColor supplies the
 * colour of its status badge.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.model.RestaurantTable
import com.example.model.TableStatus
import com.example.ui.components.BottomActionBar
import com.example.ui.components.ChipRow
import com.example.ui.components.Choice
import com.example.ui.components.DineviquePrimaryButton
import com.example.ui.components.LanScreen
import com.example.ui.components.StaleStateNotice
import com.example.ui.components.formatMoney
import com.example.ui.theme.amberBrand
import com.example.ui.theme.borderLinen
import com.example.ui.theme.darkSlate
import com.example.ui.theme.statusAlert
import com.example.ui.theme.statusSuccess
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textInk
import com.example.ui.theme.textMuted
import com.example.viewmodel.PelteroUiState

/**
 * Serves both as the first chip's label and as the selectedSection value meaning no section
 * filter. It is compared by exact string.
 */
private const val ALL_TABLES = "All Tables"

/**
 * Section tabs, the section's tables as cards (the selected one outlined in amber), and Open and
 * Transfer for the selected table. Sign out goes back to the PIN screen.
 */
@Composable
fun TableSelectScreen(
    state: PelteroUiState,
    onBackToPin: () -> Unit,
    onSelectSectionTab: (String) -> Unit,
    onTapTable: (String) -> Unit,
    onOpenSelectedTable: () -> Unit,
    onToggleLanConnection: () -> Unit,
    onOpenTransferDialog: () -> Unit
) {
    // All Tables always leads, followed by each distinct section in first-seen order. Tables in
    // Patio, Bar, Patio give All Tables, Patio, Bar.
    val sections = listOf(ALL_TABLES) + state.tables.map { it.section }.distinct()
    // With All Tables selected, every table passes the filter. Otherwise only tables whose section
    // equals selectedSection are shown, so a section no table carries shows no cards.
    val shown = state.tables.filter { state.selectedSection == ALL_TABLES || it.section == state.selectedSection }

    // activeStaff is nullable, so the title reads "Tables · Server" when no staff member is set.
    LanScreen(
        title = "Tables · ${state.activeStaff?.name ?: "Server"}",
        icon = Icons.Filled.TableRestaurant,
        connectionStatus = state.connectionStatus,
        onToggleLanConnection = onToggleLanConnection,
        bottomBar = {
            BottomActionBar {
                OutlinedButton(onClick = onOpenTransferDialog, modifier = Modifier.testTag("transfer_table_button")) {
                    Text("Transfer", color = textInk)
                }
                // The label takes selectedTableId straight from the state. onOpenSelectedTable
                // passes no id, so the view model opens whichever table it holds as selected.
                DineviquePrimaryButton(
                    text = "Open Table ${state.selectedTableId}",
                    onClick = onOpenSelectedTable,
                    testTag = "open_table_button",
                    modifier = Modifier.weight(1f)
                )
            }
        }
    ) {
        StaleStateNotice(state.staleStateNotice, onToggleLanConnection)
        ChipRow {
            sections.forEach { section ->
                Choice(section, section == state.selectedSection, "section_tab_$section") { onSelectSectionTab(section) }
            }
        }
        // A card is outlined when its id equals selectedTableId, and its tap lambda captures that
        // card's own id.
        shown.forEach { table -> TableCard(table, table.id == state.selectedTableId, state.currencyCode) { onTapTable(table.id) } }
        TextButton(onClick = onBackToPin, modifier = Modifier.testTag("sign_out_button")) {
            Text("Sign Out", color = statusAlert, fontWeight = FontWeight.Bold)
        }
    }
}

/** Status colours keep the states apart; white text on each. */
private fun statusColor(status: TableStatus): Color = when (status) {
    // This when is exhaustive, so a new TableStatus constant will not compile until it is given a
    // colour here. OPEN and SEATED share darkSlate, so only the badge text tells them apart.
    TableStatus.AVAILABLE -> statusSuccess
    TableStatus.FIRE -> statusAlert
    TableStatus.ORDERING -> Color(0xFF8A5A00)
    TableStatus.OPEN, TableStatus.SEATED -> darkSlate
    TableStatus.PAID -> textMuted
}

@Composable
private fun TableCard(table: RestaurantTable, selected: Boolean, currencyCode: String, onClick: () -> Unit) {
    // clickable sits after clip so the ripple follows the rounded corners, and before padding so
    // the padded edge is tappable too. A selected card gets a 2 dp amber border, the others 1 dp
    // linen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surfaceWhite)
            .border(if (selected) 2.dp else 1.dp, if (selected) amberBrand else borderLinen, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(14.dp)
            .testTag("table_card_${table.id}")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Table ${table.id}", style = MaterialTheme.typography.titleMedium, color = textInk, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Shows the enum constant's name unchanged, such as FIRE, on the colour chosen by
            // statusColor.
            Text(
                table.status.name,
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(statusColor(table.status))
                    .padding(horizontal = 8.dp, vertical = 3.dp)
                    .testTag("table_status_${table.id}")
            )
        }
        // A note that is blank, meaning empty or only spaces, falls back to the guest count, e.g.
        // "4 guests".
        Text(table.note.ifBlank { "${table.guests} guests" }, color = textMuted, style = MaterialTheme.typography.bodySmall)
        Row {
            Text(table.serverName, color = textMuted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f).testTag("table_server_${table.id}"))
            // A null subtotal is formatted as 0.0, so a table with no subtotal looks the same as
            // one at zero.
            Text(formatMoney(table.subtotal ?: 0.0, currencyCode), color = textInk, fontWeight = FontWeight.SemiBold)
        }
    }
}
