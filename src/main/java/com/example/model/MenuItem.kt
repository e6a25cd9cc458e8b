/*
 * Describes one menu entry with price, stock and temperature flags, an added count, optional seat
 * note and nested modifier groups.
 */
package com.example.model

data class MenuItem(
    val id: String,
    val name: String,
    val category: String,
    val subtitle: String,
    val price: Double,
    val tag: String? = null,
    val requiresTemp: Boolean = false,
    val isOutStock: Boolean = false,
    val addedCount: Int = 0,
    val seatNote: String? = null,
    val modifierHierarchy: List<ModifierGroupNode> = emptyList()
)
