package com.garbevia.bestring.kds.net;

import com.garbevia.bestring.kds.net.MonitoredHosts.HostAndPort;

import java.util.List;

/**
 * One daemon pass: walk the stack bottom up and record every layer's verdict and reason into the
 * table. When Wi-Fi is red, the layers above it are recorded as not checked.
 */
public final class NetworkCycle {
    private NetworkCycle() {
    }

    /** False for empty hosts, localhost, loopback, link-local and private IPv4 ranges. */
    static boolean isPublicHost(String host) {
        // Only prefixes are checked. Hostnames other than localhost, and IPv6 literals, count as
        // public.
        if (host == null || host.isEmpty()) return false;
        String h = host.trim().toLowerCase();
        if (h.equals("localhost") || h.startsWith("127.") || h.startsWith("10.")
                || h.startsWith("192.168.") || h.startsWith("169.254.")) {
            return false;
        }
        if (h.startsWith("172.")) {
            int dot = h.indexOf('.', 4);
            try {
                int second = Integer.parseInt(dot > 0 ? h.substring(4, dot) : h.substring(4));
                if (second >= 16 && second <= 31) return false;
            } catch (NumberFormatException ignored) {
                // second label is not a number, so the host counts as public
            }
        }
        return true;
    }

    /** The setting that points the anchors elsewhere: "host:port" entries joined by commas. */
    public static final String ANCHORS_PROPERTY = "kds.internet.anchors";

    /**
     * Anchors probed over TCP to judge the internet layer: the public ones on port 443 unless the
     * setting names others, read once.
     */
    static final HostAndPort[] INTERNET_ANCHORS = anchors(System.getProperty(ANCHORS_PROPERTY), new HostAndPort[]{
            new HostAndPort("1.1.1.1", 443),
            new HostAndPort("8.8.8.8", 443)
    });

    static HostAndPort[] anchors(String setting, HostAndPort[] defaults) {
        if (setting == null || setting.trim().isEmpty()) return defaults;
        String[] entries = setting.split(",");
        HostAndPort[] anchors = new HostAndPort[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String e = entries[i].trim();
            int colon = e.lastIndexOf(':');
            anchors[i] = new HostAndPort(e.substring(0, colon), Integer.parseInt(e.substring(colon + 1)));
        }
        return anchors;
    }

    public static final String NOT_CHECKED = "Not checked: an earlier link is down";

    public static final int PROBE_TIMEOUT_MS = 6000;

    /** A queue fetch at or under this counts INTERNET as green; a slower one as yellow. */
    public static final long QUEUE_FETCH_COMFORTABLE_MS = 10_000L;

    /** Backend evidence older than this no longer overrides the probes. */
    public static final long API_EVIDENCE_FRESH_MS = 45_000L;

    /** Receives each layer verdict and each probe as the cycle produces them. */
    public interface EventSink {
        void layerState(IndicatorStatusTable.Indicator layer, IndicatorStatusTable.State state, String reason);
        void probe(boolean tcp, String target, boolean success, long rttMillis);
    }

    public static final EventSink NO_EVENTS = new EventSink() {
        @Override
        public void layerState(IndicatorStatusTable.Indicator layer, IndicatorStatusTable.State state, String reason) {
        }

        @Override
        public void probe(boolean tcp, String target, boolean success, long rttMillis) {
        }
    };

    /** the seam: {@link #REAL} wires {@link NetworkProbe}, other implementations can supply canned results */
    public interface Prober {
        NetworkProbe.Result dns(String host, int timeoutMillis);
        NetworkProbe.Result tcp(String host, int port, int timeoutMillis);
    }

    public static final Prober REAL = new Prober() {
        @Override
        public NetworkProbe.Result dns(String host, int timeoutMillis) {
            return NetworkProbe.dns(host, timeoutMillis);
        }

        @Override
        public NetworkProbe.Result tcp(String host, int port, int timeoutMillis) {
            return NetworkProbe.tcp(host, port, timeoutMillis);
        }
    };

    /**
     * These overloads pass no event sink and 0, meaning no backend evidence.
     */
    public static void run(IndicatorStatusTable table,
                           WifiFacts wifi,
                           Prober prober,
                           List<HostAndPort> monitored,
                           long nowMillis) {
        run(table, wifi, prober, monitored, nowMillis, NO_EVENTS);
    }

