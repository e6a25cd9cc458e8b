/*
 * Computes cent amounts for gratuity, tax and bill splits with BigDecimal and explicit rounding,
 * and formats cents as currency text. Gratuity and tax both multiply cents by a percent, then
 * divide by 100 rounding half-up. presetGratuityOptionsCents runs the gratuity path once for each
 * preset percent. An even split gives the leftover cents one each to the first parties.
 * Proportional tax rounds shares down and gives the rest to the last party.
 */
package com.peltero.contract

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

object MoneyMath {
    val PRESET_TIP_PERCENTS: List<Int> = listOf(15, 18, 20)
    const val MIN_TIP_PERCENT: Double = 0.0
    const val MAX_TIP_PERCENT: Double = 30.0
    const val MAX_SPLIT_PARTS: Int = 20

    fun calculateGratuityCents(subtotalCents: Long, tipPercent: Double): Long {
        require(subtotalCents >= 0L) { "Subtotal cents cannot be negative." }
        require(tipPercent.isFinite() && tipPercent in MIN_TIP_PERCENT..MAX_TIP_PERCENT) {
            "Custom gratuity must stay between ${MIN_TIP_PERCENT.toInt()} percent and ${MAX_TIP_PERCENT.toInt()} percent."
        }
        if (subtotalCents == 0L || tipPercent == 0.0) return 0L
        // BigDecimal.valueOf uses the Double's shortest decimal string, so 18.5 stays exactly 18.5
        // rather than a long binary expansion.
        val percentMicros = BigDecimal.valueOf(tipPercent)
        // Example: 1999 cents at 18 percent gives 35982 / 100 = 359.82, which rounds half-up to
        // 360.
        val tipCents =
            BigDecimal(subtotalCents)
                .multiply(percentMicros)
                .divide(BigDecimal(100), 0, RoundingMode.HALF_UP)
        return tipCents.toLong()
    }

    fun presetGratuityOptionsCents(subtotalCents: Long): Map<Int, Long> =
        PRESET_TIP_PERCENTS.associateWith { p -> calculateGratuityCents(subtotalCents, p.toDouble()) }

    fun calculateTaxCents(subtotalCents: Long, taxRatePercent: Double): Long {
        require(subtotalCents >= 0L) { "Subtotal cents cannot be negative." }
        require(taxRatePercent.isFinite() && taxRatePercent >= 0.0) { "Tax rate cannot be negative." }
        val tax =
            BigDecimal(subtotalCents)
                .multiply(BigDecimal.valueOf(taxRatePercent))
                .divide(BigDecimal(100), 0, RoundingMode.HALF_UP)
        return tax.toLong()
    }

    fun splitEvenlyCents(totalCents: Long, parts: Int): List<Long> {
        require(totalCents >= 0L) { "Total cents cannot be negative." }
        require(parts in 1..MAX_SPLIT_PARTS) { "Split party count must be between 1 and $MAX_SPLIT_PARTS." }
        val base = totalCents / parts
        val remainder = (totalCents % parts).toInt()
        // Example: 1000 cents over 3 parts gives base 333 and remainder 1, so the result is [334,
        // 333, 333].
        return List(parts) { idx -> if (idx < remainder) base.inc() else base }
    }

    /**
     * Splits [originalTaxCents] proportionally by each party's share of [partSubtotalsCents], rounding down on every
     * slice except the last; the last absorbs the exact remainder so amounts sum to [originalTaxCents].
     *
     * If the subtotals sum to zero or less, falls back to [splitEvenlyCents] for [partSubtotalsCents.size] parties.
     */
    fun allocateProportionalTaxCents(originalTaxCents: Long, partSubtotalsCents: List<Long>): List<Long> {
        if (partSubtotalsCents.isEmpty()) return emptyList()
        val sumSubtotals = partSubtotalsCents.sum()
        if (sumSubtotals <= 0L) {
            return splitEvenlyCents(originalTaxCents, partSubtotalsCents.size)
        }
        val last = partSubtotalsCents.lastIndex
        val out = MutableList(partSubtotalsCents.size) { 0L }
        var runningPrefix = 0L
        for (i in partSubtotalsCents.indices) {
            if (i == last) {
                // Example: tax 100 over subtotals [1, 1, 1] gives 33 for each of the first two
                // shares (100 / 3 rounded down), and the last gets 100 - 66 = 34.
                out[i] = originalTaxCents - runningPrefix
            } else {
                val share =
                    BigDecimal(originalTaxCents)
                        .multiply(BigDecimal(partSubtotalsCents[i]))
                        .divide(BigDecimal(sumSubtotals), 0, RoundingMode.DOWN)
                        .toLong()
                out[i] = share
                runningPrefix += share
            }
        }
        return out
    }

    /**
     * The scaled Double is rounded to the nearest whole cent, so a product slightly off an integer
     * from binary error still lands on that integer.
     */
    fun doubleToCents(amount: Double): Long =
        (amount * 100.0).roundToLong()

    fun centsToDouble(cents: Long): Double = cents / 100.0

    fun formatCurrency(cents: Long, currencyCode: String = "USD"): String {
        val symbol =
            when (currencyCode.uppercase(Locale.ROOT)) {
                "JPY" -> return "¥${cents}"
                "EUR" -> "€"
                "GBP" -> "£"
                else -> "$"
            }
        val major = abs(cents) / 100
        // Example: -5 cents gives major 0 and minor "05", producing "-$0.05".
        val minor = (abs(cents) % 100).toString().padStart(2, '0')
        val prefix = if (cents < 0) "-$symbol" else symbol
        return "$prefix$major.$minor"
    }
}
