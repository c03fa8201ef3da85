package app.cards;

import java.util.Arrays;
import java.util.List;

/**
 * Picks the media file to play from a VAST ad's list.
 */
public final class MediaFileSelector {

    private static final List<String> PLAYABLE_TYPES = Arrays.asList("video/mp4", "video/3gpp", "video/webm");

    private MediaFileSelector() {
    }

    /**
     * The widest progressive file of a type the platform plays; the first file when none is; null
     * for an empty list.
     */
    public static MediaFile select(List<MediaFile> mediaFiles) {
        MediaFile best = null;
        for (MediaFile file : mediaFiles) {
            boolean playable = PLAYABLE_TYPES.contains(file.getType())
                    && !"streaming".equals(file.getDelivery());
            if (playable && (best == null || file.getWidth() > best.getWidth())) {
                best = file;
            }
        }
        if (best == null && !mediaFiles.isEmpty()) {
            best = mediaFiles.get(0);
        }
        return best;
    }
}
