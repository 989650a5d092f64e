package com.garbevia.bestring.kds.net;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The hosts the cloud layer probes, read off the backend's base URL.
 */
public final class MonitoredHosts {
    private MonitoredHosts() {
    }

    /**
     * The URL's host and port; the port defaults by scheme (443 for https, 80 otherwise). An empty
     * or unreadable URL gives an empty list: no backend configured for this build.
     */
    public static List<HostAndPort> parse(String url) {
        List<HostAndPort> hosts = new ArrayList<>();
        if (url == null || url.trim().isEmpty()) {
            return hosts;
        }
        try {
            URI uri = URI.create(url.trim());
            if (uri.getHost() == null) {
                return hosts;
            }
            int port = uri.getPort() >= 0 ? uri.getPort()
                    : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
            hosts.add(new HostAndPort(uri.getHost(), port));
        } catch (IllegalArgumentException e) {
            // not a URL: nothing to monitor
        }
        return hosts;
    }

    /** One host and TCP port to probe. */
    public static final class HostAndPort {
        public final String host;
        public final int port;

        public HostAndPort(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public String toString() {
            return host + ":" + port;
        }
    }
}
