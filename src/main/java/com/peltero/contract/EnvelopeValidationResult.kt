package com.peltero.contract

/** Result of envelope or payload validation. */
sealed class EnvelopeValidationResult {
    data object Valid : EnvelopeValidationResult()

    /**
     * reasonCode holds a snake_case token such as payload_too_large; message holds prose.
     */
    data class Invalid(
        val reasonCode: String,
        val message: String,
    ) : EnvelopeValidationResult()
}
