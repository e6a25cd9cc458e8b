/*
 * Defines ticket states with display labels, and the transitions allowed from each.
 */
package com.peltero.contract

enum class TicketStatus(val label: String) {
    NEW_TICKET("NEW TICKET"),
    IN_PROGRESS("IN PROGRESS"),
    READY("READY"),
    PAID("PAID"),
    BUMPED("BUMPED"),
    CANCELLED("CANCELLED");

    fun isTerminalKitchenState(): Boolean = this == BUMPED || this == CANCELLED || this == PAID

    fun canTransitionTo(next: TicketStatus): Boolean {
        // Staying in the same state is always allowed, even for CANCELLED.
        if (this == next) return true
        return when (this) {
            NEW_TICKET -> next in setOf(IN_PROGRESS, READY, BUMPED, CANCELLED, PAID)
            IN_PROGRESS -> next in setOf(READY, BUMPED, CANCELLED, PAID)
            READY -> next in setOf(BUMPED, PAID, CANCELLED)
            // BUMPED can reopen as NEW_TICKET, and CANCELLED is the only state with no way out.
            BUMPED -> next in setOf(NEW_TICKET, PAID)
            PAID -> next in setOf(BUMPED, READY)
            CANCELLED -> false
        }
    }
}
