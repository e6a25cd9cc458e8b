/*
 * Per-table summary: seat count, status text, guest count and current subtotal.
 */
package com.example.network.model

data class HandheldTableSummaryDto(
    val id: String,
    val seats: Int,
    val status: String,
    val guests: Int,
    val currentSubtotal: Double
)
