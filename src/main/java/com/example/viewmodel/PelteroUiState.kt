/*
 * Holds the whole terminal screen state as one immutable data class, covering PIN unlock and
 * lockout, connection status, floor plan, order entry, the modifier popup, dialogs, closeout and
 * pairing. The derived properties read only connectionStatus, so any status other than CONNECTED
 * both blocks order entry and marks the display as stale. The companion holds the PIN attempt
 * limit and the fixed messages for lockout and offline blocking.
 */
package com.example.viewmodel

import com.example.model.ConnectionStatus
import com.example.model.MenuItem
import com.example.model.MessageEnvelope
import com.example.model.OrderItem
import com.example.model.PaymentSummary
import com.example.model.ReceiptData
import com.example.model.RestaurantTable
import com.example.model.ScreenState
import com.example.model.StaffUser
import com.example.model.SteakDoneness

/**
 * A state built with no arguments opens on PIN_UNLOCK, unpaired, with no staff signed in. The
 * lastSyncedEpochMs default is evaluated on each construction that omits it, so every such state
 * gets its own current time.
 */
data class PelteroUiState(
    // Security / Auth State
    val currentScreen: ScreenState = ScreenState.PIN_UNLOCK,
    val previousScreen: ScreenState? = null,
    val pinInput: String = "",
    val isAuthenticating: Boolean = false,
    val isPinError: Boolean = false,
    val pinErrorMessage: String? = null,
    val failedPinAttempts: Int = 0,
    val isLockedOut: Boolean = false,
    val requiresManagerReset: Boolean = false,
    val activeStaff: StaffUser? = null,
    val sessionTimeoutSeconds: Int = 60,

    // Connection / Status state
    val connectionStatus: ConnectionStatus = ConnectionStatus.CONNECTED,
    val lastSyncedEpochMs: Long = System.currentTimeMillis(),

    // Floor Plan
    val selectedSection: String = "All Tables",
    val tables: List<RestaurantTable> = emptyList(),

    // Order management
    val selectedTableId: String = "12",
    val activeCategory: String = "Mains & Steaks (5)",
    val searchQuery: String = "",
    val selectedCourse: String = "Course 1: Mains",
    val allMenuItems: List<MenuItem> = emptyList(),
    val currentTableOrderItems: List<OrderItem> = emptyList(),

    // Modifier popup modal parameters
    val isModifierOpen: Boolean = false,
    val activeModifierItem: MenuItem? = null,
    val selectedSteakTemp: SteakDoneness = SteakDoneness.MEDIUM_RARE,
    val selectedSauceIds: Set<String> = setOf("truffle_butter"),
    val selectedNestedModifiers: Map<String, String> = emptyMap(),
    val kitchenInstruction: String = "No coarse salt on crust",
    val modifierSeat: Int = 2,
    val modifierQuantity: Int = 1,

    // Dialogs / Sheets
    val isDraftTicketOpen: Boolean = false,
    val isSeatWalkInOpen: Boolean = false,
    val isTransferDialogOpen: Boolean = false,

    // Closeout state
    val paymentSummary: PaymentSummary = PaymentSummary(),
    val gratuityError: String? = null,
    val receiptData: ReceiptData = ReceiptData(),
    val toastMessage: String? = null,
    val lastEmittedEvent: MessageEnvelope? = null,
    val sequenceCounter: Long = 100L,

    // Pairing state
    val isPaired: Boolean = false,
    val venueName: String = "",
    val locationName: String = "",
    val masterEndpointLabel: String = "",
    val currencyCode: String = "BDT",
    val isPairing: Boolean = false,
    val pairingError: String? = null
) {
    // True for every status except CONNECTED; the shown code makes no distinction between the
    // other statuses.
    val isOrderEntryDisabled: Boolean
        get() = connectionStatus != ConnectionStatus.CONNECTED

    // Uses the same condition as isOrderEntryDisabled, so the two always agree; editing only one
    // would let them diverge.
    val isDisplayedStateStale: Boolean
        get() = connectionStatus != ConnectionStatus.CONNECTED

    // Non-null exactly when isDisplayedStateStale is true, so a null check alone tells whether to
    // show the notice.
    val staleStateNotice: String?
        get() = if (isDisplayedStateStale) {
            "Master Terminal offline. Order entry is disabled and displayed state is not current."
        } else {
            null
        }

    companion object {
        const val MAX_PIN_ATTEMPTS = 5
        /**
         * The text spells out the number 5, so changing MAX_PIN_ATTEMPTS also requires editing
         * this message.
         */
        const val LOCKOUT_ERROR_MESSAGE = "Terminal locked after 5 failed attempts. Manager reset required at Master Terminal."
        const val MASTER_OFFLINE_ORDER_BLOCK_MESSAGE = "Master Terminal offline. Order entry is disabled until LAN reconnects."
    }
}
