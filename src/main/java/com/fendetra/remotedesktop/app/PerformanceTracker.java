package com.fendetra.remotedesktop.app;

/**
 * Collects what the viewer measures during a session: received frames and bytes, and ping round
 * trips. snapshot() sums it up for RemoteServerClient.reportPerformance.
 */
public final class PerformanceTracker {
    /** A pause between two frames longer than this counts as a missed frame gap; the host resends an
     * unchanged screen every 2 s, so only a longer pause is one. */
    private static final long FRAME_GAP_MILLIS = 3000L;

    public static final class PerformanceStats {
        public int samples;
        public long averageRttMillis;
        public long maxRttMillis;
        public long averageFpsX100;
        public long averageKbps;
        public int missedFrameGaps;
        public String qualityMode;
        public String adaptiveProfile;
    }

    private final long startedAt = System.currentTimeMillis();
    private long frames;
    private long bytes;
    private long lastFrameAt;
    private int missedFrameGaps;
    private int rttSamples;
    private long rttTotal;
    private long rttMax;

    public synchronized void recordFrame(int frameBytes) {
        long now = System.currentTimeMillis();
        if (lastFrameAt > 0 && now - lastFrameAt > FRAME_GAP_MILLIS) missedFrameGaps++;
        lastFrameAt = now;
        frames++;
        bytes += Math.max(0, frameBytes);
    }

    public synchronized void recordBytes(int count) {
        bytes += Math.max(0, count);
    }

    public synchronized void recordRoundTrip(long millis) {
        long rtt = Math.max(0L, millis);
        rttSamples++;
        rttTotal += rtt;
        rttMax = Math.max(rttMax, rtt);
    }

    /** samples counts every frame and round trip measured; quality follows the average round trip. */
    public synchronized PerformanceStats snapshot() {
        long elapsed = Math.max(1L, System.currentTimeMillis() - startedAt);
        PerformanceStats stats = new PerformanceStats();
        stats.samples = (int) Math.min(Integer.MAX_VALUE, frames + rttSamples);
        stats.averageRttMillis = rttSamples == 0 ? 0L : rttTotal / rttSamples;
        stats.maxRttMillis = rttMax;
        stats.averageFpsX100 = frames * 100_000L / elapsed;
        stats.averageKbps = bytes * 8L / elapsed;
        stats.missedFrameGaps = missedFrameGaps;
        stats.qualityMode = stats.averageRttMillis < 80 ? "HIGH" : stats.averageRttMillis < 250 ? "BALANCED" : "LOW";
        stats.adaptiveProfile = stats.averageFpsX100 >= 500 ? "SMOOTH" : "REDUCED";
        return stats;
    }
}
