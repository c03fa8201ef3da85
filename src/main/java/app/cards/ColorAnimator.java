package app.cards;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** Animates the colours of a card between its two themes. */
public class ColorAnimator {

    private static final long DURATION = 300L;

    public static void animateBackground(int from, int to, final View view) {
        start(from, to, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
    }

    public static void animateTextColor(int from, int to, final TextView view) {
        start(from, to, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setTextColor((Integer) animation.getAnimatedValue());
            }
        });
    }

    /**
     * Shows the drawable on the view, as an ImageView's image and as any other view's background,
     * and tints it; the view is invalidated so it draws the new tint. mutate() keeps the tint from
     * reaching other drawables loaded from the same resource.
     */
    public static void animateDrawable(int from, int to, final View view, final Drawable drawable) {
        drawable.mutate();
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
        start(from, to, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                drawable.setColorFilter((Integer) animation.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                view.invalidate();
            }
        });
    }

    private static void start(int from, int to, ValueAnimator.AnimatorUpdateListener listener) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(listener);
        animator.start();
    }
}
