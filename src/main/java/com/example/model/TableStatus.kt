/*
 * Six table states; declaration order sets each constant's ordinal.
 */
package com.example.model

enum class TableStatus {
    ORDERING,
    OPEN,
    PAID,
    AVAILABLE,
    FIRE,
    SEATED
}
