/*
 * Snapshot of the table summaries, plus the server time and the highest sequence number.
 */
package com.example.network.model

data class HandheldTableStateDto(
    val tables: List<HandheldTableSummaryDto>,
    val serverTimeEpochMs: Long,
    val highestSequence: Long
)
