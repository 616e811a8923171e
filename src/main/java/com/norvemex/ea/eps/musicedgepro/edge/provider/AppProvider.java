package com.norvemex.ea.eps.musicedgepro.edge.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

/**
 * AppProvider is used to share internal data
 * withing all the classes of this Add-on.
 * As ContentProvider are work as global so every class can
 * store and read the data of this Add-on.
 */

public class AppProvider extends ContentProvider {

    public static SQLiteDatabase database;


    /*
     * ContentProvider uses Content Uri to identify data on device.
     * This Uri is made up of authority and optional path that points
     * to subspace of data. In AppProvider this shortcut database
     * is used to share data all over Add-on.
     */

    static final String authority = "com.norvemex.ea.eps.musicedgepro.edge.provider.AppProvider";
    static final String baseUri = "content://" + authority + "/cte";
    public static final Uri contentUri = Uri.parse(baseUri);

    private static HashMap<String, String> projectionMap;

    /*
     * UriMatcher used to match against the incoming Uri
     * pattern match against the incoming Uri.
     * Patterns are added via 'addURI' method.
     */

    static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(
                UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "cte", 1);
        uriMatcher.addURI(authority, "cte/*", 1);
    }

    /**
     * delete() method is used to delete shortcut data
     */

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case 1:
                count = database.delete("shortcut", selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }


    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {

            // Get set of rows as type
            case 1:
                return "vnd.android.cursor.dir/cte";

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * insert() method is used to insert or update shortcut data
     */

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int n = SqlUpserter.insertOrUpdate(database, "shortcut",
                "MODULE = ? AND KEY = ?"
                , new String[]{values.getAsString("MODULE"),
                        values.getAsString("KEY")}, values, null);
        if (n >= 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        } else if (n == -1) {
            Log.d("Uri insert ", "Couldn't update or insert data. Uri: " + uri);
            return null;
        } else if (n == -2) {
            Log.d("Uri insert ", "Data is already inserted, no need to insert here");
            return null;
        } else {
            Log.d("Uri insert ", "unknown SQLite error");
            return null;
        }
    }

    /**
     * onCreate() method is used to initialize database at first time to handle
     * all the upcoming operations in this instance of AppProvider
     */

    @Override
    public boolean onCreate() {
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());

        // Create a write able database which will trigger its
        // creation if it doesn't already exist.
        database = dbHelper.getWritableDatabase();
        return (database == null) ? false : true;
    }

    /**
     * query() method is used to query shortcut data
     */

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("shortcut");

        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setProjectionMap(projectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (sortOrder == null || sortOrder.isEmpty()) {
            /**
             * By default sort on keys
             */
            sortOrder = "KEY";
        }

        Cursor c = qb.query(database, projection, selection, selectionArgs,
                null, null, sortOrder);

        /**
         * register to watch a content URI for changes
         */
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case 1:
                count = database.update("shortcut", values,
                        selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        final static String DB_NAME = "tldb";
        final static int DB_VERSION = 1;

        /**
         * DbHelper Constructor
         * @param context A context
         */
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String createQuery = " CREATE TABLE shortcut (ID INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT NOT NULL, VALUE TEXT,MODULE TEXT);";

            db.execSQL(createQuery);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS shortcut");
            onCreate(db);
        }
    }
}
