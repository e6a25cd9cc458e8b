/*
 * Out-of-stock flag for one menu item, stamped with its creation time unless one is given.
 */
package com.example.data.local

data class Menu86StateEntity(
    val itemId: String,
    val isOutStock: Boolean,
    val updatedAtEpochMs: Long = System.currentTimeMillis()
)
