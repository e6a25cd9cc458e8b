/*
 * Holds a PIN lockout record: failed-attempt count, lockout flag and epoch-millisecond timestamps.
 */
package com.example.data.local

data class TerminalLockStateEntity(
    val id: String = TERMINAL_LOCK_ID,
    val failedPinAttempts: Int = 0,
    val isLockedOut: Boolean = false,
    val lockedAtEpochMs: Long? = null,
    val lastFailedAtEpochMs: Long? = null
) {
    companion object {
        /**
         * Default id for instances built without one.
         */
        const val TERMINAL_LOCK_ID = "TERMINAL_LOCK"
    }
}
