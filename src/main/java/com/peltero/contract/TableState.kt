/*
 * Lists four table states, each carrying a display label string.
 */
package com.peltero.contract

enum class TableState(val label: String) {
    AVAILABLE("Available"),
    SEATED("Seated"),
    ORDERED("Ordered"),
    BILL_REQUESTED("Bill Requested")
}
