/*
 * Immutable sauce choice with its price and an inclusion flag.
 */
package com.example.model

data class SauceOption(
    val id: String,
    val name: String,
    val price: Double,
    val isIncluded: Boolean
)
