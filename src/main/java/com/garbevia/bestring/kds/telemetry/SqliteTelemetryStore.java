package com.garbevia.bestring.kds.telemetry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The event list on disk, so events wait out a restart until the drain ships them.
 */
public final class SqliteTelemetryStore extends SQLiteOpenHelper implements TelemetryStore {

    private static final String DB_NAME = "kds_telemetry.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "events";

    public SqliteTelemetryStore(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising even after the table has been emptied, so a drain that
        // deletes up to an id it shipped never removes a newer event that reused a lower id.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "action TEXT NOT NULL, "
                + "occurred_at_ms INTEGER NOT NULL, "
                + "detail_json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    @Override
    public void add(EventAction action, long occurredAtMs, String detailJson) {
        ContentValues values = new ContentValues();
        values.put("action", action.name());
        values.put("occurred_at_ms", occurredAtMs);
        values.put("detail_json", detailJson);
        getWritableDatabase().insert(TABLE, null, values);
    }

    @Override
    public int size() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    @Override
    public List<TelemetryEvent> peek(int max) {
        List<TelemetryEvent> out = new ArrayList<TelemetryEvent>();
        try (Cursor c = getReadableDatabase().query(TABLE,
                new String[]{"id", "action", "occurred_at_ms", "detail_json"},
                null, null, null, null, "id ASC", String.valueOf(max))) {
            while (c.moveToNext()) {
                out.add(new TelemetryEvent(c.getLong(0), EventAction.valueOf(c.getString(1)),
                        c.getLong(2), c.isNull(3) ? null : c.getString(3)));
            }
        }
        return out;
    }

    @Override
    public void deleteUpTo(long id) {
        getWritableDatabase().delete(TABLE, "id <= ?", new String[]{String.valueOf(id)});
    }
}
