/*
 * Keeps reading bookmarks in one SQLite table and returns them as cursors for list views. A caller
 * constructs it with a Context and must call open() first, because open builds the helper and the
 * writable database that createBookmark, deleteRow and both fetch methods use through mDb; close()
 * then releases it. Each row holds a book path, a position, a percentage, a text hint and a user
 * hint beside an autoincrement _id. Both fetch methods sort by book path descending and return the
 * cursor already moved to its first row.
 */
package net.drasalin.ebookspeaker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class BookmarkDbAdapter {

    public static final String KEY_BOOKPATH = "bookpath";
    public static final String KEY_BOOKPOS = "bookpos";
    public static final String KEY_BOOKPERC = "bookperc";
    public static final String KEY_TEXTHINT = "texthint";
    public static final String KEY_USERHINT = "userhint";
    /**
     * Android cursor adapters need a column named _id to identify rows, which is why this key is
     * spelled this way and appears in every projection.
     */
    public static final String KEY_ROWID = "_id";

    private static final String TAG = "CountriesDbAdapter";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_NAME = "Book";
    private static final String SQLITE_TABLE = "Mark";
    private static final int DATABASE_VERSION = 1;

    private final Context mCtx;

    /**
     * The data columns have no declared type, so SQLite keeps each value with the type it was
     * stored as: an integer for the position, text for the formatted percentage. IF NOT EXISTS
     * makes a repeated run harmless.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE if not exists " + SQLITE_TABLE + " (" +
                    KEY_ROWID + " integer PRIMARY KEY autoincrement," + // 외부에서 안 넣어주는 모양
                    KEY_BOOKPATH + "," +
                    KEY_BOOKPOS + "," +
                    KEY_BOOKPERC + "," +
                    KEY_TEXTHINT + "," +
                    KEY_USERHINT + ")";


    /**
     * SQLiteOpenHelper calls onCreate when the database has no schema yet, and onUpgrade when the
     * stored version is lower than DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops all old data
            db.execSQL("DROP TABLE IF EXISTS " + SQLITE_TABLE);
            // The table must be recreated after the drop, or every later insert and query would
            // fail on a missing table.
            onCreate(db);
        }
    }

    public BookmarkDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * getWritableDatabase creates or upgrades the file on first use; returning this lets a caller
     * write new BookmarkDbAdapter(ctx).open().
     */
    public BookmarkDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Returns the new row id from insert, or -1 when the insert fails.
     */
    public long createBookmark(String bookpath, int bookpos, double bookpercent, String texthint, String userhint) {
        // Stored as text rounded to two decimals, with a dot in every locale. For example, 37.456
        // becomes "37.46".
        // BookmarkList reads it back with getDouble.
        String perc = String.format(Locale.US, "%.2f", bookpercent);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BOOKPATH, bookpath);
        initialValues.put(KEY_BOOKPOS, bookpos);
        initialValues.put(KEY_BOOKPERC, perc);
        initialValues.put(KEY_TEXTHINT, texthint);
        initialValues.put(KEY_USERHINT, userhint);

        return mDb.insert(SQLITE_TABLE, null, initialValues);
    }

    public void deleteRow(long rowId) {
        String where = KEY_ROWID + "=?";
        String[] whereArgs = {String.valueOf(rowId)};
        mDb.delete(SQLITE_TABLE, where, whereArgs);
    }

    /**
     * A null or empty filter returns every row, the same as fetchAllBookmark; otherwise the text
     * is wrapped in % and matched with LIKE against both the path and the text hint, so typing
     * note matches /books/Notes.txt because SQLite LIKE ignores ASCII case.
     */
    public Cursor fetchBookmarkByName(String inputText) throws SQLException {
        Cursor mCursor = null;
        if (inputText == null || inputText.length() == 0) {
            mCursor = mDb.query(SQLITE_TABLE, new String[]{KEY_ROWID,
                            KEY_BOOKPATH, KEY_BOOKPOS, KEY_BOOKPERC, KEY_TEXTHINT, KEY_USERHINT},
                    null, null, null, null, KEY_BOOKPATH + " DESC");
        } else {
            final String Qurey = KEY_BOOKPATH + " like ? OR " + KEY_TEXTHINT + " like ?";
            final String[] QParam = new String[]{"%" + inputText + "%", "%" + inputText + "%"};
            mCursor = mDb.query(true, SQLITE_TABLE, new String[]{KEY_ROWID,
                            KEY_BOOKPATH, KEY_BOOKPOS, KEY_BOOKPERC, KEY_TEXTHINT, KEY_USERHINT},
                    Qurey, QParam, null, null, KEY_BOOKPATH + " DESC", null);
        }
        // On an empty result moveToFirst returns false and leaves the cursor before its first row,
        // so callers must check the row count before reading.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    public Cursor fetchAllBookmark() {

        Cursor mCursor = mDb.query(SQLITE_TABLE, new String[]{KEY_ROWID,
                        KEY_BOOKPATH, KEY_BOOKPOS, KEY_BOOKPERC, KEY_TEXTHINT, KEY_USERHINT},
                null, null, null, null, KEY_BOOKPATH + " DESC");

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }


}
