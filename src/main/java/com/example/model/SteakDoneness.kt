/*
 * Four doneness levels with label, description and surcharge; each declared surcharge is 0.0.
 */
package com.example.model

enum class SteakDoneness(val label: String, val description: String, val surcharge: Double) {
    RARE("Rare", "Cool red center", 0.0),
    MEDIUM_RARE("Medium Rare", "Warm red center", 0.0),
    MEDIUM("Medium", "Warm pink center", 0.0),
    MEDIUM_WELL("Medium Well", "Slightly pink center", 0.0)
}
