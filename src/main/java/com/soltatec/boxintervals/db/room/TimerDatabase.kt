/*
 * Builds the Room database for sessions and rounds at schema version 4, stored in a file named
 * "mall.db". An existing file at version 1, 2 or 3 is upgraded by chaining the registered
 * migrations in order. A brand-new file skips the migrations and is seeded once with three preset
 * sessions through the creation callback.
 */
package com.soltatec.boxintervals.db.room

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import logging.Logger
import entity.Round
import entity.Session
import dao.SessionDao

@Database(entities = [Session::class, Round::class], version = 4)
abstract class TimerDatabase : RoomDatabase() {
    abstract fun sessionDao(): SessionDao

    companion object {
        fun buildDatabase(context: Context): TimerDatabase {
            val m1to2 = Migration1To2()
            val m2to3 = Migration2To3()
            val m3to4 = Migration3To4()
            // Room chains the migrations by their start and end versions; if no path leads from
            // the file's version to 4, opening fails unless destructive fallback is enabled.
            return Room.databaseBuilder(context, TimerDatabase::class.java, "mall.db")
                .addMigrations(m1to2, m2to3, m3to4)
                .addCallback(SeedCallback())
                .build()
        }

        /**
         * Creates Rounds with every column NOT NULL and _id as the primary key; the title columns
         * come in the next step.
         */
        class Migration1To2 : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {

                database.execSQL(
                    "create table Rounds(_id INTEGER NOT NULL,session_id INTEGER NOT NULL,number_rounds INTEGER NOT NULL,round_time INTEGER NOT NULL,rest_time INTEGER NOT NULL, PRIMARY KEY(_id));"
                )
            }
        }

        class Migration2To3 : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // ADD without constraints gives nullable TEXT columns, so rows that already exist
                // get null titles.
                database.execSQL("ALTER TABLE Rounds ADD round_title TEXT")
                database.execSQL("ALTER TABLE Rounds ADD rest_title TEXT")
            }
        }

        class Migration3To4 : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Makes no schema change, yet Room still checks the resulting tables against the
                // entities and fails the open if they differ.
                Logger.d("MIGRATION_3_4 From SQLite to ROOM")
            }
        }

        class SeedCallback : RoomDatabase.Callback() {
            /**
             * Runs only when the file is first created, not after migrations, so upgraded installs
             * get no seed rows.
             */
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                seedSessions(db)
            }
        }

        /**
         * CONFLICT_REPLACE makes a row that clashes on a key replace the existing one instead of
         * aborting.
         */
        fun seedSessions(db: SupportSQLiteDatabase) {
            //Seed Data Stuff Goes Here
            ContentValues().apply {
                put("session_name", "Classic boxing")
                put("number_rounds", 12)
                put("round_time", 180)
                put("rest_time", 60)
                put("warning_time", 10)
                put("alert_period", 0)
                put("start_working_time", 5)
                put("end_working_time", 1)
            }.also {
                // insert returns the new row ID, or -1 on failure; only this first insert is
                // logged.
                Logger.d("row inserted, ID = " + db.insert("Sessions", SQLiteDatabase.CONFLICT_REPLACE, it))
            }

            ContentValues().apply {
                put("session_name", "Amateur boxing")
                put("number_rounds", 4)
                put("round_time", 120)
                put("rest_time", 60)
                put("warning_time", 10)
                put("alert_period", 0)
                put("start_working_time", 5)
                put("end_working_time", 1)
            }.also {
                db.insert("Sessions", SQLiteDatabase.CONFLICT_REPLACE, it)
            }

            ContentValues().apply {
                put("session_name", "MMA")
                put("number_rounds", 5)
                put("round_time", 300)
                put("rest_time", 60)
                put("warning_time", 10)
                put("alert_period", 0)
                put("start_working_time", 5)
                put("end_working_time", 1)
            }.also {
                db.insert("Sessions", SQLiteDatabase.CONFLICT_REPLACE, it)
            }
        }
    }
}
