package com.example.viewmodel

import android.os.Looper
import com.example.LanTestFixture
import com.example.model.ScreenState
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PinSessionTest {
    @get:Rule val lan = LanTestFixture()

    private fun PelteroViewModel.tryPin(pin: String) {
        pin.forEach { onPinDigit(it.toString()) }
        onUnlock()
        lan.await { !uiState.value.isAuthenticating }
    }

    @Test
    fun wrongPinAndNonServerRoleCountThenServerPinUnlocks() {
        val vm = lan.newViewModel()
        lan.pair(vm)
        vm.tryPin("1111")
        assertEquals("Invalid PIN. Attempt 1 of 5", vm.uiState.value.pinErrorMessage)
        // The manager's PIN is right but the handheld takes SERVER only.
        vm.tryPin("9021")
        assertEquals("Access denied: Handheld requires SERVER role (Attempt 2 of 5)", vm.uiState.value.pinErrorMessage)
        assertEquals(ScreenState.PIN_UNLOCK, vm.uiState.value.currentScreen)
        assertEquals(2, lan.db.handheldDao().getTerminalLockState()!!.failedPinAttempts)

        lan.unlock(vm, "135790")
        assertEquals("srv-02", vm.uiState.value.activeStaff!!.id)
        assertEquals(0, lan.db.handheldDao().getTerminalLockState()!!.failedPinAttempts)
    }

    @Test
    fun failuresPersistAndTheLockSurvivesRestartUntilMasterReset() {
        val first = lan.newViewModel()
        lan.pair(first)
        repeat(4) { first.tryPin("12") }
        val second = lan.newViewModel()
        assertEquals(4, second.uiState.value.failedPinAttempts)
        second.tryPin("12")
        assertEquals(PelteroUiState.LOCKOUT_ERROR_MESSAGE, second.uiState.value.pinErrorMessage)

        val vm = lan.newViewModel()
        assertTrue(vm.uiState.value.isLockedOut && vm.uiState.value.requiresManagerReset)
        vm.onPinDigit("2")
        assertEquals("", vm.uiState.value.pinInput)
        vm.onUnlock()
        assertEquals(5, lan.db.handheldDao().getTerminalLockState()!!.failedPinAttempts)

        assertFalse(vm.resetLockoutFromMaster(" "))
        assertTrue(vm.uiState.value.isLockedOut)
        assertTrue(vm.resetLockoutFromMaster("mgr-01"))
        assertFalse(vm.uiState.value.isLockedOut)
        assertEquals(0, lan.db.handheldDao().getTerminalLockState()!!.failedPinAttempts)
        lan.unlock(vm, "2468")
    }

    @Test
    fun inactivitySignsOutButPairingScreenDoesNotTimeOut() {
        val vm = lan.newViewModel()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(61))
        assertEquals(ScreenState.LAN_PAIRING, vm.uiState.value.currentScreen)

        lan.pair(vm)
        lan.unlock(vm, "2468")
        looper.idleFor(Duration.ofSeconds(61))
        assertEquals(ScreenState.PIN_UNLOCK, vm.uiState.value.currentScreen)
        assertEquals(null, vm.uiState.value.activeStaff)
        assertEquals("Session expired due to 60s inactivity", vm.uiState.value.toastMessage)
    }

    @Test
    fun enrolledServerCanUnlockAndBadPinFormatsAreRefused() {
        val vm = lan.newViewModel()
        lan.pair(vm)
        for (bad in listOf("123", "1234567", "12a4")) assertFalse(vm.enrollServerStaff("srv-09", "Lee", bad))
        assertFalse(lan.db.handheldDao().getAllStaffPins().any { it.id == "srv-09" })
        assertTrue(vm.enrollServerStaff("srv-09", "Lee", "4321"))
        lan.unlock(vm, "4321")
        assertEquals("srv-09", vm.uiState.value.activeStaff!!.id)
    }
}
