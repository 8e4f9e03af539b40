package com.nordeno.android.sdk.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.nordeno.android.sdk.api.model.APIResponse;

import java.lang.reflect.Type;

/**
 *
 * DBHelper for API response caching
 *
 */
public class DBHelper {

    private static final String DB_NAME = "sdkDatabase";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "cache";
    private static final String COLUMN_DATA = "cacheData";
    private static final String COLUMN_DATE = "cacheDate";
    private static final String COLUMN_KEY = "cacheKey";

    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("+
                    COLUMN_KEY + " TEXT PRIMARY KEY, "+
                    COLUMN_DATA + " TEXT, "+
                    COLUMN_DATE + " LONG)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    private final Gson gson = new Gson();

    private SQLiteDatabase db = null;

    /**
     * Constructor
     *
     * @param context Application context
     */
    public DBHelper(Context context) {
        SQLiteOpenHelper helper = new DatabaseHelper(context);
        db = helper.getWritableDatabase();
        purgeCache();
    }

    /**
     * Remember to call this on shutdown
     */
    public void close() {
        db.close();
        db = null;
    }

    /**
     * Insert data in a different Thread
     *
     * @param key The data key
     * @param response The data for saving
     */
    public void insertDelayed(final String key, final APIResponse response) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    insert(key,response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Insert data
     *
     * @param key The data key
     * @param response The data for saving
     */
    public void insert(String key, APIResponse response) {

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_KEY, key);
        cv.put(COLUMN_DATA, gson.toJson(response));
        cv.put(COLUMN_DATE, System.currentTimeMillis());
        int rows = db.update(TABLE_NAME, cv, COLUMN_KEY + "=?",new String[] { key });
        if(rows == 0)
            db.insertWithOnConflict(TABLE_NAME, COLUMN_KEY, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Delete a cache entry
     *
     * @param key The key for the cache entry
     */
    public void delete(String key) {
        db.delete(TABLE_NAME, COLUMN_KEY + "=?", new String[] { key });
    }

    /**
     * Clear all data from the cache table
     */
    public void clearCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    db.delete(TABLE_NAME, null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Invalidate a cache entry
     *
     * @param cacheKey The key for the cache entry
     */
    public void invalidate(String cacheKey) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_DATE, 0L);
        try {
            db.update(TABLE_NAME, cv, COLUMN_KEY + "=?", new String[]{cacheKey});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Invalidate old cache entries
     */
    public void purgeCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_DATE, 0L);

                long yesterday = System.currentTimeMillis() - (1000 * 60 * 60 * 24);
                try {
                    db.update(TABLE_NAME, cv, COLUMN_DATE + "<? AND "+COLUMN_DATE+"!=0", new String[] { String.valueOf(yesterday) });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * returns a cached object of a type with a given key, if it exists
     *
     * @param cacheKey The key for the cache entry
     * @param type The returned type
     * @param TTL Time to Live for the cache entry
     * @return The cached response, or null
     */
    public <T extends APIResponse> T getData(final String cacheKey, final Type type, final long TTL) {

        Cursor c = db.query(TABLE_NAME, new String[]{COLUMN_KEY, COLUMN_DATA, COLUMN_DATE}, COLUMN_KEY + "=?",
                new String[]{cacheKey}, null, null, null);

        T response = null;
        if (c.moveToFirst()) {
            try {
                String data = c.getString(c.getColumnIndex(COLUMN_DATA));
                long date = c.getLong(c.getColumnIndex(COLUMN_DATE));
                response = gson.fromJson(data, type);
                int seconds = DateHelper.diffSeconds(date);
                response.setCache(true);
                if (seconds > TTL) {
                    invalidate(cacheKey);
                    response.setNeedsUpdate(true);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                response = null;
            }

        }
        c.close();
        return response;
    }
}
