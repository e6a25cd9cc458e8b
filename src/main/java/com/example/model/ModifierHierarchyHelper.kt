package com.example.model

/**
 * Helper to enforce nested modifier limits and a six-tap budget.
 */
object ModifierHierarchyHelper {

    const val MAX_NESTING_DEPTH = 3

    /**
     * Measure the maximum nesting depth recursively.
     * Returns 1 for a flat group, 2 for 1-level nesting, etc.
     */
    fun measureMaxDepth(groups: List<ModifierGroupNode>, currentDepth: Int = 1): Int {
        // Only the top-level call can get an empty list, because recursion needs non-empty nested
        // groups, so this returns 0.
        if (groups.isEmpty()) return currentDepth - 1

        var maxFound = currentDepth
        groups.forEach { group ->
            group.options.forEach { option ->
                if (option.nestedGroups.isNotEmpty() && currentDepth <= MAX_NESTING_DEPTH) {
                    val childDepth = measureMaxDepth(option.nestedGroups, currentDepth + 1)
                    if (childDepth > maxFound) {
                        maxFound = childDepth
                    }
                }
            }
        }
        return maxFound
    }

    /**
     * Estimates the number of taps needed to order an item with these modifier groups,
     * from the count of required groups and the nesting depth (capped at [MAX_NESTING_DEPTH]).
     */
    fun calculateTapBudget(groups: List<ModifierGroupNode>): Int {
        val requiredCount = groups.count { it.isRequired }
        val maxNesting = measureMaxDepth(groups).coerceAtMost(MAX_NESTING_DEPTH)
        // A flat group (depth 1) adds no taps, and each deeper level adds one.
        val nestedAdditionalTaps = (maxNesting - 1).coerceAtLeast(0)

        return if (requiredCount <= 0) {
            2 + nestedAdditionalTaps
        } else if (requiredCount == 1) {
            3 + nestedAdditionalTaps
        } else {
            // Each required group past the first adds a tap. Three required at depth 3 gives
            // 3+2+2=7.
            3 + (requiredCount - 1) + nestedAdditionalTaps
        }
    }

    /**
     * Validate if configuration exceeds the budget of 6 taps.
     */
    fun exceedsSixTapBudget(groups: List<ModifierGroupNode>): Boolean {
        return calculateTapBudget(groups) > 6
    }
}
