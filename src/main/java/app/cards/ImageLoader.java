/*
 * Loads images from URLs into ImageViews through one process-wide instance. loadResized records
 * the URL as the view's latest request, and a worker from a three-thread daemon pool fetches and
 * decodes the bytes. The bitmap is then posted to the main thread and set only if the view's
 * latest request is still that URL, so a view reused for another image skips the stale one. A
 * failed fetch or decode is logged and drops the request without calling the callback.
 */
package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Loads images from URLs into ImageViews: fetched and decoded off the main thread, set on it. */
public class ImageLoader {

    /** Told on the main thread once the image is set. */
    public static class Callback {
        public void onLoaded() {
        }
    }

    private static ImageLoader instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ImageLoader");
            thread.setDaemon(true);
            return thread;
        }
    });
    /** The last URL asked for each view; a recycled view only shows its newest image. Main thread only. */
    private final Map<ImageView, String> requested = new WeakHashMap<>();

    /**
     * The context is not used; the first call creates the single instance that later calls return.
     */
    public static synchronized ImageLoader get(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void load(String url, ImageView view, Callback callback) {
        loadResized(url, view, callback, 0);
    }

    /** Decodes the image downsampled by a power of two while it stays at least width pixels wide. */
    public void loadResized(final String url, final ImageView view, final Callback callback, final int width) {
        // A null or empty URL returns before the view's entry is updated, so an earlier pending
        // load for the same view can still land.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Runs on the caller's thread, so this must be the main thread, where the map is also read
        // and cleared without locking.
        requested.put(view, url);
        workers.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try {
                    bitmap = decode(fetch(url), width);
                } catch (IOException e) {
                    Logger.warn("Couldn't load image " + url);
                    return;
                }
                if (bitmap == null) {
                    Logger.warn("Couldn't decode image " + url);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.equals(requested.get(view))) {
                            return;
                        }
                        // Clears the entry once it is served; a later request for this view adds
                        // it again.
                        requested.remove(view);
                        view.setImageBitmap(bitmap);
                        if (callback != null) {
                            callback.onLoaded();
                        }
                    }
                });
            }
        });
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status outside 200–299 fails the fetch with an IOException, which loadResized
            // logs.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static Bitmap decode(byte[] data, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sampleSize = 1;
            // Example: a 2000-pixel-wide image with width 576 gives 2000/2 = 1000 ≥ 576, so the
            // size becomes 2; then 2000/4 = 500 < 576, so it stays 2 and decodes about 1000 pixels
            // wide.
            while (options.outWidth / (sampleSize * 2) >= width) {
                sampleSize *= 2;
            }
            // A fresh Options clears inJustDecodeBounds, so the second call decodes pixels; a
            // width of 0 skips all this and decodes at full size.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
