/*
 * Holds the handheld terminal's whole UI in one MutableStateFlow of PelteroUiState, and each
 * user-event method changes it with a copy inside update. Startup takes one of three paths: an
 * unpaired device goes to LAN pairing, a paired device configures the mesh client from its stored
 * config and opens the PIN keypad, and with no config store a built-in demo dataset is loaded.
 * Most actions first pass requireAuthenticatedSession, which forces the PIN screen when nobody is
 * signed in, and then refill the 60-second inactivity counter that a background loop counts down.
 * Actions that change orders or tables also need the mesh status to be CONNECTED. Menu 86 flags,
 * staff PINs and lock state are mirrored into the optional HandheldDao, while pairing, reconnects,
 * bootstrap data and fired orders go through HandheldMeshClient on viewModelScope.
 */
package com.example.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peltero.contract.MoneyMath
import com.example.data.local.HandheldDao
import com.example.data.local.HandheldPinCrypto
import com.example.data.local.HandheldTerminalConfig
import com.example.data.local.HandheldTerminalConfigStore
import com.example.data.local.Menu86StateEntity
import com.example.data.local.StaffPinEntity
import com.example.data.local.TerminalLockStateEntity
import com.example.model.ConnectionStatus
import com.example.model.CourseHold
import com.example.model.EventType
import com.example.model.MenuItem
import com.example.model.MessageEnvelope
import com.example.model.ModifierGroupNode
import com.example.model.ModifierHierarchyHelper
import com.example.model.OrderItem
import com.example.model.PaymentSummary
import com.example.model.RestaurantTable
import com.example.model.SauceOption
import com.example.model.ScreenState
import com.example.model.SteakDoneness
import com.example.model.TableStatus
import com.example.network.DiscoveredHandheldMaster
import com.example.network.HandheldMeshClient
import com.example.network.HandheldPairBootstrapPayload
import com.example.network.pairWithMaster
import com.example.network.model.HandheldOrderCreateDto
import com.example.network.model.HandheldOrderItemDto
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every collaborator is optional. A null handheldDao skips each persistence call through ?., and a
 * null configStore sends init to the demo-data path. The default meshClient is built over the same
 * dao, so both share one storage object.
 */
