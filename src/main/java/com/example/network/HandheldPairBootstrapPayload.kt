/*
 * Carries what a handheld receives when pairing: the host and port to reach, tenant and location
 * identity, currency and tax settings, a LAN secret, and the tables, menu and staff PINs.
 */
package com.example.network

import com.example.data.local.StaffPinEntity
import com.example.model.MenuItem
import com.example.model.RestaurantTable

data class HandheldPairBootstrapPayload(
    val masterHost: String,
    val masterPort: Int,
    val tenantId: String,
    val locationId: String,
    val venueName: String,
    val locationName: String,
    val currencyCode: String,
    val taxRatePercent: Double,
    val terminalId: String,
    val lanSharedSecret: String,
    val tables: List<RestaurantTable>,
    val menuItems: List<MenuItem>,
    val staffPins: List<StaffPinEntity>,
    val eightySixedItemIds: Set<String>,
)
