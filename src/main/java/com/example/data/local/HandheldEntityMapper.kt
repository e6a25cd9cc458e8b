/*
 * Converts between the StaffUser domain model and the StaffPinEntity row field by field, copying
 * PIN hash and salt unchanged both ways, so neither direction rehashes or checks credentials.
 */
package com.example.data.local

import com.example.model.StaffUser

object HandheldEntityMapper {
    fun StaffUser.toEntity(): StaffPinEntity {
        return StaffPinEntity(
            id = id,
            name = name,
            pinHash = pinHash,
            pinSalt = pinSalt,
            role = role,
            assignedStation = assignedStation
        )
    }
    
    fun StaffPinEntity.toDomain(): StaffUser {
        return StaffUser(
            id = id,
            name = name,
            role = role,
            assignedStation = assignedStation,
            pinHash = pinHash,
            pinSalt = pinSalt
        )
    }
}
