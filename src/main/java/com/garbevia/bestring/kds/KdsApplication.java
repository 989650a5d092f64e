/*
 * Sets up process-wide services once when the application starts. It then forwards the platform's
 * Wi-Fi connect and disconnect callbacks to NetworkMonitor, passing the application as context.
 */
package com.garbevia.bestring.kds;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.telemetry.CrashReporting;
import com.garbevia.bestring.kds.telemetry.Telemetry;
import com.garbevia.bestring.kds.ui.ThemeMode;

/**
 * App start: tags crash reports with this device, opens the telemetry store, applies the saved
 * display mode and hands the platform's Wi-Fi callbacks to {@link NetworkMonitor}.
 */
public class KdsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReporting.applyIdentity(this);
        Telemetry.start(this);
        // The saved mode is read back and set again, so it takes effect in the new process.
        ThemeMode.set(this, ThemeMode.get(this));
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        // The request matches only networks with Wi-Fi transport, so other networks never reach
        // these callbacks.
        cm.registerNetworkCallback(
                new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        NetworkMonitor.onPlatformWifiAvailable(KdsApplication.this);
                    }

                    @Override
                    public void onLost(Network network) {
                        NetworkMonitor.onPlatformWifiLost(KdsApplication.this);
                    }
                });
    }
}
