/*
 * Drives PelteroViewModel directly, without UI, through the modifier sheet and the gratuity
 * choice. Before each test it pairs, unlocks with PIN 2468 and opens table T2, and it checks that
 * the order screen was reached.
 */
package com.example.viewmodel

import com.example.LanTestFixture
import com.example.model.ModifierGroupNode
import com.example.model.ModifierOptionNode
import com.example.model.ScreenState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderPaymentTest {
    @get:Rule val lan = LanTestFixture()
    private lateinit var vm: PelteroViewModel

    private fun item(id: String) = vm.uiState.value.allMenuItems.first { it.id == id }
    private fun lines() = vm.uiState.value.currentTableOrderItems

    @Before
    fun openSeatedTable() {
        vm = lan.newViewModel()
        lan.pair(vm)
        lan.unlock(vm, "2468")
        vm.onSelectTable("T2")
        vm.onOpenSelectedTable()
        assertEquals(ScreenState.TABLE_ORDER, vm.uiState.value.currentScreen)
    }

    @Test
    fun modifierSheetClampsQuantityAndPricesNestedToDepthThree() {
        // Four nested levels: +1.00, +0.20, +0.03, then +50.00 past the depth limit.
        val cents = listOf(100L, 20L, 3L, 5000L)
        // level(0) builds group g0 with one option o0 whose nested groups are level(1), and so on,
        // ending with an empty list at level(4).
        fun level(i: Int): List<ModifierGroupNode> = if (i == cents.size) emptyList() else listOf(
            ModifierGroupNode("g$i", "Level $i", options = listOf(ModifierOptionNode("o$i", "Opt $i", cents[i], level(i + 1)))),
        )
        val base = item("burger")
        vm.onOpenModifierSheet(base.copy(modifierHierarchy = level(0)))
        vm.onUpdateModifierQty(25)
        // 25 is clamped down to 20, and -30 is clamped up to 1.
        assertEquals(20, vm.uiState.value.modifierQuantity)
        vm.onUpdateModifierQty(-30)
        assertEquals(1, vm.uiState.value.modifierQuantity)
        cents.indices.forEach { vm.onSelectNestedModifier("g$it", "o$it") }
        vm.onAddModifierToOrder()

        val line = lines().single()
        assertEquals(listOf("Opt 0", "Opt 1", "Opt 2"), line.selectedNestedModifiers)
        // Only the first three levels count: 100 + 20 + 3 = 123 cents, and the 5000 at depth four
        // is dropped.
        assertEquals(123L, line.nestedPriceDeltaCents)
        assertEquals(base.price + 4.00 + 1.23, line.totalPrice, 1e-9)
    }

    @Test
    fun gratuityPresetsStayWithinZeroToThirtyPercent() {
        for (p in listOf(0, 30)) {
            vm.onSelectGratuity(p)
            // 0 and 30, the ends of the range, are each taken as given.
            assertEquals(p, vm.uiState.value.paymentSummary.gratuityPercent)
        }
        vm.onSelectGratuity(31)
        assertEquals(30, vm.uiState.value.paymentSummary.gratuityPercent)
        // 31 leaves the percent at the 30 set before and fills in the error text.
        assertEquals("Gratuity percentage must be between 0 percent and 30 percent.", vm.uiState.value.gratuityError)
    }
}
