package com.example.viewmodel

import android.os.Looper
import com.example.LanTestFixture
import com.example.model.MenuItem
import com.example.model.ModifierGroupNode
import com.example.model.ModifierOptionNode
import com.example.model.ScreenState
import com.example.model.TableStatus
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
    fun quickAddRefuses86edItemsEmptyFiresAndOfflineEntry() {
        vm.onFireCourse()
        assertEquals("Add at least one item before firing", vm.uiState.value.toastMessage)
        assertEquals(ScreenState.TABLE_ORDER, vm.uiState.value.currentScreen)

        vm.onQuickAddItem(item("oysters"))
        assertEquals("Half-Dozen Oysters is 86ed (out of stock)", vm.uiState.value.toastMessage)
        vm.onQuickAddItem(item("fries"))
        assertEquals(listOf("fries"), lines().map { it.itemId })
        assertEquals(6.0, vm.uiState.value.tables.first { it.id == "T2" }.subtotal!!, 1e-9)

        vm.toggleLanConnection()
        vm.onQuickAddItem(item("fries"))
        vm.onOpenModifierSheet(item("burger"))
        assertEquals(1, lines().size)
        assertFalse(vm.uiState.value.isModifierOpen)
        assertEquals(PelteroUiState.MASTER_OFFLINE_ORDER_BLOCK_MESSAGE, vm.uiState.value.toastMessage)
    }

    @Test
    fun modifierSheetLimitsSaucesAndQuantityAndPricesNestedToDepthThree() {
        // Four nested levels: +1.00, +0.20, +0.03, then +50.00 past the depth limit.
        val cents = listOf(100L, 20L, 3L, 5000L)
        fun level(i: Int): List<ModifierGroupNode> = if (i == cents.size) emptyList() else listOf(
            ModifierGroupNode("g$i", "Level $i", options = listOf(ModifierOptionNode("o$i", "Opt $i", cents[i], level(i + 1)))),
        )
        val base = item("burger")
        vm.onOpenModifierSheet(base.copy(modifierHierarchy = level(0)))
        vm.onToggleSauce("chimichurri")
        vm.onToggleSauce("bearnaise")
        assertEquals(setOf("truffle_butter", "chimichurri"), vm.uiState.value.selectedSauceIds)
        vm.onUpdateModifierQty(25)
        assertEquals(20, vm.uiState.value.modifierQuantity)
        vm.onUpdateModifierQty(-30)
        assertEquals(1, vm.uiState.value.modifierQuantity)
        cents.indices.forEach { vm.onSelectNestedModifier("g$it", "o$it") }
        vm.onAddModifierToOrder()

        val line = lines().single()
        assertEquals(listOf("Opt 0", "Opt 1", "Opt 2"), line.selectedNestedModifiers)
        assertEquals(123L, line.nestedPriceDeltaCents)
        assertEquals(base.price + 4.00 + 1.23, line.totalPrice, 1e-9)
    }

    @Test
    fun paymentKeepsPairedTaxBoundsGratuityAndSettlesTable() {
        vm.onQuickAddItem(item("burger"))
        vm.onFireCourse()
        val summary = { vm.uiState.value.paymentSummary }
        assertEquals(ScreenState.PAYMENT_WORKFLOW, vm.uiState.value.currentScreen)
        assertEquals(lan.standIn.venue.taxRatePercent / 100.0, summary().taxRate, 1e-9)
        assertEquals(1.61, summary().taxAmount, 1e-9)

        for (p in listOf(0, 30)) {
            vm.onSelectGratuity(p)
            assertEquals(p, summary().gratuityPercent)
        }
        vm.onSelectGratuity(31)
        assertEquals(30, summary().gratuityPercent)
        assertEquals("Gratuity percentage must be between 0 percent and 30 percent.", vm.uiState.value.gratuityError)

        // 30 % of 18.95 is 5.685, so the cap is 5.69.
        assertFalse(vm.onSetCustomGratuity(5.70))
        assertTrue(vm.onSetCustomGratuity(5.69))
        assertEquals(null, vm.uiState.value.gratuityError)
        assertEquals(18.95 + 1.61 + 5.69, summary().totalPayment, 1e-9)

        vm.onProcessPayment()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(ScreenState.RECEIPT_RESULT, vm.uiState.value.currentScreen)
        assertEquals(summary().totalPayment, vm.uiState.value.receiptData.totalCharged, 1e-9)
        vm.onReturnToTables()
        assertEquals(ScreenState.TABLE_SELECT, vm.uiState.value.currentScreen)
        assertEquals(TableStatus.PAID, vm.uiState.value.tables.first { it.id == "T2" }.status)
    }
}
