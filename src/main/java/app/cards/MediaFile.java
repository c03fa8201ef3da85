/*
 * Holds one media file's URL, MIME type, delivery method and width in final fields, set by the
 * package-private constructor. MediaFileSelector reads the type, delivery and width to choose
 * which file to play.
 */
package app.cards;

/**
 * A VAST MediaFile: the video's URL and what the selector reads.
 */
public class MediaFile {

    private final String url;
    private final String type;
    private final String delivery;
    private final int width;

    MediaFile(String url, String type, String delivery, int width) {
        this.url = url;
        this.type = type;
        this.delivery = delivery;
        this.width = width;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getDelivery() {
        return delivery;
    }

    public int getWidth() {
        return width;
    }
}
