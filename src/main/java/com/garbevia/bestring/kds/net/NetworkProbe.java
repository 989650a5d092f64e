package com.garbevia.bestring.kds.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The real probes behind {@link NetworkCycle#REAL}: a name lookup and a TCP connect, each timed and
 * bounded by its timeout.
 */
public final class NetworkProbe {
    private NetworkProbe() {
    }

    /** One probe's outcome; a failure also says what kind of error it was. */
    public static final class Result {
        public final boolean success;
        public final long latencyMs;
        public final String errorClass;
        public final String message;

        private Result(boolean success, long latencyMs, String errorClass, String message) {
            this.success = success;
            this.latencyMs = latencyMs;
            this.errorClass = errorClass;
            this.message = message;
        }

        public static Result ok(long latencyMs) {
            return new Result(true, latencyMs, null, null);
        }

        public static Result failed(long latencyMs, String errorClass, String message) {
            return new Result(false, latencyMs, errorClass, message);
        }
    }

    /**
     * Resolves {@code host}. The platform lookup cannot be given a timeout, so it runs on its own
     * daemon thread and is abandoned once {@code timeoutMs} has passed.
     */
    public static Result dns(final String host, int timeoutMs) {
        long start = System.nanoTime();
        FutureTask<InetAddress[]> lookup = new FutureTask<>(() -> InetAddress.getAllByName(host));
        Thread t = new Thread(lookup, "KdsDnsProbe");
        t.setDaemon(true);
        t.start();
        try {
            lookup.get(timeoutMs, TimeUnit.MILLISECONDS);
            return Result.ok(elapsedMs(start));
        } catch (TimeoutException e) {
            lookup.cancel(true);
            return Result.failed(elapsedMs(start), "Timeout", "no answer within " + timeoutMs + "ms");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            return Result.failed(elapsedMs(start), cause.getClass().getSimpleName(), cause.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Result.failed(elapsedMs(start), "Interrupted", null);
        }
    }

    /** Opens and closes a TCP connection to {@code host:port} within {@code timeoutMs}. */
    public static Result tcp(String host, int port, int timeoutMs) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return Result.ok(elapsedMs(start));
        } catch (IOException | IllegalArgumentException e) {
            return Result.failed(elapsedMs(start), e.getClass().getSimpleName(), e.getMessage());
        }
    }

    private static long elapsedMs(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000L;
    }
}
