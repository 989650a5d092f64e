package com.garbevia.bestring.kds.telemetry;

/**
 * Decides which events are kept. Every network cycle reports four layers and several probes, so
 * outside verbose builds only the readings that say something new are kept: a layer whose state
 * changed and a probe that failed. Every other event is always kept.
 */
public final class TelemetryGate {

    private final boolean verbose;

    public TelemetryGate(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * @param news for LAYER_STATE whether the layer's state changed, for PROBE whether the probe
     *             failed; ignored for every other action
     */
    public boolean keeps(EventAction action, boolean news) {
        if (action != EventAction.LAYER_STATE && action != EventAction.PROBE) {
            return true;
        }
        return verbose || news;
    }
}
