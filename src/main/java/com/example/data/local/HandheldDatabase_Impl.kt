/*
 * Builds and checks the Room schema for three tables: menu item stock state, staff PIN credentials
 * and terminal lockout state. When Room opens the database it uses the open delegate. The delegate
 * either creates every table plus the room_master_table identity row, or, after migrations,
 * compares each live table with the expected columns and reports the first mismatch. The
 * invalidation tracker and clearAllTables name the same three tables. A new table must therefore
 * be added to the create, drop, validate, tracker and clear lists together.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
internal class HandheldDatabase_Impl : HandheldDatabase() {
  /**
   * Built on the first handheldDao() call and then reused; Kotlin's default lazy is synchronized,
   * so concurrent first calls still yield one instance.
   */
  private val _handheldDao: Lazy<HandheldDao> = lazy {
    HandheldDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 3 must equal the declared database version. The first hash is written into
    // room_master_table on create and compared on later opens, so any schema change needs a new
    // hash and a migration.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "14d0cf6e6a2316dd120dbca73a9b3794", "425551d74a48f2b810f1df4e34a4e8c9") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column types and NOT NULL flags here must match onValidateSchema and MIGRATION_1_2
        // exactly, or validation fails after an upgrade.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `hnld_menu_86_state` (`itemId` TEXT NOT NULL, `isOutStock` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`itemId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `hnld_staff_pins` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `pinHash` TEXT NOT NULL, `pinSalt` TEXT NOT NULL, `role` TEXT NOT NULL, `assignedStation` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `hnld_terminal_lock_state` (`id` TEXT NOT NULL, `failedPinAttempts` INTEGER NOT NULL, `isLockedOut` INTEGER NOT NULL, `lockedAtEpochMs` INTEGER, `lastFailedAtEpochMs` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row id 42 holds the identity hash; INSERT OR REPLACE keeps it a single row even if
        // create runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '14d0cf6e6a2316dd120dbca73a9b3794')")
      }

      // Drops only the three entity tables; room_master_table stays and is rewritten by
      // createAllTables when the tables are recreated.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `hnld_menu_86_state`")
        connection.execSQL("DROP TABLE IF EXISTS `hnld_staff_pins`")
        connection.execSQL("DROP TABLE IF EXISTS `hnld_terminal_lock_state`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection so observers of the three tables are notified
        // after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes any Room FTS sync triggers before migrations alter tables; no table here is FTS.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Runs after create or migrate. It builds the expected TableInfo for each table and reads
      // the live one with read(). At the first table that differs it returns a failing result
      // naming the entity class, so later tables are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsHnldMenu86State: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The 1 marks itemId as the first primary key column; 0 means not part of the key. The
        // third argument is NOT NULL.
        _columnsHnldMenu86State.put("itemId", TableInfo.Column("itemId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHnldMenu86State.put("isOutStock", TableInfo.Column("isOutStock", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHnldMenu86State.put("updatedAtEpochMs", TableInfo.Column("updatedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHnldMenu86State: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHnldMenu86State: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHnldMenu86State: TableInfo = TableInfo("hnld_menu_86_state", _columnsHnldMenu86State, _foreignKeysHnldMenu86State, _indicesHnldMenu86State)
        val _existingHnldMenu86State: TableInfo = read(connection, "hnld_menu_86_state")
        // TableInfo equality covers columns, foreign keys and indices, so an extra index or
        // changed nullability in the live table fails here.
        if (!_infoHnldMenu86State.equals(_existingHnldMenu86State)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |hnld_menu_86_state(com.example.data.local.Menu86StateEntity).
              | Expected:
              |""".trimMargin() + _infoHnldMenu86State + """
              |
              | Found:
              |""".trimMargin() + _existingHnldMenu86State)
        }
        val _columnsHnldStaffPins: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHnldStaffPins.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHnldStaffPins.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHnldStaffPins.put("pinHash", TableInfo.Column("pinHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHnldStaffPins.put("pinSalt", TableInfo.Column("pinSalt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHnldStaffPins.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHnldStaffPins.put("assignedStation", TableInfo.Column("assignedStation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHnldStaffPins: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHnldStaffPins: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHnldStaffPins: TableInfo = TableInfo("hnld_staff_pins", _columnsHnldStaffPins, _foreignKeysHnldStaffPins, _indicesHnldStaffPins)
        val _existingHnldStaffPins: TableInfo = read(connection, "hnld_staff_pins")
        if (!_infoHnldStaffPins.equals(_existingHnldStaffPins)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |hnld_staff_pins(com.example.data.local.StaffPinEntity).
              | Expected:
              |""".trimMargin() + _infoHnldStaffPins + """
              |
              | Found:
              |""".trimMargin() + _existingHnldStaffPins)
        }
        val _columnsHnldTerminalLockState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHnldTerminalLockState.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHnldTerminalLockState.put("failedPinAttempts", TableInfo.Column("failedPinAttempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHnldTerminalLockState.put("isLockedOut", TableInfo.Column("isLockedOut", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The two timestamp columns are the only nullable ones in the schema, matching the INTEGER
        // columns without NOT NULL in the CREATE statement.
        _columnsHnldTerminalLockState.put("lockedAtEpochMs", TableInfo.Column("lockedAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHnldTerminalLockState.put("lastFailedAtEpochMs", TableInfo.Column("lastFailedAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHnldTerminalLockState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHnldTerminalLockState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHnldTerminalLockState: TableInfo = TableInfo("hnld_terminal_lock_state", _columnsHnldTerminalLockState, _foreignKeysHnldTerminalLockState, _indicesHnldTerminalLockState)
        val _existingHnldTerminalLockState: TableInfo = read(connection, "hnld_terminal_lock_state")
        if (!_infoHnldTerminalLockState.equals(_existingHnldTerminalLockState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |hnld_terminal_lock_state(com.example.data.local.TerminalLockStateEntity).
              | Expected:
              |""".trimMargin() + _infoHnldTerminalLockState + """
              |
              | Found:
              |""".trimMargin() + _existingHnldTerminalLockState)
        }
        // Reached only when all three tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty because no table is an FTS table or backs a view.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "hnld_menu_86_state", "hnld_staff_pins", "hnld_terminal_lock_state")
  }

  public override fun clearAllTables() {
    // The false tells Room there are no foreign keys to handle; validation above declares none for
    // any table.
    super.performClear(false, "hnld_menu_86_state", "hnld_staff_pins", "hnld_terminal_lock_state")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Registers the converter classes the DAO reports, so Room can check each required converter
    // is supplied when the database is built.
    _typeConvertersMap.put(HandheldDao::class, HandheldDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // Empty: no automatic migration is defined for any version step.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the lazily built DAO; every call gives the same instance.
   */
  public override fun handheldDao(): HandheldDao = _handheldDao.value
}
