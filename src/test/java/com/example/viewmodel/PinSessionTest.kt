/*
 * Checks that PIN failures and the lockout outlive a view model: each lan.newViewModel() reads
 * what earlier ones stored, and the lock holds until a Master reset. tryPin types digits, submits,
 * and waits until authentication ends.
 */
package com.example.viewmodel

import com.example.LanTestFixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinSessionTest {
    @get:Rule val lan = LanTestFixture()

    private fun PelteroViewModel.tryPin(pin: String) {
        pin.forEach { onPinDigit(it.toString()) }
        onUnlock()
        lan.await { !uiState.value.isAuthenticating }
    }

    @Test
    fun failuresPersistAndTheLockSurvivesRestartUntilMasterReset() {
        val first = lan.newViewModel()
        lan.pair(first)
        // "12" unlocks no one, and each try counts as a failure.
        repeat(4) { first.tryPin("12") }
        val second = lan.newViewModel()
        assertEquals(4, second.uiState.value.failedPinAttempts)
        second.tryPin("12")
        assertEquals(PelteroUiState.LOCKOUT_ERROR_MESSAGE, second.uiState.value.pinErrorMessage)

        val vm = lan.newViewModel()
        // A third view model starts locked and waiting for a manager reset.
        assertTrue(vm.uiState.value.isLockedOut && vm.uiState.value.requiresManagerReset)
        vm.onPinDigit("2")
        assertEquals("", vm.uiState.value.pinInput)
        vm.onUnlock()
        // While locked, digits are dropped and submitting adds no failure, so the count stays at
        // 5.
        assertEquals(5, lan.db.handheldDao().getTerminalLockState()!!.failedPinAttempts)

        assertFalse(vm.resetLockoutFromMaster(" "))
        assertTrue(vm.uiState.value.isLockedOut)
        assertTrue(vm.resetLockoutFromMaster("mgr-01"))
        assertFalse(vm.uiState.value.isLockedOut)
        // A reset with a manager id clears the count, and PIN 2468 works again.
        assertEquals(0, lan.db.handheldDao().getTerminalLockState()!!.failedPinAttempts)
        lan.unlock(vm, "2468")
    }

    @Test
    fun enrolledServerCanUnlockAndBadPinFormatsAreRefused() {
        val vm = lan.newViewModel()
        lan.pair(vm)
        // Three-digit, seven-digit and non-numeric PINs are refused, and nothing is stored.
        for (bad in listOf("123", "1234567", "12a4")) assertFalse(vm.enrollServerStaff("srv-09", "Lee", bad))
        assertFalse(lan.db.handheldDao().getAllStaffPins().any { it.id == "srv-09" })
        assertTrue(vm.enrollServerStaff("srv-09", "Lee", "4321"))
        lan.unlock(vm, "4321")
        assertEquals("srv-09", vm.uiState.value.activeStaff!!.id)
    }
}
