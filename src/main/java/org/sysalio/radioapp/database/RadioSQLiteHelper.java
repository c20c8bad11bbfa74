/*
 * Defines the radio.db schema: table and column names, the column lists the data source queries
 * with, and the create statements. SQLiteOpenHelper calls onCreate when the database file is first
 * created and onUpgrade when the stored version is older than DATABASE_VERSION. Here an upgrade
 * throws away all stored data rather than migrating it.
 */
package org.sysalio.radioapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class RadioSQLiteHelper extends SQLiteOpenHelper
{
    public RadioSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * _id is the primary key in both tables, and for versions it holds a VersionType ordinal.
     */
    public static final String COLUMN_ID = "_id";

    public static final String TABLE_VERSIONS = "versions";
    public static final String VERSIONS_COLUMN_VALUE = "value";

    public static final String TABLE_FAVORITES = "favorites";
    public static final String FAVORITES_COLUMN_SONG_ID = "songId";
    public static final String FAVORITES_COLUMN_IMAGE = "image";
    public static final String FAVORITES_COLUMN_ARTIST = "artist";
    public static final String FAVORITES_COLUMN_TITLE = "title";
    public static final String FAVORITES_COLUMN_LAST_UPDATED = "lastUpdated";

    public static final String[] VERSIONS_COLUMNS = new String[] { COLUMN_ID, VERSIONS_COLUMN_VALUE};
    public static final String[] FAVORITES_COLUMNS = new String[] { COLUMN_ID, FAVORITES_COLUMN_SONG_ID,
        FAVORITES_COLUMN_IMAGE, FAVORITES_COLUMN_ARTIST, FAVORITES_COLUMN_TITLE, FAVORITES_COLUMN_LAST_UPDATED };

    /**
     * SQLite does not enforce the declared text lengths, so text(255) and text(127) only document
     * the intended sizes.
     */
    private static final String DATABASE_CREATE_VERSIONS = "create table " + TABLE_VERSIONS + "(" + COLUMN_ID
            + " integer primary key, " + VERSIONS_COLUMN_VALUE + " text(255) not null);";
    
    /**
     * The UNIQUE constraint on artist and title with ON CONFLICT REPLACE makes a second song with
     * the same pair replace the first row, including its _id.
     */
    private static final String DATABASE_CREATE_FAVORITES = "create table " + TABLE_FAVORITES + "(" + COLUMN_ID + " integer primary key, "
        + FAVORITES_COLUMN_SONG_ID + " integer not null, " 
        + FAVORITES_COLUMN_IMAGE + " text(255) null, "
        + FAVORITES_COLUMN_ARTIST + " text(127) not null, "
        + FAVORITES_COLUMN_TITLE + " text(127) not null, "
        + FAVORITES_COLUMN_LAST_UPDATED + " integer, "
        + "UNIQUE (" + FAVORITES_COLUMN_ARTIST + ", " + FAVORITES_COLUMN_TITLE + ") ON CONFLICT REPLACE);";

    private static final String DATABASE_NAME = "radio.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops both tables.
     */
    private static final int DATABASE_VERSION = 4;

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE_VERSIONS);
        database.execSQL(DATABASE_CREATE_FAVORITES);
    }

    // Method is called during an upgrade of the database,
    // e.g. if you increase the database version
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        Log.w(RadioSQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");

        // Both tables are dropped and recreated, so stored versions and favorites are lost
        // whenever this runs.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_VERSIONS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        
        onCreate(database);
    }
}
