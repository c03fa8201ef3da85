/*
 * Builds the HTTP requests that an ad SDK sends to one ad server and returns each reply as an
 * HttpResponse. Every method puts the caller's values into a fixed endpoint URL as path segments
 * or query parameters, then hands it to the shared HttpConnector. Most calls go through its
 * request method with an optional body. The ad and recommendation calls open the HttpURLConnection
 * themselves, so they can add a session header and turn off caching. They then wrap the connection
 * and log the status and body before returning.
 */
package com.valvozo.android;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import app.cards.HttpConnector;
import app.cards.HttpResponse;
import app.cards.Logger;

public class ApiClient {

    private HttpConnector httpClient;

    /**
     * The connector comes from the factory's singleton instance, so every request from this client
     * goes through that same connector.
     */
    public ApiClient() {
        this.httpClient = SdkEntryPoint.EntryPointFactory.getInstance().getHttpConnector();
    }

    public HttpResponse reportInstall(final String appId, final String deviceId, final String payload) throws IOException {
        // appendPath percent-encodes appId as a single segment. payload is sent as the
        // POST body.
        Uri uri = Uri.parse("https://adsrv.adnetwork.example/app/inst").buildUpon()
                .appendPath(appId)
                .appendQueryParameter("deviceid", deviceId)
                .build();

        return httpClient.request(uri.toString(), payload, HttpConnector.Method.POST);
    }

    /**
     * Requests an ad; the connection is opened directly so the session header can be attached.
     *
     * @throws IOException when the request fails.
     */
    public HttpResponse requestAd(final String appId, final String placement, final String deviceId, final String adType, final String sessionId) throws IOException {
        // Parameters appear in append order, so the URL reads ...?app=A&placement=P&deviceid=D,
        // followed by the optional ones below.
        Uri.Builder builder = Uri.parse("https://adsrv.adnetwork.example/ad/req").buildUpon()
                .appendQueryParameter("app", appId)
                .appendQueryParameter("placement", placement)
                .appendQueryParameter("deviceid", deviceId);

        // TextUtils.isEmpty treats null and "" alike, so a missing type or session just leaves its
        // parameter out.
        if (!TextUtils.isEmpty(adType)) {
            builder.appendQueryParameter("type", adType);
        }

        if (!TextUtils.isEmpty(sessionId)) {
            builder.appendQueryParameter("sessionId", sessionId);
        }

        String url = builder.build()
                .toString();

        HttpURLConnection urlConnection = httpClient.openConnection(url, HttpConnector.Method.GET);

        // HttpURLConnection only accepts request properties and cache settings before it connects,
        // so these must be set right after openConnection and before the response is wrapped. The
        // session goes both in the query and in this header.
        if (!TextUtils.isEmpty(sessionId)) {
            urlConnection.addRequestProperty("CTV-SessionId", sessionId);
            urlConnection.setUseCaches(false);
        }

        Logger.debug("Requesting " + HttpConnector.Method.GET.name() + ": " + url);

        // Debug logging for response
        HttpResponse urlConnectionResponse = new HttpResponse(urlConnection);
        // The body is read here for the debug log, and then the same response object is returned
        // to the caller.
        String debugResponseContent = urlConnectionResponse.getBody();
        Logger.debug("Response " + HttpConnector.Method.GET.name() + ": " + url + "\n => \n" + urlConnectionResponse.getStatusCode() + " | " + debugResponseContent);
        return urlConnectionResponse;
    }

    public HttpResponse fetchWithDeviceId(final String url, final String deviceId) throws IOException {
        Uri.Builder builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("deviceid", deviceId);

        return httpClient.request(builder.build().toString(), null, HttpConnector.Method.GET);
    }

    /**
     * The referrer becomes a single encoded path segment, giving
     * /ad/cnv/<referrer>?app=A&deviceid=D.
     */
    public HttpResponse reportConversion(final String appId, final String deviceId, final String referrer) throws IOException {
        Uri uri = Uri.parse("https://adsrv.adnetwork.example/ad/cnv").buildUpon()
                .appendPath(referrer)
                .appendQueryParameter("app", appId)
                .appendQueryParameter("deviceid", deviceId)
                .build();

        return httpClient.request(uri.toString(), null, HttpConnector.Method.GET);
    }

    /**
     * The caller picks the HTTP method. payload must not be null, because its toString() becomes
     * the body.
     */
    public HttpResponse reportSession(String sessionId, HttpConnector.Method requestMethod, JSONObject payload) throws IOException {
        Uri uri = Uri.parse("https://adsrv.adnetwork.example/app/sess").buildUpon()
                .appendPath(sessionId)
                .build();

        return httpClient.request(uri.toString(), payload.toString(), requestMethod);
    }

    /**
     * The id becomes a single path segment, and payload is sent as the POST body, so it must not
     * be null.
     */
    public HttpResponse reportError(String id, JSONObject payload) throws IOException {
        Uri uri = Uri.parse("https://adsrv.adnetwork.example/app/err").buildUpon()
                .appendPath(id)
                .build();

        return httpClient.request(uri.toString(), payload.toString(), HttpConnector.Method.POST);
    }

    /**
     * Same form as reportError but against the ad info endpoint, giving /ad/info/<id>.
     */
    public HttpResponse reportAdInfo(String id, JSONObject payload) throws IOException {
        Uri uri = Uri.parse("https://adsrv.adnetwork.example/ad/info").buildUpon()
                .appendPath(id)
                .build();

        return httpClient.request(uri.toString(), payload.toString(), HttpConnector.Method.POST);
    }

    /**
     * Requests a content recommendation; the connection is opened directly so the session header can be attached.
     *
     * @throws IOException when the request fails.
     */
    public HttpResponse requestRecommendation(final String videoId, final String appId, final String placement, final String sessionId) throws IOException {
        Uri.Builder builder = Uri.parse("https://adsrv.adnetwork.example/ct/rec").buildUpon();

        // Order matters: the video id comes before the app id, giving /ct/rec/v1/a1 for videoId
        // "v1" and appId "a1".
        builder
                .appendPath(videoId)
                .appendPath(appId);

        if (!TextUtils.isEmpty(placement)) {
            builder.appendQueryParameter("placement", placement);
        }

        String url = builder.build().toString();

        HttpURLConnection urlConnection = httpClient.openConnection(url, HttpConnector.Method.GET);

        // Unlike requestAd, the session is sent only as a header here and never as a query
        // parameter.
        if (!TextUtils.isEmpty(sessionId)) {
            urlConnection.addRequestProperty("CTV-SessionId", sessionId);
            urlConnection.setUseCaches(false);
        }

        Logger.debug("Requesting " + HttpConnector.Method.GET.name() + ": " + url);

        // Debug logging for response
        HttpResponse urlConnectionResponse = new HttpResponse(urlConnection);
        String debugResponseContent = urlConnectionResponse.getBody();
        Logger.debug("Response " + HttpConnector.Method.GET.name() + ": " + url + "\n => \n" + urlConnectionResponse.getStatusCode() + " | " + debugResponseContent);
        return urlConnectionResponse;
    }

    /**
     * The payload is serialised with toString() as the POST body to /ct/evt/<id>, so a null
     * payload throws.
     */
    public HttpResponse reportTrackingEvent(String id, JSONObject payload) throws IOException {
        Uri uri = Uri.parse("https://adsrv.adnetwork.example/ct/evt").buildUpon()
                .appendPath(id)
                .build();

        return httpClient.request(uri.toString(), payload.toString(), HttpConnector.Method.POST);
    }

}