class PelteroViewModel(
    internal val handheldDao: HandheldDao? = null,
    val meshClient: HandheldMeshClient = HandheldMeshClient(handheldDao = handheldDao),
    private val initialStaffPins: List<StaffPinEntity> = emptyList(),
    internal val cryptoDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val configStore: HandheldTerminalConfigStore? = null,
) : ViewModel() {

    private var retryJob: Job? = null
    /**
     * Handle of the inactivity loop. startSessionTimer cancels it before launching a new one, so
     * at most one loop counts down at a time.
     */
    private var sessionJob: Job? = null

    /**
     * The single source of truth for every screen. It is internal rather than private, so other
     * code in the module that is given this view model, such as the connection-status collector
     * and the PIN unlock attempt, can write to it.
     */
    internal val _uiState = MutableStateFlow(PelteroUiState())
    val uiState: StateFlow<PelteroUiState> = _uiState.asStateFlow()

    /**
     * Passes the mesh client's discovery list straight through for the pairing screen; this view
     * model keeps no separate list.
     */
    val discoveredMasters: StateFlow<List<DiscoveredHandheldMaster>> = meshClient.discoveredMasters

    // Device-local staff PIN credentials, mirrored from the Room [HandheldDao] when one is present.
    internal val staffCredentials = MutableStateFlow<List<StaffPinEntity>>(initialStaffPins)

    /**
     * Serializes reconnect attempts in toggleLanConnection, so two reconnectAndSync calls never
     * overlap. toggleFlushJob also drops extra taps while a reconnect is running.
     */
    private val toggleMutex = Mutex()
    private var toggleFlushJob: Job? = null

    init {
        // Inbound 86 events from the LAN bus go to setMenuItem86Status. That method has no session
        // check, so these events apply even while the PIN keypad is showing.
        meshClient.setOnInbound86Listener { itemId, is86ed ->
            setMenuItem86Status(itemId, is86ed)
        }
        // A lockout reset sent by the Master clears both the persisted and the in-memory lockout.
        // resetLockoutFromMaster still rejects a blank manager id.
        meshClient.setOnInboundLockoutResetListener { managerId ->
            resetLockoutFromMaster(managerId)
        }
        // Collects the mesh client's connection status for as long as viewModelScope lives,
        // handing each value to a collector that is given this view model.
        viewModelScope.launch {
            meshClient.connectionStatus.collect(ConnectionStatusCollector(this@PelteroViewModel))
        }
        // Copying the property into a local val lets the null checks below smart-cast it in every
        // branch.
        val store = configStore
        if (store != null && !store.isPaired()) {
            // No Master yet: the mesh reports unreachable until the LAN bus opens after pairing.
            meshClient.setConnectionStatus(ConnectionStatus.MASTER_UNREACHABLE)
            // Empties tables, menu, selection and order so nothing from the state defaults is
            // shown before pairing. isPaired = false marks the device as needing a Master.
            _uiState.update {
                it.copy(
                    currentScreen = ScreenState.LAN_PAIRING,
                    connectionStatus = ConnectionStatus.MASTER_UNREACHABLE,
                    tables = emptyList(),
                    selectedTableId = "",
                    allMenuItems = emptyList(),
                    currentTableOrderItems = emptyList(),
                    isPaired = false,
                )
            }
        } else if (store != null) {
            // A paired device loads its saved config and starts at the PIN keypad.
            loadPairedStartup(store.load())
        } else {
            // With no config store at all, the built-in demo tables and menu are used, merged with
            // the dao when one exists.
            initializeInitialData()
        }
        // The timer starts on all three paths. It does nothing while the screen is PIN_UNLOCK or
        // LAN_PAIRING, so it only counts once someone signs in.
        startSessionTimer()
    }

    /**
     * The order of steps matters. configureRuntime gives the mesh client its endpoint, identity
     * and shared secret. After that, connectConfiguredLanBus opens the bus and refreshLanBootstrap
     * asks the Master for fresh tables, menu and staff.
     */
    private fun loadPairedStartup(cfg: HandheldTerminalConfig) {
        meshClient.configureRuntime(
            host = cfg.masterHost,
            port = cfg.masterPort,
            tenantId = cfg.tenantId,
            locationId = cfg.locationId,
            terminalId = cfg.terminalId,
            lanSharedSecret = cfg.lanSharedSecret,
        )
        // With a dao, the staff list is reloaded from storage. Without one, staffCredentials keeps
        // the constructor's initialStaffPins.
        handheldDao?.let { dao ->
            staffCredentials.value = dao.getAllStaffPins()
        }
        // A persisted lockout survives restarts: a stored locked row opens the keypad locked, with
        // the lockout message, and requires a manager reset. A missing row counts as unlocked with
        // 0 failed attempts.
        val persistedLock = handheldDao?.getTerminalLockState()
        val isLocked = persistedLock?.isLockedOut == true
        _uiState.update {
            it.copy(
                currentScreen = ScreenState.PIN_UNLOCK,
                venueName = cfg.venueName,
                locationName = cfg.locationName,
                masterEndpointLabel = "${cfg.masterHost}:${cfg.masterPort}",
                currencyCode = cfg.currencyCode,
                isLockedOut = isLocked,
                failedPinAttempts = persistedLock?.failedPinAttempts ?: 0,
                pinErrorMessage = if (isLocked) {
                    PelteroUiState.LOCKOUT_ERROR_MESSAGE
                } else {
                    null
                },
                requiresManagerReset = isLocked,
                paymentSummary = it.paymentSummary.copy(taxRate = cfg.taxRatePercent / 100.0),
                isPaired = true,
            )
        }
        // Opens the LAN bus with the runtime configured above, then fetches bootstrap data.
        // refreshLanBootstrap only applies a successful fetch, so if it fails the values from the
        // stored config stay on screen.
        meshClient.connectConfiguredLanBus()
        refreshLanBootstrap()
    }

    /**
     * Builds fixed demo tables and a fixed demo menu in memory. When a dao exists, merges them
     * with the persisted staff cards, 86 flags and terminal lock state before publishing.
     */
    private fun initializeInitialData() {
        // Table 12's lines. The same list is both that table's activeItems and the order shown on
        // startup, since table 12 starts selected.
        val defaultItemsTable12 = listOf(
            OrderItem(
                itemId = "ribeye_14oz",
                name = "USDA Prime Ribeye 14oz",
                unitPrice = 125.00,
                quantity = 1,
                temp = SteakDoneness.MEDIUM_RARE,
                sauces = listOf(SauceOption("truffle_butter", "Truffle Butter", 4.00, false)),
                kitchenInstruction = "No coarse salt on crust",
                seat = 2,
                courseName = "Course 1: Mains",
                courseHold = CourseHold.FIRE
            ),
            OrderItem(
                itemId = "sea_bass",
                name = "Pan-Roasted Chilean Sea Bass",
                unitPrice = 48.00,
                quantity = 1,
                seat = 2,
                courseName = "Course 1: Mains",
                courseHold = CourseHold.HOLD
            ),
            OrderItem(
                itemId = "pomme_frites",
                name = "Truffle Pomme Frites",
                unitPrice = 18.00,
                quantity = 1,
                seat = 1,
                courseName = "Course 1: Mains",
                courseHold = CourseHold.HOLD
            )
        )

        // Subtotals here are typed-in literals, except table 12's, which is summed from its items'
        // totalPrice. The literals match their items by hand; for example, table 04 is 28.00 +
        // 48.00 = 76.00.
        val initialTables = listOf(
            RestaurantTable(
                id = "12",
                section = "Dining Room",
                status = TableStatus.ORDERING,
                guests = 4,
                courses = 3,
                subtotal = defaultItemsTable12.sumOf { it.totalPrice },
                note = "4 guests · 3 courses",
                activeItems = defaultItemsTable12
            ),
            RestaurantTable(
                id = "04",
                section = "Dining Room",
                status = TableStatus.OPEN,
                guests = 2,
                subtotal = 76.00,
                seatedDuration = "18m",
                serverName = "Alex M.",
                note = "2 guests · Seated 18m",
                activeItems = listOf(
                    OrderItem(itemId = "hamachi", name = "Hamachi Crudo", unitPrice = 28.00, quantity = 1, seat = 1),
                    OrderItem(itemId = "tartare", name = "Dry Aged Tartare", unitPrice = 48.00, quantity = 1, seat = 2)
                )
            ),
            RestaurantTable(
                id = "08",
                section = "Dining Room",
                status = TableStatus.PAID,
                guests = 6,
                subtotal = 298.00,
                note = "6 guests · Settle",
                activeItems = listOf(
                    OrderItem(itemId = "ribeye_14oz", name = "USDA Prime Ribeye 14oz", unitPrice = 125.00, quantity = 2, seat = 1),
                    OrderItem(itemId = "sea_bass", name = "Pan-Roasted Chilean Sea Bass", unitPrice = 48.00, quantity = 1, seat = 3)
                )
            ),
            RestaurantTable(
                id = "15",
                section = "Patio",
                status = TableStatus.AVAILABLE,
                guests = 0,
                subtotal = 0.00,
                note = "0 guests · Available"
            ),
            RestaurantTable(
                id = "02",
                section = "Dining Room",
                status = TableStatus.FIRE,
                guests = 2,
                subtotal = 110.00,
                note = "2 guests",
                activeItems = listOf(
                    OrderItem(itemId = "filet_mignon", name = "Prime Filet Mignon 8oz", unitPrice = 95.00, quantity = 1, seat = 1),
                    OrderItem(itemId = "asparagus", name = "Grilled Jumbo Asparagus", unitPrice = 15.00, quantity = 1, seat = 2)
                )
            ),
            RestaurantTable(
                id = "09",
                section = "Bar",
                status = TableStatus.SEATED,
                guests = 4,
                subtotal = 54.00,
                seatedDuration = "5m",
                note = "4 guests · Seated 5m",
                activeItems = listOf(
                    OrderItem(itemId = "old_fashioned", name = "Old Fashioned", unitPrice = 18.00, quantity = 2, seat = 1),
                    OrderItem(itemId = "whiskey_sour", name = "Smoked Whiskey Sour", unitPrice = 18.00, quantity = 1, seat = 3)
                )
            )
        )

        // The count in each category label is typed in and matches the entries below (5, 6, 4 and
        // 8). Adding or removing an item needs the label edited by hand, since nothing here
        // derives it.
        val fullMenu = listOf(
            // Mains & Steaks
            MenuItem("ribeye_14oz", "USDA Prime Ribeye 14oz", "Mains & Steaks (5)", "14oz · GRILL · Table Favorite", 125.00, tag = "Table Favorite", requiresTemp = true, addedCount = 1),
            MenuItem("sea_bass", "Pan-Roasted Chilean Sea Bass", "Mains & Steaks (5)", "Saffron emulsion · Asparagus", 48.00, null, addedCount = 1, seatNote = "1x added · Seat 2"),
            MenuItem("pomme_frites", "Truffle Pomme Frites", "Mains & Steaks (5)", "Parmigiano · Herb aioli", 18.00, tag = "Vegetarian", addedCount = 1),
            MenuItem("bone_in_strip", "Dry Aged Bone-in Strip 16oz", "Mains & Steaks (5)", "28-day dry aged · Charcoal finish", 110.00, null, isOutStock = true),
            MenuItem("wild_mushrooms", "Cast Iron Wild Mushrooms", "Mains & Steaks (5)", "Thyme · Brown butter", 16.00, tag = "Gluten Free"),
            // Appetizers
            MenuItem("hamachi", "Hamachi Crudo", "Appetizers (6)", "Citrus ponzu · Serrano chili", 28.00, tag = "Chef Pick"),
            MenuItem("tartare", "Dry Aged Tartare", "Appetizers (6)", "Cured yolk · Brioche toast", 24.00, null),
            MenuItem("oysters", "Oysters Rockefeller (6pc)", "Appetizers (6)", "Spinach · Pernod butter · Breadcrumbs", 32.00, null),
            MenuItem("wagyu_carpaccio", "A5 Wagyu Carpaccio", "Appetizers (6)", "Capers · Black truffle pearls · Arugula", 30.00, null),
            MenuItem("lobster_bisque", "Maine Lobster Bisque", "Appetizers (6)", "Cognac cream · Chive oil", 22.00, null),
            MenuItem("burrata", "Heirloom Tomato Burrata", "Appetizers (6)", "Aged balsamic · Basil oil", 19.00, tag = "Vegetarian"),
            // Grill
            MenuItem("a5_strip", "Japanese A5 Striploin 6oz", "Grill (4)", "Miyazaki prefecture · Wasabi salt", 165.00, tag = "Premium", requiresTemp = true),
            MenuItem("filet_mignon", "Prime Filet Mignon 8oz", "Grill (4)", "Center cut · Herb basting", 95.00, null, requiresTemp = true),
            MenuItem("tomahawk", "Dry Aged Tomahawk 36oz", "Grill (4)", "Carved tableside · Rosemary butter", 220.00, tag = "Shareable", requiresTemp = true),
            MenuItem("lamb_chops", "Colorado Lamb Chops (4pc)", "Grill (4)", "Mint gremolata · Lamb jus", 68.00, null, requiresTemp = true),
            // Sides & Salads (8)
            MenuItem("asparagus", "Grilled Jumbo Asparagus", "Sides & Salads (8)", "Lemon oil · Sea salt", 14.00, tag = "Vegan"),
            MenuItem("creamed_spinach", "Creamed Spinach Gratin", "Sides & Salads (8)", "Nutmeg · Gruyère cheese", 15.00, tag = "Vegetarian"),
            MenuItem("caesar_salad", "Classic Tableside Caesar", "Sides & Salads (8)", "White anchovy · Sourdough crouton", 18.00, null),
            MenuItem("wedge_salad", "Baby Iceberg Wedge", "Sides & Salads (8)", "Point Reyes blue cheese · Double bacon", 16.00, null),
            MenuItem("fingerlings", "Crispy Roasted Fingerlings", "Sides & Salads (8)", "Duck fat · Rosemary", 14.00, null),
            MenuItem("lobster_mac", "Maine Lobster Mac & Cheese", "Sides & Salads (8)", "Cavatappi · Four cheese mornay", 26.00, tag = "Favorite"),
            MenuItem("broccolini", "Charred Broccolini", "Sides & Salads (8)", "Calabrian chili · Garlic confit", 14.00, tag = "Vegan"),
            MenuItem("onion_rings", "Beer Battered Onion Rings", "Sides & Salads (8)", "Spiced remoulade dip", 13.00, null),
            // Beverages
            MenuItem("old_fashioned", "Barrel-Aged Old Fashioned", "Beverages", "Rye whiskey · Demerara · Angostura", 18.00, tag = "House Special"),
            MenuItem("sparkling_water", "San Pellegrino 750ml", "Beverages", "Sparkling natural mineral water", 8.00, null),
            MenuItem("cabernet", "Caymus Cabernet Sauvignon", "Beverages", "Napa Valley 2021 · By the glass", 26.00, null),
            MenuItem("espresso_martini", "Vanilla Espresso Martini", "Beverages", "Cold brew · Vodka · Coffee liqueur", 20.00, null)
        )

        // A local copy, so the smart cast to non-null holds for the rest of the block.
        val dao = handheldDao
        if (dao != null) {
            // Seed the provided staff cards.
            if (initialStaffPins.isNotEmpty()) dao.upsertStaffPins(initialStaffPins)
            // Reads back the whole table rather than just the seeded cards, so staff enrolled
            // earlier on this device are kept as well.
            staffCredentials.value = dao.getAllStaffPins()

            // Same lock handling as the paired path: a stored locked row opens the keypad locked,
            // and a missing row means unlocked with zero attempts.
            val lockState = dao.getTerminalLockState()
            val isLocked = lockState?.isLockedOut == true
            val failedAttempts = lockState?.failedPinAttempts ?: 0

            // Persisted rows are keyed by itemId for lookup. If an id appeared twice, associateBy
            // would keep the last row.
            val persisted86 = dao.getAllMenu86States().associateBy { it.itemId }
            // An empty 86 table counts as a first run. Each built-in item flagged isOutStock (here
            // only bone_in_strip) is written as a row, and the menu is used as built.
            val hydratedMenu = if (persisted86.isEmpty()) {
                fullMenu.filter { it.isOutStock }.forEach {
                    dao.upsertMenu86State(Menu86StateEntity(itemId = it.id, isOutStock = true))
                }
                fullMenu
            } else {
                // Otherwise a persisted row overrides that item's built-in flag, and items with no
                // row keep theirs. For example, a stored row with bone_in_strip = false shows it
                // back in stock.
                fullMenu.map { item ->
                    persisted86[item.id]?.let { row -> item.copy(isOutStock = row.isOutStock) } ?: item
                }
            }

            // Selects table 12 and shows its lines, so the order screen has content after unlock.
            _uiState.update {
                it.copy(
                    isLockedOut = isLocked,
                    failedPinAttempts = failedAttempts,
                    pinErrorMessage = if (isLocked) {
                        PelteroUiState.LOCKOUT_ERROR_MESSAGE
                    } else {
                        null
                    },
                    requiresManagerReset = isLocked,
                    connectionStatus = meshClient.connectionStatus.value,
                    tables = initialTables,
                    allMenuItems = hydratedMenu,
                    selectedTableId = "12",
                    currentTableOrderItems = defaultItemsTable12
                )
            }
        } else {
            // Without a dao there is no stored lock state and no 86 persistence. The lock fields
            // keep the PelteroUiState defaults, and the menu's own flags are used.
            _uiState.update {
                it.copy(
                    connectionStatus = meshClient.connectionStatus.value,
                    tables = initialTables,
                    allMenuItems = fullMenu,
                    selectedTableId = "12",
                    currentTableOrderItems = defaultItemsTable12
                )
            }
        }
    }

    /**
     * Enrolls a server staff card. Validates a 4–6 digit PIN, stores a salted hash of it and
     * updates the in-memory credential list so the new server can authenticate at the PIN keypad.
     */
    fun enrollServerStaff(
        id: String,
        name: String,
        pin: String,
        assignedStation: String = "STATION 03",
        role: String = "SERVER",
    ): Boolean {
        // Only the characters '0' to '9' count as digits. For example, "12a4" or "123" returns
        // false before any hashing or storage.
        if (pin.length !in 4..6 || !pin.all { it in '0'..'9' }) return false
        // createCredential returns a salt and hash pair. Only these two go into the entity; the
        // PIN itself is not stored.
        val (salt, hash) = HandheldPinCrypto.createCredential(pin)
        val entity = StaffPinEntity(id, name, hash, salt, role, assignedStation)
        // Without a dao the card lives only in staffCredentials and is gone when the view model
        // is.
        handheldDao?.upsertStaffPins(listOf(entity))
        // Any card with the same id is replaced, so re-enrolling changes that PIN instead of
        // adding a second card. The new entry goes to the end of the list.
        staffCredentials.update { current -> current.filterNot { it.id == id } + entity }
        return true
    }

    /**
     * All three conditions must hold. Being on PIN_UNLOCK counts as signed out even when
     * activeStaff is still set.
     */
    private fun hasAuthenticatedSession(): Boolean {
        val state = _uiState.value
        return !state.isLockedOut && state.activeStaff != null && state.currentScreen != ScreenState.PIN_UNLOCK
    }

    /**
     * Guard at the top of most actions. On failure it also sends the UI to PIN_UNLOCK, clears the
     * staff member and closes every dialog, so the caller only has to return.
     */
    private fun requireAuthenticatedSession(): Boolean {
        if (hasAuthenticatedSession()) return true
        _uiState.update {
            it.copy(
                currentScreen = ScreenState.PIN_UNLOCK,
                previousScreen = null,
                activeStaff = null,
                isModifierOpen = false,
                isDraftTicketOpen = false,
                isSeatWalkInOpen = false,
                isTransferDialogOpen = false
            )
        }
        return false
    }

    /**
     * Ticks once a second on every screen except PIN_UNLOCK and LAN_PAIRING. Starting from 60, the 60th tick finds
     * the value at 1 and signs out, about 60 s of inactivity. The counter is then reset to 60 for
     * the next session.
     */
    private fun startSessionTimer() {
        sessionJob?.cancel()
        sessionJob = viewModelScope.launch {
            while (isActive) {
                // The first decrement comes a second after the loop starts or after any reset, so
                // a fresh 60 reads 59 one tick later.
                delay(1000)
                val currentState = _uiState.value
                // Screens without a signed-in session do not count down, so the counter holds its
                // value on the keypad and pairing screens.
                if (currentState.currentScreen != ScreenState.PIN_UNLOCK && currentState.currentScreen != ScreenState.LAN_PAIRING) {
                    if (currentState.sessionTimeoutSeconds <= 1) {
                        // Expiry clears the staff member, the PIN input and the open dialogs. It
                        // leaves tables, order lines, the lockout flags and payment state as they
                        // are.
                        _uiState.update {
                            it.copy(
                                activeStaff = null,
                                currentScreen = ScreenState.PIN_UNLOCK,
                                previousScreen = null,
                                pinInput = "",
                                sessionTimeoutSeconds = 60,
                                isModifierOpen = false,
                                isDraftTicketOpen = false,
                                isSeatWalkInOpen = false,
                                isTransferDialogOpen = false,
                                toastMessage = "Session expired due to 60s inactivity"
                            )
                        }
                    } else {
                        _uiState.update { it.copy(sessionTimeoutSeconds = currentState.sessionTimeoutSeconds - 1) }
                    }
                }
            }
        }
    }

    /**
     * Called at the start of most user actions, so any interaction restarts the full 60-second
     * window.
     */
    fun resetSessionTimer() {
        _uiState.update { it.copy(sessionTimeoutSeconds = 60) }
    }

    /**
     * While locked out, every digit only clears the input and shows the lockout message again.
     * Otherwise only a single '0' to '9' character is accepted, and input stops at 6; for example,
     * a seventh digit after "123456" is ignored.
     */
    fun onPinDigit(digit: String) {
        resetSessionTimer()
        if (_uiState.value.isLockedOut) {
            _uiState.update {
                it.copy(
                    pinInput = "",
                    pinErrorMessage = PelteroUiState.LOCKOUT_ERROR_MESSAGE,
                    isLockedOut = true
                )
            }
            return
        }
        if (digit.length != 1 || digit[0] !in '0'..'9') {
            return
        }
        val current = _uiState.value.pinInput
        if (current.length < 6) {
            _uiState.update { it.copy(pinInput = current + digit, isLockedOut = false, pinErrorMessage = null) }
        }
    }

    /**
     * Ignored during lockout, so the lockout message is not cleared by tapping clear.
     */
    fun onPinClear() {
        resetSessionTimer()
        if (_uiState.value.isLockedOut) return
        _uiState.update { it.copy(pinInput = "", isLockedOut = false, pinErrorMessage = null) }
    }

    /**
     * Also ignored during lockout. An empty input stays empty, and the error is cleared only when
     * a character is actually removed.
     */
    fun onPinBackspace() {
        resetSessionTimer()
        if (_uiState.value.isLockedOut) return
        val current = _uiState.value.pinInput
        if (current.isNotEmpty()) {
            _uiState.update { it.copy(pinInput = current.dropLast(1), isLockedOut = false, pinErrorMessage = null) }
        }
    }

    /**
     * Checks the persisted lock as well as memory, so a lockout recorded in storage is honored
     * even when the in-memory flag says unlocked.
     */
    fun onUnlock() {
        resetSessionTimer()
        val persistedLockState = handheldDao?.getTerminalLockState()
        if (_uiState.value.isLockedOut || persistedLockState?.isLockedOut == true) {
            _uiState.update {
                // Keeps the larger attempt count. With no persisted row the fallback is
                // MAX_PIN_ATTEMPTS, so an in-memory 2 with no row still reports MAX_PIN_ATTEMPTS.
                val persistedCount = maxOf(it.failedPinAttempts, persistedLockState?.failedPinAttempts ?: PelteroUiState.MAX_PIN_ATTEMPTS)
                it.copy(
                    currentScreen = ScreenState.PIN_UNLOCK,
                    isAuthenticating = false,
                    isLockedOut = true,
                    pinInput = "",
                    pinErrorMessage = PelteroUiState.LOCKOUT_ERROR_MESSAGE,
                    failedPinAttempts = persistedCount,
                    requiresManagerReset = true,
                    activeStaff = null
                )
            }
            return
        }
        // A tap while a verification is running is ignored. The flag is set before the coroutine
        // launches, so two rapid taps cannot both get past this check.
        if (_uiState.value.isAuthenticating) return
        // The PIN is captured now, so digits typed after the tap do not change what is verified.
        val pinToVerify = _uiState.value.pinInput
        _uiState.update { it.copy(isAuthenticating = true) }
        viewModelScope.launch {
            // Verification and the resulting state changes are done by PinUnlockAttempt, which is
            // given this view model and the captured PIN.
            PinUnlockAttempt(this@PelteroViewModel, pinToVerify).attempt()
        }
    }

    /**
     * Any non-blank manager id is accepted, and reason only appears in the toast. It writes an
     * unlocked row with zero failed attempts and null trailing fields, then clears the in-memory
     * lockout, the PIN input and the error. It returns false only for a blank id.
     */
    fun resetLockoutFromMaster(authorizedByManagerId: String, reason: String = "MASTER_TERMINAL_OVERRIDE"): Boolean {
        if (authorizedByManagerId.isBlank()) return false
        handheldDao?.upsertTerminalLockState(
            TerminalLockStateEntity(TerminalLockStateEntity.TERMINAL_LOCK_ID, 0, false, null, null)
        )
        _uiState.update {
            it.copy(
                isAuthenticating = false,
                isLockedOut = false,
                failedPinAttempts = 0,
                requiresManagerReset = false,
                pinInput = "",
                pinErrorMessage = null,
                toastMessage = "Terminal unlocked by Master ($authorizedByManagerId: $reason)"
            )
        }
        return true
    }

    /**
     * Gate for actions that change orders or tables. On failure it copies the mesh client's
     * current status into the UI, shows the offline message and returns false.
     */
    private fun requireConnectedMasterForOrderEntry(): Boolean {
        if (meshClient.connectionStatus.value == ConnectionStatus.CONNECTED) return true
        _uiState.update {
            it.copy(
                connectionStatus = meshClient.connectionStatus.value,
                toastMessage = PelteroUiState.MASTER_OFFLINE_ORDER_BLOCK_MESSAGE
            )
        }
        return false
    }

    /**
     * When connected, a tap goes offline by setting the mesh status to MASTER_UNREACHABLE. When
     * not connected, it starts a reconnect-and-sync in the background.
     */
    fun toggleLanConnection() {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        val currentStatus = meshClient.connectionStatus.value
        if (currentStatus == ConnectionStatus.CONNECTED) {
            meshClient.setConnectionStatus(ConnectionStatus.MASTER_UNREACHABLE)
            _uiState.update {
                it.copy(
                    connectionStatus = ConnectionStatus.MASTER_UNREACHABLE,
                    toastMessage = PelteroUiState.MASTER_OFFLINE_ORDER_BLOCK_MESSAGE
                )
            }
            return
        }
        // A reconnect already running swallows further taps. The mutex below still serializes runs
        // if this check and a job finishing ever race.
        if (toggleFlushJob?.isActive == true) return
        toggleFlushJob = viewModelScope.launch {
            toggleMutex.withLock {
                val flushResult = meshClient.reconnectAndSync()
                if (flushResult.isSuccess) {
                    // Only the count of returned tables is used, in the toast. The tables
                    // themselves are not copied into state here.
                    val tables = flushResult.getOrNull()?.tables ?: emptyList()
                    _uiState.update {
                        it.copy(
                            connectionStatus = ConnectionStatus.CONNECTED,
                            lastSyncedEpochMs = System.currentTimeMillis(),
                            toastMessage = "Master Terminal reconnected (${tables.size} tables reconciled)"
                        )
                    }
                } else {
                    // On failure the UI shows unreachable, and the order-entry gates keep
                    // refusing.
                    _uiState.update {
                        it.copy(
                            connectionStatus = ConnectionStatus.MASTER_UNREACHABLE,
                            toastMessage = "Master Terminal unreachable. Order entry remains disabled."
                        )
                    }
                }
            }
        }
    }

    fun onSelectSection(section: String) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        _uiState.update { it.copy(selectedSection = section) }
    }

    /**
     * An id that matches no table still becomes selected, with an empty order list.
     */
    fun onSelectTable(tableId: String) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        val table = _uiState.value.tables.find { it.id == tableId }
        _uiState.update {
            it.copy(
                selectedTableId = tableId,
                currentTableOrderItems = table?.activeItems ?: emptyList()
            )
        }
    }

    /**
     * Routes by table status. AVAILABLE opens the walk-in dialog. PAID goes straight to the
     * receipt, showing the table's subtotal as the charged amount. Any other status, or an unknown
     * id, opens the order screen; for an unknown id the current order list is kept.
     */
    fun onOpenSelectedTable() {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        val tableId = _uiState.value.selectedTableId
        val table = _uiState.value.tables.find { it.id == tableId }
        if (table?.status == TableStatus.AVAILABLE) {
            _uiState.update { it.copy(isSeatWalkInOpen = true) }
        } else if (table?.status == TableStatus.PAID) {
            _uiState.update {
                it.copy(
                    currentScreen = ScreenState.RECEIPT_RESULT,
                    previousScreen = ScreenState.TABLE_SELECT,
                    receiptData = it.receiptData.copy(
                        tableId = tableId,
                        totalCharged = table?.subtotal ?: 0.0
                    )
                )
            }
        } else {
            _uiState.update {
                it.copy(
                    currentScreen = ScreenState.TABLE_ORDER,
                    previousScreen = ScreenState.TABLE_SELECT,
                    currentTableOrderItems = table?.activeItems ?: it.currentTableOrderItems
                )
            }
        }
    }

    /**
     * Resets the selected table to OPEN with the given guest count and an empty order, then opens
     * the order screen. guestCount is not range-checked; for example, 3 gives the note "3 guests ·
     * Seated 1m". previousScreen is left as it was.
     */
    fun onSeatWalkIn(guestCount: Int) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        if (!requireConnectedMasterForOrderEntry()) return
        val tableId = _uiState.value.selectedTableId
        val updatedTables = _uiState.value.tables.map {
            if (it.id == tableId) {
                it.copy(
                    status = TableStatus.OPEN,
                    guests = guestCount,
                    seatedDuration = "1m",
                    note = "$guestCount guests · Seated 1m",
                    activeItems = emptyList()
                )
            } else it
        }
        _uiState.update {
            it.copy(
                tables = updatedTables,
                isSeatWalkInOpen = false,
                currentTableOrderItems = emptyList(),
                currentScreen = ScreenState.TABLE_ORDER,
                toastMessage = "Table $tableId seated with $guestCount guests"
            )
        }
    }

    fun onCloseSeatWalkIn() {
        _uiState.update { it.copy(isSeatWalkInOpen = false) }
    }

    fun onOpenTransferDialog() {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        if (!requireConnectedMasterForOrderEntry()) return
        _uiState.update { it.copy(isTransferDialogOpen = true) }
    }

    fun onCloseTransferDialog() {
        _uiState.update { it.copy(isTransferDialogOpen = false) }
    }

    /**
     * Only serverName changes, in local state.
     */
    fun onTransferTable(targetServer: String) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        if (!requireConnectedMasterForOrderEntry()) return
        val tableId = _uiState.value.selectedTableId
        // Only the selected table's serverName changes. The order, status and other tables are
        // untouched.
        val updatedTables = _uiState.value.tables.map {
            if (it.id == tableId) it.copy(serverName = targetServer) else it
        }
        _uiState.update {
            it.copy(
                tables = updatedTables,
                isTransferDialogOpen = false,
                toastMessage = "Table $tableId transferred to $targetServer"
            )
        }
    }

    fun onSelectCategory(category: String) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        _uiState.update { it.copy(activeCategory = category) }
    }

    fun onSearchQueryChange(query: String) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        _uiState.update { it.copy(searchQuery = query) }
    }

    fun onSelectCourse(course: String) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        _uiState.update { it.copy(selectedCourse = course) }
    }

    /**
     * With no item passed, it falls back to the menu's ribeye_14oz entry, which is null if the
     * menu lacks it. Each open resets temperature to MEDIUM_RARE, sauces to truffle_butter, nested
     * picks to none and quantity to 1. The kitchen instruction and seat carry over from the last
     * use.
     */
    fun onOpenModifierSheet(item: MenuItem? = null) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        if (!requireConnectedMasterForOrderEntry()) return
        val target = item ?: _uiState.value.allMenuItems.firstOrNull { it.id == "ribeye_14oz" }
        _uiState.update {
            it.copy(
                isModifierOpen = true,
                activeModifierItem = target,
                selectedSteakTemp = SteakDoneness.MEDIUM_RARE,
                selectedSauceIds = setOf("truffle_butter"),
                selectedNestedModifiers = emptyMap(),
                modifierQuantity = 1
            )
        }
    }

    /**
     * One option per group id: choosing another option in the same group replaces the earlier
     * choice.
     */
    fun onSelectNestedModifier(groupId: String, optionId: String) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        _uiState.update {
            val current = it.selectedNestedModifiers.toMutableMap()
            current[groupId] = optionId
            it.copy(selectedNestedModifiers = current)
        }
    }

    /**
     * No session check, so the sheet can still be closed after the session has ended.
     */
    fun onCloseModifierSheet() {
        resetSessionTimer()
        _uiState.update { it.copy(isModifierOpen = false) }
    }

    fun onSelectSteakTemp(temp: SteakDoneness) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        _uiState.update { it.copy(selectedSteakTemp = temp) }
    }

    /**
     * At most two sauces can be selected. Adding a third is ignored, while removing always works;
     * for example, {a, b} plus c stays {a, b}.
     */
    fun onToggleSauce(sauceId: String) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        _uiState.update {
            val current = it.selectedSauceIds.toMutableSet()
            if (current.contains(sauceId)) current.remove(sauceId)
            else if (current.size < 2) current.add(sauceId)
            it.copy(selectedSauceIds = current)
        }
    }

    fun onUpdateInstruction(text: String) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        _uiState.update { it.copy(kitchenInstruction = text) }
    }

    fun onClearInstruction() {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        _uiState.update { it.copy(kitchenInstruction = "") }
    }

    fun onUpdateModifierQty(delta: Int) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        // Clamped to 1..20. For example, 20 + 1 stays 20, and 1 − 5 becomes 1.
        val newQty = (_uiState.value.modifierQuantity + delta).coerceIn(1, 20)
        _uiState.update { it.copy(modifierQuantity = newQty) }
    }

    /**
     * The seat number is stored as given, with no range check.
     */
    fun onSetModifierSeat(seat: Int) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        _uiState.update { it.copy(modifierSeat = seat) }
    }

    fun onAddModifierToOrder() {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        if (!requireConnectedMasterForOrderEntry()) return
        val item = _uiState.value.activeModifierItem ?: return
        val finalDoneness = _uiState.value.selectedSteakTemp
        // Sauce prices and names come from fixed ids here, not from the menu. truffle_butter costs
        // 4.00 and every other id is free. The name is chosen by the truffle_butter and
        // chimichurri tests, and anything else is named Béarnaise. The last flag is true when the
        // price is zero.
        val finalSauces = _uiState.value.selectedSauceIds.map { id ->
            val price = if (id == "truffle_butter") 4.00 else 0.00
            val name = if (id == "truffle_butter") "Truffle Butter" else if (id == "chimichurri") "Chimichurri" else "Béarnaise"
            SauceOption(id, name, price, price == 0.00)
        }
        // Walks the chosen nested modifier options (up to 3 levels deep), collecting names and price deltas.
        val nestedSelectedNames = mutableListOf<String>()
        // Price deltas are kept in whole cents so the nested sum avoids adding doubles.
        var nestedPriceDeltaCents = 0L
        // Descends only into the chosen option's nested groups, and groups with no selection add
        // nothing. Recursion stops once depth passes MAX_NESTING_DEPTH. For example, a chosen
        // option of 200 cents with a chosen child of 150 gives 350.
        fun collectNested(groups: List<ModifierGroupNode>, depth: Int = 1) {
            if (depth > ModifierHierarchyHelper.MAX_NESTING_DEPTH) return
            for (g in groups) {
                val selectedOptId = _uiState.value.selectedNestedModifiers[g.id]
                val opt = g.options.find { it.id == selectedOptId }
                if (opt != null) {
                    nestedSelectedNames.add(opt.name)
                    nestedPriceDeltaCents += opt.priceDeltaCents
                    collectNested(opt.nestedGroups, depth + 1)
                }
            }
        }
        // Starts at depth 1 from the item's top-level groups. An item with no hierarchy yields no
        // names and 0 cents.
        collectNested(item.modifierHierarchy)
        // The new line enters on HOLD in the currently selected course, with the quantity, seat
        // and instruction taken from the sheet.
        val newOrderItem = OrderItem(
            itemId = item.id,
            name = item.name,
            unitPrice = item.price,
            quantity = _uiState.value.modifierQuantity,
            temp = finalDoneness,
            sauces = finalSauces,
            kitchenInstruction = _uiState.value.kitchenInstruction,
            seat = _uiState.value.modifierSeat,
            courseName = _uiState.value.selectedCourse,
            courseHold = CourseHold.HOLD,
            selectedNestedModifiers = nestedSelectedNames,
            nestedPriceDeltaCents = nestedPriceDeltaCents
        )
        val updatedItems = _uiState.value.currentTableOrderItems + newOrderItem
        // Appending and then syncing updates both the open order and the selected table's
        // activeItems and subtotal together.
        syncCurrentTableItems(updatedItems)
        // Nested picks are cleared. The sauce and temperature choices stay in state, but the next
        // opening of the sheet resets them anyway.
        _uiState.update {
            it.copy(
                isModifierOpen = false,
                selectedNestedModifiers = emptyMap(),
                toastMessage = "Added ${newOrderItem.quantity}x ${item.name} · Seat ${newOrderItem.seat}"
            )
        }
    }

    fun onQuickAddItem(item: MenuItem) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        if (!requireConnectedMasterForOrderEntry()) return
        // 86ed items are refused before anything else, with a toast naming the item.
        if (item.isOutStock) {
            _uiState.update {
                it.copy(toastMessage = "${item.name} is 86ed (out of stock)")
            }
            return
        }
        // Items that need no temperature and have no modifier tree are added at once, as quantity
        // 1 on seat 1. Any other item opens the modifier sheet, which repeats the session and
        // Master checks.
        if (!item.requiresTemp && item.modifierHierarchy.isEmpty()) {
            val newItem = OrderItem(
                itemId = item.id,
                name = item.name,
                unitPrice = item.price,
                quantity = 1,
                seat = 1,
                courseName = _uiState.value.selectedCourse
            )
            val updatedItems = _uiState.value.currentTableOrderItems + newItem
            syncCurrentTableItems(updatedItems)
            _uiState.update {
                it.copy(
                    toastMessage = "Added 1x ${item.name}"
                )
            }
        } else {
            onOpenModifierSheet(item)
        }
    }

    /**
     * Matches on the order line's id, not itemId, so the same dish on separate lines changes
     * independently. A result of zero or below removes the line; for example, quantity 1 with
     * delta −1 removes it. An unknown id changes nothing.
     */
    fun onUpdateOrderItemQty(orderItemId: String, delta: Int) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        if (!requireConnectedMasterForOrderEntry()) return
        val list = _uiState.value.currentTableOrderItems.toMutableList()
        val index = list.indexOfFirst { it.id == orderItemId }
        if (index != -1) {
            val item = list[index]
            val newQty = item.quantity + delta
            if (newQty <= 0) {
                list.removeAt(index)
            } else {
                list[index] = item.copy(quantity = newQty)
            }
            syncCurrentTableItems(list)
        }
    }

    fun onRemoveOrderItem(orderItemId: String) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        if (!requireConnectedMasterForOrderEntry()) return
        // An unknown id leaves the list as it was, but it is still synced, which recomputes the
        // subtotal and note.
        val list = _uiState.value.currentTableOrderItems.filter { it.id != orderItemId }
        syncCurrentTableItems(list)
    }

    /**
     * Keeps the table list and the open order in step. The subtotal is the sum of each line's
     * totalPrice, and the note counts lines, not units, so two lines of quantity 3 read "… 2
     * items".
     */
    private fun syncCurrentTableItems(items: List<OrderItem>) {
        val tableId = _uiState.value.selectedTableId
        val subTotal = items.sumOf { it.totalPrice }
        val updatedTables = _uiState.value.tables.map {
            if (it.id == tableId) {
                it.copy(
                    activeItems = items,
                    subtotal = subTotal,
                    note = "${it.guests} guests · ${items.size} items"
                )
            } else it
        }
        _uiState.update {
            it.copy(
                currentTableOrderItems = items,
                tables = updatedTables
            )
        }
    }

    /**
     * Flips the local 86 flag, persists it, and records the change as lastEmittedEvent with the
     * next sequence number. An id not in the menu still writes a row with isOutStock = false.
     */
    fun onToggleItem86(itemId: String) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        val currentMenu = _uiState.value.allMenuItems
        val updatedMenu = currentMenu.map {
            // Flips only the matching item. An id not in the menu leaves the list unchanged, so
            // isNowOutOfStock falls back to false.
            if (it.id == itemId) it.copy(isOutStock = !it.isOutStock) else it
        }
        val updatedItemInfo = updatedMenu.find { it.id == itemId }
        val isNowOutOfStock = updatedItemInfo?.isOutStock ?: false
        handheldDao?.upsertMenu86State(
            Menu86StateEntity(
                itemId = itemId,
                isOutStock = isNowOutOfStock
            )
        )

        // Sequence numbers grow by one per emitted event. Here the envelope is only stored as
        // lastEmittedEvent.
        val nextSeq = _uiState.value.sequenceCounter + 1
        val envelope = MessageEnvelope(
            eventType = EventType.ITEM_86ED,
            sequence = nextSeq,
            payloadSummary = "itemId=$itemId, available=${!isNowOutOfStock}"
        )

        _uiState.update {
            val outMessage = if (isNowOutOfStock) "${updatedItemInfo?.name} 86ed" else "${updatedItemInfo?.name} back in stock"
            it.copy(
                allMenuItems = updatedMenu,
                toastMessage = outMessage,
                lastEmittedEvent = envelope,
                sequenceCounter = it.sequenceCounter + 1
            )
        }
    }

    /**
     * Sets the flag directly instead of toggling, so a repeated inbound event leaves the same
     * result. An id missing from the menu still gets a row, and the toast then shows the raw id.
     * Unlike onToggleItem86, it emits no envelope and leaves the sequence counter alone.
     */
    fun setMenuItem86Status(itemId: String, is86ed: Boolean) {
        val updatedMenu = _uiState.value.allMenuItems.map {
            if (it.id == itemId) it.copy(isOutStock = is86ed) else it
        }
        val itemName = updatedMenu.find { it.id == itemId }?.name ?: itemId
        handheldDao?.upsertMenu86State(
            Menu86StateEntity(
                itemId = itemId,
                isOutStock = is86ed
            )
        )
        _uiState.update {
            it.copy(
                allMenuItems = updatedMenu,
                toastMessage = if (is86ed) "$itemName 86ed via LAN Bus" else "$itemName back in stock via LAN Bus"
            )
        }
    }

    fun onOpenDraftTicket() {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        _uiState.update { it.copy(isDraftTicketOpen = true) }
    }

    fun onCloseDraftTicket() {
        resetSessionTimer()
        _uiState.update { it.copy(isDraftTicketOpen = false) }
    }

    /**
     * Needs at least one order line. It builds an order DTO from every current line, switches to
     * payment at once, then submits the order in the background.
     */
    fun onFireCourse() {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        if (!requireConnectedMasterForOrderEntry()) return
        val tableId = _uiState.value.selectedTableId
        val activeItems = _uiState.value.currentTableOrderItems
        if (activeItems.isEmpty()) {
            _uiState.update { it.copy(toastMessage = "Add at least one item before firing") }
            return
        }
        // Counts lines, not units, so two lines of quantity 3 report itemsCount=2.
        val firedCount = activeItems.size
        val total = activeItems.sumOf { it.totalPrice }

        val staff = _uiState.value.activeStaff
        val nextSeq = _uiState.value.sequenceCounter + 1
        val envelope = MessageEnvelope(
            eventType = EventType.COURSE_FIRED,
            sequence = nextSeq,
            payloadSummary = "table=$tableId, course=${_uiState.value.selectedCourse}, itemsCount=$firedCount"
        )

        // A fresh random UUID identifies this order event, and the creation time is taken once so
        // both fields describe the same moment.
        val generatedOrderId = UUID.randomUUID().toString()
        val createdAt = System.currentTimeMillis()
        // Fallback values for when activeStaff is null.
        val serverId = staff?.id ?: "UNASSIGNED"
        val serverName = staff?.name ?: "Server"

        // Sauce names and nested modifier names go together into the DTO's single sauces list.
        // Doneness is the temperature label, or null when none is set.
        val itemDtos = activeItems.map { item ->
            HandheldOrderItemDto(
                itemId = item.itemId,
                name = item.name,
                quantity = item.quantity,
                unitPrice = item.unitPrice,
                seat = item.seat,
                doneness = item.temp?.label,
                sauces = item.sauces.map { it.name } + item.selectedNestedModifiers,
                instructions = item.kitchenInstruction
            )
        }

        // Tenant, location and terminal ids come from the mesh client's configured runtime.
        // guestCount falls back to 0 when the selected table is not found.
        val payload = HandheldOrderCreateDto(
            eventId = generatedOrderId,
            timestampEpochMs = createdAt,
            tenantId = meshClient.tenantId,
            locationId = meshClient.locationId,
            sourceTerminalId = meshClient.terminalId,
            sequence = nextSeq,
            tableId = tableId,
            serverId = serverId,
            serverName = serverName,
            items = itemDtos,
            guestCount = _uiState.value.tables.find { it.id == tableId }?.guests ?: 0,
            coursingTag = _uiState.value.selectedCourse
        )

        // The screen moves to payment before submission. A later failure shows a toast and the mesh
        // status (a rejected order leaves it connected); the screen stays where it is.
        _uiState.update {
            // A new PaymentSummary replaces the old one and keeps only the tax rate, so any
            // gratuity choice from an earlier check is cleared.
            it.copy(
                currentScreen = ScreenState.PAYMENT_WORKFLOW,
                previousScreen = ScreenState.TABLE_ORDER,
                isDraftTicketOpen = false,
                paymentSummary = PaymentSummary(checkSubtotal = total, taxRate = it.paymentSummary.taxRate),
                gratuityError = null,
                toastMessage = "${_uiState.value.selectedCourse} Fired · Dispatched to Grill & Sauté",
                lastEmittedEvent = envelope,
                sequenceCounter = it.sequenceCounter + 1
            )
        }

        viewModelScope.launch {
            // A successful submission changes nothing further in state.
            val result = meshClient.submitOrder(payload)
            if (result.isFailure) {
                val status = meshClient.connectionStatus.value
                _uiState.update {
                    it.copy(
                        connectionStatus = status,
                        toastMessage = if (status == ConnectionStatus.CONNECTED) result.exceptionOrNull()?.message
                            else "Master Terminal unreachable. Order entry is disabled and displayed state is not current."
                    )
                }
            }
        }
    }

    /**
     * Only the table count reaches the UI, as a toast. A failed fetch is silent, and this call
     * does not reset the session timer.
     */
    fun refreshTableState() {
        if (!requireAuthenticatedSession()) return
        viewModelScope.launch {
            val result = meshClient.fetchTableState()
            if (result.isSuccess) {
                val dto = result.getOrThrow()
                _uiState.update {
                    it.copy(
                        toastMessage = "Table state reconciled with Master Terminal (${dto.tables.size} tables)"
                    )
                }
            }
        }
    }

    /**
     * Accepts 0..30 inclusive; for example, 35 sets gratuityError and keeps the old summary. A
     * valid choice clears any custom amount and un-dismisses the gratuity.
     */
    fun onSelectGratuity(percent: Int) {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        if (percent !in 0..30) {
            _uiState.update { it.copy(gratuityError = "Gratuity percentage must be between 0 percent and 30 percent.") }
            return
        }
        _uiState.update {
            it.copy(
                paymentSummary = it.paymentSummary.copy(
                    gratuityPercent = percent,
                    customGratuity = null,
                    gratuityDismissed = false
                ),
                gratuityError = null
            )
        }
    }

    /**
     * Dismissing zeroes both the percentage and the custom amount and marks the gratuity as
     * dismissed.
     */
    fun onDismissGratuity() {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        _uiState.update {
            it.copy(
                paymentSummary = it.paymentSummary.copy(
                    gratuityPercent = 0,
                    customGratuity = null,
                    gratuityDismissed = true
                ),
                gratuityError = null
            )
        }
    }

    /**
     * Rejects NaN, infinities, negative amounts and anything above maxAllowedCustomGratuity. The
     * 0.0001 slack absorbs floating-point error, so with a cap of 30.00 an entry of 30.00 passes
     * and 30.01 fails.
     */
    fun onSetCustomGratuity(amount: Double): Boolean {
        if (!requireAuthenticatedSession()) return false
        resetSessionTimer()
        val maxAllowed = _uiState.value.paymentSummary.maxAllowedCustomGratuity
        if (!amount.isFinite() || amount < 0.0 || amount > maxAllowed + 0.0001) {
            // The leading "$" is a literal dollar sign here, and the cap is shown with two
            // decimals.
            val cap = "$%.2f".format(maxAllowed)
            val message = "Custom gratuity must stay between $0.00 and $cap (30% max)."
            _uiState.update {
                it.copy(
                    gratuityError = message,
                    toastMessage = message
                )
            }
            return false
        }
        // Converting to cents and back leaves at most two decimals in the stored amount. The exact
        // rounding rule is MoneyMath's.
        val sanitized = MoneyMath.centsToDouble(MoneyMath.doubleToCents(amount))
        _uiState.update {
            it.copy(
                paymentSummary = it.paymentSummary.copy(
                    customGratuity = sanitized,
                    gratuityDismissed = false
                ),
                gratuityError = null
            )
        }
        return true
    }

    /**
     * The total, receipt lines and envelope are taken at the tap, so they reflect the check as it
     * stood then.
     */
    fun onProcessPayment() {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        val tableId = _uiState.value.selectedTableId
        val total = _uiState.value.paymentSummary.totalPayment

        // Each receipt line shows the quantity, the name and the line's totalPrice formatted with
        // two decimals.
        val itemLines = _uiState.value.currentTableOrderItems.map { item ->
            val totalStr = "$%.2f".format(item.totalPrice)
            "${item.quantity}x ${item.name} ($totalStr)"
        }

        val nextSeq = _uiState.value.sequenceCounter + 1
        val envelope = MessageEnvelope(
            eventType = EventType.ORDER_PAID,
            sequence = nextSeq,
            payloadSummary = "table=$tableId, total=$total"
        )

        viewModelScope.launch {
            _uiState.update {
                it.copy(toastMessage = "NFC Contactless sled authorized (1.4s)")
            }
            delay(500)
            // Re-checks the session after the 500 ms pause. If the staff member was signed out in
            // the meantime, the receipt screen is not shown and no event is recorded.
            if (!hasAuthenticatedSession()) return@launch

            // The table's status is not changed here; onReturnToTables is what marks it PAID.
            _uiState.update {
                it.copy(
                    currentScreen = ScreenState.RECEIPT_RESULT,
                    previousScreen = ScreenState.PAYMENT_WORKFLOW,
                    toastMessage = "Payment Settled · PAID",
                    lastEmittedEvent = envelope,
                    sequenceCounter = it.sequenceCounter + 1,
                    receiptData = it.receiptData.copy(
                        tableId = tableId,
                        totalCharged = total,
                        tenderLabel = "CARD",
                        authCode = (80000 + (Math.random() * 9999).toInt()).toString(),
                        sharedViaSheet = false,
                        itemsSummary = itemLines
                    )
                )
            }
        }
    }

    /**
     * The orderId in the toast is whatever receiptData already holds; this method does not set it.
     */
    fun onMarkReceiptShared() {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        _uiState.update {
            it.copy(
                receiptData = it.receiptData.copy(sharedViaSheet = true),
                toastMessage = "Digital receipt ready in share sheet (${it.receiptData.orderId})"
            )
        }
    }

    /**
     * Builds the share text from receiptData as it stands now, with no session check.
     */
    fun buildShareReceiptText(): String = _uiState.value.receiptData.buildShareReceiptText()

    /**
     * Only marks the receipt as printed and shows a toast. No mesh call is made here.
     */
    fun onPrintCounter() {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        _uiState.update {
            it.copy(
                receiptData = it.receiptData.copy(counterPrinted = true),
                toastMessage = "Master Terminal counter print request dispatched"
            )
        }
    }

    /**
     * Marks the selected table PAID whatever its current status, then returns to the table list
     * with previousScreen cleared.
     */
    fun onReturnToTables() {
        if (!requireAuthenticatedSession()) return
        resetSessionTimer()
        val tableId = _uiState.value.selectedTableId
        val updatedTables = _uiState.value.tables.map {
            if (it.id == tableId) it.copy(
                status = TableStatus.PAID,
                note = "${it.guests} guests · Settled"
            ) else it
        }
        _uiState.update {
            it.copy(
                currentScreen = ScreenState.TABLE_SELECT,
                previousScreen = null,
                tables = updatedTables,
                toastMessage = "Table $tableId check settled"
            )
        }
    }

    /**
     * Back from TABLE_SELECT signs out. Back from TABLE_ORDER or RECEIPT_RESULT goes to the
     * tables, and back from PAYMENT_WORKFLOW goes to the order. Only a move that lands on
     * PIN_UNLOCK clears the staff member and dialogs. During lockout or with nobody signed in,
     * back always goes to PIN_UNLOCK.
     */
    fun onNavigateBack() {
        resetSessionTimer()
        _uiState.update { state ->
            if (!state.isLockedOut && state.activeStaff != null) {
                // The when has no else branch, so a new ScreenState value will not compile until
                // it is given a target here.
                val targetScreen = when (state.currentScreen) {
                    ScreenState.PIN_UNLOCK -> ScreenState.PIN_UNLOCK
                    ScreenState.LAN_PAIRING -> ScreenState.LAN_PAIRING
                    ScreenState.TABLE_SELECT -> ScreenState.PIN_UNLOCK
                    ScreenState.TABLE_ORDER -> ScreenState.TABLE_SELECT
                    ScreenState.PAYMENT_WORKFLOW -> ScreenState.TABLE_ORDER
                    ScreenState.RECEIPT_RESULT -> ScreenState.TABLE_SELECT
                }
                val isSigningOut = targetScreen == ScreenState.PIN_UNLOCK
                state.copy(
                    currentScreen = targetScreen,
                    previousScreen = if (isSigningOut) null else state.previousScreen,
                    activeStaff = if (isSigningOut) null else state.activeStaff,
                    isModifierOpen = if (isSigningOut) false else state.isModifierOpen,
                    isSeatWalkInOpen = if (isSigningOut) false else state.isSeatWalkInOpen,
                    isTransferDialogOpen = if (isSigningOut) false else state.isTransferDialogOpen,
                    isDraftTicketOpen = if (isSigningOut) false else state.isDraftTicketOpen
                )
            } else {
                state.copy(
                    currentScreen = ScreenState.PIN_UNLOCK,
                    previousScreen = null,
                    activeStaff = null,
                    isModifierOpen = false,
                    isSeatWalkInOpen = false,
                    isTransferDialogOpen = false,
                    isDraftTicketOpen = false
                )
            }
        }
    }

    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    /**
     * Discovery itself is done by the mesh client. This view model only exposes its
     * discoveredMasters list.
     */
    fun startLanDiscovery(context: Context) {
        meshClient.discoverMastersForPairing(context)
    }

    /**
     * Runs the pairing request on Dispatchers.IO. On success the steps are: save the config, stop
     * discovery, configure the mesh runtime, apply the bootstrap and move to the PIN screen, then
     * connect the bus. isPairing stays true until applyLanBootstrap or the failure branch clears
     * it.
     */
    fun pairWithMasterPos(host: String, port: Int, pairingCode: String, deviceName: String) {
        _uiState.update { it.copy(isPairing = true, pairingError = null) }
        viewModelScope.launch {
            val pair = withContext(Dispatchers.IO) { pairWithMaster(host, port, meshClient, pairingCode, deviceName) }
            pair.onSuccess { bootstrap ->
                val label = deviceName.trim().ifBlank { "Waitstaff Handheld" }
                val cfg = HandheldTerminalConfig(
                    isPaired = true,
                    masterHost = bootstrap.masterHost,
                    masterPort = bootstrap.masterPort,
                    tenantId = bootstrap.tenantId,
                    locationId = bootstrap.locationId,
                    venueName = bootstrap.venueName,
                    locationName = bootstrap.locationName,
                    currencyCode = bootstrap.currencyCode,
                    taxRatePercent = bootstrap.taxRatePercent,
                    terminalId = bootstrap.terminalId,
                    terminalName = label,
                    lanSharedSecret = bootstrap.lanSharedSecret,
                    pairedAtEpochMs = System.currentTimeMillis(),
                )
                // Without a config store the pairing is not saved, so the next start takes the
                // demo-data path.
                configStore?.save(cfg)
                meshClient.stopLanDiscovery()
                meshClient.configureRuntime(
                    host = cfg.masterHost,
                    port = cfg.masterPort,
                    tenantId = cfg.tenantId,
                    locationId = cfg.locationId,
                    terminalId = cfg.terminalId,
                    lanSharedSecret = cfg.lanSharedSecret,
                )
                applyLanBootstrap(bootstrap, moveToPin = true)
                meshClient.connectConfiguredLanBus()
            }
            // error.message can be null, in which case a generic pairing message is shown.
            pair.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isPairing = false,
                        pairingError = error.message ?: "Unable to pair with Master POS",
                    )
                }
            }
        }
    }

    /**
     * Only a successful fetch changes state, and the current screen and toast are kept. Failures
     * are ignored.
     */
    fun refreshLanBootstrap() {
        viewModelScope.launch {
            meshClient.fetchBootstrap().onSuccess { bootstrap ->
                applyLanBootstrap(bootstrap, moveToPin = false)
            }
        }
    }

    /**
     * An empty staff list keeps the current roster instead of wiping it. The 86 table, by
     * contrast, is always cleared and rewritten, even when the new list is empty.
     */
    private fun applyLanBootstrap(bootstrap: HandheldPairBootstrapPayload, moveToPin: Boolean) {
        if (bootstrap.staffPins.isNotEmpty()) {
            // Replace the local staff roster with the one sent by the Master POS.
            handheldDao?.let { dao ->
                dao.clearAllStaffPins()
                dao.upsertStaffPins(bootstrap.staffPins)
            }
            staffCredentials.value = bootstrap.staffPins
        }
        // Replace the local 86 states with the Master POS list.
        handheldDao?.let { dao ->
            dao.clearAllMenu86States()
            for (itemId in bootstrap.eightySixedItemIds) {
                dao.upsertMenu86State(Menu86StateEntity(itemId = itemId, isOutStock = true))
            }
        }
        // Categories keep their menu order, and the first one becomes active; with no menu items
        // the active category is an empty string.
        val categories = bootstrap.menuItems.map { it.category }.distinct()
        // The old table selection is kept if the new list still has that id, otherwise the first
        // table is selected, otherwise none. The tax rate arrives as a percent, so 8.875 becomes
        // 0.08875. Menu items are taken as sent, so the 86 flags shown come from
        // bootstrap.menuItems, not from the rows written above. currentTableOrderItems is not
        // touched.
        _uiState.update {
            it.copy(
                venueName = bootstrap.venueName,
                locationName = bootstrap.locationName,
                masterEndpointLabel = "${bootstrap.masterHost}:${bootstrap.masterPort}",
                currencyCode = bootstrap.currencyCode,
                isPaired = true,
                isPairing = false,
                lastSyncedEpochMs = System.currentTimeMillis(),
                tables = bootstrap.tables,
                allMenuItems = bootstrap.menuItems,
                activeCategory = categories.firstOrNull().orEmpty(),
                selectedTableId = bootstrap.tables.firstOrNull { t -> t.id == it.selectedTableId }?.id
                    ?: bootstrap.tables.firstOrNull()?.id ?: "",
                paymentSummary = it.paymentSummary.copy(taxRate = bootstrap.taxRatePercent / 100.0),
                currentScreen = if (moveToPin) ScreenState.PIN_UNLOCK else it.currentScreen,
                toastMessage = if (moveToPin) "Paired with Master POS" else it.toastMessage,
            )
        }
    }

    /**
     * Closes the bus, stops discovery and clears the stored config, then wipes the staff and 86
     * rows. The persisted terminal lock row is left as stored; only the in-memory lockout flag is
     * cleared below.
     */
    fun unpairFromMaster() {
        meshClient.disconnectLanBus()
        meshClient.stopLanDiscovery()
        configStore?.clear()
        // Drop the paired staff roster and 86 states.
        handheldDao?.let { dao ->
            dao.clearAllStaffPins()
            dao.clearAllMenu86States()
        }
        staffCredentials.value = emptyList()
        // No session check, so unpairing works from any screen. It lands on LAN_PAIRING, where the
        // inactivity timer stays idle.
        _uiState.update {
            it.copy(
                isPaired = false,
                isLockedOut = false,
                pinErrorMessage = null,
                pinInput = "",
                currentScreen = ScreenState.LAN_PAIRING,
                connectionStatus = ConnectionStatus.MASTER_UNREACHABLE,
                tables = emptyList(),
                selectedTableId = "",
                allMenuItems = emptyList(),
                currentTableOrderItems = emptyList(),
                venueName = "",
                locationName = "",
                masterEndpointLabel = "",
                activeStaff = null,
            )
        }
    }
}
