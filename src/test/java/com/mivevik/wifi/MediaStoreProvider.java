/*
 * Stands in for the media store in tests. add stores rows in the static ROWS map under their
 * collection URI and under their own item URI, and query answers any URI from the rows found
 * there. ROWS outlives a single test, so it must be cleared between tests, as PickTest does in
 * setUp. The write methods change nothing.
 */
package com.mivevik.wifi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's media store as the tests fill it: rows of column values per content URI, and one
 * row per item URI (the collection URI plus "/" and its _id).
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * An item entry holds the same row map object as its collection list, so each row appears once
     * under each URI.
     */
    static final Map<Uri, List<Map<String, Object>>> ROWS = new HashMap<>();

    /**
     * Takes alternating column names and values, so an even count is expected; for example (uri,
     * "_id", 9, "_data", path) stores a two-column row and returns uri plus "/9".
     */
    static Uri add(Uri collection, Object... columnsAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        List<Map<String, Object>> rows = ROWS.get(collection);
        if (rows == null) {
            ROWS.put(collection, rows = new ArrayList<>());
        }
        rows.add(row);
        // The _id is turned into text with String.valueOf; a second row with the same _id stays in
        // the collection list, but the item URI then points at the newer row.
        Uri item = Uri.withAppendedPath(collection, String.valueOf(row.get("_id")));
        ROWS.put(item, java.util.Collections.singletonList(row));
        return item;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<Map<String, Object>> rows = ROWS.get(uri);
        for (Map<String, Object> row : rows == null ? new ArrayList<Map<String, Object>>() : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
