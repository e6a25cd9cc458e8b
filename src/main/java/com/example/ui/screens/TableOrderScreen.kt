/*
 * Renders order entry for one table from a single PelteroUiState snapshot and changes no state
 * itself: every tap becomes one of the callbacks, and the next state is what changes the screen.
 * The category chips and the visible menu items are recomputed from allMenuItems on each
 * recomposition, so a new searchQuery or activeCategory is enough to change the list. MenuItemRow
 * draws one menu item and reports quick add, modifiers and 86 toggles through lambdas bound to
 * that item.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.model.MenuItem
import com.example.ui.components.BottomActionBar
import com.example.ui.components.ChipRow
import com.example.ui.components.Choice
import com.example.ui.components.DineviquePrimaryButton
import com.example.ui.components.LanScreen
import com.example.ui.components.StaleStateNotice
import com.example.ui.components.formatMoney
import com.example.ui.components.orderItemDetails
import com.example.ui.theme.borderLinen
import com.example.ui.theme.statusAlert
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textInk
import com.example.ui.theme.textMuted
import com.example.viewmodel.PelteroUiState

/** Course choices; the state starts at the first. */
private val COURSES = listOf("Course 1: Mains", "Course 2: Sides", "Course 3: Dessert")

/**
 * Order entry for the selected table: search, categories, course, the active category's items
 * matching the search, the cart lines, Draft Ticket and Fire.
 */
@Composable
fun TableOrderScreen(
    state: PelteroUiState,
    onBackToTables: () -> Unit,
    onUpdateSearchQuery: (String) -> Unit,
    onSelectCategory: (String) -> Unit,
    onSelectCourse: (String) -> Unit,
    onTapModifierItem: (MenuItem) -> Unit,
    onQuickAddMenuItem: (MenuItem) -> Unit,
    onUpdateCartItemQty: (String, Int) -> Unit,
    onToggle86FlagItem: (String) -> Unit,
    onOpenDraftTicket: () -> Unit,
    onFireCourse: () -> Unit,
    onToggleLanConnection: () -> Unit
) {
    // Chips follow the order in which each category first appears in allMenuItems, because
    // distinct keeps the first occurrence. Items in Mains, Sides, Mains give two chips, Mains then
    // Sides, and an empty menu gives no chips.
    val categories = state.allMenuItems.map { it.category }.distinct()
    // An item shows only if it is in the active category and its name contains the trimmed query,
    // ignoring case. A query of only spaces trims to nothing, which every name contains, so the
    // whole category shows. " fri " matches "Fries" in the active category but never reaches items
    // in other categories.
    val items = state.allMenuItems.filter {
        it.category == state.activeCategory && it.name.contains(state.searchQuery.trim(), ignoreCase = true)
    }

    LanScreen(
        title = "Table ${state.selectedTableId} · Order",
        icon = Icons.Filled.Restaurant,
        connectionStatus = state.connectionStatus,
        onToggleLanConnection = onToggleLanConnection,
        bottomBar = {
            BottomActionBar {
                // The count is the number of cart lines, not the sum of quantities. Lines with
                // quantities 3 and 1 read "Draft Ticket (2)".
                OutlinedButton(onClick = onOpenDraftTicket, modifier = Modifier.testTag("draft_ticket_button")) {
                    Text("Draft Ticket (${state.currentTableOrderItems.size})", color = textInk)
                }
                // weight(1f) gives Fire the width left over after Draft Ticket, and it relies on
                // the row scope that BottomActionBar provides. Fire passes no course or lines, so
                // what gets fired comes from the view model's own state.
                DineviquePrimaryButton(
                    text = "Fire",
                    onClick = onFireCourse,
                    icon = Icons.Filled.LocalFireDepartment,
                    testTag = "fire_course_button",
                    modifier = Modifier.weight(1f)
                )
            }
        }
    ) {
        TextButton(onClick = onBackToTables, modifier = Modifier.testTag("order_back_button")) {
            Text("‹ Tables", color = textInk)
        }
        StaleStateNotice(state.staleStateNotice, onToggleLanConnection)
        // The field is controlled: it shows state.searchQuery, so typed text appears only after
        // onUpdateSearchQuery feeds the new value back into the state.
        OutlinedTextField(
            value = state.searchQuery,
            onValueChange = onUpdateSearchQuery,
            placeholder = { Text("Search menu") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("menu_search_input")
        )
        // A chip is highlighted by string equality with activeCategory. If activeCategory names no
        // category in the menu, no chip is highlighted and the item list is empty.
        ChipRow {
            categories.forEach { category ->
                Choice(category, category == state.activeCategory, "category_tab_$category") { onSelectCategory(category) }
            }
        }
        // The test tag uses the 1-based position, so "Course 2: Sides" gets course_option_2. A
        // course chip is highlighted only when selectedCourse holds exactly one of these labels.
        ChipRow {
            COURSES.forEachIndexed { index, course ->
                Choice(course, course == state.selectedCourse, "course_option_${index + 1}") { onSelectCourse(course) }
            }
        }
        // Shown both when the category has no items and when none of its items match the query.
        // The cart below still renders either way.
        if (items.isEmpty()) {
            Text("No menu items match", color = textMuted)
        }
        // Each row's lambdas capture their own item, so a tap reports that row's item, or its id
        // for the 86 toggle.
        items.forEach { item ->
            MenuItemRow(item, state.currencyCode, { onQuickAddMenuItem(item) }, { onTapModifierItem(item) }, { onToggle86FlagItem(item.id) })
        }
        Text("Current order", style = MaterialTheme.typography.titleSmall, color = textInk, fontWeight = FontWeight.Bold)
        if (state.currentTableOrderItems.isEmpty()) {
            Text("No items yet", color = textMuted)
        }
        // Each cart line gets one row. Its id keys both the quantity callback and the tags such as
        // cart_line_<id>, so those tags assume the ids are distinct.
        state.currentTableOrderItems.forEach { line ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(surfaceWhite)
                    .padding(start = 12.dp)
                    .testTag("cart_line_${line.id}"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all the width the buttons and quantity leave,
                // which pushes the controls to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(line.name, color = textInk, fontWeight = FontWeight.SemiBold)
                    Text(orderItemDetails(line), color = textMuted, style = MaterialTheme.typography.bodySmall)
                    // totalPrice is shown as the line holds it. Nothing here multiplies it by
                    // quantity, so the figure reflects however the view model keeps that total.
                    Text(formatMoney(line.totalPrice, state.currencyCode), color = textInk, style = MaterialTheme.typography.bodySmall)
                }
                // This sends a delta of -1, not a new quantity. What happens when a line at
                // quantity 1 is lowered is decided by onUpdateCartItemQty.
                IconButton(onClick = { onUpdateCartItemQty(line.id, -1) }, modifier = Modifier.testTag("cart_minus_${line.id}")) {
                    Icon(Icons.Filled.Remove, contentDescription = "Less ${line.name}", tint = textInk)
                }
                Text("${line.quantity}", color = textInk, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("cart_qty_${line.id}"))
                // Same callback with +1, so a line at 2 shows 3 once the state comes back updated.
                IconButton(onClick = { onUpdateCartItemQty(line.id, 1) }, modifier = Modifier.testTag("cart_plus_${line.id}")) {
                    Icon(Icons.Filled.Add, contentDescription = "More ${line.name}", tint = textInk)
                }
            }
        }
    }
}

