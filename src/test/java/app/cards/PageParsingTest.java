/*
 * Checks that ItemPage.parse picks the page class from the keys present in the JSON and fills in
 * defaults for missing fields. It also checks that VastParser reads wrapper and inline ads and
 * that MediaFileSelector picks a file from a list. StoreUtils.getActionText is checked against an
 * ad's contact type and VAST.
 */
package app.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvozo.android.ui.ItemType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageParsingTest {

    @Test
    public void parseChoosesThePageKindFromTheJson() throws Exception {
        // An errorCode key makes the page an ErrorPage even though an ads array is present.
        ErrorPage error = (ErrorPage) ItemPage.parse("{\"errorCode\":1,\"ads\":[{}]}");
        assertEquals(1, error.getErrorCode());

        // A recommendations array yields an AutoPlayItemPage whose items are typed RECOMMENDATION.
        AutoPlayItemPage recommendations = (AutoPlayItemPage) ItemPage.parse(
                "{\"autoPlay\":true,\"autoPlaySeconds\":5,\"recommendations\":[{\"title\":\"Film\"}]}");
        assertTrue(recommendations.isAutoPlay());
        assertEquals(ItemType.RECOMMENDATION, recommendations.getItems().get(0).getType());

        AdPage ads = (AdPage) ItemPage.parse("{\"nextUrl\":\"http://next\",\"textPalette\":{\"color\":\"#FF0000\"},"
                + "\"reward\":{\"amount\":10,\"currencyType\":\"coins\"},\"ads\":[{\"title\":\"Game\","
                + "\"contactType\":\"sms\"},{\"rating\":4.5,\"reviewCount\":0,\"vastTagUrl\":\"http://vast\"}]}");
        assertEquals("http://next", ads.getNextUrl());
        // "#FF0000" becomes an ARGB int with full alpha, 0xFFFF0000.
        assertEquals(Integer.valueOf(0xFFFF0000), ads.getTextPalette().getColor());
        // Palette and background entries that are absent from the JSON come back as null, with no
        // default.
        assertNull(ads.getTextPalette().getInverseColor());
        assertNull(ads.getBackgroundPalette());
        assertEquals(10, ads.getRewardAmount());

        AdPage.Ad contact = (AdPage.Ad) ads.getItems().get(0);
        assertEquals(ItemType.AD, contact.getType());
        // A missing rating is NaN and a missing review count is negative. This separates "no
        // reviews given" from the explicit 0 checked further down.
        assertTrue(contact.getRating().isNaN());
        assertTrue(contact.getGenres().isEmpty());
        assertTrue(contact.getReviewCount() < 0);
        assertTrue(contact.getContactInfo().isSms());
        assertNull(contact.getVast());
        // The action text follows the ad: an sms contact gives "Subscribe" and an ad with a VAST
        // tag gives "Watch now".
        assertEquals("Subscribe", StoreUtils.getActionText(contact));

        AdPage.Ad video = (AdPage.Ad) ads.getItems().get(1);
        assertFalse(video.getContactInfo().isMail() || video.getContactInfo().isSms() || video.getContactInfo().isPhone());
        assertEquals(0, video.getReviewCount());
        assertEquals("http://vast", video.getVast().getTagUrl());
        // A VAST tag URL alone gives an empty chain until the ad is resolved.
        assertTrue(video.getVast().getChain().isEmpty());
        assertEquals("Watch now", StoreUtils.getActionText(video));
    }

    /**
     * One wrapper ad followed by one inline ad. The inline ad's four media files differ in type,
     * width and delivery, and one URL is padded with spaces.
     */
    private static final String VAST = "<VAST version=\"3.0\">"
            + "<Ad id=\"w\"><Wrapper><VASTAdTagURI><![CDATA[ http://next/vast.xml ]]></VASTAdTagURI></Wrapper></Ad>"
            + "<Ad id=\"i\"><InLine><Creatives><Creative><Linear><MediaFiles>"
            + "<MediaFile type=\"video/x-flv\" width=\"1920\" delivery=\"progressive\">http://m/flv</MediaFile>"
            + "<MediaFile type=\"video/mp4\" width=\"640\" delivery=\"progressive\">http://m/small</MediaFile>"
            + "<MediaFile type=\"video/mp4\" width=\"1280\" delivery=\"progressive\"> http://m/large </MediaFile>"
            + "<MediaFile type=\"video/mp4\" width=\"1920\" delivery=\"streaming\">http://m/stream</MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    @Test
    public void vastModelsAreReadAndTheWidestPlayableFileIsSelected() throws Exception {
        List<VastModel> models = VastParser.parse(VAST);
        assertEquals(2, models.size());
        assertTrue(models.get(0).isWrapper());
        // The spaces inside the CDATA section are trimmed from the tag URL.
        assertEquals("http://next/vast.xml", models.get(0).getAdTagUrl());
        assertTrue(models.get(0).getMediaFiles().isEmpty());

        VastModel inline = models.get(1);
        assertFalse(inline.isWrapper());
        // An inline ad reports an empty tag URL, not null.
        assertEquals("", inline.getAdTagUrl());
        // The flv file is not mp4 and the 1920 mp4 is streamed. Of the two progressive mp4 files
        // the wider one, 1280, wins, and its URL comes back trimmed.
        assertEquals("http://m/large", MediaFileSelector.select(inline.getMediaFiles()).getUrl());
        // A model's XML reads back as the same ad, as the video screen reads the chain's last one.
        assertEquals("http://m/large",
                MediaFileSelector.select(VastParser.parse(inline.toString()).get(0).getMediaFiles()).getUrl());

        // With only the flv and the streaming file left, select still returns a file rather than
        // null, and here it is the flv one.
        List<MediaFile> unplayable = Arrays.asList(inline.getMediaFiles().get(0), inline.getMediaFiles().get(3));
        assertEquals("http://m/flv", MediaFileSelector.select(unplayable).getUrl());
        // Only an empty list gives null.
        assertNull(MediaFileSelector.select(Collections.<MediaFile>emptyList()));
    }
}