    public static void run(IndicatorStatusTable table,
                           WifiFacts wifi,
                           Prober prober,
                           List<HostAndPort> monitored,
                           long nowMillis,
                           EventSink sink) {
        run(table, wifi, prober, monitored, nowMillis, sink, 0L);
    }

    /**
     * @param lastApiSuccessMs wall-clock millis the backend last answered a poll, or {@code <= 0} when
     *        none has yet
     */
    public static void run(IndicatorStatusTable table,
                           WifiFacts wifi,
                           Prober prober,
                           List<HostAndPort> monitored,
                           long nowMillis,
                           EventSink sink,
                           long lastApiSuccessMs) {
        // Layers are judged bottom up, and each is recorded before the next is probed, so the sink
        // always sees WIFI first.
        IndicatorStatusTable.State wifiState = NetworkThresholds.wifi(
                wifi.isWifiEnabled(), wifi.isAssociated(), wifi.rssiDbm(),
                wifi.hasIpAddress(), wifi.hasGateway());
        String wifiReason = wifi.isAssociated()
                ? "RSSI " + wifi.rssiDbm() + " dBm"
                : "Wi-Fi not associated";
        table.record(IndicatorStatusTable.Indicator.WIFI, wifiState, wifiReason, nowMillis, false);
        sink.layerState(IndicatorStatusTable.Indicator.WIFI, wifiState, wifiReason);

        if (wifiState == IndicatorStatusTable.State.RED) {
            // nothing above a red Wi-Fi is probed
            for (IndicatorStatusTable.Indicator layer : new IndicatorStatusTable.Indicator[]{
                    IndicatorStatusTable.Indicator.LOCAL_NETWORK,
                    IndicatorStatusTable.Indicator.INTERNET,
                    IndicatorStatusTable.Indicator.CLOUD}) {
                table.record(layer, IndicatorStatusTable.State.UNKNOWN, NOT_CHECKED, nowMillis, true);
                sink.layerState(layer, IndicatorStatusTable.State.UNKNOWN, NOT_CHECKED);
            }
            return;
        }

        String dnsHost = wifi.dnsServer();
        // With no resolver, the result is a failure with 0ms latency. No probe event is sent,
        // since nothing was probed.
        NetworkProbe.Result dns = dnsHost != null
                ? prober.dns(dnsHost, PROBE_TIMEOUT_MS)
                : NetworkProbe.Result.failed(0L, "NoDnsHost", "No DHCP-supplied resolver");
        if (dnsHost != null) {
            sink.probe(false, dnsHost, dns.success, dns.latencyMs);
        }
        IndicatorStatusTable.State localState = NetworkThresholds.localNetwork(
                wifi.isDhcpLeaseValid(), dns.success, dns.latencyMs);
        String localReason = "DHCP " + wifi.isDhcpLeaseValid()
                + ", DNS " + dns.success + " (" + dns.latencyMs + "ms)";
        table.record(IndicatorStatusTable.Indicator.LOCAL_NETWORK, localState, localReason, nowMillis, false);
        sink.layerState(IndicatorStatusTable.Indicator.LOCAL_NETWORK, localState, localReason);

        NetworkProbe.Result internet = null;
        HostAndPort chosen = INTERNET_ANCHORS[0];
        for (HostAndPort anchor : INTERNET_ANCHORS) {
            NetworkProbe.Result r = prober.tcp(anchor.host, anchor.port, PROBE_TIMEOUT_MS);
            sink.probe(true, anchor.toString(), r.success, r.latencyMs);
            if (r.success) {
                internet = r;
                chosen = anchor;
                break;
            }
            if (internet == null) {
                internet = r;
                chosen = anchor;
            }
        }
        IndicatorStatusTable.State internetState = NetworkThresholds.internet(internet.success, internet.latencyMs);
        String internetReason = "anchor " + chosen + " " + internet.success + " (" + internet.latencyMs + "ms)";
        // Fresh evidence from a public backend overrides the anchor reading, unless the last queue
        // fetch failed: a timed fetch decides green or yellow, otherwise it only lifts a red verdict.
        boolean apiIsFresh = lastApiSuccessMs > 0L && nowMillis - lastApiSuccessMs <= API_EVIDENCE_FRESH_MS;
        // Only the first monitored host decides whether the backend is public. A private backend
        // answering says nothing about the internet.
        boolean backendIsPublic = !monitored.isEmpty() && isPublicHost(monitored.get(0).host);
        if (apiIsFresh && backendIsPublic && !ApiReachability.lastQueueFetchFailed()) {
            long fetchMs = ApiReachability.lastQueueFetchMs();
            // Minus one means no fetch has been timed yet. For example, 8000ms gives GREEN,
            // 12000ms gives YELLOW, and -1 only lifts a RED verdict.
            if (fetchMs >= 0L) {
                internetState = fetchMs <= QUEUE_FETCH_COMFORTABLE_MS
                        ? IndicatorStatusTable.State.GREEN
                        : IndicatorStatusTable.State.YELLOW;
                internetReason = "queue fetch " + fetchMs + "ms of a 20000ms interval";
            } else if (internetState == IndicatorStatusTable.State.RED) {
                // the backend answered recently, so the internet is not down
                internetState = NetworkThresholds.internet(true, NetworkThresholds.INTERNET_RED_MS);
                internetReason = "backend answered " + (nowMillis - lastApiSuccessMs) + "ms ago, so the internet is up however the anchors read";
            }
        }
        table.record(IndicatorStatusTable.Indicator.INTERNET, internetState, internetReason, nowMillis, false);
        sink.layerState(IndicatorStatusTable.Indicator.INTERNET, internetState, internetReason);

        if (monitored.isEmpty()) {
            // No backend configured is not a fault, so CLOUD stays unknown.
            String reason = "no backend configured for this build";
            table.record(IndicatorStatusTable.Indicator.CLOUD, IndicatorStatusTable.State.UNKNOWN, reason, nowMillis, true);
            sink.layerState(IndicatorStatusTable.Indicator.CLOUD, IndicatorStatusTable.State.UNKNOWN, reason);
            return;
        }
        // fresh backend evidence supersedes probing the monitored hosts
        if (lastApiSuccessMs > 0L && nowMillis - lastApiSuccessMs <= API_EVIDENCE_FRESH_MS) {
            String reason = "backend answered " + (nowMillis - lastApiSuccessMs) + "ms ago";
            table.record(IndicatorStatusTable.Indicator.CLOUD, IndicatorStatusTable.State.GREEN, reason, nowMillis, false);
            sink.layerState(IndicatorStatusTable.Indicator.CLOUD, IndicatorStatusTable.State.GREEN, reason);
            return;
        }
        int failing = 0;
        StringBuilder failed = new StringBuilder();
        for (HostAndPort hp : monitored) {
            // Every host is probed with DNS and then TCP. A DNS failure counts the host as failing
            // without a TCP probe or TCP event.
            NetworkProbe.Result hostDns = prober.dns(hp.host, PROBE_TIMEOUT_MS);
            sink.probe(false, hp.host, hostDns.success, hostDns.latencyMs);
            NetworkProbe.Result hostTcp = hostDns.success
                    ? prober.tcp(hp.host, hp.port, PROBE_TIMEOUT_MS)
                    : NetworkProbe.Result.failed(0L, "DnsFailed", null);
            if (hostDns.success) {
                sink.probe(true, hp.toString(), hostTcp.success, hostTcp.latencyMs);
            }
            if (!hostTcp.success) {
                failing++;
                if (failed.length() > 0) {
                    failed.append(", ");
                }
                failed.append(hp);
            }
        }
        IndicatorStatusTable.State cloudState = NetworkThresholds.cloud(failing);
        // On failure, the reason lists every failing host, joined by ", ".
        String cloudReason = failing == 0
                ? monitored.size() + " host(s) reachable"
                : "unreachable: " + failed;
        table.record(IndicatorStatusTable.Indicator.CLOUD, cloudState, cloudReason, nowMillis, false);
        sink.layerState(IndicatorStatusTable.Indicator.CLOUD, cloudState, cloudReason);
    }

    public interface WifiFacts {
        boolean isWifiEnabled();
        boolean isAssociated();
        int rssiDbm();
        boolean hasIpAddress();
        boolean hasGateway();
        boolean isDhcpLeaseValid();
        /** DNS server address; null when DHCP gave us none */
        String dnsServer();
    }
}
