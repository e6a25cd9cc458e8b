/*
 * One modifier option with a cent price change, optionally opening nested groups.
 */
package com.example.model

data class ModifierOptionNode(
    val id: String,
    val name: String,
    val priceDeltaCents: Long = 0L,
    val nestedGroups: List<ModifierGroupNode> = emptyList()
)
