/*
 * Walks the real SignInActivity under Robolectric through company, event, clerk and location entry
 * against a VendorServer on port 8765, then checks that the queue screen opens, the session and
 * tablet binding are stored, and crash-report keys are set and reset. The presenter answers off
 * the main thread, so each step after a submit waits in await, which idles the main looper until
 * the screen shows the expected state. A second activity built at the end shows the stored binding
 * makes the screen open at the clerk step.
 */
package com.garbevia.bestring.kds.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.ui.QueueActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.VendorServer;

/**
 * The sign-in screen walked from company to the queue opening, against the stand-in server on the
 * port the build's API url names (Harbor Eats; Priya Shah may work at the Grill Tent and the Taco
 * Cart).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInWalkTest {

    private VendorServer server;

    @Before public void startServer() throws Exception {
        // Unlike the other tests this cannot use port 0, since nothing here hands the server's
        // address to the activity.
        server = VendorServer.start(8765, new File("stubs/data/vendor.json"));
    }

    @After public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; the presenter answers from its own thread. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // A 15-second limit; the assertion then fails the test with "timed out" instead of letting
        // it hang.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The sleep gives the background thread time to finish, and idle runs whatever it
            // posted to the main looper; without the idle, a result posted there would never reach
            // the views.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The screen reuses the same two fields for each step: company name and password, then clerk
     * name and PIN.
     */
    private static void submit(SignInActivity activity, String first, String second) {
        ((EditText) activity.findViewById(R.id.field1)).setText(first);
        ((EditText) activity.findViewById(R.id.field2)).setText(second);
        activity.findViewById(R.id.submit).performClick();
    }

    @Test
    public void walksFromCompanyToTheQueueAndABoundTabletReopensAtTheClerkStep() throws Exception {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        TextView error = activity.findViewById(R.id.error);
        LinearLayout choices = activity.findViewById(R.id.choices);
        TextView label1 = activity.findViewById(R.id.label1);
        assertEquals(activity.getString(R.string.kds_label_company), label1.getText().toString());

        // An empty password is caught on the screen; nothing is sent.
        submit(activity, "Harbor Eats", "");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.kds_err_company), error.getText().toString());
        // The empty password is refused on screen, and no sign-in request reaches the server log.
        assertEquals(0, server.requests().stream().filter(r -> r.contains("/v1/signin")).count());

        submit(activity, "Harbor Eats", "not-it");
        // Waits for submit to be enabled again, taken here as the sign the server's answer has
        // been applied.
        await(() -> activity.findViewById(R.id.submit).isEnabled());
        assertEquals(activity.getString(R.string.kds_err_company), error.getText().toString());

        submit(activity, "Harbor Eats", "harbor-pass");
        await(() -> choices.getVisibility() == View.VISIBLE);
        assertEquals(2, choices.getChildCount());
        assertEquals("Harbor Days",
                ((TextView) choices.getChildAt(0).findViewById(R.id.rowName)).getText().toString());
        // Tapping an event row switches the label at once, with no wait, since picking an event
        // needs no server answer.
        choices.getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.kds_label_clerk), label1.getText().toString());

        submit(activity, "Priya Shah", "2580");
        await(() -> choices.getVisibility() == View.VISIBLE);
        // Two locations are listed, matching the two places this clerk may work.
        assertEquals(2, choices.getChildCount());
        assertEquals("Grill Tent",
                ((TextView) choices.getChildAt(0).findViewById(R.id.rowName)).getText().toString());
        choices.getChildAt(0).performClick();

        // Enrolment runs on its own thread, then the queue opens.
        Intent[] next = new Intent[1];
        // getNextStartedActivity hands out each started intent once, so the loop stores it in the
        // array for the assertions below; the array lets the lambda write it.
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(QueueActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("Priya Shah", SessionHolder.get().getClerkName());
        // Enrolment left the stored credentials bound to this tablet.
        assertTrue(VendorApiHolder.credentials(activity).isBound());

        // The keys carry the signed-in ids: company 501, location 3101, clerk 9003, and the device
        // id as the asset.
        Map<String, String> keys = FirebaseCrashlytics.getInstance().getCustomKeys();
        assertEquals("501", keys.get("company_id"));
        assertEquals("3101", keys.get("location_id"));
        assertEquals("9003", keys.get("clerk_id"));
        assertEquals(VendorApiHolder.deviceId(activity), keys.get("asset_id"));
        // After the session is cleared, the clerk and asset keys read "none".
        SessionHolder.clear();
        assertEquals("none", keys.get("clerk_id"));
        assertEquals("none", keys.get("asset_id"));

        // A restart of the bound tablet opens at the clerk step with its company and event.
        SignInActivity again = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertEquals(again.getString(R.string.kds_label_clerk),
                ((TextView) again.findViewById(R.id.label1)).getText().toString());
        assertEquals(again.getString(R.string.kds_dot_sep, "Harbor Eats", "Harbor Days"),
                ((TextView) again.findViewById(R.id.bound)).getText().toString());
    }
}
