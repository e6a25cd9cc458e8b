package com.peltero.contract

/**
 * Business rules for every supported tender path.
 *
 * @property requiresManagerApproval Whether the tender needs manager approval.
 * @property kicksCashDrawer Whether the tender opens the cash drawer.
 */
enum class TenderType(
    val displayName: String,
    val requiresManagerApproval: Boolean,
    val kicksCashDrawer: Boolean
) {
    CASH(displayName = "Cash Drawer", requiresManagerApproval = false, kicksCashDrawer = true),
    CARD(displayName = "Card / NFC", requiresManagerApproval = false, kicksCashDrawer = false),
    OFFLINE_CARD(displayName = "Offline Card (P2PE)", requiresManagerApproval = false, kicksCashDrawer = false),
    GIFT_CARD(displayName = "Gift Card", requiresManagerApproval = false, kicksCashDrawer = false),
    HOUSE_ACCOUNT(displayName = "House Account", requiresManagerApproval = false, kicksCashDrawer = false),
    /**
     * COMP is the only tender that needs approval; CASH is the only one that opens the drawer.
     */
    COMP(displayName = "Complimentary", requiresManagerApproval = true, kicksCashDrawer = false)
}
