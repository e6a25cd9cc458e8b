/*
 * Wraps one event with id, time and origin fields; only eventType lacks a default, so a fresh UUID
 * and current time fill in.
 */
package com.example.model

import java.util.UUID

data class MessageEnvelope(
    val eventId: String = UUID.randomUUID().toString(),
    val eventType: EventType,
    val timestampEpochMs: Long = System.currentTimeMillis(),
    val tenantId: String = "tenant-fine-dining",
    val locationId: String = "loc-station-04",
    val sourceTerminalId: String = "TERMINAL-S04",
    val sequence: Long = 1,
    val payloadSummary: String = ""
)
