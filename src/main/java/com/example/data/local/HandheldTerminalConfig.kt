/*
 * Plain settings holder for a paired handheld terminal; every field has a default, so an empty
 * instance describes an unpaired terminal with a fixed currency and name.
 */
package com.example.data.local

data class HandheldTerminalConfig(
    val isPaired: Boolean = false,
    val masterHost: String = "",
    val masterPort: Int = 8080,
    val tenantId: String = "",
    val locationId: String = "",
    val venueName: String = "",
    val locationName: String = "",
    val currencyCode: String = "BDT",
    val taxRatePercent: Double = 0.0,
    val terminalId: String = "",
    val terminalName: String = "Waitstaff Handheld",
    val lanSharedSecret: String = "",
    val pairedAtEpochMs: Long = 0L
)
