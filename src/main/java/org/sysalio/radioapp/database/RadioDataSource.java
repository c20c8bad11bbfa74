/*
 * Wraps the app's SQLite database around two kinds of record: version rows keyed by a VersionType,
 * and favorite songs. Callers create it, call open to get a writable database, use the query and
 * change methods, then call close. Every method other than the constructor and close relies on the
 * database field that open sets. Each record kind has a ContentValues builder and a cursor reader
 * that map between model objects and the column names defined in RadioSQLiteHelper.
 */
package org.sysalio.radioapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Date;
import java.util.ArrayList;

import org.sysalio.radioapp.enums.VersionType;
import org.sysalio.radioapp.model.Song;

public class RadioDataSource
{
    // Database fields
    private SQLiteDatabase database;
    private RadioSQLiteHelper dbHelper;

    public RadioDataSource(Context context)
    {
        dbHelper = new RadioSQLiteHelper(context);
    }

    public void open() throws SQLException
    {
        database = dbHelper.getWritableDatabase();
    }

    public void close()
    {
        dbHelper.close();
    }

    public Version getVersion(VersionType type)
    {
        // The row id is the enum's ordinal, so reordering VersionType would point each type at
        // another row. At most one row matches because _id is the primary key. The loop keeps the
        // last row read, and version stays null when none exists.
        Cursor cursor = database.query(RadioSQLiteHelper.TABLE_VERSIONS,
                RadioSQLiteHelper.VERSIONS_COLUMNS, RadioSQLiteHelper.COLUMN_ID + " = " + Integer.toString(type.ordinal()), null,
                null, null, null);
        cursor.moveToFirst();
        Version version = null;
        while (!cursor.isAfterLast())
        {
            version = cursorToVersion(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return version;
    }

    public void insertVersion(final VersionType type, final String value)
    {
        ContentValues values = versionContentValues(type, value);
        
        // The ordinal is the primary key, so inserting a type that already has a row fails and
        // keeps the old value. updateVersion is the way to change a stored value.
        database.insert(RadioSQLiteHelper.TABLE_VERSIONS, null, values);
    }
    
    public void updateVersion(final VersionType type, final String value)
    {
        ContentValues values = versionContentValues(type, value);
        
        // Changes nothing if the type has no row yet.
        database.update(RadioSQLiteHelper.TABLE_VERSIONS, values, RadioSQLiteHelper.COLUMN_ID + " = " + Integer.toString(type.ordinal()), null);
    }
    
    //Doesn't do any harm if there is no such row.
    public void deleteVersion(final VersionType type) {
        database.delete(RadioSQLiteHelper.TABLE_VERSIONS,
                RadioSQLiteHelper.COLUMN_ID + " = ?", new String[] {Integer.toString(type.ordinal())});
    }
    
    private ContentValues versionContentValues(VersionType type, String value) {
        ContentValues values = new ContentValues();
        values.put(RadioSQLiteHelper.COLUMN_ID, type.ordinal());
        values.put(RadioSQLiteHelper.VERSIONS_COLUMN_VALUE, value);
        return values;
    }

    private Version cursorToVersion(Cursor cursor)
    {
        Version version = new Version();
        version.setId(cursor.getInt(cursor.getColumnIndex(RadioSQLiteHelper.COLUMN_ID)));
        version.setValue(cursor.getString(cursor.getColumnIndex(RadioSQLiteHelper.VERSIONS_COLUMN_VALUE)));
        return version;
    }

    public ArrayList<Song> getAllFavorites()
    {
        Cursor cursor = database.query(RadioSQLiteHelper.TABLE_FAVORITES,
                RadioSQLiteHelper.FAVORITES_COLUMNS, null, null, null, null, null);
        cursor.moveToFirst();
        ArrayList<Song> favorites = new ArrayList<Song>();
        
        while (!cursor.isAfterLast())
        {
            Song favorite = cursorToFavorite(cursor);
            favorites.add(favorite);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        return favorites;
    }

    public void insertFavorite(Song song)
    {
        ContentValues values = favoriteContentValues(song);
        
        // The table replaces rows on a clash of artist and title, so saving a song that is already
        // stored overwrites that row instead of failing.
        database.insert(RadioSQLiteHelper.TABLE_FAVORITES, null,
                values);
    }

    public void deleteFavorite(Song song)
    {
        // Rows are matched by the favorite id, not by artist and title.
        database.delete(RadioSQLiteHelper.TABLE_FAVORITES,
                RadioSQLiteHelper.COLUMN_ID + " = ?", new String[] {song.getFavoriteId()});
    }
    
    public void deleteAllFavorites() {
        // A null where clause removes every row.
        database.delete(RadioSQLiteHelper.TABLE_FAVORITES,
                null, null);
    }
    
    private ContentValues favoriteContentValues(Song song) {
        ContentValues values = new ContentValues();
        
        // Both ids must be numeric strings, because parseInt throws NumberFormatException
        // otherwise.
        values.put(RadioSQLiteHelper.COLUMN_ID, Integer.parseInt(song.getFavoriteId()));
        values.put(RadioSQLiteHelper.FAVORITES_COLUMN_SONG_ID, Integer.parseInt(song.getSongId()));
        values.put(RadioSQLiteHelper.FAVORITES_COLUMN_IMAGE, song.getImageUrl());
        values.put(RadioSQLiteHelper.FAVORITES_COLUMN_ARTIST, song.getArtist());
        values.put(RadioSQLiteHelper.FAVORITES_COLUMN_TITLE, song.getTitle());
        values.put(RadioSQLiteHelper.FAVORITES_COLUMN_LAST_UPDATED, song.getLastUpdatedTime());
        
        return values;
    }
    
    private Song cursorToFavorite(Cursor cursor) {
        int favoriteId = cursor.getInt(cursor.getColumnIndex(RadioSQLiteHelper.COLUMN_ID));
        int songId = cursor.getInt(cursor.getColumnIndex(RadioSQLiteHelper.FAVORITES_COLUMN_SONG_ID));
        String image = cursor.getString(cursor.getColumnIndex(RadioSQLiteHelper.FAVORITES_COLUMN_IMAGE));
        String artist = cursor.getString(cursor.getColumnIndex(RadioSQLiteHelper.FAVORITES_COLUMN_ARTIST));
        String title = cursor.getString(cursor.getColumnIndex(RadioSQLiteHelper.FAVORITES_COLUMN_TITLE));
        // lastUpdated is read back as milliseconds and wrapped in a java.sql.Date.
        Date lastUpdatedTime = new Date(cursor.getLong(cursor.getColumnIndex(RadioSQLiteHelper.FAVORITES_COLUMN_LAST_UPDATED)));
        
        return new Song(artist, title, favoriteId,
            lastUpdatedTime ,songId, image);
    }
    
    /**
     * Stores a push id for the type only when the type has no row yet. An existing row is deleted
     * when remove is set and otherwise kept, so a stored id is never overwritten. For example,
     * with no row a pushId of 7 stores "7", and a later call with 9 and remove false still keeps
     * "7".
     */
    public void saveNotReceivedNotificationCallState(final VersionType type, final int pushId, final boolean remove) {
        Version pushNotId = getVersion(type);
        if (pushNotId == null) {
            insertVersion(type, Integer.toString(pushId));
        }
        else {
            if (remove) {
                deleteVersion(type);
            }
        }
    }
}
