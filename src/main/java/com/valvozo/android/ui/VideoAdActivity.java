/*
 * Plays one video ad full screen, found through ContentGridActivity.adOf. The media URL is looked
 * up before any layout is set, and the screen closes without playing when the ad or the URL is
 * missing. Playing to the end reports the ad completed and closes the screen; a playback error or
 * the close button only closes it.
 */
package com.valvozo.android.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.valvozo.android.ColorTvCore;
import com.valvozo.android.R;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.cards.AdPage;
import app.cards.Logger;
import app.cards.MediaFile;
import app.cards.MediaFileSelector;
import app.cards.VastModel;
import app.cards.VastParser;

/**
 * Plays a video ad: the media file of the last model in the ad's resolved VAST chain (the InLine
 * that the wrappers lead to). Watching it to the end completes the ad.
 */
public class VideoAdActivity extends Activity {

    private String placement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        placement = getIntent().getStringExtra(ContentGridActivity.EXTRA_PLACEMENT);
        AdPage.Ad ad = ContentGridActivity.adOf(getIntent());
        if (ad == null) {
            finish();
            return;
        }
        String mediaUrl = findMediaUrl(ad);
        if (mediaUrl == null) {
            finish();
            return;
        }
        setContentView(R.layout.color_tv_activity_video);

        VideoView video = findViewById(R.id.vVideo);
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ColorTvCore.onAdCompleted(placement);
                finish();
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener and the ad is not completed.
                Logger.error("Video ad could not be played, error " + what + "/" + extra);
                finish();
                return true;
            }
        });
        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Playback starts as soon as the URI is set; the listeners are attached first so they
        // cover the whole run.
        video.setVideoURI(Uri.parse(mediaUrl));
        video.start();
    }

    /** The URL of the chosen media file, or null when the chain gives none. */
    private static String findMediaUrl(AdPage.Ad ad) {
        // A missing VAST and an empty chain both return null, and the caller then finishes.
        if (ad.getVast() == null || ad.getVast().getChain().isEmpty()) {
            Logger.error("Video ad has no resolved VAST");
            return null;
        }
        List<String> chain = ad.getVast().getChain();
        try {
            // Only the chain's last document is parsed, and only the first model's media files are
            // offered to MediaFileSelector.
            List<VastModel> models = VastParser.parse(chain.get(chain.size() - 1));
            MediaFile mediaFile = models.isEmpty() ? null
                    : MediaFileSelector.select(models.get(0).getMediaFiles());
            if (mediaFile == null) {
                Logger.error("Video ad has no playable media file");
                return null;
            }
            return mediaFile.getUrl();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Logger.error("Video ad VAST could not be parsed: " + e.getMessage());
            return null;
        }
    }
}
