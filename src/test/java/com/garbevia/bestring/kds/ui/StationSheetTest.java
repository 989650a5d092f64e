/*
 * Drives the station sheet through a refused manager code, a close and a reopen, checking the held
 * station status after each step against a VendorServer started for each test on the port
 * HelpSheetTest.settingsPort() gives and loaded from the vendor.json data file. setUp enrols the
 * device, installs a signed-in session and clears the held station before building a bare
 * activity. tearDown clears both holders and stops the server. The test uses openAndApprove to
 * open a sheet and reach the code entry, submit to send a code, and await to poll for results.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.station.StationState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.VendorServer;

/**
 * Closing and reopening the station from its sheet, with the manager code, against the stand-in on
 * the address the qatest settings give (Grill Tent, manager code 2468).
 */
@RunWith(RobolectricTestRunner.class)
public class StationSheetTest {

    private VendorServer server;
    private Activity activity;
    /**
     * Counts calls of the callback each opened sheet receives, so it reaches 1 after the close and
     * 2 after the reopen.
     */
    private int changes;

    @Before
    public void setUp() throws Exception {
        server = VendorServer.start(HelpSheetTest.settingsPort(), new File("stubs/data/vendor.json"));
        Application app = RuntimeEnvironment.getApplication();
        VendorApiHolder.get(app).enrol(501L, 3101L, 9001L, VendorApiHolder.deviceId(app));
        SessionHolder.set(new Session(501L, "Harbor Eats", 7001L, "Harbor Days", "3101", "Grill Tent",
                "9001", "Dana Ortiz", true));
        // StationHolder is static, so it is cleared here so that no status carries over from an
        // earlier test.
        StationHolder.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Both holders are static and would otherwise carry this session and status into other
        // test classes.
        SessionHolder.clear();
        StationHolder.clear();
        // Stopping the server frees the port, so the next setUp can bind it again.
        server.stop();
    }

    @Test
    public void aWrongCodeSaysSoAndTheRightOneClosesThenReopens() throws Exception {
        // With no status held, the first sheet must offer closing.
        Dialog sheet = openAndApprove(R.string.kds_station_close);
        TextView message = sheet.findViewById(R.id.approveMessage);
        submit(sheet, "1111");
        String refused = activity.getString(R.string.kds_station_refused);
        // The refusal text appears only after the answer is handled, so the test polls; a refused
        // code leaves the station open and the same sheet showing, ready for the next code.
        await(() -> refused.contentEquals(message.getText()));
        assertEquals(StationState.Status.OPEN, StationHolder.get().getStatus());

        submit(sheet, "2468");
        // The success is awaited through the callback count, which the sheet bumps once per
        // change.
        await(() -> changes == 1);
        assertEquals(StationState.Status.CLOSED_AT_STATION, StationHolder.get().getStatus());
        // A successful change also dismisses the sheet.
        assertTrue(!sheet.isShowing());

        // A new sheet is needed, and with the station now closed it must offer reopening.
        submit(openAndApprove(R.string.kds_station_reopen), "2468");
        await(() -> changes == 2);
        assertEquals(StationState.Status.OPEN, StationHolder.get().getStatus());
    }

    /** Opens the sheet, checks the action it offers, and goes through the question to the code. */
    private Dialog openAndApprove(int actionText) {
        // The callback increments the shared counter that the test waits on.
        StationSheet.show(activity, new QueueStore(), () -> changes++);
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView action = sheet.findViewById(R.id.stationAction);
        assertEquals(activity.getString(actionText), action.getText().toString());
        action.performClick();
        // Answers the confirmation question, which leaves the code entry showing.
        sheet.findViewById(R.id.askConfirm).performClick();
        return sheet;
    }

    private static void submit(Dialog sheet, String code) {
        ((EditText) sheet.findViewById(R.id.approveCode)).setText(code);
        sheet.findViewById(R.id.approveGo).performClick();
    }

    /**
     * Fails with "timed out" if the condition is still false after 10 seconds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Running the main looper's queued tasks lets posted results reach the views.
            shadowOf(Looper.getMainLooper()).idle();
            // The 20 ms pause gives other threads time to answer, so a full wait is at most about
            // 500 passes.
            Thread.sleep(20L);
        }
    }
}
