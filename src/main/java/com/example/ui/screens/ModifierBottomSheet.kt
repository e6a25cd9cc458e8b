/*
 * Shows a bottom-anchored dialog for customising the menu item in state.activeModifierItem, and
 * composes nothing when that item is null. Every control reads its current value from
 * PelteroUiState and reports changes through a callback, so the sheet holds no selection state of
 * its own beyond its scroll position. Modifier groups are drawn recursively by ModifierGroups: the
 * nested groups of each selected option appear indented beneath it, up to
 * ModifierHierarchyHelper.MAX_NESTING_DEPTH. The X button and the dialog's dismiss request both go
 * to onCloseModifier.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.ModifierGroupNode
import com.example.model.ModifierHierarchyHelper
import com.example.model.SteakDoneness
import com.example.ui.components.ChipRow
import com.example.ui.components.Choice
import com.example.ui.components.DineviquePrimaryButton
import com.example.ui.components.Stepper
import com.example.ui.components.formatMoney
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textInk
import com.example.ui.theme.textMuted
import com.example.viewmodel.PelteroUiState
import com.peltero.contract.MoneyMath

/** The sauces the view model names and prices (only truffle_butter costs extra). */
private val SAUCES = listOf("truffle_butter" to "Truffle Butter +4.00", "chimichurri" to "Chimichurri", "bearnaise" to "Béarnaise")

/**
 * The modifier sheet for activeModifierItem: temperature when it requires one, sauces, its
 * modifier groups, the kitchen instruction, seat, quantity and Add.
 */
@Composable
fun ModifierBottomSheet(
    state: PelteroUiState,
    onCloseModifier: () -> Unit,
    onSelectSteakTemp: (SteakDoneness) -> Unit,
    onToggleSauce: (String) -> Unit,
    onSelectNestedModifier: (String, String) -> Unit,
    onUpdateInstruction: (String) -> Unit,
    onClearInstruction: () -> Unit,
    onSelectSeatNumber: (Int) -> Unit,
    onUpdateModifyQty: (Int) -> Unit,
    onAddModifierToOrder: () -> Unit
) {
    // Returning before Dialog means a null item leaves no dialog window on screen at all.
    val item = state.activeModifierItem ?: return
    // With the platform width disabled the dialog can span the full screen. The full-size Box with
    // BottomCenter alignment then pins the Surface to the bottom edge, which makes it look like a
    // sheet.
    Dialog(onDismissRequest = onCloseModifier, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // Height is capped at 640dp, and anything taller scrolls inside the Column.
            Surface(
                shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                color = surfaceWhite,
                modifier = Modifier.fillMaxWidth().heightIn(max = 640.dp).testTag("modifier_sheet")
            ) {
                // navigationBarsPadding and the 16dp padding come after verticalScroll, so they
                // sit inside the scrolled content and the last button can be scrolled clear of the
                // system navigation bar.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .navigationBarsPadding()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(item.name, style = MaterialTheme.typography.titleMedium, color = textInk, fontWeight = FontWeight.Bold)
                            Text(formatMoney(item.price, state.currencyCode), color = textMuted)
                        }
                        IconButton(onClick = onCloseModifier, modifier = Modifier.testTag("modifier_close_button")) {
                            Icon(Icons.Filled.Close, contentDescription = "Close", tint = textInk)
                        }
                    }
                    // Only items with requiresTemp get the temperature chips. A chip is
                    // highlighted when its entry equals selectedSteakTemp, and each chip's test
                    // tag is built from the enum constant's name.
                    if (item.requiresTemp) {
                        SectionLabel("Temperature")
                        ChipRow {
                            SteakDoneness.entries.forEach { temp ->
                                Choice(temp.label, temp == state.selectedSteakTemp, "temp_${temp.name}") { onSelectSteakTemp(temp) }
                            }
                        }
                    }
                    // The label states the two-sauce limit, but every tap goes to onToggleSauce
                    // with the sauce id, and this sheet does not count the selected sauces.
                    SectionLabel("Sauces (up to 2)")
                    ChipRow {
                        SAUCES.forEach { (id, label) ->
                            Choice(label, id in state.selectedSauceIds, "sauce_$id") { onToggleSauce(id) }
                        }
                    }
                    // Depth starts at 1, so top-level groups get no indent.
                    ModifierGroups(item.modifierHierarchy, state.selectedNestedModifiers, state.currencyCode, 1, onSelectNestedModifier)
                    SectionLabel("Kitchen instruction")
                    OutlinedTextField(
                        value = state.kitchenInstruction,
                        onValueChange = onUpdateInstruction,
                        trailingIcon = {
                            IconButton(onClick = onClearInstruction, modifier = Modifier.testTag("kitchen_instruction_clear")) {
                                Icon(Icons.Filled.Clear, contentDescription = "Clear instruction")
                            }
                        },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("kitchen_instruction_input")
                    )
                    // Decrementing seat 1 gives (1 - 1).coerceAtLeast(1) = 1, so the seat never
                    // goes below 1 from this control. The increment has no upper bound here.
                    Stepper("Seat", state.modifierSeat, "modifier_seat", { onSelectSeatNumber((state.modifierSeat - 1).coerceAtLeast(1)) }) {
                        onSelectSeatNumber(state.modifierSeat + 1)
                    }
                    // Quantity passes a delta of -1 or +1 rather than a new value, so any clamping
                    // happens in onUpdateModifyQty.
                    Stepper("Quantity", state.modifierQuantity, "modifier_qty", { onUpdateModifyQty(-1) }) { onUpdateModifyQty(1) }
                    // Add passes no arguments; the order line is built by the callback from the
                    // current state.
                    DineviquePrimaryButton(
                        text = "Add to Order",
                        onClick = onAddModifierToOrder,
                        icon = Icons.Filled.AddShoppingCart,
                        testTag = "modifier_add_button"
                    )
                }
            }
        }
    }
}

