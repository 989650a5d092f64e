/*
 * Answers the network cycle's Wi-Fi questions from a platform snapshot taken in the constructor:
 * connection info, DHCP info and whether the active network carries Wi-Fi. Only isWifiEnabled asks
 * the manager again on each call. The IP, gateway, lease and signal answers all require
 * isAssociated first. Without association they read false, or -127 dBm for the signal.
 */
package com.garbevia.bestring.kds.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

/**
 * The reference {@link NetworkCycle.WifiFacts} implementation, reading WifiInfo and DhcpInfo once per
 * cycle. Association also takes into account whether the active network uses the Wi-Fi transport.
 */
public class AndroidNetworkFacts implements NetworkCycle.WifiFacts {
    private final WifiManager wifiManager;
    private final WifiInfo wifiInfo; // captured once for the whole cycle, so every field of a cycle sees the same snapshot
    private final DhcpInfo dhcpInfo;
    private final boolean activeNetworkIsWifi;

    public AndroidNetworkFacts(Context context) {
        // System services are fetched from the application context, so the object keeps no
        // shorter-lived context.
        Context app = context.getApplicationContext();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager leaves both snapshots null. Every later answer is then false, -127
        // or null.
        wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        dhcpInfo = wifiManager != null ? wifiManager.getDhcpInfo() : null;
        activeNetworkIsWifi = isActiveNetworkWifi(app);
    }

    /**
     * A missing connectivity service, no active network, or no capabilities each yield false.
     */
    private static boolean isActiveNetworkWifi(Context app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network active = cm.getActiveNetwork();
        NetworkCapabilities caps = active != null ? cm.getNetworkCapabilities(active) : null;
        return caps != null
                && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @Override
    public boolean isWifiEnabled() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    @Override
    public boolean isAssociated() {
        // NetworkThresholds decides association from three inputs: the info exists, the supplicant
        // state is COMPLETED, and the active network uses Wi-Fi transport.
        return NetworkThresholds.associated(wifiInfo != null,
                wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED,
                activeNetworkIsWifi);
    }

    @Override
    public int rssiDbm() {
        // isAssociated includes wifiInfo != null, so getRssi is never called on a null snapshot.
        return isAssociated() ? wifiInfo.getRssi() : -127; // WifiInfo.INVALID_RSSI
    }

    @Override
    public boolean hasIpAddress() {
        return isAssociated() && dhcpInfo != null && dhcpInfo.ipAddress != 0;
    }

    @Override
    public boolean hasGateway() {
        return isAssociated() && dhcpInfo != null && dhcpInfo.gateway != 0;
    }

    /**
     * All four conditions must hold. For example, a nonzero IP and gateway with leaseDuration 0
     * still reads false.
     */
    @Override
    public boolean isDhcpLeaseValid() {
        return isAssociated() && dhcpInfo != null
                && dhcpInfo.ipAddress != 0
                && dhcpInfo.gateway != 0
                && dhcpInfo.leaseDuration > 0;
    }

    @Override
    public String dnsServer() {
        // Unlike the other answers, this one does not check association. dns1 is preferred and
        // dns2 is the fallback, with zero meaning unset. The integer address is formatted as a
        // dotted IPv4 string.
        if (dhcpInfo == null) {
            return null;
        }
        if (dhcpInfo.dns1 != 0) {
            return Formatter.formatIpAddress(dhcpInfo.dns1);
        }
        if (dhcpInfo.dns2 != 0) {
            return Formatter.formatIpAddress(dhcpInfo.dns2);
        }
        return null;
    }
}
