package app.cards;

import android.os.Build;

/**
 * Tells which app store the device uses and what an ad's action button says.
 */
public final class StoreUtils {

    private StoreUtils() {
    }

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * A video ad is watched, a contact ad subscribed to, and an app ad installed.
     */
    public static String getActionText(AdPage.Ad ad) {
        ContactInfo contact = ad.getContactInfo();
        if (ad.getVast() != null) {
            return "Watch now";
        } else if (contact.isMail() || contact.isSms() || contact.isPhone()) {
            return "Subscribe";
        }
        return "Install now";
    }
}
