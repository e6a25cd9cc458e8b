/*
 * Derives a check's tax, amount due, gratuity and total from its subtotal. Each property is
 * recomputed on every read in whole cents through MoneyMath and then converted back to a double.
 * Later properties read earlier ones: amount due uses tax, and the total uses amount due and
 * gratuity.
 */
package com.example.model

import com.peltero.contract.MoneyMath

/**
 * Check summary with tax, gratuity and total amounts derived in cents.
 */
data class PaymentSummary(
    val checkSubtotal: Double = 0.0,
    val taxRate: Double = 0.08875,
    val gratuityPercent: Int = 18,
    val customGratuity: Double? = null,
    val gratuityDismissed: Boolean = false
) {
    /**
     * Any negative subtotal counts as zero, so every derived amount starts from a non-negative
     * cent value.
     */
    val subtotalCents: Long
        get() = MoneyMath.doubleToCents(checkSubtotal.coerceAtLeast(0.0))

    /**
     * The rate is passed as a percentage, so the default 0.08875 reaches the cent calculation as
     * 8.875.
     */
    val taxAmount: Double
        get() = MoneyMath.centsToDouble(
            MoneyMath.calculateTaxCents(subtotalCents, taxRate * 100.0)
        )

    val amountDue: Double
        get() = MoneyMath.centsToDouble(subtotalCents + MoneyMath.doubleToCents(taxAmount))

    val maxAllowedCustomGratuity: Double
        get() = MoneyMath.centsToDouble(MoneyMath.calculateGratuityCents(subtotalCents, MoneyMath.MAX_TIP_PERCENT))

    /**
     * A dismissed gratuity yields zero even when a custom amount is set.
     */
    val gratuityAmount: Double
        get() = when {
            gratuityDismissed -> 0.0
            customGratuity != null -> {
                // A negative custom amount becomes zero, and the result is capped at the gratuity
                // for MAX_TIP_PERCENT of the subtotal.
                val cappedCents = MoneyMath.doubleToCents(customGratuity.coerceAtLeast(0.0))
                    .coerceAtMost(MoneyMath.calculateGratuityCents(subtotalCents, MoneyMath.MAX_TIP_PERCENT))
                MoneyMath.centsToDouble(cappedCents)
            }
            else -> {
                // The preset percent is clamped into the MIN to MAX tip range before use.
                val pct = gratuityPercent.toDouble().coerceIn(MoneyMath.MIN_TIP_PERCENT, MoneyMath.MAX_TIP_PERCENT)
                MoneyMath.centsToDouble(MoneyMath.calculateGratuityCents(subtotalCents, pct))
            }
        }

    /**
     * Both parts are summed in cents.
     */
    val totalPayment: Double
        get() = MoneyMath.centsToDouble(
            MoneyMath.doubleToCents(amountDue) + MoneyMath.doubleToCents(gratuityAmount)
        )
}
