/*
 * Fixes MoneyMath's cent arithmetic: half-up rounding, the 0–30% gratuity range, splits,
 * proportional tax, conversion and formatting.
 */
package com.peltero.contract

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MoneyMathTest {

    @Test
    fun gratuityRoundsHalfUpWithinZeroToThirtyPercent() {
        // 1250 × 15% = 187.5 cents, rounded half up to 188; 30% gives exactly 375.
        assertEquals(188L, MoneyMath.calculateGratuityCents(1250L, 15.0))
        assertEquals(375L, MoneyMath.calculateGratuityCents(1250L, 30.0))
        assertEquals(0L, MoneyMath.calculateGratuityCents(1250L, 0.0))
        // Rates just above 30, below 0 or NaN throw, as does a negative base.
        for (bad in listOf(30.01, -1.0, Double.NaN)) {
            assertThrows(IllegalArgumentException::class.java) { MoneyMath.calculateGratuityCents(1250L, bad) }
        }
        assertThrows(IllegalArgumentException::class.java) { MoneyMath.calculateGratuityCents(-1L, 15.0) }
    }

    @Test
    fun taxRoundsHalfUpAndRefusesNegativeRate() {
        // 1000 × 8.875% = 88.75 cents, rounded half up to 89.
        assertEquals(89L, MoneyMath.calculateTaxCents(1000L, 8.875))
        assertThrows(IllegalArgumentException::class.java) { MoneyMath.calculateTaxCents(1000L, -0.5) }
    }

    @Test
    fun splitEvenlyGivesRemainderToLeadingPartsWithinOneToTwenty() {
        // 100 / 3 is 33 remainder 1, and the remainder goes to the first part.
        assertEquals(listOf(34L, 33L, 33L), MoneyMath.splitEvenlyCents(100L, 3))
        assertThrows(IllegalArgumentException::class.java) { MoneyMath.splitEvenlyCents(100L, 0) }
        assertThrows(IllegalArgumentException::class.java) { MoneyMath.splitEvenlyCents(100L, 21) }
    }

    @Test
    fun proportionalTaxRoundsDownAndLastAbsorbsRemainder() {
        // Each share is floored to 33, and the last takes 100 − 66 = 34.
        assertEquals(listOf(33L, 33L, 34L), MoneyMath.allocateProportionalTaxCents(100L, listOf(1L, 1L, 1L)))
        // 89 × 3000 / 4000 = 66.75 floors to 66, and the last gets 89 − 66 = 23.
        assertEquals(listOf(66L, 23L), MoneyMath.allocateProportionalTaxCents(89L, listOf(3000L, 1000L)))
        // Zero subtotals fall back to an even split.
        assertEquals(listOf(45L, 44L), MoneyMath.allocateProportionalTaxCents(89L, listOf(0L, 0L)))
        assertEquals(emptyList<Long>(), MoneyMath.allocateProportionalTaxCents(89L, emptyList()))
    }

    @Test
    fun centsConversionRoundsAndRefusesNaN() {
        // 19.99 × 100 is rounded, not truncated, to 1999, and 0.005 rounds half up to 1 cent.
        assertEquals(1999L, MoneyMath.doubleToCents(19.99))
        assertEquals(1L, MoneyMath.doubleToCents(0.005))
        assertEquals(19.99, MoneyMath.centsToDouble(1999L), 0.0)
        assertThrows(IllegalArgumentException::class.java) { MoneyMath.doubleToCents(Double.NaN) }
    }

    @Test
    fun formatCurrencyPlacesSignAndSymbol() {
        assertEquals("$12.34", MoneyMath.formatCurrency(1234L))
        assertEquals("-$12.34", MoneyMath.formatCurrency(-1234L))
        assertEquals("€0.05", MoneyMath.formatCurrency(5L, "eur"))
        assertEquals("£1.00", MoneyMath.formatCurrency(100L, "GBP"))
        // Yen has no decimals, and its minus sign follows the symbol, unlike the dollar case where
        // it comes first.
        assertEquals("¥1500", MoneyMath.formatCurrency(1500L, "jpy"))
        assertEquals("¥-500", MoneyMath.formatCurrency(-500L, "JPY"))
    }
}
