/*
 * Room access to the jobs and sessions tables, where both inserts replace any existing row with
 * the same key.
 */
package com.weldanex.promptline.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao interface JobDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(job: StoredJob)
  /**
   * Matches on nonce rather than id, so every job sharing that nonce is removed.
   */
  @Query("DELETE FROM jobs WHERE nonce=:name") suspend fun forget(name: String)
  /**
   * Returns newest-first by nonce, capped at 500 rows.
   */
  @Query("SELECT * FROM jobs ORDER BY nonce DESC LIMIT 500") suspend fun all(): List<StoredJob>
  @Query("DELETE FROM jobs WHERE id=:id") suspend fun delete(id: String)
  @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun session(session: StoredSession)
  @Query("SELECT * FROM sessions ORDER BY updated DESC") suspend fun sessions(): List<StoredSession>
  @Delete suspend fun forget(session: StoredSession)
}
