/*
 * Checks event envelopes before acceptance and holds no mutable state. validateEnvelope checks the
 * required ids and the sequence, then the payload size in UTF-8 bytes, then card data, then the
 * timestamp window. It returns the first Invalid it finds, or Valid. The clock can be set through
 * nowEpochMs.
 */
package com.peltero.contract

/**
 * In-process validators for event envelopes and their payloads.
 */
object EnvelopeValidators {

    /**
     * The limit is inclusive: 65,536 bytes passes and 65,537 fails.
     */
    const val MAX_PAYLOAD_BYTES = 65_536
    const val LIVE_CLOCK_SKEW_MS = 5 * 60 * 1000L
    const val FUTURE_CLOCK_SKEW_MS = 5 * 60 * 1000L
    /**
     * Seven days is 604,800,000 ms. This replaces the five-minute past window when isOfflineDrain
     * is set.
     */
    const val OFFLINE_DRAIN_HORIZON_MS = 7L * 24 * 60 * 60 * 1000L

    private val RAW_PAN_REGEX = Regex(
        """(?:^|[^0-9])(?:\d[ -]?){13,19}(?:$|[^0-9])""",
    )
    private val PROHIBITED_CARD_FIELD_REGEX = Regex(
        """"(?:pan|cvv|cardNumber|track1|track2|magneticTrack)"\s*:""",
        RegexOption.IGNORE_CASE,
    )

    /** True when payload text contains PAN-like digit runs or prohibited raw-card field names. */
    fun containsRawCardData(input: String): Boolean {
        if (input.isBlank()) return false
        // A quoted key such as "cvv": flags the payload whatever its value is.
        if (PROHIBITED_CARD_FIELD_REGEX.containsMatchIn(input)) return true
        val digitsOnly = input.filter { it.isDigit() }
        RAW_PAN_REGEX.findAll(input).forEach { match ->
            val run = match.value.filter { it.isDigit() }
            if (run.length in 13..19 && passesLuhn(run)) return true
        }
        // Fallback for input made only of digits, spaces and hyphens: a 16-digit run starting with
        // 4 is flagged even when it fails Luhn.
        if (digitsOnly.length in 13..19 && input.trim().all { it.isDigit() || it == ' ' || it == '-' }) {
            return passesLuhn(digitsOnly) || digitsOnly.startsWith("4") || digitsOnly.startsWith("5") ||
                digitsOnly.startsWith("3")
        }
        return false
    }

    private fun passesLuhn(digits: String): Boolean {
        var sum = 0
        var alternate = false
        // Walks right to left, doubling every second digit; for "18", 8 adds 8, then 1 doubles to
        // 2, the sum is 10, so it passes.
        for (i in digits.length - 1 downTo 0) {
            var n = digits[i] - '0'
            if (n !in 0..9) return false
            if (alternate) {
                n *= 2
                if (n > 9) n -= 9
            }
            sum += n
            alternate = !alternate
        }
        return sum % 10 == 0
    }

    fun validatePayloadSize(rawBytesCount: Int): EnvelopeValidationResult =
        if (rawBytesCount > MAX_PAYLOAD_BYTES) {
            EnvelopeValidationResult.Invalid(
                reasonCode = "payload_too_large",
                message = "Event payload exceeds 64 KiB normative limit ($rawBytesCount bytes).",
            )
        } else {
            EnvelopeValidationResult.Valid
        }

    fun validateTimestamp(
        timestampEpochMs: Long,
        nowEpochMs: Long = System.currentTimeMillis(),
        isOfflineDrain: Boolean = false,
    ): EnvelopeValidationResult {
        if (timestampEpochMs <= 0L) {
            return EnvelopeValidationResult.Invalid("invalid_timestamp", "Timestamp must be positive epoch ms.")
        }
        // With now at 1,000,000, a timestamp of 1,400,000 is 400,000 ms ahead, beyond the 300,000
        // allowance, so it is rejected as future skew.
        val deltaFuture = timestampEpochMs - nowEpochMs
        if (deltaFuture > FUTURE_CLOCK_SKEW_MS) {
            return EnvelopeValidationResult.Invalid(
                "clock_skew_future",
                "Timestamp exceeds +5m clock skew allowance.",
            )
        }
        val ageMs = nowEpochMs - timestampEpochMs
        val maxPast =
            if (isOfflineDrain) OFFLINE_DRAIN_HORIZON_MS else LIVE_CLOCK_SKEW_MS
        // A timestamp 400,000 ms old fails live validation but passes an offline drain, whose
        // horizon is 604,800,000 ms.
        if (ageMs > maxPast) {
            return EnvelopeValidationResult.Invalid(
                "clock_skew_stale",
                if (isOfflineDrain) {
                    "Offline drain event exceeded 7-day retention horizon."
                } else {
                    "Live event timestamp exceeded 5-minute clock skew window."
                },
            )
        }
        return EnvelopeValidationResult.Valid
    }

    fun validateEnvelope(
        envelope: EventEnvelope,
        nowEpochMs: Long = System.currentTimeMillis(),
        isOfflineDrain: Boolean = false,
    ): EnvelopeValidationResult {
        if (envelope.eventId.isBlank()) {
            return EnvelopeValidationResult.Invalid("missing_event_id", "eventId is required.")
        }
        if (envelope.tenantId.isBlank() || envelope.locationId.isBlank()) {
            return EnvelopeValidationResult.Invalid("missing_scope", "tenantId and locationId are required.")
        }
        if (envelope.sourceTerminalId.isBlank()) {
            return EnvelopeValidationResult.Invalid("missing_terminal", "sourceTerminalId is required.")
        }
        if (envelope.sequence < 0) {
            return EnvelopeValidationResult.Invalid("invalid_sequence", "sequence must be non-negative.")
        }
        // Size is counted in UTF-8 bytes, not characters, so é counts as two.
        val payloadBytes = envelope.payloadJson.toByteArray(Charsets.UTF_8).size
        // Checks run in order and the first Invalid wins; the timestamp comes last, so an envelope
        // missing an id never reports clock skew.
        validatePayloadSize(payloadBytes).let { if (it is EnvelopeValidationResult.Invalid) return it }
        if (containsRawCardData(envelope.payloadJson)) {
            return EnvelopeValidationResult.Invalid(
                "plaintext_card_data_prohibited",
                "Raw cardholder PAN or CVV is prohibited in event payloads.",
            )
        }
        return validateTimestamp(envelope.timestampEpochMs, nowEpochMs, isOfflineDrain)
    }
}
