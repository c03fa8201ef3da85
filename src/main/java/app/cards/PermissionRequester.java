package app.cards;

import android.app.Activity;
import android.os.Build;

/**
 * Asks for dangerous permissions at run time. Before API 23 they are granted at install, so there
 * is nothing to ask for.
 */
public final class PermissionRequester {

    private PermissionRequester() {
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult with the same request code.
     */
    public static void requestPermissions(Activity activity, String[] permissions,
                                          int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
