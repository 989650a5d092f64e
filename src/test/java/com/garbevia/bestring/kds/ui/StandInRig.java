package com.garbevia.bestring.kds.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApi;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.VendorServer;

/**
 * The order screens' common ground: the stand-in server on 127.0.0.1:8765 with the qatest data,
 * this tablet enrolled at its Grill Tent with Dana Ortiz (admin) signed in, and the board's store
 * holding the first poll, as sign-in and the poll leave them.
 */
public final class StandInRig {

    public final VendorServer server;
    public final Application app;
    public final VendorApi api;
    public final QueueStore store;
    private boolean stopped;

    public StandInRig() throws Exception {
        server = VendorServer.start(8765, new File("stubs/data/vendor.json"));
        app = RuntimeEnvironment.getApplication();
        freshWrites();
        api = VendorApiHolder.get(app);
        api.enrol(501, 3101, 9001, VendorApiHolder.deviceId(app));
        SessionHolder.set(new Session(501, "Harbor Eats", 7001, "Harbor Days",
                "3101", "Grill Tent", "9001", "Dana Ortiz", true));
        store = QueueActivity.QueueHolder.store();
        store.clear();
        store.onFetched(api.fetchQueue(), System.currentTimeMillis());
    }

    /**
     * Writes keeps the Application of the first test that reached it, for the process: each test
     * has its own, so the write path is built afresh against the current one.
     */
    static void freshWrites() throws ReflectiveOperationException {
        for (String name : new String[] {"handler", "pickups"}) {
            Field field = Writes.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        server.stop();
    }

    /** The cloud as the network cycle would record it. */
    static void cloud(IndicatorStatusTable.State state) {
        NetworkMonitor.table().record(IndicatorStatusTable.Indicator.CLOUD, state, "test",
                System.currentTimeMillis(), false);
    }

    DetailActivity detail(String orderId) {
        return open(DetailActivity.class, new Intent(app, DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_ORDER_ID, orderId));
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next screen {@code from} started, opened as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to open, got " + intent);
        }
        return open(type, intent);
    }

    /** Runs the main looper until {@code done} holds: the screens' server calls post back to it. */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for: " + what);
    }

    /** The server's open queue, by code, through the app's own client. */
    List<String> openOnServer() throws IOException {
        List<String> codes = new ArrayList<>();
        for (QueueOrder order : api.fetchQueue()) codes.add(order.getPickupCode());
        return codes;
    }

    boolean onBoard(String orderId) {
        for (QueueOrder order : store.getOrders()) {
            if (order.getOrderId().equals(orderId)) return true;
        }
        return false;
    }

    /** Opens the top bar's find sheet on {@code screen}; its root view. */
    static View openFind(Activity screen) {
        screen.findViewById(R.id.findOrder).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.findKeypad).getRootView();
    }

    /** Types {@code code} on the find sheet's pad. */
    static void type(View sheet, String code) {
        for (char ch : code.toCharArray()) tap(sheet.findViewById(R.id.findKeypad), String.valueOf(ch));
    }

    /** Every visible text under {@code root}, in layout order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The visible view under {@code root} showing exactly {@code text}. */
    static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the visible view showing {@code text}, or the row that holds it. */
    static void tap(View root, String text) {
        View view = withText(root, text);
        if (view == null) throw new AssertionError("nothing shows \"" + text + "\" in " + texts(root));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
