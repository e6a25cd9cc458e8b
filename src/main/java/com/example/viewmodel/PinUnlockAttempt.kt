/*
 * Runs one PIN unlock attempt against the view model's shared UI state and its optional handheld
 * DAO. A well-formed PIN is matched against persisted staff PINs, or against in-memory credentials
 * when none are stored, on the crypto dispatcher. The persisted lock state is then re-read. A
 * lockout in either the UI state or the store ends the attempt. A missing match or a non-SERVER
 * role raises and persists the failure count. A SERVER match clears the lock record, sets the
 * active staff, pauses and then moves to table selection.
 */
package com.example.viewmodel

import com.example.data.local.HandheldPinCrypto
import com.example.data.local.TerminalLockStateEntity
import com.example.model.ScreenState
import com.example.model.StaffUser
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class PinUnlockAttempt(
    private val viewModel: PelteroViewModel,
    private val pin: String
) {
    suspend fun attempt() {
        // Only 4 to 6 ASCII digits are checked against hashes. Input such as "123" or "12a4" skips
        // verification entirely but still counts as a failed attempt below.
        val isPinFormat = pin.length in 4..6 && pin.all { it in '0'..'9' }
        // Hash + salt off the main thread before matching against credentials.
        val entity = if (isPinFormat) {
            withContext(viewModel.cryptoDispatcher) {
                // A null DAO or an empty persisted list falls back to staffCredentials, so
                // in-memory credentials can still match.
                val persistedAll = viewModel.handheldDao?.getAllStaffPins()?.takeIf { it.isNotEmpty() }
                    ?: viewModel.staffCredentials.value
                // The first record whose salt and hash verify wins, so if two staff share a PIN,
                // list order decides which one logs in.
                persistedAll.find { HandheldPinCrypto.verifyPin(pin, it.pinSalt, it.pinHash) }
            }
        } else null

        // Re-read the persisted lock state before deciding on the outcome.
        val latestPersistedLock = viewModel.handheldDao?.getTerminalLockState()

        // A lockout from either source wins, so a lockout persisted elsewhere blocks even a
        // correct PIN and is copied back into the UI state.
        if (viewModel._uiState.value.isLockedOut || latestPersistedLock?.isLockedOut == true) {
            viewModel._uiState.update {
                // failedPinAttempts keeps the larger of the UI and stored counts, and falls back
                // to MAX_PIN_ATTEMPTS when no stored record exists.
                it.copy(
                    currentScreen = ScreenState.PIN_UNLOCK,
                    isAuthenticating = false,
                    isPinError = true,
                    pinErrorMessage = PelteroUiState.LOCKOUT_ERROR_MESSAGE,
                    isLockedOut = true,
                    failedPinAttempts = maxOf(it.failedPinAttempts, latestPersistedLock?.failedPinAttempts ?: PelteroUiState.MAX_PIN_ATTEMPTS),
                    activeStaff = null,
                    pinInput = ""
                )
            }
            return
        }

        if (entity == null || !entity.role.equals("SERVER", ignoreCase = true)) {
            // Taking the maximum stops the count going backwards when the two sources disagree: a
            // UI count of 1 and a stored count of 3 give 3, so this failure records 4.
            val currentFailCount = maxOf(viewModel._uiState.value.failedPinAttempts, latestPersistedLock?.failedPinAttempts ?: 0)
            val newFailCount = currentFailCount + 1
            val lockOutNow = newFailCount >= PelteroUiState.MAX_PIN_ATTEMPTS

            // Capture actual device timestamp
            val currentTimestamp = System.currentTimeMillis()

            // The record is persisted before the UI update, so the count outlives the view model.
            // lockedAtEpochMs is set only on the failure that triggers lockout.
            viewModel.handheldDao?.upsertTerminalLockState(
                TerminalLockStateEntity(
                    id = TerminalLockStateEntity.TERMINAL_LOCK_ID,
                    failedPinAttempts = newFailCount,
                    isLockedOut = lockOutNow,
                    lockedAtEpochMs = if (lockOutNow) currentTimestamp else null,
                    lastFailedAtEpochMs = currentTimestamp
                )
            )

            // The lockout message takes precedence. A correct PIN for a non-SERVER role gets its
            // own message but counts the same as an unknown PIN.
            val errMsg = when {
                lockOutNow -> PelteroUiState.LOCKOUT_ERROR_MESSAGE
                entity != null -> "Access denied: Handheld requires SERVER role (Attempt $newFailCount of 5)"
                else -> "Invalid PIN. Attempt $newFailCount of 5"
            }

            viewModel._uiState.update {
                it.copy(
                    currentScreen = ScreenState.PIN_UNLOCK,
                    isAuthenticating = false,
                    isPinError = true,
                    pinErrorMessage = errMsg,
                    pinInput = "",
                    failedPinAttempts = newFailCount,
                    isLockedOut = lockOutNow,
                    activeStaff = null
                )
            }
            return
        }

        // Successful PIN verification - reset the persisted failed-attempt counter
        viewModel.handheldDao?.upsertTerminalLockState(
            TerminalLockStateEntity(
                id = TerminalLockStateEntity.TERMINAL_LOCK_ID,
                failedPinAttempts = 0,
                isLockedOut = false,
                lockedAtEpochMs = null,
                lastFailedAtEpochMs = null
            )
        )

        // entity is non-null here because the null case returned above. The stored hash and salt
        // are carried into StaffUser.
        val loggedInStaff = StaffUser(
            id = entity.id,
            name = entity.name,
            role = entity.role,
            assignedStation = entity.assignedStation,
            pinHash = entity.pinHash,
            pinSalt = entity.pinSalt
        )
        // isAuthenticating is true only for the 300 ms pause; the next update clears it.
        viewModel._uiState.update {
            it.copy(
                activeStaff = loggedInStaff,
                isAuthenticating = true,
                isPinError = false,
                pinErrorMessage = null,
                failedPinAttempts = 0,
                isLockedOut = false
            )
        }
        // Short pause before leaving the unlock screen
        delay(300)

        // pinInput stays in state through the pause and is cleared only here. Every successful
        // unlock restarts the session timeout at 60 seconds.
        viewModel._uiState.update {
            it.copy(
                currentScreen = ScreenState.TABLE_SELECT,
                pinInput = "",
                isAuthenticating = false,
                sessionTimeoutSeconds = 60
            )
        }
    }
}
