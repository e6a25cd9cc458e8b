/*
 * Holds a settled payment's receipt details and renders them as shareable text built only from its
 * own properties.
 */
package com.example.model

import java.util.UUID

/**
 * Each instance that gets no orderId receives a random six-character uppercase reference.
 */
data class ReceiptData(
    val tableId: String = "12",
    val guests: Int = 4,
    val totalCharged: Double = 0.0,
    val tenderLabel: String = "EMV Contactless",
    val authCode: String = "89421",
    val settledTimestamp: String = "19:42:08 EDT",
    val authLatency: String = "1.4s",
    val supportContact: String = "support@receipts.example",
    val sharedViaSheet: Boolean = false,
    val counterPrinted: Boolean = false,
    val itemsSummary: List<String> = emptyList(),
    val orderId: String = "ORD-${UUID.randomUUID().toString().take(6).uppercase()}"
) {
    /**
     * Multi-line receipt text for sharing.
     */
    fun buildShareReceiptText(): String {
        // With no items, one placeholder line naming the table keeps the Items section filled.
        val items = if (itemsSummary.isEmpty()) {
            "- Table $tableId check items"
        } else {
            // Each item goes on its own line, prefixed with a dash.
            itemsSummary.joinToString("\n") { "- $it" }
        }

        return buildString {
            appendLine("Harborline Digital Receipt")
            appendLine("Order Reference: $orderId")
            appendLine("Table: $tableId")
            appendLine("Tender: $tenderLabel (Auth $authCode)")
            appendLine("Items:")
            appendLine(items)
            // Formats to two decimals, so 42.5 prints as $42.50.
            appendLine("Total Charged: ${"$%.2f".format(totalCharged)}")
            // The last line uses append rather than appendLine, so the text has no trailing
            // newline.
            append("Support: $supportContact")
        }
    }
}
