/*
 * Turns running-app memory pressure callbacks into MEMORY_WARNING commands for the game, graded
 * LOW, MEDIUM or HIGH; background, moderate, complete and UI-hidden levels are ignored.
 */
package org.libsdl.app;

import android.app.Application;
import android.util.Log;

/*
 * Lets us handle memory pressure and liberate some mem.
 */
public class TrimMemoryApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTrimMemory(int level) {

        super.onTrimMemory(level);

        switch (level) {
            case TRIM_MEMORY_BACKGROUND:
                // Nothing particularly for now.
                break;

            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                // Currently not being used.
                break;
            // The three running levels map moderate to MEDIUM, low to LOW and critical to HIGH.
            case TRIM_MEMORY_RUNNING_MODERATE:
                Log.v("BS", "HANDLING TRIM MEMORY (MODERATE)");
                SDLActivity.miscCommand2("MEMORY_WARNING", "MEDIUM");
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Log.v("BS", "HANDLING TRIM MEMORY (CRITICAL)");
                SDLActivity.miscCommand2("MEMORY_WARNING", "HIGH");
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                Log.v("BS", "HANDLING TRIM MEMORY (LOW)");
                SDLActivity.miscCommand2("MEMORY_WARNING", "LOW");
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                break;
            default:
                // An unrecognized level is added to the pending error log for a later send, not
                // only printed.
                ErrorReporter.logError("Got unknown trim memory command: " + level);
                break;
        }
    }

}
