/*
 * Makes the game's GL view focusable and routes its key and generic motion events to the
 * activity's handlers, while touches become per-pointer native touch calls with coordinates scaled
 * to the view's size.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * A GL view that passes touch, key and generic motion input on to the game.
 */
class InputGLView extends GameSurfaceView
        implements View.OnGenericMotionListener, View.OnKeyListener, View.OnTouchListener {

    public InputGLView(Context context) {
        super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
            // Focus is requested up front so key events reach this view's listener.
            requestFocus();
            setOnKeyListener(this);
            setOnGenericMotionListener(this);
            setOnTouchListener(this);
    }

    // implements View.OnGenericMotionListener

    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {
        return SDLActivity.getContext().handleGenericMotion(event);
    }

    // Touch events
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        {
            final int touchDevId = event.getDeviceId();
            final int pointerCount = event.getPointerCount();
            final int actionIndex = event.getActionIndex();
            int pointerFingerId = event.getPointerId(actionIndex);
            int action = event.getActionMasked();
            final int w = v.getWidth();
            final int h = v.getHeight();

            {
                // Batched samples go first, oldest to newest, one call per pointer, each tagged
                // with the event's current masked action.
                for (int hi = 0; hi < event.getHistorySize(); hi++) {
                    for (int p = 0; p < pointerCount; p++) {
                        int pfi = event.getPointerId(p);
                        SDLActivity.onNativeTouch(touchDevId, pfi, action,
                                event.getHistoricalX(p, hi) / w,
                                event.getHistoricalY(p, hi) / h,
                                event.getHistoricalPressure(p, hi));
                    }
                }
            }
            // A multi-pointer move reports every pointer; any other action reports only the
            // pointer that changed, found by the action index.
            if (action == MotionEvent.ACTION_MOVE && pointerCount > 1) {
                for (int p = 0; p < pointerCount; p++) {
                    int pfi = event.getPointerId(p);
                    // Coordinates are divided by the view size, so x = 540 on a 1080-pixel-wide
                    // view becomes 0.5.
                    SDLActivity.onNativeTouch(touchDevId, pfi, action,
                            event.getX(p) / w, event.getY(p) / h, event.getPressure(p));
                }
            } else {
                SDLActivity.onNativeTouch(touchDevId, pointerFingerId, action,
                        event.getX(actionIndex) / w,
                        event.getY(actionIndex) / h,
                        event.getPressure(actionIndex));

            }
        }
        // Every touch is consumed, so the view's own touch handling never runs.
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return SDLActivity.getContext().handleKey(keyCode, event);
    }
}
