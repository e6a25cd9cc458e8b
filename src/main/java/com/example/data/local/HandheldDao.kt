/*
 * Declares blocking Room queries for three tables: item stock flags, staff PIN records and a
 * terminal lock row. Each write replaces any row it clashes with on a key.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HandheldDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertMenu86State(state: Menu86StateEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertStaffPins(staff: List<StaffPinEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertTerminalLockState(state: TerminalLockStateEntity)

    @Query("SELECT * FROM hnld_menu_86_state")
    fun getAllMenu86States(): List<Menu86StateEntity>

    @Query("SELECT * FROM hnld_staff_pins")
    fun getAllStaffPins(): List<StaffPinEntity>

    /**
     * The id defaults to the fixed lock id, so callers read the one shared lock row. Before any
     * row is saved the result is null.
     */
    @Query("SELECT * FROM hnld_terminal_lock_state WHERE id = :id LIMIT 1")
    fun getTerminalLockState(id: String = TerminalLockStateEntity.TERMINAL_LOCK_ID): TerminalLockStateEntity?

    @Query("DELETE FROM hnld_staff_pins")
    fun clearAllStaffPins()

    @Query("DELETE FROM hnld_menu_86_state")
    fun clearAllMenu86States()
}
