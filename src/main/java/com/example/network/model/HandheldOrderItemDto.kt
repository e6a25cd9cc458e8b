/*
 * One order line; doneness and instructions default to null and sauces to an empty list when
 * omitted.
 */
package com.example.network.model

data class HandheldOrderItemDto(
    val itemId: String,
    val name: String,
    val quantity: Int,
    val unitPrice: Double,
    val seat: Int,
    val doneness: String? = null,
    val sauces: List<String> = emptyList(),
    val instructions: String? = null
)
