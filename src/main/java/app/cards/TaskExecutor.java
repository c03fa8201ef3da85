package app.cards;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs work on the main thread or on background threads for network requests.
 */
public class TaskExecutor {

    public enum ThreadType { MAIN, NETWORK }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Unbounded, so a network task that waits for other network tasks cannot starve them.
    private final ExecutorService network = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "sdk-network");
            thread.setDaemon(true);
            return thread;
        }
    });

    public void execute(ThreadType threadType, Runnable runnable) {
        if (threadType == ThreadType.MAIN) {
            mainHandler.post(runnable);
        } else {
            network.execute(runnable);
        }
    }
}
