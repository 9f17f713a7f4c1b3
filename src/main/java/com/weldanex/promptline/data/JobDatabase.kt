package com.weldanex.promptline.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [StoredJob::class, StoredSession::class], version = 2, exportSchema = false)
@TypeConverters(Converters::class)
abstract class JobDatabase : RoomDatabase() {
  abstract fun jobs(): JobDao
  /**
   * Each call builds a new database instance backed by the jobs.db file, holding jobs and sessions
   * under schema version 2 with Converters for column types.
   */
  companion object { fun open(context: Context) = Room.databaseBuilder(context, JobDatabase::class.java, "jobs.db").build() }
}
