/*
 * Runs the sign-in screen end to end on the JVM. A local vendor server is started, or one already
 * running is reused, and the device reports a joined Wi-Fi network on the loopback address. The
 * activity is then driven for a few seconds, and the visible text of its view tree is printed.
 */
package com.garbevia.bestring.kds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbevia.bestring.kds.signin.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.BindException;
import java.util.concurrent.TimeUnit;

import standin.VendorServer;

/**
 * The host's part, for the README's start command: starts the stand-in vendor server from stubs/,
 * joins the device to Wi-Fi, launches SignInActivity under Robolectric, lets it run and prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSignIn {

    @Test
    public void start() throws Exception {
        VendorServer server = null;
        try {
            // Another process may already hold port 8765, which raises BindException; server then
            // stays null and the run talks to that process instead.
            server = VendorServer.start(8765, new File("stubs/data/vendor.json"));
        } catch (BindException e) {
            System.out.println("== the stand-in is already running on 127.0.0.1:8765: using it");
        }
        try {
            // Wi-Fi is joined before the activity is built, so anything it reads during setup
            // already sees a connected network.
            joinWifi();
            SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
            for (int i = 0; i < 3; i++) {
                // The network cycle probes on its own thread in real time; the screen repaints
                // on the main looper.
                Thread.sleep(1000);
                // Each of the three rounds gives the probe thread one real second, then runs two
                // seconds of queued main-looper work: about 3 s real time and 6 s of looper time
                // in all.
                shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            }
            System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
            print(activity.getWindow().getDecorView());
        } finally {
            // Only a server this run started is stopped, so one that was already running outlives
            // the test.
            if (server != null) server.stop();
        }
    }

    /** The device's part: Wi-Fi joined, with this machine as address, gateway and name server. */
    private static void joinWifi() {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setRssi(-55);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = dhcp.gateway = dhcp.dns1 = 0x0100007f; // 127.0.0.1
        dhcp.leaseDuration = 3600;
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The capabilities are tied to the active network, so asking for that network's
        // capabilities reports Wi-Fi transport.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree, so only text a user could see is
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The walk is depth first with children in index order, and each non-empty text gets
            // its own line with the same two-space indent whatever its depth.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
