/*
 * Walks MainActivity's Compose screens the way a user would, against the Master that
 * LanTestFixture serves on loopback and the local database read back through the DAO. Every test
 * begins on the pairing screen. pair picks the discovered Master and submits the form, unlock
 * enters keys and then steps the main looper's clock until the tables screen shows, and
 * pairAndUnlock chains the two. Nodes are found by test tag, and waits poll for up to 10 seconds,
 * so a screen that never appears fails with a timeout.
 */
package com.example.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.LanTestFixture
import com.example.MainActivity
import com.example.data.local.HandheldDatabase
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The screens driven through MainActivity against the Master stand-in, as a user drives them. */
@RunWith(RobolectricTestRunner::class)
// Robolectric's default width, but tall enough for the PIN screen, which does not scroll; wider
// phone widths keep dialog windows holding a text field re-laying out in Robolectric.
@Config(qualifiers = "w320dp-h900dp")
class HandheldUiTest {
    /**
     * Order 0 makes the fixture the outer rule, so its setup runs before the compose rule launches
     * MainActivity, and its teardown runs after the activity is gone.
     */
    @get:Rule(order = 0) val lan = LanTestFixture()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so the database is looked up on each use, after the rules have run, and not when
     * the test object is constructed.
     */
    private val dao get() = HandheldDatabase.getInstance(lan.ctx).handheldDao()
    /**
     * idleFor on Robolectric's main-looper shadow moves its clock forward and runs whatever falls
     * due. This lets the tests pass the unlock hold, the payment delay and the session timer
     * without real waiting.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    // The database singleton outlives the test's app in Robolectric's reused sandbox.
    @After fun clearDatabase() = HandheldDatabase.getInstance(lan.ctx).clearAllTables()

    private fun node(tag: String) = ui.onNodeWithTag(tag)

    /** A tagged text inside a clickable card, which merges its texts. */
    private fun inner(tag: String) = ui.onNodeWithTag(tag, useUnmergedTree = true)

    /** Clicks [tag], scrolling to it first unless it sits in a fixed bar or on the PIN screen. */
    private fun tap(tag: String, scroll: Boolean = true) {
        // performScrollTo fails on a node with no scrollable ancestor, which is why callers pass
        // scroll = false for such nodes.
        node(tag).apply { if (scroll) performScrollTo() }.performClick()
    }

    /**
     * performTextReplacement replaces the whole field, so passing "" clears it, as the menu search
     * step does.
     */
    private fun type(tag: String, text: String, scroll: Boolean = true) =
        node(tag).apply { if (scroll) performScrollTo() }.performTextReplacement(text)

