/*
 * Stores pending writes as rows in one SQLite table and always treats the row with the lowest id
 * as the head. enqueue appends a row, peekAll reads every row oldest first, and removeFirst and
 * recordAttemptOnFirst both use the FIRST subquery to act on the head only. Each method is
 * synchronized on the helper, so no two calls on one instance run at once. A new row always lands
 * at the tail, so an enqueue between a peek and a removeFirst leaves the head unchanged.
 */
package com.garbevia.bestring.kds.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The outbox on disk, so taps not yet sent survive a restart. Rows leave in insertion order (the
 * autoincrement id), and the attempts are counted in the row.
 */
public class SqliteOutboxStore extends SQLiteOpenHelper implements OutboxStore {

    private static final String NAME = "kds_outbox.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file, and a higher
     * value here makes it call onUpgrade on the next open.
     */
    private static final int VERSION = 1;
    private static final String TABLE = "pending_write";
    /** The oldest row; every head operation goes through this. */
    private static final String FIRST = "id = (SELECT MIN(id) FROM " + TABLE + ")";

    public SqliteOutboxStore(Context context) {
        // The application context keeps the helper from holding an activity alive.
        super(context.getApplicationContext(), NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "orderId TEXT NOT NULL,"
                + "toStatus INTEGER NOT NULL,"
                + "userId INTEGER NOT NULL,"
                + "queuedAtMs INTEGER NOT NULL,"
                + "attempts INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version so far.
    }

    @Override
    public synchronized void enqueue(PendingWrite write) {
        ContentValues v = new ContentValues();
        v.put("orderId", write.getOrderId());
        v.put("toStatus", write.getToStatus());
        v.put("userId", write.getUserId());
        v.put("queuedAtMs", write.getQueuedAtMs());
        // The write's own count is stored, so a write put back with attempts already counted keeps
        // them rather than taking the column default of 0.
        v.put("attempts", write.getAttempts());
        getWritableDatabase().insert(TABLE, null, v);
    }

    @Override
    public synchronized int size() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    @Override
    public synchronized List<PendingWrite> peekAll() {
        List<PendingWrite> out = new ArrayList<>();
        // The projection order fixes the column indexes read below: 0 orderId, 1 toStatus, 2
        // userId, 3 queuedAtMs, 4 attempts, which is also the order of PendingWrite's constructor
        // arguments.
        try (Cursor c = getReadableDatabase().query(TABLE,
                new String[]{"orderId", "toStatus", "userId", "queuedAtMs", "attempts"},
                null, null, null, null, "id ASC")) {
            while (c.moveToNext()) {
                out.add(new PendingWrite(c.getString(0), c.getInt(1), c.getLong(2), c.getLong(3),
                        c.getInt(4)));
            }
        }
        return out;
    }

    @Override
    public synchronized void removeFirst() {
        getWritableDatabase().delete(TABLE, FIRST, null);
    }

    @Override
    public synchronized void recordAttemptOnFirst() {
        getWritableDatabase().execSQL("UPDATE " + TABLE + " SET attempts = attempts + 1 WHERE " + FIRST);
    }
}
