package app.cards;

import android.util.Log;

import com.valvozo.android.ColorTvSdk;

/**
 * The SDK's log, under one tag. Debug lines appear only in ColorTvSdk's debug mode.
 */
public final class Logger {

    private static final String TAG = "ColorTvSdk";

    private Logger() {
    }

    public static void debug(String message) {
        if (ColorTvSdk.isDebugMode()) {
            Log.d(TAG, message);
        }
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
