/*
 * Holds one ordered line with its modifiers, seat and course placement, and derives its price from
 * unit price, doneness surcharge, sauces and nested modifier cents.
 */
package com.example.model

import com.peltero.contract.MoneyMath
import java.util.UUID

data class OrderItem(
    val id: String = UUID.randomUUID().toString(),
    val itemId: String,
    val name: String,
    val unitPrice: Double,
    val quantity: Int = 1,
    val temp: SteakDoneness? = null,
    val sauces: List<SauceOption> = emptyList(),
    val kitchenInstruction: String = "",
    val seat: Int = 1,
    val courseName: String = "Course 1: Mains",
    val courseHold: CourseHold = CourseHold.HOLD,
    val selectedNestedModifiers: List<String> = emptyList(),
    val nestedPriceDeltaCents: Long = 0L
) {
    val totalPrice: Double
        get() {
            val base = unitPrice + (temp?.surcharge ?: 0.0)
            val saucesTotal = sauces.sumOf { it.price }
            val nestedTotal = MoneyMath.centsToDouble(nestedPriceDeltaCents)
            // Quantity scales the whole sum: unit 10.0, surcharge 2.0, sauces 1.5 and no nested
            // cents at quantity 2 gives 27.0.
            return (base + saucesTotal + nestedTotal) * quantity
        }
}
