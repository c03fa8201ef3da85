package app.cards;

/**
 * Lets tests outside app.cards add a measured response body to ConnectionSpeedMonitor.
 */
public final class SpeedSamples {

    private SpeedSamples() {
    }

    public static void add(long bytes, long millis) {
        ConnectionSpeedMonitor.addSample(bytes, millis);
    }
}
