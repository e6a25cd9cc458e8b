/*
 * Declares the Room database for the three handheld tables at schema version 3 and hands out one
 * shared instance per process. getInstance builds it lazily under a lock and applies the 1→2 and
 * 2→3 migrations. When no migration path fits, it drops and recreates all tables. createInMemory
 * builds a separate copy that is not saved to a file.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration

@Database(
    entities = [Menu86StateEntity::class, StaffPinEntity::class, TerminalLockStateEntity::class],
    version = 3,
    exportSchema = false
)
abstract class HandheldDatabase : RoomDatabase() {

    abstract fun handheldDao(): HandheldDao

    companion object {
        @Volatile
        private var INSTANCE: HandheldDatabase? = null

        val MIGRATION_1_2: Migration = HandheldMigrations.MIGRATION_1_2
        val MIGRATION_2_3: Migration = HandheldMigrations.MIGRATION_2_3

        fun getInstance(context: Context): HandheldDatabase {
            return INSTANCE ?: synchronized(this) {
                // Re-check under the lock so only one instance is ever built
                INSTANCE ?: run {
                    // Uses applicationContext so that the process-wide instance keeps no reference
                    // to an Activity.
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        HandheldDatabase::class.java,
                        "peltero_hnld.db"
                    )
                        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                        .allowMainThreadQueries()
                        .fallbackToDestructiveMigration(dropAllTables = true)
                        .build()
                    INSTANCE = instance
                    instance
                }
            }
        }

        /**
         * Builds a non-persistent database with the same migrations and no destructive fallback.
         */
        fun createInMemory(context: Context): HandheldDatabase {
            return Room.inMemoryDatabaseBuilder(context, HandheldDatabase::class.java)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .allowMainThreadQueries()
                .build()
        }
    }
}
