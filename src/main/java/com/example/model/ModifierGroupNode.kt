/*
 * Describes a modifier group with selection bounds, whose options may nest further groups.
 */
package com.example.model

data class ModifierGroupNode(
    val id: String,
    val name: String,
    val isRequired: Boolean = false,
    val minSelections: Int = 0,
    val maxSelections: Int = 1,
    val options: List<ModifierOptionNode> = emptyList()
)
