/*
 * Lists seven prep stations, each paired with a display label string.
 */
package com.peltero.contract

enum class PrepStation(val label: String) {
    GRILL("Grill"),
    FRY("Fry"),
    SALAD("Salad"),
    PASTRY("Pastry"),
    EXPO("Expo"),
    BAR("Bar"),
    COUNTER("Counter")
}
