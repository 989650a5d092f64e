package com.garbevia.bestring.kds.queue;

import android.content.Context;

import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.Telemetry;
import com.garbevia.bestring.kds.ui.QueueActivity;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Where the rest of the app reaches the state write path.
 *
 * <p>There is one handler for the whole process, here, and QueueActivity comes and goes on it. The
 * outbox is backed by SQLite, so queued writes survive a restart.
 */
public final class Writes {

    private static final String SEND_THREAD_NAME = "KdsSend";
    private static final String WRITE_THREAD_NAME = "KdsWrite";

    private static StateTapHandler handler;
    private static PickupHandler pickups;
    /**
     * This is volatile because it is read on the send thread without the lock.
     */
    private static volatile Listener listener;
    private static ExecutorService writeThread;
    // Separate from writeThread on purpose: this is the thread that sends, and the one drainBlocking waits on.
    private static ExecutorService sendThread;

    private Writes() {}

    /**
     * Somebody that wants to know when the outbox changed and the queue should be redrawn. There is only
     * one because the queue is the only screen that cares.
     */
    public interface Listener {
        void onLocalChange();
    }

    public static synchronized void setListener(Listener value) {
        listener = value;
    }

    public static synchronized StateTapHandler taps(Context context) {
        ensure(context);
        return handler;
    }

    public static synchronized PickupHandler pickups(Context context) {
        ensure(context);
        return pickups;
    }

    /**
     * Runs the task on the single write thread.
     */
    public static synchronized void onWriteThread(Runnable runnable) {
        // There is one thread, so tasks run one at a time in the order given, apart from sends.
        writeThread().execute(runnable);
    }

    private static synchronized ExecutorService writeThread() {
        if (writeThread == null) {
            writeThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, WRITE_THREAD_NAME);
                }
            });
        }
        return writeThread;
    }

    private static synchronized ExecutorService sendThread() {
        if (sendThread == null) {
            sendThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, SEND_THREAD_NAME);
                }
            });
        }
        return sendThread;
    }

    /**
     * Finish sending what is queued before returning. Anyone who might not be coming back (logging out)
     * has to wait for this, or what the merchant tapped just before disappears.
     *
     * <p>On the send thread itself it flushes inline, since waiting on its own queue would never return.
     */
    public static void drainBlocking(Context context) {
        final StateTapHandler taps = taps(context);
        if (taps.pendingCount() == 0) {
            return;
        }
        // It recognises the send thread only by its name. Waiting on its own single thread from
        // inside it would block forever.
        if (SEND_THREAD_NAME.equals(Thread.currentThread().getName())) {
            taps.flush();
            return;
        }
        // The single send thread runs tasks in order, so this flush starts only after every drain
        // request already queued has run.
        final Future<?> running = sendThread().submit(new Runnable() {
            @Override
            public void run() {
                taps.flush();
            }
        });
        try {
            // Returning means one flush finished, not that the outbox is empty. It stops at the
            // first failed send.
            running.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting, so writes may still be
            // unsent.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // flush() swallows failed sends itself; this is an unchecked failure inside it.
            KdsLog.warn("writes", "drain did not finish", e.getCause());
        }
    }

    public static int pendingCount(Context context) {
        return taps(context).pendingCount();
    }

    /**
     * Not synchronized itself; it relies on its callers holding the Writes lock, so only one
     * handler is ever built.
     */
    private static void ensure(Context context) {
        if (handler != null) {
            return;
        }
        // Uses the application context, since the handler outlives any one activity.
        final Context app = context.getApplicationContext();
        final QueueStore store = QueueActivity.QueueHolder.store();
        handler = new StateTapHandler(store, new StateTapHandler.WriteSender() {
            @Override
            public void send(PendingWrite write) throws IOException {
                VendorApiHolder.get(app).advance(write.getOrderId(), write.getToStatus(), write.getUserId());
            }
        }, new StateTapHandler.Listener() {
            @Override
            public void onLocalChange() {
                // Read once, so a setListener(null) between the check and the call cannot fail
                // here.
                Listener current = Writes.listener;
                if (current != null) {
                    current.onLocalChange();
                }
            }
        }, new SqliteOutboxStore(app), Telemetry.logger());
        // The handler has to exist before its drain can refer to it, so the drain is set afterwards.
        final StateTapHandler taps = handler;
        // Each request queues its own flush. Later ones find the outbox emptied, or stop at the
        // same failing head.
        handler.setDrain(new StateTapHandler.Drain() {
            @Override
            public void request() {
                // Flush on the send thread.
                sendThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        taps.flush();
                    }
                });
            }
        });
        pickups = new PickupHandler(store, new PickupHandler.PickupSender() {
            @Override
            public void markPickedUp(String orderId, long userId) throws IOException {
                // This sends stage 3 straight to the server, past the last stage nextStatus
                // reaches.
                VendorApiHolder.get(app).advance(orderId, QueueOrder.PICKED_UP, userId);
            }
            @Override
            public void undoPickup(String orderId, long userId) throws IOException {
                VendorApiHolder.get(app).undoPickup(orderId, userId);
            }
        }, Telemetry.logger(), handler);
        // Rows left from an earlier run are counted here, but nothing sends them until the next
        // drain request or drainBlocking.
        KdsLog.info("writes", "outbox ready, " + handler.pendingCount() + " write(s) carried over");
    }
}
