package com.peltero.contract

import java.util.UUID

/**
 * Payload wrapper for events sent by edge clients.
 */
data class EventEnvelope(
    val eventId: String = UUID.randomUUID().toString(),
    val eventType: EventType,
    val timestampEpochMs: Long = System.currentTimeMillis(),
    val tenantId: String,
    val locationId: String,
    val sourceTerminalId: String,
    val sequence: Long,
    /** Raw JSON payload string. */
    val payloadJson: String = "{}",
    val schemaVersion: Int = 1,
)
