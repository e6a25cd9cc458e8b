/*
 * Root composable of the handheld app. It reads the view model's UI state and discovered-master
 * list as Compose state, picks the single screen to show, and layers dialogs and a toast over it.
 * Every screen and dialog gets the same state snapshot and reports actions back through view model
 * method references. Each change therefore flows through the view model and returns as new state,
 * which triggers recomposition. LAN discovery starts as a side effect whenever the pairing screen
 * becomes the one shown.
 */
package com.example

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.model.ScreenState
import com.example.ui.components.DraftTicketDialog
import com.example.ui.components.SeatWalkInDialog
import com.example.ui.components.TopToastNotification
import com.example.ui.components.TransferTableDialog
import com.example.ui.screens.HandheldPairingScreen
import com.example.ui.screens.ModifierBottomSheet
import com.example.ui.screens.PaymentWorkflowScreen
import com.example.ui.screens.PinUnlockScreen
import com.example.ui.screens.ReceiptResultScreen
import com.example.ui.screens.TableOrderScreen
import com.example.ui.screens.TableSelectScreen
import com.example.viewmodel.PelteroViewModel

/**
 * The default argument gets the view model from the nearest ViewModelStoreOwner, so it outlives
 * recomposition and keeps the same instance while that owner lives.
 */
@Composable
fun PelteroApp(
    viewModel: PelteroViewModel = viewModel()
) {
    // Captured here because startLanDiscovery needs a Context, and both the effect and the rescan
    // callback call it outside composable scope.
    val context = LocalContext.current
    // Each emission of uiState recomposes this function with a fresh snapshot, which drives the
    // routing below.
    val state by viewModel.uiState.collectAsState()
    // Collected separately from uiState, so discovery results update the pairing list without
    // being part of the main state object.
    val discoveredMasters by viewModel.discoveredMasters.collectAsState()

    // Active session is valid only if a server is logged in AND the terminal is not locked out
    val isSessionActive = state.activeStaff != null && !state.isLockedOut

    // Routing guard: prioritize the unpaired pairing screen, then the PIN screen, then active states
    val effectiveScreen = when {
        // The pairing screen needs no PIN session, but only while the device is unpaired and the
        // state asks for it; an unpaired device on any other screen without a session falls to the
        // PIN screen instead.
        !state.isPaired && state.currentScreen == ScreenState.LAN_PAIRING -> ScreenState.LAN_PAIRING
        // Example: activeStaff is set but isLockedOut is true, so the session is inactive and the
        // PIN screen shows whatever currentScreen requests.
        !isSessionActive -> ScreenState.PIN_UNLOCK
        else -> state.currentScreen
    }

    // Start LAN discovery whenever the pairing screen becomes visible
    LaunchedEffect(effectiveScreen) {
        // The effect is keyed on effectiveScreen, so it reruns only when the routed screen
        // changes, not on every recomposition; returning to pairing starts discovery again.
        if (effectiveScreen == ScreenState.LAN_PAIRING) {
            viewModel.startLanDiscovery(context)
        }
    }

    // Handle system back navigation
    if (isSessionActive && effectiveScreen != ScreenState.PIN_UNLOCK && effectiveScreen != ScreenState.LAN_PAIRING) {
        // The handler is composed only on session screens; on the PIN and pairing screens system
        // back goes to whatever lower handler exists, such as the activity default.
        BackHandler {
            // System back and each screen's on-screen back button call the same method, so both
            // navigate identically.
            viewModel.onNavigateBack()
        }
    }

    // Box draws children in order, so the routed screen is at the bottom, the dialogs sit over it
    // and the toast is drawn last, on top.
    Box(modifier = Modifier.fillMaxSize()) {
        // Main Screen Dispatch Router
        when (effectiveScreen) {
            ScreenState.LAN_PAIRING -> {
                // isScanning comes from isPairing in the main state, while the list itself comes
                // from the separate discoveredMasters flow.
                HandheldPairingScreen(
                    discoveredMasters = discoveredMasters,
                    isScanning = state.isPairing,
                    errorMsg = state.pairingError,
                    onScanLan = { viewModel.startLanDiscovery(context) },
                    onPairClick = { host, port, token, deviceName ->
                        viewModel.pairWithMasterPos(host, port, token, deviceName)
                    }
                )
            }
            ScreenState.PIN_UNLOCK -> {
                // Unpairing is reachable from here, so a paired device can go back to pairing
                // without a session.
                PinUnlockScreen(
                    state = state,
                    onDigitClick = viewModel::onPinDigit,
                    onClearClick = viewModel::onPinClear,
                    onBackspaceClick = viewModel::onPinBackspace,
                    onUnlockClick = viewModel::onUnlock,
                    onToggleConnection = viewModel::toggleLanConnection,
                    onUnpairOrConfigure = viewModel::unpairFromMaster
                )
            }
            ScreenState.TABLE_SELECT -> {
                // The on-screen back goes through onNavigateBack, the same path as system back.
                TableSelectScreen(
                    state = state,
                    onBackToPin = viewModel::onNavigateBack,
                    onSelectSectionTab = viewModel::onSelectSection,
                    onTapTable = viewModel::onSelectTable,
                    onOpenSelectedTable = viewModel::onOpenSelectedTable,
                    onToggleLanConnection = viewModel::toggleLanConnection,
                    onOpenTransferDialog = viewModel::onOpenTransferDialog
                )
            }
            ScreenState.TABLE_ORDER -> {
                // Quick add and the modifier sheet are two routes into the order; the sheet itself
                // is drawn in the overlay section, driven by isModifierOpen.
                TableOrderScreen(
                    state = state,
                    onBackToTables = viewModel::onNavigateBack,
                    onUpdateSearchQuery = viewModel::onSearchQueryChange,
                    onSelectCategory = viewModel::onSelectCategory,
                    onSelectCourse = viewModel::onSelectCourse,
                    onTapModifierItem = viewModel::onOpenModifierSheet,
                    onQuickAddMenuItem = viewModel::onQuickAddItem,
                    onUpdateCartItemQty = viewModel::onUpdateOrderItemQty,
                    onToggle86FlagItem = viewModel::onToggleItem86,
                    onOpenDraftTicket = viewModel::onOpenDraftTicket,
                    onFireCourse = viewModel::onFireCourse,
                    onToggleLanConnection = viewModel::toggleLanConnection
                )
            }
            ScreenState.PAYMENT_WORKFLOW -> {
                // Gratuity choices are sent to the view model, which owns the totals shown here.
                PaymentWorkflowScreen(
                    state = state,
                    onBackToOrder = viewModel::onNavigateBack,
                    onApplyGratuityPreset = viewModel::onSelectGratuity,
                    onDismissGratuity = viewModel::onDismissGratuity,
                    onSetCustomGratuity = viewModel::onSetCustomGratuity,
                    onProcessPayment = viewModel::onProcessPayment,
                    onToggleLanConnection = viewModel::toggleLanConnection
                )
            }
            ScreenState.RECEIPT_RESULT -> {
                // Two exits: onNavigateBack steps back, while onReturnToTables leaves the payment
                // flow for table selection.
                ReceiptResultScreen(
                    state = state,
                    onBackToOrder = viewModel::onNavigateBack,
                    onMarkReceiptShared = viewModel::onMarkReceiptShared,
                    onPrintCounter = viewModel::onPrintCounter,
                    onReturnToTableSelect = viewModel::onReturnToTables,
                    onToggleLanConnection = viewModel::toggleLanConnection
                )
            }
        }

        // Global dialogs shown over the active screen
        if (isSessionActive && effectiveScreen != ScreenState.PIN_UNLOCK) {
            // 1. Modifier Bottom Sheet Modal
            if (state.isModifierOpen) {
                // Unlike the dialogs below, the sheet is composed only while isModifierOpen is
                // true; the other three are always composed and get their open flag as a
                // parameter.
                ModifierBottomSheet(
                    state = state,
                    onCloseModifier = viewModel::onCloseModifierSheet,
                    onSelectSteakTemp = viewModel::onSelectSteakTemp,
                    onToggleSauce = viewModel::onToggleSauce,
                    onSelectNestedModifier = viewModel::onSelectNestedModifier,
                    onUpdateInstruction = viewModel::onUpdateInstruction,
                    onClearInstruction = viewModel::onClearInstruction,
                    onSelectSeatNumber = viewModel::onSetModifierSeat,
                    onUpdateModifyQty = viewModel::onUpdateModifierQty,
                    onAddModifierToOrder = viewModel::onAddModifierToOrder
                )
            }

            // 2. Seat walk-in dialog
            SeatWalkInDialog(
                isOpen = state.isSeatWalkInOpen,
                selectedTableId = state.selectedTableId,
                onClose = viewModel::onCloseSeatWalkIn,
                onSeatWalkIn = viewModel::onSeatWalkIn
            )

            // 3. Table transfer dialog
            val table = state.tables.find { it.id == state.selectedTableId }
            // Fallback chain: the selected table's server, then the logged-in staff member, then
            // the literal "Server". With no table selected, find returns null and the staff name
            // is used.
            val serverName = table?.serverName ?: state.activeStaff?.name ?: "Server"
            TransferTableDialog(
                isOpen = state.isTransferDialogOpen,
                selectedTableId = state.selectedTableId,
                activeServerName = serverName,
                onClose = viewModel::onCloseTransferDialog,
                onTransferTable = viewModel::onTransferTable
            )

            // 4. Draft ticket dialog
            DraftTicketDialog(
                isOpen = state.isDraftTicketOpen,
                selectedTableId = state.selectedTableId,
                currentOrderItems = state.currentTableOrderItems,
                onClose = viewModel::onCloseDraftTicket,
                onVoidTicketItem = viewModel::onRemoveOrderItem,
                onFireCourse = viewModel::onFireCourse
            )
        }

        // 5. Top toast notification
        Box(modifier = Modifier.align(Alignment.TopCenter)) {
            // This sits outside the session guard, so toasts also show on the PIN and pairing
            // screens.
            TopToastNotification(
                toastMessage = state.toastMessage,
                onDismissToast = viewModel::clearToast
            )
        }
    }
}
