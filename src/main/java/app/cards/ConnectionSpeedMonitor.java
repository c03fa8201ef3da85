package app.cards;

/**
 * Classes the connection speed from the bytes and time of the response bodies read so far.
 */
public final class ConnectionSpeedMonitor {

    public interface Listener {
        void onSpeedChanged();
    }

    static final String UNKNOWN = "UNKNOWN";
    static final String POOR = "POOR";
    static final String MODERATE = "MODERATE";
    static final String GOOD = "GOOD";
    static final String EXCELLENT = "EXCELLENT";

    private static long totalBytes;
    private static long totalMillis;
    private static String reportedSpeed = UNKNOWN;
    private static Listener listener;

    private ConnectionSpeedMonitor() {
    }

    /**
     * Returns the current speed class and keeps the listener, which is told when the class
     * changes from the one returned here.
     */
    public static synchronized String measure(Listener speedListener) {
        listener = speedListener;
        reportedSpeed = currentSpeed();
        return reportedSpeed;
    }

    /**
     * A change is a move away from the class measure() last returned, UNKNOWN being no class yet.
     * The listener is told once; the next measure() keeps it again.
     */
    static void addSample(long bytes, long millis) {
        Listener changed = null;
        synchronized (ConnectionSpeedMonitor.class) {
            totalBytes += bytes;
            totalMillis += Math.max(millis, 1);
            String speed = currentSpeed();
            if (!reportedSpeed.equals(UNKNOWN) && !speed.equals(reportedSpeed)) {
                changed = listener;
                listener = null;
            }
        }
        if (changed != null) {
            changed.onSpeedChanged();
        }
    }

    public static synchronized void reset() {
        totalBytes = 0;
        totalMillis = 0;
        reportedSpeed = UNKNOWN;
        listener = null;
    }

    // Kilobits per second: below 150 is poor, below 550 moderate, below 2000 good.
    private static String currentSpeed() {
        if (totalMillis == 0) {
            return UNKNOWN;
        }
        long kbps = totalBytes * 8 / totalMillis;
        if (kbps < 150) {
            return POOR;
        } else if (kbps < 550) {
            return MODERATE;
        } else if (kbps < 2000) {
            return GOOD;
        }
        return EXCELLENT;
    }
}