/**
 * Each group's options; a chosen option's own groups follow it, down to the nesting depth that the
 * view model prices.
 */
@Composable
private fun ModifierGroups(
    groups: List<ModifierGroupNode>,
    selected: Map<String, String>,
    currencyCode: String,
    depth: Int,
    onSelect: (String, String) -> Unit
) {
    // The depth check runs before anything is drawn, so a group sitting deeper than
    // MAX_NESTING_DEPTH is dropped along with everything beneath it.
    if (depth > ModifierHierarchyHelper.MAX_NESTING_DEPTH) return
    // The indent is (depth - 1) * 12dp: 0dp at depth 1, 12dp at depth 2, 24dp at depth 3.
    groups.forEach { group ->
        Column(Modifier.padding(start = ((depth - 1) * 12).dp)) {
            // "(required)" only changes the label; no selection is enforced in this composable.
            SectionLabel(if (group.isRequired) "${group.name} (required)" else group.name)
            ChipRow {
                // A zero priceDeltaCents adds no suffix. Any other value appends " +" followed by
                // MoneyMath.formatCurrency of the cents in currencyCode.
                group.options.forEach { option ->
                    val price = if (option.priceDeltaCents != 0L) " +${MoneyMath.formatCurrency(option.priceDeltaCents, currencyCode)}" else ""
                    // selected maps each group id to one option id, so a group shows at most one
                    // chosen option. A tap reports both the group id and the option id.
                    Choice(option.name + price, selected[group.id] == option.id, "modifier_option_${group.id}_${option.id}") {
                        onSelect(group.id, option.id)
                    }
                }
            }
            // Only the currently selected option's nestedGroups are drawn. Switching to another
            // option hides the previous option's subgroups and shows the new option's subgroups
            // one level deeper.
            group.options.find { it.id == selected[group.id] }?.let { ModifierGroups(it.nestedGroups, selected, currencyCode, depth + 1, onSelect) }
        }
    }
}

/**
 * One shared style for every section heading in the sheet.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = textMuted, fontWeight = FontWeight.Bold)
}
