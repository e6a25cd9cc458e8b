/*
 * Staff record; role, station, PIN hash and salt all have default values.
 */
package com.example.model

data class StaffUser(
    val id: String,
    val name: String,
    val role: String = "SERVER",
    val assignedStation: String = "STATION 03",
    val pinHash: String = "",
    val pinSalt: String = ""
)
