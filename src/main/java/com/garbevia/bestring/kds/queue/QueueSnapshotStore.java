package com.garbevia.bestring.kds.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The last queue the tablet rendered, kept on disk so a restarted display can draw it before the
 * first poll, together with the time it was fetched.
 */
public class QueueSnapshotStore extends SQLiteOpenHelper {

    private static final String NAME = "kds_queue.db";
    /**
     * Raising this drops both tables through onUpgrade, so the screen has no snapshot until the
     * next save.
     */
    private static final int VERSION = 2;
    private static final String TABLE = "queue_order";
    private static final String META = "queue_meta";

    public QueueSnapshotStore(Context context) {
        // The application context keeps the helper from holding an activity alive.
        super(context.getApplicationContext(), NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Line items are not stored in the snapshot.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "orderId TEXT PRIMARY KEY,"
                + "pickupCode TEXT,"
                + "guestName TEXT,"
                + "fulfillmentStatus INTEGER NOT NULL,"
                + "placedAtMs INTEGER NOT NULL,"
                + "destinationName TEXT)");
        db.execSQL("CREATE TABLE " + META + " (k TEXT PRIMARY KEY, v INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The snapshot is only a cache; it is dropped rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + META);
        onCreate(db);
    }

    /** Replaces the snapshot with {@code orders} and records {@code fetchedAtMs}. */
    public void save(List<QueueOrder> orders, long fetchedAtMs) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and inserts share one transaction, so readers never see a half-written
            // snapshot. An exception skips setTransactionSuccessful and rolls the whole save back.
            db.delete(TABLE, null, null);
            for (QueueOrder o : orders) {
                ContentValues v = new ContentValues();
                v.put("orderId", o.getOrderId());
                v.put("pickupCode", o.getPickupCode());
                v.put("guestName", o.getGuestName());
                v.put("fulfillmentStatus", o.getFulfillmentStatus());
                v.put("placedAtMs", o.getPlacedAtMs());
                v.put("destinationName", o.getDestinationName());
                // insert reports failure as -1 rather than throwing, so a second order with the
                // same id is silently not saved.
                db.insert(TABLE, null, v);
            }
            ContentValues meta = new ContentValues();
            meta.put("k", "fetchedAtMs");
            meta.put("v", fetchedAtMs);
            // REPLACE keeps a single fetchedAtMs row however often save runs.
            db.insertWithOnConflict(META, null, meta, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<QueueOrder> load() {
        List<QueueOrder> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE,
                new String[]{"orderId", "pickupCode", "guestName", "fulfillmentStatus", "placedAtMs",
                        "destinationName"}, null, null, null, null, "placedAtMs ASC")) {
            while (c.moveToNext()) {
                // Loaded orders carry no items, history or timings, so those defaults apply until
                // the next fetch.
                out.add(new QueueOrder(c.getString(0), c.getString(1), c.getString(2),
                        c.getInt(3), c.getLong(4))
                        // A null destination is stored on the order as "".
                        .withDestination(c.isNull(5) ? null : c.getString(5)));
            }
        }
        return out;
    }

    /**
     * When the snapshot was fetched, epoch ms; {@code 0} when nothing has been saved.
     */
    public long loadFetchedAtMs() {
        try (Cursor c = getReadableDatabase().query(META, new String[]{"v"}, "k = ?",
                new String[]{"fetchedAtMs"}, null, null, null)) {
            // 0 means never saved, which QueueStore.restore treats as nothing to restore.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }
}
