/*
 * Immutable snapshot of one table: section, status, guests, server, note, optional order totals
 * and ordered items.
 */
package com.example.model

data class RestaurantTable(
    val id: String,
    val section: String,
    val status: TableStatus,
    val guests: Int,
    val courses: Int? = null,
    val subtotal: Double? = null,
    val seatedDuration: String? = null,
    val serverName: String = "Unassigned",
    val note: String = "",
    val activeItems: List<OrderItem> = emptyList()
)
