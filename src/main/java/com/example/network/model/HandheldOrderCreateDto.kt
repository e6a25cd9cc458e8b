/*
 * Immutable payload for one new handheld order: table, server, guest count and item lines.
 */
package com.example.network.model

/**
 * eventType defaults to ORDER_CREATE, so callers need not pass it.
 */
data class HandheldOrderCreateDto(
    val eventId: String,
    val eventType: String = "ORDER_CREATE",
    val timestampEpochMs: Long,
    val tenantId: String,
    val locationId: String,
    val sourceTerminalId: String,
    val sequence: Long,
    val tableId: String,
    val serverId: String,
    val serverName: String,
    val items: List<HandheldOrderItemDto>,
    val guestCount: Int,
    val coursingTag: String
)
