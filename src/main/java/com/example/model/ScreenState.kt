/*
 * Six screens the app can show; ordinals follow declaration order.
 */
package com.example.model

enum class ScreenState {
    LAN_PAIRING,
    PIN_UNLOCK,
    TABLE_SELECT,
    TABLE_ORDER,
    PAYMENT_WORKFLOW,
    RECEIPT_RESULT
}
