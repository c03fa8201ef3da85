/*
 * Collects a contact detail for a contact ad and hands it to the ad controller. The ad comes from
 * ContentGridActivity.adOf, using the placement and index extras, and without one the screen
 * closes at once. The ad's mail flag picks both the field shown and its validation. Submitting
 * validates the entry, disables the action button and calls subscribeEngagement; success swaps in
 * the thank-you layout and reports the ad completed, while failure enables the button again. When
 * ConfigStorage allows recording, speech input first asks for the microphone permission, then runs
 * the system recognizer, and its best match fills the field.
 */
package com.valvozo.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.valvozo.android.ColorTvCore;
import com.valvozo.android.R;
import com.valvozo.android.SdkEntryPoint;

import java.util.List;

import app.cards.AdPage;
import app.cards.ContactInfo;
import app.cards.HttpResponse;
import app.cards.ResponseListener;

/**
 * The form of a contact ad: the user leaves an email address (mail) or a phone number (sms,
 * phone), typed or spoken, and the ad's advertiser gets it through subscribeEngagement.
 */
public class EngagementFormActivity extends Activity {

    /**
     * Request codes that tell the recognizer's result and the microphone permission result apart
     * in their callbacks.
     */
    private static final int REQUEST_SPEECH = 1;
    private static final int REQUEST_RECORD_AUDIO = 2;

    private String placement;
    private AdPage.Ad ad;
    private boolean isEmail;
    private EditText field;
    private View actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        placement = getIntent().getStringExtra(ContentGridActivity.EXTRA_PLACEMENT);
        ad = ContentGridActivity.adOf(getIntent());
        // A null ad means the page is no longer in memory or the index is out of range; the return
        // matters, since field and actionButton stay null.
        if (ad == null) {
            finish();
            return;
        }
        setContentView(R.layout.color_tv_layout_engagement_form);

        // Mail asks for an email address; sms and phone ask for a phone number.
        ContactInfo contactInfo = ad.getContactInfo();
        // Only the mail flag picks the email field; any other contact ad, sms or phone, gets the
        // phone field and phone validation.
        isEmail = contactInfo.isMail();
        field = findViewById(isEmail ? R.id.etEmail : R.id.etPhoneNumber);
        field.setVisibility(View.VISIBLE);
        field.requestFocus();

        actionButton = findViewById(R.id.btnAction);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        View speechButton = findViewById(R.id.btnRecognizeSpeech);
        // The speech button is shown and hooked up only when the host app enabled recording;
        // otherwise it is left as the layout has it and no click reaches recognizeSpeech.
        if (SdkEntryPoint.EntryPointFactory.getInstance().getConfigStorage().isRecordAudioEnabled()) {
            speechButton.setVisibility(View.VISIBLE);
            speechButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recognizeSpeech();
                }
            });
        }
    }

    /**
     * An empty or invalid entry is marked on the field and nothing is sent.
     */
    private void submit() {
        // Trimmed so that leading or trailing spaces, for example from a spoken result, don't fail
        // the patterns.
        String address = field.getText().toString().trim();
        int error = validate(address);
        if (error != 0) {
            field.setError(getString(error));
            field.startAnimation(AnimationUtils.loadAnimation(this, R.anim.color_tv_shake));
            return;
        }
        // Disabled until the request answers, so repeated taps can't send the address twice; only
        // a failure or an error enables it again, and on success it stays off behind the thank-you
        // view.
        actionButton.setEnabled(false);
        SdkEntryPoint.EntryPointFactory.getInstance().getAdController()
                .subscribeEngagement(this, ad, isEmail, address, new ResponseListener() {
                    @Override
                    public void onSuccess(HttpResponse response) {
                        showThankYou();
                    }

                    @Override
                    public void onFailure(HttpResponse response) {
                        showSubscribeError();
                    }

                    @Override
                    public void onError(Exception e) {
                        showSubscribeError();
                    }
                });
    }

    /** The message string for a bad entry, or 0 when the entry can be sent. */
    private int validate(String address) {
        // An empty email fails the pattern and gets the invalid-email message, while an empty
        // phone number gets its own message: "" yields color_tv_invalid_email_address when isEmail
        // is true, else color_tv_empty_phone_number.
        if (isEmail) {
            return Patterns.EMAIL_ADDRESS.matcher(address).matches()
                    ? 0 : R.string.color_tv_invalid_email_address;
        }
        if (address.isEmpty()) {
            return R.string.color_tv_empty_phone_number;
        }
        return Patterns.PHONE.matcher(address).matches() ? 0 : R.string.color_tv_invalid_phone_number;
    }

    private void showThankYou() {
        findViewById(R.id.layoutForm).setVisibility(View.GONE);
        View thankYou = findViewById(R.id.layoutThankYou);
        thankYou.setVisibility(View.VISIBLE);
        thankYou.requestFocus();
        // The ad counts as completed only after the server has accepted the address.
        ColorTvCore.onAdCompleted(placement);
    }

    private void showSubscribeError() {
        Toast.makeText(this, "Subscription failed, please try again", Toast.LENGTH_SHORT).show();
        // Enabling the button again lets the user resend the same entry or correct it.
        actionButton.setEnabled(true);
    }

    /** The recognizer needs the microphone: it is asked for first when not granted yet. */
    private void recognizeSpeech() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            startSpeechRecognizer();
        } else {
            // The answer arrives in onRequestPermissionsResult under REQUEST_RECORD_AUDIO.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_RECORD_AUDIO) {
            return;
        }
        // An empty grantResults, as when the request is interrupted, counts as a refusal and shows
        // the not-granted message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startSpeechRecognizer();
        } else {
            Toast.makeText(this, R.string.color_tv_record_audio_permission_not_granted,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void startSpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.color_tv_speech_prompt));
        try {
            // When no installed app handles the recognize-speech action, startActivityForResult
            // throws and the user gets a toast instead.
            startActivityForResult(intent, REQUEST_SPEECH);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.color_tv_speech_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The best match fills the field. A cancel by the user says nothing; any other result without
     * a match shows the speech error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SPEECH || resultCode == RESULT_CANCELED) {
            return;
        }
        // A null Intent and a missing extra both give null results, and that case falls through to
        // the error toast.
        List<String> results = data == null ? null
                : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (resultCode == RESULT_OK && results != null && !results.isEmpty()) {
            field.setText(results.get(0));
            // Puts the cursor at the end of the inserted text, and the next line clears any error
            // left by an earlier failed submit.
            field.setSelection(field.length());
            field.setError(null);
        } else {
            Toast.makeText(this, R.string.color_tv_speech_error, Toast.LENGTH_SHORT).show();
        }
    }
}
