/*
 * Acknowledgement of a handheld order, whose status is ACCEPTED unless another is given.
 */
package com.example.network.model

data class HandheldOrderAckDto(
    val ack: Boolean,
    val eventId: String,
    val orderUuid: String,
    val ticketNumber: Int,
    val sequence: Long,
    val timestampMs: Long,
    val status: String = "ACCEPTED"
)
