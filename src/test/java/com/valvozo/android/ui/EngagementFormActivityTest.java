/*
 * Tests the engagement form screen, opened through AdScreens on the "form" placement: input checks
 * for email and phone, a successful subscription with its reward, a refused one, and voice input.
 * Ad index 1 is an email contact ad. A phone ad is built in the test and put first on the page.
 * Each form is opened from the grid as a click on its card would open it. Outcomes are read from
 * view state, toasts, the rewards list and the requests the test server logged.
 */
package com.valvozo.android.ui;

import static com.valvozo.android.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;

import com.valvozo.android.ColorTvSdk;
import com.valvozo.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.cards.AdPage;

@RunWith(RobolectricTestRunner.class)
public class EngagementFormActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built again in setUp, so each test gets a new SDK, a new server and a freshly loaded
     * placement.
     */
    private AdScreens run;

    @Before
    public void setUp() throws Exception {
        run = new AdScreens("form");
    }

    @Test
    public void emptyOrInvalidEntriesShowTheirMessageAndSendNothing() throws Exception {
        EngagementFormActivity mail = run.open(EngagementFormActivity.class, run.ad(1));
        // An email contact ad hides the phone field.
        assertEquals(View.GONE, mail.findViewById(R.id.etPhoneNumber).getVisibility());
        EditText email = (EditText) mail.findViewById(R.id.etEmail);
        // An address with no at sign fails the email check, and the field's error is set instead
        // of anything being sent.
        email.setText("viewer.example.com");
        mail.findViewById(R.id.btnAction).performClick();
        assertEquals(app.getString(R.string.color_tv_invalid_email_address), email.getError().toString());

        // The phone ad's click and engage URLs point at this test's server, so any request it made
        // would show in the log.
        AdPage.Ad phoneAd = run.addAd("{\"title\":\"Call us\",\"adId\":\"call\",\"contactType\":\"phone\","
                + "\"clickUrl\":\"" + run.server.url() + "/track/click/call\",\"url\":\"" + run.server.url() + "/engage/call\"}");
        EngagementFormActivity phone = run.open(EngagementFormActivity.class, phoneAd);
        EditText number = (EditText) phone.findViewById(R.id.etPhoneNumber);
        // Submitting an empty field gives the empty-number message; text that is not a number then
        // gives the invalid-number one.
        phone.findViewById(R.id.btnAction).performClick();
        assertEquals(app.getString(R.string.color_tv_empty_phone_number), number.getError().toString());
        number.setText("call me");
        phone.findViewById(R.id.btnAction).performClick();
        assertEquals(app.getString(R.string.color_tv_invalid_phone_number), number.getError().toString());

        // subscribeEngagement shows the loading indicator at once: it never ran.
        assertNull(phone.findViewById(R.id.layoutLoader));
        // No engagement or click request reached the server, so none of the rejected entries got
        // through.
        assertFalse(run.requested("POST /engage/"));
        assertFalse(run.requested("POST /track/click/"));
    }

    @Test
    public void goodEmailPostsBothRequestsAndShowsTheThankYou() {
        EngagementFormActivity form = run.open(EngagementFormActivity.class, run.ad(1));
        // The leading space matches how the server log joins the path and the body.
        String body = " {\"email\":\"viewer@example.com\"}";
        String adId = run.ad(1).getAdId();
        ((EditText) form.findViewById(R.id.etEmail)).setText("viewer@example.com");

        form.findViewById(R.id.btnAction).performClick();
        // The thank-you view and the click tracking POST are awaited together, because both
        // complete off the main thread.
        waitFor(() -> form.findViewById(R.id.layoutThankYou).getVisibility() == View.VISIBLE
                && run.requested("POST /track/click/" + adId + body));

        // Exactly one engagement request was made, and it carried the email body.
        assertEquals(List.of("[ad-server] POST /engage/" + adId + body),
                run.server.requests().stream().filter(r -> r.contains("/engage/")).toList());
        assertEquals(View.GONE, form.findViewById(R.id.layoutForm).getVisibility());
        // A successful subscription rewards the currency listener once, with placement, amount and
        // currency.
        assertEquals(List.of("form 10 coins"), run.rewards);
    }

    @Test
    public void refusedSubscriptionShowsTheErrorAndKeepsTheForm() {
        // The failure is set before the form opens, so the engage POST gets a 500.
        run.server.failWith("/engage/", 500);
        EngagementFormActivity form = run.open(EngagementFormActivity.class, run.ad(1));
        View action = form.findViewById(R.id.btnAction);
        ((EditText) form.findViewById(R.id.etEmail)).setText("viewer@example.com");

        action.performClick();
        // The button is enabled again once the failed answer has been handled, which marks the end
        // of the attempt.
        waitFor(action::isEnabled);

        assertEquals("Subscription failed, please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, form.findViewById(R.id.layoutThankYou).getVisibility());
        // A refused subscription gives no reward, and the thank-you view stays hidden.
        assertEquals(List.of(), run.rewards);
    }

    @Test
    public void voiceInputShowsWhenEnabledAndFillsTheFieldFromTheRecognizer() {
        // The flag is read when a form opens: the first form hides the speech button, and the
        // second, opened after enabling, shows it.
        ColorTvSdk.setRecordAudioEnabled(false);
        EngagementFormActivity plain = run.open(EngagementFormActivity.class, run.ad(1));
        assertEquals(View.GONE, plain.findViewById(R.id.btnRecognizeSpeech).getVisibility());

        ColorTvSdk.setRecordAudioEnabled(true);
        EngagementFormActivity form = run.open(EngagementFormActivity.class, run.ad(1));
        View speech = form.findViewById(R.id.btnRecognizeSpeech);
        // Without the permission, a click requests RECORD_AUDIO; passing a denial back to the form
        // shows the not-granted toast.
        speech.performClick();
        String[] asked = {Manifest.permission.RECORD_AUDIO};
        assertEquals(asked[0], shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        form.onRequestPermissionsResult(shadowOf(form).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.color_tv_record_audio_permission_not_granted),
                ShadowToast.getTextOfLatestToast());

        // After the permission is granted, the same click starts the speech recognizer for a
        // result; the first of the returned results fills the email field.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        speech.performClick();
        ShadowActivity.IntentForResult recognizer = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(List.of("viewer@example.com", "viewer@example.org")));
        shadowOf(form).receiveResult(recognizer.intent, Activity.RESULT_OK, result);

        assertEquals("viewer@example.com", ((EditText) form.findViewById(R.id.etEmail)).getText().toString());
    }
}
