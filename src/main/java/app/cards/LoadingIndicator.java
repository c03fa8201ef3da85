package app.cards;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvozo.android.R;

/**
 * A progress overlay over an activity's content. Both calls may come from any thread: the work
 * runs on the activity's UI thread, and each call is idempotent.
 */
public final class LoadingIndicator {

    private LoadingIndicator() {
    }

    /**
     * Adds the overlay on top of the content, unless it is already there.
     */
    public static void show(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup content = activity.findViewById(android.R.id.content);
                if (content.findViewById(R.id.layoutLoader) == null) {
                    View overlay = LayoutInflater.from(activity)
                            .inflate(R.layout.color_tv_layout_progress, content, false);
                    content.addView(overlay);
                }
            }
        });
    }

    /**
     * Removes the overlay; does nothing when none is shown.
     */
    public static void hide(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup content = activity.findViewById(android.R.id.content);
                View overlay = content.findViewById(R.id.layoutLoader);
                if (overlay != null) {
                    content.removeView(overlay);
                }
            }
        });
    }
}
