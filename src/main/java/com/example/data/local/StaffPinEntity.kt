/*
 * Staff record holding a salted PIN hash with role and assigned station.
 */
package com.example.data.local

data class StaffPinEntity(
    val id: String,
    val name: String,
    val pinHash: String,
    val pinSalt: String,
    val role: String,
    val assignedStation: String
)
