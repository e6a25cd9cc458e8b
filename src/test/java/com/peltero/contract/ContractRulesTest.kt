/*
 * Pins the LAN contract rules as plain JVM tests. It covers envelope reason codes and bounds,
 * handshake signing, event dedup, per-terminal sequences, ticket transitions, modifier depth and
 * tap budget, and staff entity mapping.
 */
package com.peltero.contract

import com.example.data.local.HandheldEntityMapper.toDomain
import com.example.data.local.HandheldEntityMapper.toEntity
import com.example.model.ModifierGroupNode
import com.example.model.ModifierHierarchyHelper
import com.example.model.ModifierOptionNode
import com.example.model.StaffUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ContractRulesTest {
    private val now = 1_700_000_000_000L

    /**
     * Gives null for Valid, so each check compares one reason code.
     */
    private fun reason(r: EnvelopeValidationResult) = (r as? EnvelopeValidationResult.Invalid)?.reasonCode

    @Test
    fun payloadSizeBoundIsInclusive() {
        // The 65 536-byte bound is inclusive; one byte more is refused.
        assertEquals(EnvelopeValidationResult.Valid, EnvelopeValidators.validatePayloadSize(65_536))
        assertEquals("payload_too_large", reason(EnvelopeValidators.validatePayloadSize(65_537)))
    }

    @Test
    fun timestampSkewWindows() {
        val v = EnvelopeValidators
        // The future window is 300 000 ms inclusive, and one millisecond past it in either
        // direction is refused as future or stale.
        assertEquals(EnvelopeValidationResult.Valid, v.validateTimestamp(now + 300_000L, now))
        assertEquals("clock_skew_future", reason(v.validateTimestamp(now + 300_001L, now)))
        assertEquals("clock_skew_stale", reason(v.validateTimestamp(now - 300_001L, now)))
        // Zero gets its own reason rather than being reported as stale.
        assertEquals("invalid_timestamp", reason(v.validateTimestamp(0L, now)))
        // Offline drain widens the past bound to 7 days, never the future one.
        val day = 86_400_000L
        assertEquals(EnvelopeValidationResult.Valid, v.validateTimestamp(now - 6 * day, now, isOfflineDrain = true))
        assertEquals("clock_skew_stale", reason(v.validateTimestamp(now - 8 * day, now, isOfflineDrain = true)))
        assertEquals("clock_skew_future", reason(v.validateTimestamp(now + 300_001L, now, isOfflineDrain = true)))
    }

    @Test
    fun rawCardDataIsDetected() {
        val v = EnvelopeValidators
        // A 16-digit card number written with spaces inside a JSON value is caught.
        assertTrue(v.containsRawCardData("""{"note":"card 4111 1111 1111 1111"}"""))
        // A 16-digit run starting with 1 inside a JSON value is not.
        assertFalse(v.containsRawCardData("""{"ref":"1111111111111112"}"""))
        // A bare digit run is flagged by its leading 3, 4 or 5 even without Luhn.
        assertTrue(v.containsRawCardData("4111111111111112"))
        // A CVV key is flagged whatever its value, as is a pan key in the envelope check below,
        // but "pan" as a value is not.
        assertTrue(v.containsRawCardData("""{"CVV": "123"}"""))
        assertFalse(v.containsRawCardData("""{"note":"pan"}"""))
        assertFalse(v.containsRawCardData(" "))
    }

    @Test
    fun envelopeRequiresIdsScopeAndNonNegativeSequence() {
        val ok = EventEnvelope(
            eventType = EventType.values().first(), timestampEpochMs = now,
            tenantId = "t1", locationId = "l1", sourceTerminalId = "k1", sequence = 0L,
        )
        val v = EnvelopeValidators
        assertEquals(EnvelopeValidationResult.Valid, v.validateEnvelope(ok, now))
        assertEquals("missing_event_id", reason(v.validateEnvelope(ok.copy(eventId = ""), now)))
        assertEquals("missing_scope", reason(v.validateEnvelope(ok.copy(locationId = " "), now)))
        assertEquals("missing_terminal", reason(v.validateEnvelope(ok.copy(sourceTerminalId = ""), now)))
        assertEquals("invalid_sequence", reason(v.validateEnvelope(ok.copy(sequence = -1L), now)))
        // é takes two bytes in UTF-8, so 32 769 of them make 65 538 bytes, over the limit although
        // the string has only 32 769 characters.
        assertEquals("payload_too_large", reason(v.validateEnvelope(ok.copy(payloadJson = "é".repeat(32_769)), now)))
        assertEquals(
            "plaintext_card_data_prohibited",
            reason(v.validateEnvelope(ok.copy(payloadJson = """{"pan":"x"}"""), now)),
        )
    }

    @Test
    fun hmacHandshakeSignAndVerify() {
        val secret = "0123456789abcdef"
        val sig = LanHmacAuthenticator.signHandshake(secret, "t1", "l1", "k1", now, "n1")
        fun verify(terminal: String = "k1", sigHex: String = sig, at: Long = now, key: String = secret) =
            LanHmacAuthenticator.verifyHandshake(key, "t1", "l1", terminal, now, "n1", sigHex, at)
        // The signature is 64 hex characters, and verification also accepts them in upper case.
        assertEquals(64, sig.length)
        assertTrue(verify())
        assertTrue(verify(sigHex = sig.uppercase()))
        assertFalse(verify(terminal = "k2"))
        // Verifying 300 001 ms after the signed timestamp falls outside the skew window.
        assertFalse(verify(at = now + 300_001L))
        // A 12-character key fails verification and makes signing throw, while the 16-character
        // key works.
        assertFalse(verify(key = "short-secret"))
        assertThrows(IllegalArgumentException::class.java) {
            LanHmacAuthenticator.signHandshake("short-secret", "t1", "l1", "k1", now, "n1")
        }
    }

    @Test
    fun deduplicatorRefusesBlankAndRepeatsAndEvictsOldest() {
        // With capacity 2, recording a third id evicts the oldest, so after a, b and c only b and
        // c remain.
        val d = EventDeduplicator(maxEntries = 2)
        assertFalse(d.recordIfNew(" "))
        assertTrue(d.recordIfNew("a"))
        assertFalse(d.recordIfNew("a"))
        assertTrue(d.recordIfNew("b"))
        assertTrue(d.recordIfNew("c"))
        assertFalse(d.contains("a"))
        assertTrue(d.contains("b"))
    }

    @Test
    fun sequenceTrackerIsMonotonicPerTerminal() {
        val s = SequenceTracker()
        assertEquals(-1L, s.currentSequence("k1"))
        assertTrue(s.acceptIfMonotonic("k1", 0L))
        // An equal value is refused, so the sequence must strictly increase, though gaps such as 0
        // to 5 are allowed.
        assertFalse(s.acceptIfMonotonic("k1", 0L))
        assertTrue(s.acceptIfMonotonic("k1", 5L))
        assertFalse(s.acceptIfMonotonic("k1", 3L))
        assertTrue(s.acceptIfMonotonic("k2", 1L))
        assertFalse(s.acceptIfMonotonic("", 9L))
        assertFalse(s.acceptIfMonotonic("k2", -1L))
        // Refused values leave the last accepted one, 5, in place.
        assertEquals(5L, s.currentSequence("k1"))
    }

    @Test
    fun ticketStatusTransitions() {
        // Every status may stay where it is, and CANCELLED may go nowhere else.
        TicketStatus.values().filter { it != TicketStatus.CANCELLED }.forEach {
            assertFalse(TicketStatus.CANCELLED.canTransitionTo(it))
            assertTrue(it.canTransitionTo(it))
        }
        assertTrue(TicketStatus.CANCELLED.canTransitionTo(TicketStatus.CANCELLED))
        // BUMPED may go back to NEW_TICKET, but READY may not go back to IN_PROGRESS.
        assertTrue(TicketStatus.BUMPED.canTransitionTo(TicketStatus.NEW_TICKET))
        assertFalse(TicketStatus.READY.canTransitionTo(TicketStatus.IN_PROGRESS))
        assertFalse(TicketStatus.PAID.canTransitionTo(TicketStatus.NEW_TICKET))
        assertTrue(TicketStatus.PAID.isTerminalKitchenState())
        assertFalse(TicketStatus.READY.isTerminalKitchenState())
    }

    /**
     * Builds one path that is levels deep; only the top group takes the required flag, because the
     * recursive call leaves it false.
     */
    private fun chain(levels: Int, required: Boolean = false): List<ModifierGroupNode> =
        if (levels == 0) emptyList()
        else listOf(ModifierGroupNode("g$levels", "G", required, options = listOf(ModifierOptionNode("o$levels", "O", nestedGroups = chain(levels - 1)))))

    @Test
    fun modifierDepthAndTapBudget() {
        val h = ModifierHierarchyHelper
        assertEquals(0, h.measureMaxDepth(emptyList()))
        assertEquals(3, h.measureMaxDepth(chain(3)))
        // Recursion stops one level past MAX_NESTING_DEPTH.
        assertEquals(4, h.measureMaxDepth(chain(6)))
        assertEquals(2, h.calculateTapBudget(emptyList()))
        assertEquals(5, h.calculateTapBudget(chain(6, required = true)))
        val threeRequiredDeep = chain(3, required = true) + chain(1, required = true) + chain(1, required = true)
        // Three required top-level groups bring the budget to 7, over the six-tap limit, while one
        // required group three deep stays within it.
        assertEquals(7, h.calculateTapBudget(threeRequiredDeep))
        assertTrue(h.exceedsSixTapBudget(threeRequiredDeep))
        assertFalse(h.exceedsSixTapBudget(chain(3, required = true)))
    }

    @Test
    fun entityMapperRoundTripsEveryField() {
        val user = StaffUser("s1", "Ana", "MANAGER", "BAR", "hash", "salt")
        val entity = user.toEntity()
        assertEquals("hash", entity.pinHash)
        assertEquals("salt", entity.pinSalt)
        assertEquals(user, entity.toDomain())
    }
}
