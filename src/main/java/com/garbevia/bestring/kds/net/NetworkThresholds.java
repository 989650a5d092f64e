package com.garbevia.bestring.kds.net;

/**
 * Pure functions that grade each network health layer.
 */
public final class NetworkThresholds {

  // dBm cut-offs for Wi-Fi health (more negative is weaker).
  public static final int WIFI_YELLOW_DBM = -80;
  public static final int WIFI_RED_DBM = -90;

  public static final long LOCAL_DNS_YELLOW_MS = 1000L;

  public static final long INTERNET_YELLOW_MS = 500L;
  public static final long INTERNET_RED_MS = 2000L;

  private NetworkThresholds() {}

  /** Wi-Fi status: green strong signal, yellow weak/no gateway, red not associated, no IP or very weak. */
  public static IndicatorStatusTable.State wifi(
      boolean wifiEnabled, boolean associated, int rssiDbm,
      boolean hasIp, boolean hasGateway) {
    // rssiDbm is ignored whenever the radio is off or unassociated.
    if (!wifiEnabled || !associated) {
      return IndicatorStatusTable.State.RED;
    }
    // Must run before the yellow test, which any signal under -90 also passes; the cut-off is
    // strict, so -90 dBm is yellow and -91 red.
    if (!hasIp || rssiDbm < WIFI_RED_DBM) {
      return IndicatorStatusTable.State.RED;
    }
    if (!hasGateway || rssiDbm < WIFI_YELLOW_DBM) {
      return IndicatorStatusTable.State.YELLOW;
    }
    return IndicatorStatusTable.State.GREEN;
  }

  /** Local network: green DHCP ok + DNS fast; yellow DNS slow; red DHCP/DNS failing. */
  public static IndicatorStatusTable.State localNetwork(
      boolean dhcpOk, boolean dnsOk, long dnsMs) {
    if (!dhcpOk || !dnsOk) {
      return IndicatorStatusTable.State.RED;
    }
    // Strict comparison, so exactly 1000 ms still grades green.
    if (dnsMs > LOCAL_DNS_YELLOW_MS) {
      return IndicatorStatusTable.State.YELLOW;
    }
    return IndicatorStatusTable.State.GREEN;
  }

  /** Internet: green fast; yellow slow; red unreachable or very slow. */
  public static IndicatorStatusTable.State internet(boolean reachable, long latencyMs) {
    if (!reachable) {
      return IndicatorStatusTable.State.RED;
    }
    // Checked before the yellow cut-off, which every value over 2000 also exceeds; both tests are
    // strict, so 2000 ms is yellow and 500 ms green.
    if (latencyMs > INTERNET_RED_MS) {
      return IndicatorStatusTable.State.RED;
    }
    if (latencyMs > INTERNET_YELLOW_MS) {
      return IndicatorStatusTable.State.YELLOW;
    }
    return IndicatorStatusTable.State.GREEN;
  }

  /** Cloud: red if any hostname fails, green otherwise. */
  public static IndicatorStatusTable.State cloud(int unreachableCount) {
    // Zero or a negative count grades green.
    return unreachableCount > 0
        ? IndicatorStatusTable.State.RED
        : IndicatorStatusTable.State.GREEN;
  }

  /**
   * Whether the Wi-Fi radio is associated: platform info, supplicant state
   * and the Wi-Fi transport flag must all agree.
   */
  public static boolean associated(boolean havePlatformInfo,
      boolean supplicantComplete, boolean wifiTransport) {
    return havePlatformInfo && supplicantComplete && wifiTransport;
  }
}
