/*
 * Checks that opening the handheld database over a version 1 file keeps the hnld_ staff PIN and 86
 * rows, adds a usable terminal lock-state table, and drops legacy_orders, ending at version 3. The
 * file is written with raw SQLite before HandheldDatabase.getInstance opens it. The reflective
 * reset of INSTANCE is repeated in finally so no other test gets this closed instance.
 */
package com.example.data.local

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HandheldMigrationTest {

    @Test
    fun migratesVersionOneToThreeKeepingHnldRowsAndDroppingOthers() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val file = context.getDatabasePath("peltero_hnld.db")
        // A fresh test app may have no databases folder yet, so it is created before SQLite writes
        // the file.
        file.parentFile?.mkdirs()
        // use closes the raw connection before the database class opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `hnld_menu_86_state` (`itemId` TEXT NOT NULL, `isOutStock` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`itemId`))")
            db.execSQL("CREATE TABLE `hnld_staff_pins` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `pinHash` TEXT NOT NULL, `pinSalt` TEXT NOT NULL, `role` TEXT NOT NULL, `assignedStation` TEXT NOT NULL, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE `legacy_orders` (`id` INTEGER PRIMARY KEY, `total` REAL)")
            db.execSQL("INSERT INTO hnld_menu_86_state VALUES ('bone_in_strip', 1, 1700000000000)")
            db.execSQL("INSERT INTO hnld_staff_pins VALUES ('s1', 'Ana', 'h1', 'salt1', 'SERVER', 'STATION 01'), ('s2', 'Bo', 'h2', 'salt2', 'MANAGER', 'BAR')")
            db.execSQL("INSERT INTO legacy_orders VALUES (1, 9.5)")
            // This sets SQLite's user_version, the number the opener compares with its own version
            // to decide which migrations run.
            db.version = 1
        }
        // Drop any singleton left by an earlier test so this file is the one opened.
        HandheldDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)

        val database = HandheldDatabase.getInstance(context)
        try {
            val dao = database.handheldDao()
            assertEquals(setOf("s1", "s2"), dao.getAllStaffPins().map { it.id }.toSet())
            // Every column of one row is compared, so a migration that moved or lost a column
            // value fails here, not only one that lost the row.
            assertEquals(StaffPinEntity("s2", "Bo", "h2", "salt2", "MANAGER", "BAR"), dao.getAllStaffPins().first { it.id == "s2" })
            assertEquals(listOf("bone_in_strip"), dao.getAllMenu86States().map { it.itemId })
            // Writing a lock state and reading it back proves the new table has usable columns,
            // not just that it exists.
            dao.upsertTerminalLockState(TerminalLockStateEntity(failedPinAttempts = 5, isLockedOut = true, lockedAtEpochMs = 7L))
            assertTrue(dao.getTerminalLockState()!!.isLockedOut)
            // Lists table names from sqlite_master. The sequence ends when moveToNext returns
            // false, and use closes the cursor.
            val tables = database.openHelper.readableDatabase
                .query("SELECT name FROM sqlite_master WHERE type = 'table'")
                .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            assertTrue("hnld_terminal_lock_state" in tables)
            assertFalse("legacy_orders" in tables)
            assertEquals(3, database.openHelper.readableDatabase.version)
        } finally {
            database.close()
            HandheldDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
    }
}
