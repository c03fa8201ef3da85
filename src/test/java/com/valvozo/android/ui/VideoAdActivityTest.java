/*
 * Opens VideoAdActivity for the first ad of the "video" AdScreens fixture, whose media is reached
 * through a chain of wrapper models. The test then checks that the video view plays the media of
 * the chain's last model, not the wrapper's fallback. It also checks that completing playback
 * finishes the activity and records one reward.
 */
package com.valvozo.android.ui;

import static com.valvozo.android.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import com.valvozo.android.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoAdActivityTest {
    private AdScreens run;

    @Before
    public void setUp() throws Exception {
        run = new AdScreens("video");
    }

    @Test
    public void playsTheMediaOfTheChainsLastModelAndCompletesTheAd() {
        VideoAdActivity activity = run.open(VideoAdActivity.class, run.ad(0));
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.vVideo));

        // The wrapper's chain ends at inline.xml, whose media is ad.mp4 (the wrapper's own
        // fallback InLine would be fallback.mp4).
        assertEquals(run.server.url() + "/media/ad.mp4", video.getVideoURIString());
        // Playback has been started on the view, not merely given a URI.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Calling the completion listener directly simulates the video reaching its end.
        video.getOnCompletionListener().onCompletion(null);

        assertTrue(activity.isFinishing());
        assertEquals(List.of("video 10 coins"), run.rewards);
    }
}
