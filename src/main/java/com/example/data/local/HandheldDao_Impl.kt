/*
 * Implements the DAO on Room's SQLite driver API. Each write wraps an insert adapter or a prepared
 * DELETE in performBlocking with a writable transaction. Each read takes a read-only connection,
 * prepares the SELECT, resolves column indexes by name, walks rows with step() and maps them to
 * entities, closing the statement in finally. The three insert adapters are built once in init and
 * reused by every upsert. Every call blocks the calling thread until the database work finishes or
 * throws.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

public class HandheldDao_Impl(
  __db: RoomDatabase,
) : HandheldDao {
  /**
   * Every method borrows its connection from this database; besides the three adapters it is the
   * only state the class holds.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfMenu86StateEntity: EntityInsertAdapter<Menu86StateEntity>

  private val __insertAdapterOfStaffPinEntity: EntityInsertAdapter<StaffPinEntity>

  private val __insertAdapterOfTerminalLockStateEntity: EntityInsertAdapter<TerminalLockStateEntity>
  init {
    this.__db = __db
    // Column order in the SQL fixes the bind positions: itemId is 1, the flag is 2 and the
    // timestamp is 3.
    this.__insertAdapterOfMenu86StateEntity = object : EntityInsertAdapter<Menu86StateEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `hnld_menu_86_state` (`itemId`,`isOutStock`,`updatedAtEpochMs`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Menu86StateEntity) {
        statement.bindText(1, entity.itemId)
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false. The
        // reader turns any non-zero value back into true.
        val _tmp: Int = if (entity.isOutStock) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindLong(3, entity.updatedAtEpochMs)
      }
    }
    // The six columns are bound as text in the order the INSERT lists them, from id at 1 to
    // assignedStation at 6.
    this.__insertAdapterOfStaffPinEntity = object : EntityInsertAdapter<StaffPinEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `hnld_staff_pins` (`id`,`name`,`pinHash`,`pinSalt`,`role`,`assignedStation`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StaffPinEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.pinHash)
        statement.bindText(4, entity.pinSalt)
        statement.bindText(5, entity.role)
        statement.bindText(6, entity.assignedStation)
      }
    }
    this.__insertAdapterOfTerminalLockStateEntity = object :
        EntityInsertAdapter<TerminalLockStateEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `hnld_terminal_lock_state` (`id`,`failedPinAttempts`,`isLockedOut`,`lockedAtEpochMs`,`lastFailedAtEpochMs`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TerminalLockStateEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.failedPinAttempts.toLong())
        val _tmp: Int = if (entity.isLockedOut) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        // Both timestamps are optional, and null binds SQL NULL rather than 0. That keeps an unset
        // time distinct from epoch zero.
        val _tmpLockedAtEpochMs: Long? = entity.lockedAtEpochMs
        if (_tmpLockedAtEpochMs == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpLockedAtEpochMs)
        }
        val _tmpLastFailedAtEpochMs: Long? = entity.lastFailedAtEpochMs
        if (_tmpLastFailedAtEpochMs == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpLastFailedAtEpochMs)
        }
      }
    }
  }

  /**
   * performBlocking(db, false, true) asks for a writable connection inside a transaction. The call
   * returns only after the row is written, or it throws.
   */
  public override fun upsertMenu86State(state: Menu86StateEntity): Unit = performBlocking(__db,
      false, true) { _connection ->
    __insertAdapterOfMenu86StateEntity.insert(_connection, state)
  }

  /**
   * The whole list is inserted in one transaction, so a failure part way through rolls back the
   * earlier rows. An empty list writes nothing.
   */
  public override fun upsertStaffPins(staff: List<StaffPinEntity>): Unit = performBlocking(__db,
      false, true) { _connection ->
    __insertAdapterOfStaffPinEntity.insert(_connection, staff)
  }

  public override fun upsertTerminalLockState(state: TerminalLockStateEntity): Unit =
      performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfTerminalLockStateEntity.insert(_connection, state)
  }

  /**
   * Reads every row, unfiltered and in no set order. An empty table gives an empty list, never
   * null.
   */
  public override fun getAllMenu86States(): List<Menu86StateEntity> {
    val _sql: String = "SELECT * FROM hnld_menu_86_state"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once, before the loop. getColumnIndexOrThrow fails at once
        // if the result lacks a column the entity needs.
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfIsOutStock: Int = getColumnIndexOrThrow(_stmt, "isOutStock")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _result: MutableList<Menu86StateEntity> = mutableListOf()
        // step() returns false after the last row, which ends the loop. Each pass builds one
        // entity from the current row.
        while (_stmt.step()) {
          val _item: Menu86StateEntity
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpIsOutStock: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOutStock).toInt()
          // Example: a stored 1 or 5 reads as true, and 0 reads as false.
          _tmpIsOutStock = _tmp != 0
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _item = Menu86StateEntity(_tmpItemId,_tmpIsOutStock,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns each staff row with its hash and salt exactly as stored. Nothing here checks or
   * compares a PIN.
   */
  public override fun getAllStaffPins(): List<StaffPinEntity> {
    val _sql: String = "SELECT * FROM hnld_staff_pins"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPinHash: Int = getColumnIndexOrThrow(_stmt, "pinHash")
        val _columnIndexOfPinSalt: Int = getColumnIndexOrThrow(_stmt, "pinSalt")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfAssignedStation: Int = getColumnIndexOrThrow(_stmt, "assignedStation")
        val _result: MutableList<StaffPinEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StaffPinEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPinHash: String
          _tmpPinHash = _stmt.getText(_columnIndexOfPinHash)
          val _tmpPinSalt: String
          _tmpPinSalt = _stmt.getText(_columnIndexOfPinSalt)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpAssignedStation: String
          _tmpAssignedStation = _stmt.getText(_columnIndexOfAssignedStation)
          _item =
              StaffPinEntity(_tmpId,_tmpName,_tmpPinHash,_tmpPinSalt,_tmpRole,_tmpAssignedStation)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one lock row by id, and LIMIT 1 stops at the first match. A missing id gives null
   * instead of throwing.
   */
  public override fun getTerminalLockState(id: String): TerminalLockStateEntity? {
    val _sql: String = "SELECT * FROM hnld_terminal_lock_state WHERE id = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFailedPinAttempts: Int = getColumnIndexOrThrow(_stmt, "failedPinAttempts")
        val _columnIndexOfIsLockedOut: Int = getColumnIndexOrThrow(_stmt, "isLockedOut")
        val _columnIndexOfLockedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "lockedAtEpochMs")
        val _columnIndexOfLastFailedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "lastFailedAtEpochMs")
        val _result: TerminalLockStateEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFailedPinAttempts: Int
          // The count is stored as a 64-bit integer and narrowed to Int here, mirroring the
          // toLong() widening on insert.
          _tmpFailedPinAttempts = _stmt.getLong(_columnIndexOfFailedPinAttempts).toInt()
          val _tmpIsLockedOut: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLockedOut).toInt()
          _tmpIsLockedOut = _tmp != 0
          val _tmpLockedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLockedAtEpochMs)) {
            _tmpLockedAtEpochMs = null
          } else {
            _tmpLockedAtEpochMs = _stmt.getLong(_columnIndexOfLockedAtEpochMs)
          }
          val _tmpLastFailedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLastFailedAtEpochMs)) {
            _tmpLastFailedAtEpochMs = null
          } else {
            _tmpLastFailedAtEpochMs = _stmt.getLong(_columnIndexOfLastFailedAtEpochMs)
          }
          _result =
              TerminalLockStateEntity(_tmpId,_tmpFailedPinAttempts,_tmpIsLockedOut,_tmpLockedAtEpochMs,_tmpLastFailedAtEpochMs)
        } else {
          // No row matched, so the caller gets null, for example before the first lock state has
          // been saved.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every staff row inside a write transaction. A single step() runs the DELETE, which
   * yields no rows.
   */
  public override fun clearAllStaffPins(): Unit {
    val _sql: String = "DELETE FROM hnld_staff_pins"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same pattern for the stock-flag table. On an empty table it simply deletes nothing.
   */
  public override fun clearAllMenu86States(): Unit {
    val _sql: String = "DELETE FROM hnld_menu_86_state"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that no entity needs a type converter, since every column maps straight to text or
   * integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
