/*
 * Holds the manual Room migrations: 1 to 2 adds the lockout table, and 2 to 3 deletes every table
 * outside a keep-list. The schema each step leaves must pass the validation in
 * HandheldDatabase_Impl.
 */
package com.example.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object HandheldMigrations {
    /**
     * Tables kept by MIGRATION_2_3; any other non-sqlite_ table, such as a leftover legacy_orders,
     * is dropped with all its rows.
     */
    private val ACTIVE_TABLES = setOf(
        "hnld_menu_86_state", "hnld_staff_pins", "hnld_terminal_lock_state",
        "android_metadata", "room_master_table", "sqlite_sequence"
    )

    /** Adds terminal PIN lockout state without destroying existing hnld_* rows. */
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Must stay equivalent to the statement in createAllTables, or schema validation fails
            // after upgrading from version 1.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `hnld_terminal_lock_state` (" +
                "`id` TEXT NOT NULL, " +
                "`failedPinAttempts` INTEGER NOT NULL, " +
                "`isLockedOut` INTEGER NOT NULL, " +
                "`lockedAtEpochMs` INTEGER, " +
                "`lastFailedAtEpochMs` INTEGER, " +
                "PRIMARY KEY(`id`))"
            )
        }
    }

    /** Drops obsolete tables from pre-hnld schemas without touching active hnld_* data. */
    val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            val obsoleteTables = mutableListOf<String>()
            db.query("SELECT name FROM sqlite_master WHERE type = 'table'").use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0)
                    if (name !in ACTIVE_TABLES && !name.startsWith("sqlite_")) {
                        obsoleteTables.add(name)
                    }
                }
            }
            // Drops run only after use has closed the cursor, so sqlite_master is not altered
            // while it is being read.
            obsoleteTables.forEach { name ->
                db.execSQL("DROP TABLE IF EXISTS `$name`")
            }
        }
    }
}
