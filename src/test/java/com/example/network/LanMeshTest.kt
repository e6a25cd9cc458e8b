/*
 * Runs the handheld view model against the Master POS server that LanTestFixture starts on
 * loopback. The tests cover pairing, starting from a saved config, firing orders, discovery,
 * losing the Master and pushes from it. Each test builds its view model with newViewModel, then
 * calls pair and, where needed, unlock. Their waits keep the steps in order, and the assertions
 * read both the view model's state and what the server recorded.
 */
package com.example.network

import com.example.LanTestFixture
import com.example.model.ConnectionStatus
import com.example.model.ScreenState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanMeshTest {
    @get:Rule val lan = LanTestFixture()
    /**
     * Passed to lan.unlock, which waits for activeStaff, so a test stops there if no stored staff
     * entry accepts this PIN.
     */
    private val serverPin = "2468"

    @Test
    fun pairingAppliesBootstrapAndANonLanHostIsRefused() {
        val vm = lan.newViewModel()
        // A hostname that is not a LAN address is refused before any request. The error code is
        // checked, requestCount stays 0, and nothing is saved as paired.
        vm.pairWithMasterPos("pos.example.com", lan.standIn.port, lan.standIn.venue.pairingCode, "Handheld A")
        lan.await { vm.uiState.value.pairingError != null }
        assertTrue(vm.uiState.value.pairingError!!.startsWith("HND-R-06"))
        assertEquals(0, lan.standIn.requestCount)
        assertFalse(lan.store.isPaired() || vm.uiState.value.isPaired)

        // The same view model then pairs over loopback, which shows a refused attempt does not
        // block a later one.
        lan.pair(vm)
        val state = vm.uiState.value
        val venue = lan.standIn.venue
        assertTrue(lan.store.isPaired())
        assertEquals(venue.venueName, state.venueName)
        // Table ids must match in the Master's order, not just as a set.
        assertEquals(venue.tables.map { it.id }, state.tables.map { it.id })
        assertEquals(setOf("oysters"), state.allMenuItems.filter { it.isOutStock }.map { it.id }.toSet())
        assertEquals(listOf("oysters"), lan.db.handheldDao().getAllMenu86States().map { it.itemId })
        assertEquals(venue.staff.map { it.staffId }.toSet(), lan.db.handheldDao().getAllStaffPins().map { it.id }.toSet())
        // The Master gives a percentage and the state holds a fraction, so 8.5 becomes 0.085.
        assertEquals(venue.taxRatePercent / 100.0, state.paymentSummary.taxRate, 1e-9)
    }

    @Test
    fun savedConfigStartsOnPinRefreshesAndOpensSignedBus() {
        lan.pair(lan.newViewModel())
        val vm = lan.newViewModel()
        // The first view model saved the pairing to the shared store. This second one, built from
        // that store, is on the PIN screen before any network reply is awaited.
        assertEquals(ScreenState.PIN_UNLOCK, vm.uiState.value.currentScreen)
        lan.await { vm.uiState.value.tables.isNotEmpty() && vm.uiState.value.allMenuItems.isNotEmpty() }
        val terminalId = lan.store.load().terminalId
        // Both view models open a signed connection with the same terminalId, so two matching
        // entries are expected. At least two heartbeats are awaited so the last one can be
        // inspected.
        lan.await { lan.standIn.signedConnections.size == 2 && lan.standIn.heartbeats.size >= 2 }
        assertEquals(listOf(terminalId, terminalId), lan.standIn.signedConnections)
        assertTrue(lan.standIn.heartbeats.last().contains("\"terminalId\":\"$terminalId\""))

        // The same request signed with another secret is refused.
        val cfg = lan.store.load()
        // Host, port and ids are unchanged and only the secret differs, so the 401 comes from the
        // signature check alone.
        vm.meshClient.configureRuntime("127.0.0.1", cfg.masterPort, cfg.tenantId, cfg.locationId, terminalId, "not-the-venue-secret")
        assertEquals("HTTP 401", runBlocking { vm.meshClient.fetchTableState() }.exceptionOrNull()?.message)
    }

    @Test
    fun anOrderTheMasterRejectsLeavesItConnectedForTheNextOrder() {
        val vm = lan.newViewModel()
        lan.pair(vm)
        lan.unlock(vm, serverPin)
        val fries = vm.uiState.value.allMenuItems.first { it.id == "fries" }
        // A table the Master does not have is rejected; the Master answered, so it stays connected.
        vm.onSelectTable("Z9")
        vm.onOpenSelectedTable()
        vm.onQuickAddItem(fries)
        vm.onFireCourse()
        lan.await { vm.uiState.value.toastMessage == "Master Terminal rejected order (REJECTED)" }
        assertEquals(ConnectionStatus.CONNECTED, vm.uiState.value.connectionStatus)

        vm.onSelectTable("T2")
        vm.onOpenSelectedTable()
        vm.onQuickAddItem(fries)
        vm.onFireCourse()
        // The second order is checked on the Master's side. T2 reaching ORDERED shows the earlier
        // rejection left the client able to send.
        lan.await { lan.standIn.tables().first { it.id == "T2" }.status == "ORDERED" }
    }

    @Test
    fun aDiscoveredMasterIsTheOneTheBootstrapComesFrom() {
        val vm = lan.newViewModel()
        lan.pair(vm)
        val cfg = lan.store.load()
        // Configured for a port where nothing listens, then discovery finds the stand-in.
        vm.meshClient.configureRuntime("127.0.0.1", 1, cfg.tenantId, cfg.locationId, cfg.terminalId, cfg.lanSharedSecret)
        // Discovery must start first, because announce reads the registered discovery listeners
        // and throws if there are none.
        vm.meshClient.startLanDiscovery(lan.ctx)
        lan.announce()
        // A bootstrap from port 1 cannot succeed, so getting the venue name shows the resolved
        // loopback host and port replaced the configured ones.
        assertEquals(lan.standIn.venue.venueName, runBlocking { vm.meshClient.fetchBootstrap() }.getOrThrow().venueName)
    }

    @Test
    fun tableStateRefreshesAndAStoppedMasterIsUnreachable() {
        val vm = lan.newViewModel()
        lan.pair(vm)
        lan.unlock(vm, serverPin)
        vm.refreshTableState()
        // The number in the toast is the count of tables the Master returned.
        lan.await { vm.uiState.value.toastMessage == "Table state reconciled with Master Terminal (5 tables)" }

        // Waits for the signed connection so that stopping the server drops an established link.
        lan.await { lan.standIn.signedConnections.isNotEmpty() }
        lan.standIn.stop()
        lan.await { vm.uiState.value.connectionStatus == ConnectionStatus.MASTER_UNREACHABLE }
        // With the Master stopped, the toggle ends in the unreachable toast rather than a
        // connected state.
        vm.toggleLanConnection()
        lan.await { vm.uiState.value.toastMessage == "Master Terminal unreachable. Order entry remains disabled." }
    }

    @Test
    fun inboundPushes86AnItemAndResetOnlyThisTerminalsLockout() {
        val vm = lan.newViewModel()
        lan.pair(vm)
        lan.await { lan.standIn.signedConnections.isNotEmpty() }
        // Each attempt enters the single digit "1" and unlocks. Five of these wrong attempts are
        // expected to lock the terminal.
        repeat(5) { vm.onPinDigit("1"); vm.onUnlock() }
        lan.await { vm.uiState.value.isLockedOut }

        // A reset addressed to another terminal id must be ignored. It is sent before the 86 push,
        // and the lockout is checked again once the 86 has landed.
        lan.standIn.pushLockoutReset("hnld-other", "mgr-01")
        lan.standIn.push86("fries", true)
        lan.await { vm.uiState.value.allMenuItems.first { it.id == "fries" }.isOutStock }
        assertTrue(lan.db.handheldDao().getAllMenu86States().first { it.itemId == "fries" }.isOutStock)
        assertTrue(vm.uiState.value.isLockedOut)

        // Only a reset carrying this terminal's saved id clears the lockout, both in the state and
        // in the stored lock row.
        lan.standIn.pushLockoutReset(lan.store.load().terminalId, "mgr-01")
        lan.await { !vm.uiState.value.isLockedOut }
        assertFalse(lan.db.handheldDao().getTerminalLockState()!!.isLockedOut)
    }
}
