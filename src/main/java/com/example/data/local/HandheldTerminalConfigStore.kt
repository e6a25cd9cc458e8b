/*
 * Persists the terminal's pairing and venue settings in app-private shared preferences, one key
 * per config field. load rebuilds a config, using defaults for missing keys; save writes all
 * fields in a single edit; clear wipes the file. isPaired calls load each time, so it always sees
 * the latest applied save, since apply updates memory at once and writes to disk in the
 * background.
 */
package com.example.data.local

import android.content.Context

class HandheldTerminalConfigStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "peltero_handheld_terminal_config",
        Context.MODE_PRIVATE
    )

    /**
     * currencyCode and terminalName fall back to their defaults when stored blank as well as when
     * missing; the tax rate is kept as a float, so a saved 7.5 reads back as 7.5 but finer
     * precision is lost.
     */
    fun load(): HandheldTerminalConfig {
        return HandheldTerminalConfig(
            isPaired = prefs.getBoolean("is_paired", false),
            masterHost = prefs.getString("master_host", "") ?: "",
            masterPort = prefs.getInt("master_port", 8080),
            tenantId = prefs.getString("tenant_id", "") ?: "",
            locationId = prefs.getString("location_id", "") ?: "",
            venueName = prefs.getString("venue_name", "") ?: "",
            locationName = prefs.getString("location_name", "") ?: "",
            currencyCode = (prefs.getString("currency_code", "BDT") ?: "").ifBlank { "BDT" },
            taxRatePercent = prefs.getFloat("tax_rate_percent", 0.0f).toDouble(),
            terminalId = prefs.getString("terminal_id", "") ?: "",
            terminalName = (prefs.getString("terminal_name", "Waitstaff Handheld") ?: "").ifBlank { "Waitstaff Handheld" },
            lanSharedSecret = prefs.getString("lan_shared_secret", "") ?: "",
            pairedAtEpochMs = prefs.getLong("paired_at_epoch_ms", 0L)
        )
    }

    /**
     * A stored true flag is not enough: host, tenant, location, terminal id and shared secret must
     * all be non-blank, and the port is not checked.
     */
    fun isPaired(): Boolean {
        val config = load()
        return config.isPaired &&
            config.masterHost.isNotBlank() &&
            config.tenantId.isNotBlank() &&
            config.locationId.isNotBlank() &&
            config.terminalId.isNotBlank() &&
            config.lanSharedSecret.isNotBlank()
    }

    /**
     * Only masterHost is trimmed; a blank currency or name is stored as given and only replaced by
     * its default on load.
     */
    fun save(config: HandheldTerminalConfig) {
        prefs.edit()
            .putBoolean("is_paired", config.isPaired)
            .putString("master_host", config.masterHost.trim())
            .putInt("master_port", config.masterPort)
            .putString("tenant_id", config.tenantId)
            .putString("location_id", config.locationId)
            .putString("venue_name", config.venueName)
            .putString("location_name", config.locationName)
            .putString("currency_code", config.currencyCode)
            .putFloat("tax_rate_percent", config.taxRatePercent.toFloat())
            .putString("terminal_id", config.terminalId)
            .putString("terminal_name", config.terminalName)
            .putString("lan_shared_secret", config.lanSharedSecret)
            .putLong("paired_at_epoch_ms", config.pairedAtEpochMs)
            .apply()
    }

    /**
     * Removes every key, so the next load returns defaults and isPaired is false.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