/**
 * Draws one menu item as a card. Every action is forwarded to the lambda passed in, and only
 * isOutStock changes how the card looks.
 */
@Composable
private fun MenuItemRow(item: MenuItem, currencyCode: String, onQuickAdd: () -> Unit, onModifiers: () -> Unit, onToggle86: () -> Unit) {
    // Order matters here. clip comes before background so the fill follows the 12 dp corners, and
    // padding comes after border so the 12 dp inset sits inside the outline. An 86'd item gets a
    // half-transparent linen fill and an alert-coloured border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (item.isOutStock) borderLinen.copy(alpha = 0.5f) else surfaceWhite)
            .border(1.dp, if (item.isOutStock) statusAlert else borderLinen, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("menu_item_${item.id}")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.name, color = textInk, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(formatMoney(item.price, currencyCode), color = textInk, fontWeight = FontWeight.Bold)
        }
        Text(item.subtitle, color = textMuted, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The tag is optional. Without it, the 86 badge and the actions start at the left of
            // this row.
            if (item.tag != null) {
                Text(item.tag, color = textMuted, style = MaterialTheme.typography.labelSmall)
            }
            // The badge appears only while isOutStock is true. The quick-add and modifier buttons
            // are not disabled for an 86'd item.
            if (item.isOutStock) {
                Text("86'd", color = statusAlert, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall, modifier = Modifier.testTag("is86_${item.id}"))
            }
            // weight(1f) combined with End arrangement keeps the three actions at the right edge,
            // however much room the tag and badge take.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onToggle86, modifier = Modifier.testTag("toggle86_${item.id}")) {
                    // One button both sets and clears the flag, and its label names what the next
                    // tap will do.
                    Text(if (item.isOutStock) "Un-86" else "86", color = statusAlert, fontWeight = FontWeight.Bold)
                }
                IconButton(onClick = onModifiers, modifier = Modifier.testTag("modifiers_${item.id}")) {
                    Icon(Icons.Filled.Tune, contentDescription = "Modifiers for ${item.name}", tint = textInk)
                }
                IconButton(onClick = onQuickAdd, modifier = Modifier.testTag("quick_add_${item.id}")) {
                    Icon(Icons.Filled.Add, contentDescription = "Quick add ${item.name}", tint = textInk)
                }
            }
        }
    }
}