    private fun shown(tag: String, text: String? = null): Boolean {
        // With a text, the tag and a substring of that text must be on the same node; for example,
        // shown("pin_error_text", "Attempt 2 of 5") matches a message ending in "(Attempt 2 of
        // 5)".
        val matcher = if (text == null) hasTestTag(tag) else hasTestTag(tag) and hasText(text, substring = true)
        // onAllNodes with fetchSemanticsNodes returns false for an absent tag instead of failing
        // an assertion, which lets waitUntil keep polling.
        return ui.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * waitUntil throws once 10 000 ms pass without a match, so a missing screen fails the test
     * here.
     */
    private fun waitFor(tag: String, text: String? = null) = ui.waitUntil(10_000) { shown(tag, text) }

    private fun back() = ui.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Pairs through the pairing screen with the Master found by discovery; the PIN screen follows. */
    private fun pair(code: String = lan.standIn.venue.pairingCode) {
        // Lets pending composition finish before announce makes the Master visible to discovery;
        // its card is then tapped by a tag that carries the name "Master POS".
        ui.waitForIdle()
        lan.announce()
        tap("discovered_master_Master POS")
        type("pairing_code_input", code)
        type("pairing_device_name_input", "Handheld A")
        tap("pairing_submit_button")
    }

    private fun enterPin(keys: String) {
        // Keys are comma-separated so that named keys are single taps: "2,4,6,8,0,DEL" taps six
        // keys and leaves 2468.
        keys.split(",").forEach { tap("keypad_btn_$it", scroll = false) }
        tap("unlock_submit_button", scroll = false)
    }

    /** Unlocks as Maya Lopez; the unlock screen holds 300 ms on the main looper's clock. */
    private fun unlock(keys: String = "2,4,6,8") {
        enterPin(keys)
        // Each poll moves the looper clock 100 ms, so the 300 ms hold has passed after about three
        // polls. The wait ends once the sign-out button of the tables screen is shown.
        ui.waitUntil(10_000) { looper.idleFor(Duration.ofMillis(100)); shown("sign_out_button") }
    }

    private fun pairAndUnlock() {
        pair()
        // The submit button reads Unlock before the lockout and Locked after it, so waiting on the
        // text tells the two states apart.
        waitFor("unlock_submit_button", "Unlock")
        unlock()
    }

    private fun openTable(id: String) {
        tap("table_card_$id")
        tap("open_table_button", scroll = false)
    }

    @Test
    fun unpairedLaunchPairsWithTheDiscoveredMasterAfterAWrongCode() {
        node("top_bar_title").assertTextEquals("Pair Handheld")
        node("pairing_submit_button").assertIsNotEnabled()
        // The session timer does not run on the pairing screen.
        looper.idleFor(Duration.ofSeconds(61))
        node("top_bar_title").assertTextEquals("Pair Handheld")
        ui.onNodeWithText("No Master Terminal found yet").assertExists()
        tap("pairing_rescan_button")
        pair(code = "000000")
        // Choosing the discovered Master fills the host with loopback and the port with the
        // fixture's server port.
        node("pairing_host_input").assertTextContains("127.0.0.1")
        node("pairing_port_input").assertTextContains("${lan.standIn.port}")
        waitFor("pairing_error_text")
        // The shown error is the message the Master sends in its 403 reply to a wrong code, and
        // nothing is stored as paired.
        node("pairing_error_text").assertTextEquals("Pairing code not accepted by Master POS")
        assertFalse(lan.store.isPaired())

        type("pairing_code_input", lan.standIn.venue.pairingCode)
        tap("pairing_submit_button")
        waitFor("unlock_submit_button")
        node("top_toast").assertTextEquals("Paired with Master POS")
        node("top_bar_title").assertTextEquals("Harbor Street Grill · Main Floor")
        assertTrue(lan.store.isPaired())
        // The signed LAN bus is open and carries this terminal's heartbeat.
        ui.waitUntil(10_000) { lan.standIn.heartbeats.any { it.contains(lan.store.load().terminalId) } }
    }

    @Test
    fun keypadRefusesAWrongPinAndAManagerThenUnlocksAServer() {
        pair()
        waitFor("unlock_submit_button", "Unlock")
        enterPin("1,1,1,1")
        waitFor("pin_error_text", "Invalid PIN. Attempt 1 of 5")
        // CLEAR drops the stray digit, so the manager's PIN itself is checked.
        enterPin("5,CLEAR,9,0,2,1")
        // The manager's PIN is recognised but refused for its role, and it still counts as the
        // second failed attempt.
        waitFor("pin_error_text", "Access denied: Handheld requires SERVER role (Attempt 2 of 5)")
        assertEquals(2, dao.getTerminalLockState()!!.failedPinAttempts)
        // DEL drops the last digit.
        unlock("2,4,6,8,0,DEL")
        node("top_bar_title").assertTextEquals("Tables · Maya Lopez")
        assertEquals(0, dao.getTerminalLockState()!!.failedPinAttempts)
    }

    @Test
    fun fiveFailuresShowTheLockAndUnpairReturnsToPairing() {
        pair()
        for (attempt in 1..4) {
            waitFor("unlock_submit_button", "Unlock")
            enterPin("1,1,1,1")
            waitFor("pin_error_text", "Attempt $attempt of 5")
        }
        enterPin("1,1,1,1")
        waitFor("unlock_submit_button", "Locked")
        node("pin_error_text").assertTextEquals("Terminal locked after 5 failed attempts. Manager reset required at Master Terminal.")
        node("keypad_btn_2").assertIsNotEnabled()
        node("unlock_submit_button").assertIsNotEnabled()

        // The unpair link is a tagged text inside a merged node, so it is found in the unmerged
        // tree and clicked without scrolling.
        ui.onNodeWithTag("unpair_terminal_link_pin", useUnmergedTree = true).performClick()
        waitFor("pairing_submit_button")
        assertFalse(lan.store.isPaired())
        // Unpairing also empties the cached staff PINs and 86 states, so nothing from the paired
        // venue is left locally.
        assertTrue(dao.getAllStaffPins().isEmpty() && dao.getAllMenu86States().isEmpty())
    }

    @Test
    fun tablesOpenByStatusSeatAWalkInAndTransfer() {
        pairAndUnlock()
        tap("section_tab_Main Dining")
        node("section_tab_Main Dining").assertIsSelected()
        node("section_tab_All Tables").assertIsNotSelected()
        inner("table_status_T1").assertTextEquals("AVAILABLE")
        node("table_card_P1").assertExists()

        openTable("T4")
        // T4 opens straight onto its receipt with a $182.00 total, while T2 below opens an order
        // screen.
        waitFor("receipt_total", "$182.00")
        node("receipt_table").assertTextContains("Table T4", substring = true)
        tap("receipt_back_button")
        openTable("T2")
        node("top_bar_title").assertTextEquals("Table T2 · Order")
        back()
        waitFor("sign_out_button")

        tap("transfer_table_button", scroll = false)
        node("transfer_current_server").assertTextEquals("Current server: Unassigned")
        node("transfer_confirm").assertIsNotEnabled()
        type("transfer_server_input", "   ", scroll = false)
        node("transfer_confirm").assertIsNotEnabled()
        type("transfer_server_input", "Owen Park", scroll = false)
        tap("transfer_confirm", scroll = false)
        node("top_toast").assertTextEquals("Table T2 transferred to Owen Park")
        inner("table_server_T2").assertTextEquals("Owen Park")

        openTable("T1")
        // T1 is AVAILABLE, so opening it asks for a walk-in party starting at 2 guests. Two minus
        // taps stop at 1, and two plus taps from there give the 3 in the toast.
        node("walkin_guests_value").assertTextEquals("2")
        repeat(2) { tap("walkin_guests_minus", scroll = false) }
        node("walkin_guests_value").assertTextEquals("1")
        repeat(2) { tap("walkin_guests_plus", scroll = false) }
        tap("walkin_seat_confirm", scroll = false)
        node("top_toast").assertTextEquals("Table T1 seated with 3 guests")
        node("top_bar_title").assertTextEquals("Table T1 · Order")
        tap("order_back_button")
        inner("table_status_T1").assertTextEquals("OPEN")
    }

    @Test
    fun orderDraftFirePaymentAndReceipt() {
        pairAndUnlock()
        openTable("T2")
        tap("fire_course_button", scroll = false)
        node("top_toast").assertTextEquals("Add at least one item before firing")
        node("is86_oysters").assertExists()
        tap("quick_add_oysters")
        node("top_toast").assertTextEquals("Half-Dozen Oysters is 86ed (out of stock)")
        tap("toggle86_oysters")
        node("top_toast").assertTextEquals("Half-Dozen Oysters back in stock")
        node("is86_oysters").assertDoesNotExist()
        assertFalse(dao.getAllMenu86States().single { it.itemId == "oysters" }.isOutStock)
        tap("quick_add_oysters")
        ui.onNodeWithContentDescription("More Half-Dozen Oysters").performScrollTo().performClick()
        // The badge counts lines, not units: both oyster taps went into one line, later shown as
        // "2x Half-Dozen Oysters".
        node("draft_ticket_button").assertTextEquals("Draft Ticket (1)")

        tap("category_tab_Mains")
        type("menu_search_input", "salm")
        node("menu_item_burger").assertDoesNotExist()
        node("menu_item_salmon").assertExists()
        type("menu_search_input", "")
        tap("course_option_2")
        tap("modifiers_burger")
        node("temp_MEDIUM_RARE").assertDoesNotExist()
        tap("sauce_chimichurri")
        tap("sauce_bearnaise")
        node("sauce_bearnaise").assertIsNotSelected()
        tap("kitchen_instruction_clear")
        type("kitchen_instruction_input", "No pickles")
        tap("modifier_qty_plus")
        node("modifier_qty_value").assertTextEquals("2")
        tap("modifier_add_button")
        node("top_toast").assertTextEquals("Added 2x Harbor Burger · Seat 2")

        tap("draft_ticket_button", scroll = false)
        ui.onNodeWithText("2x Half-Dozen Oysters").assertExists()
        ui.onNodeWithContentDescription("Void Half-Dozen Oysters").performClick()
        // Voiding the oysters leaves the two burgers at $22.95 each.
        node("draft_total").assertTextEquals("$45.90")
        tap("draft_fire_button", scroll = false)
        node("top_toast").assertTextEquals("Course 2: Sides Fired · Dispatched to Grill & Sauté")
        node("top_bar_title").assertTextEquals("Payment · Table T2")
        // The Master's own record of T2 turns ORDERED once the fired order reaches it.
        ui.waitUntil(10_000) { lan.standIn.tables().first { it.id == "T2" }.status == "ORDERED" }

        node("payment_subtotal").assertTextEquals("$45.90")
        node("payment_tax").assertTextEquals("$3.90")
        tap("tip_preset_20")
        node("payment_gratuity").assertTextEquals("$9.18")
        tap("tip_none")
        node("payment_gratuity").assertTextEquals("$0.00")
        tap("tip_custom")
        type("custom_gratuity_input", "20", scroll = false)
        tap("custom_gratuity_apply", scroll = false)
        // The cap is 30% of the $45.90 subtotal, which is $13.77, so $20 is refused; the 20%
        // preset above was 45.90 × 0.20 = $9.18.
        node("custom_gratuity_error").assertTextEquals("Custom gratuity must stay between $0.00 and $13.77 (30% max).")
        type("custom_gratuity_input", "5", scroll = false)
        tap("custom_gratuity_apply", scroll = false)
        node("custom_gratuity_input").assertDoesNotExist()
        // $45.90 subtotal + $3.90 tax + $5.00 custom gratuity = $54.80.
        node("payment_total").assertTextEquals("$54.80")
        tap("process_payment_button", scroll = false)
        looper.idleFor(Duration.ofMillis(500))
        waitFor("receipt_total", "$54.80")
        node("receipt_item_0").assertTextEquals("2x Harbor Burger ($45.90)")

        tap("receipt_share_button")
        node("top_toast").assertTextContains("Digital receipt ready in share sheet", substring = true)
        // Robolectric records the activities the activity starts; sharing starts a chooser that
        // wraps the ACTION_SEND intent.
        val chooser = shadowOf(ui.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Table: T2"))
        tap("receipt_print_button")
        node("top_toast").assertTextEquals("Master Terminal counter print request dispatched")
        tap("receipt_return_button")
        node("top_toast").assertTextEquals("Table T2 check settled")
        inner("table_status_T2").assertTextEquals("PAID")
    }

    @Test
    fun offlineBlocksOrderEntryUntilReconnectAndInactivitySignsOut() {
        pairAndUnlock()
        waitFor("connection_status_chip", "CONNECTED")
        // Tapping the connected chip puts the terminal into the unreachable state, shown with a
        // stale-data notice.
        tap("connection_status_chip", scroll = false)
        node("connection_status_chip").assertTextEquals("MASTER UNREACHABLE")
        node("stale_state_notice").assertExists()
        openTable("T2")
        tap("quick_add_calamari")
        node("top_toast").assertTextEquals("Master Terminal offline. Order entry is disabled until LAN reconnects.")
        node("draft_ticket_button").assertTextEquals("Draft Ticket (0)")

        tap("reconnect_sync_button")
        // Reconnecting reloads the Master's tables, and the toast counts the five it reconciled.
        waitFor("top_toast", "Master Terminal reconnected (5 tables reconciled)")
        node("connection_status_chip").assertTextEquals("CONNECTED")
        node("stale_state_notice").assertDoesNotExist()

        // 61 s of looper time with no input passes the 60 s inactivity limit and returns the
        // terminal to the unlock screen.
        looper.idleFor(Duration.ofSeconds(61))
        waitFor("unlock_submit_button")
        node("top_toast").assertTextEquals("Session expired due to 60s inactivity")
    }
}
