package app.cards;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvozo.android.R;

import java.util.Locale;

/** A recommendation card; at position 0 it may count down and then choose itself. */
public class RecommendationViewHolder extends BaseItemViewHolder<ItemPage.Item> {
    private final ImageView thumbnailView;
    private final TextView timerView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Milliseconds left of the countdown; 0 when there is none or it has run out. */
    private long remaining;
    /** Uptime at which a running countdown ends, 0 while it is not running. */
    private long deadline;

    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            long left = deadline - SystemClock.uptimeMillis();
            if (left > 0) {
                showSeconds(left);
                handler.postDelayed(this, Math.min(left, 1000));
            } else {
                deadline = 0;
                remaining = 0;
                timerView.setVisibility(View.GONE);
                // Chosen as if the user clicked the card.
                itemView.performClick();
            }
        }
    };

    public RecommendationViewHolder(View container) {
        super(container);
        thumbnailView = container.findViewById(R.id.ivVideoThumbnail);
        timerView = container.findViewById(R.id.tvTimer);
    }

    /** Sets the countdown and shows its seconds; it starts with startAutoPlay. */
    public void setAutoPlayDelay(long delayMillis) {
        remaining = delayMillis;
        showSeconds(delayMillis);
        timerView.setVisibility(View.VISIBLE);
    }

    /** Starts or resumes the countdown; does nothing without one or while it runs. */
    public void startAutoPlay() {
        if (remaining > 0 && deadline == 0) {
            deadline = SystemClock.uptimeMillis() + remaining;
            handler.post(countdown);
        }
    }

    /** Stops the countdown, keeping the time left. */
    public void pauseAutoPlay() {
        if (deadline != 0) {
            handler.removeCallbacks(countdown);
            remaining = Math.max(1, deadline - SystemClock.uptimeMillis());
            deadline = 0;
        }
    }

    private void showSeconds(long millis) {
        timerView.setText(String.format(Locale.US, "%d", (millis + 999) / 1000));
    }

    @Override
    public void bindData(ItemPage.Item item) {
        super.bindData(item);
        thumbnailView.setImageDrawable(null);
        ImageLoader.get(thumbnailView.getContext()).loadResized(item.getImageUrl(), thumbnailView,
                null, 576);
        applyTheme();
    }
}
