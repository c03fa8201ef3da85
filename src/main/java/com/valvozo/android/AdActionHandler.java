/*
 * Runs ad work on the executor's NETWORK thread and reports UI results through its MAIN thread. A
 * click bumps the click counter, queues the ad's event name and POSTs to the click URL. The ad URL
 * is then requested with the session id appended, and the redirect target is opened with a VIEW
 * intent. If that fails it falls back to the store URL, and finally to a toast plus
 * OpenCallback.onFailure. Tracking posts, loading more ads, engagement subscriptions and VAST
 * fetches each send one request through the shared HttpConnector. The session and advertising ids
 * are read from LocalStorage at request time, not kept in fields.
 */
package com.valvozo.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.cards.AdPage;
import app.cards.AdPayloadHandler;
import app.cards.ErrorPage;
import app.cards.HttpConnector;
import app.cards.HttpResponse;
import app.cards.LoadingIndicator;
import app.cards.ItemPage;
import app.cards.ResponseListener;
import app.cards.Logger;
import app.cards.TaskExecutor;

import com.valvozo.android.storage.ContentStore;
import com.valvozo.android.storage.LocalStorage;

/**
 * Handles ad clicks, redirects, tracking requests, engagement subscriptions and loading of further ads.
 */
public class AdActionHandler {
  /**
   * A callback to be notified on link opening.
   */
  public interface OpenCallback {
    /**
     * onSuccess will be called when an app for the given link was found and the link was opened.
     */
    void onSuccess();
    /**
     * onFailure will be called when the link could not be opened.
     */
    void onFailure();
  }

  /**
   * Set once in the constructor. prefsStorage supplies the session and advertising ids,
   * metricsStorage holds the click counter, adLoader serves load-more requests, and serverClient
   * is handed to AdPayloadHandler.
   */
  private Context context;
  private LocalStorage prefsStorage;
  private ContentStore metricsStorage;
  private ApiClient adLoader;
  private SdkServerClient serverClient;
  private TaskExecutor executor;
  private final HttpConnector requester;

  public AdActionHandler(Context context,
      LocalStorage prefsStorage,
      ContentStore metricsStorage,
      TaskExecutor executor,
      ApiClient adLoader,
      SdkServerClient serverClient,
      HttpConnector requester) {
    this.context = context;
    this.prefsStorage = prefsStorage;
    this.metricsStorage = metricsStorage;
    this.executor = executor;
    this.adLoader = adLoader;
    this.serverClient = serverClient;
    this.requester = requester;
  }

  /**
   * A POST to the item's impression URL; a null or empty URL sends nothing.
   */
  public void sendImpression(final ItemPage.Item item) {
    sendTrackingRequest(item.getImpressionUrl(), HttpConnector.Method.POST);
  }

  public void sendTrackingRequest(final String trackingTemplate, final HttpConnector.Method requestType) {
    postTrackingAsync(trackingTemplate, requestType);
  }

  /**
   * Schedules a NETWORK task and returns at once; a null or empty URL schedules nothing. The body
   * is a JSON object whose session id key depends on the method: CTV-SessionId for GET, sessionId
   * for every other method.
   */
  private void postTrackingAsync(final String trackUrl, final HttpConnector.Method requestType) {
    if (!TextUtils.isEmpty(trackUrl)) {
      executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
        @Override public void run() {
          try {
            String sessionId = prefsStorage.getString(LocalStorage.Key.SESSION_ID);
            JSONObject body = new JSONObject();
            if (requestType.equals(HttpConnector.Method.GET)) {
              body.put("CTV-SessionId", sessionId);
            } else {
              body.put("sessionId", sessionId);
            }
            // Only a thrown JSONException or IOException is logged (with a stack trace in debug
            // mode); a non-2xx status produces no log.
            requester.request(trackUrl, body.toString(), requestType).isSuccessful();
          } catch (JSONException | IOException e) {
            Logger.warn("Error while registering ad impression");
            if (ColorTvSdk.isDebugMode()) {
              e.printStackTrace();
            }
          }
        }
      });
    }
  }

  /**
   * Same fire-and-forget POST with a session id body as impressions use.
   */
  public void postUrl(final String url) {
    postTrackingAsync(url, HttpConnector.Method.POST);
  }

  public void postLinkUrl(final ItemPage.Item element) {
    postUrl(element.getUrl());
  }

  /**
   * Without a callback, success and failure surface only as the toast and the logs.
   */
  public void handleAdClick(final Activity activity, final AdPage.Ad ad) {
    processAdClick(activity, ad, null);
  }

  /**
   * On the NETWORK thread, the click is recorded synchronously, so the click POST completes before
   * the redirect is scheduled. resolveRedirect only queues another task, so hide runs once that
   * task is queued, not after the redirect resolves.
   */
  public void processAdClick(final Activity activity, final AdPage.Ad ad, final OpenCallback openCallback) {
    executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
      @Override public void run() {
        LoadingIndicator.show(activity);
        recordClick(ad);
        resolveRedirect(activity, ad, openCallback);
        LoadingIndicator.hide(activity);
      }
    });
  }

  /**
   * Records a click without opening any link. It accepts any ItemPage.Item, not just AdPage.Ad.
   */
  public void trackClickAsync(final ItemPage.Item ad) {
    executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
      @Override public void run() {
        recordClick(ad);
      }
    });
  }

  /**
   * Items with an empty click URL are skipped entirely: no counter bump, no queued event, no
   * request. An IOException from the POST is swallowed and printed only in debug mode.
   */
  private void recordClick(ItemPage.Item ad) {
    try {
      if (!TextUtils.isEmpty(ad.getClickUrl())) {
        registerClick(ad);
      }
    } catch (IOException e) {
      if (ColorTvSdk.isDebugMode()) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The local counter and the queued event come before the network POST, so both are kept even
   * when the POST throws. The POST body is an empty JSON object.
   */
  private void registerClick(ItemPage.Item ad) throws IOException {
    metricsStorage.increment(ContentStore.Counter.CLICKS_COUNT);
    processLink(ad);
    requester.request(ad.getClickUrl(), "{}", HttpConnector.Method.POST);
  }

  /**
   * Only an AdPage.Ad with a non-empty event name queues an event. Other items are
   * ignored.
   */
  private void processLink(ItemPage.Item ad) {
    if (ad instanceof AdPage.Ad) {
      AdPage.Ad creative = (AdPage.Ad) ad;
      if (!TextUtils.isEmpty(creative.getEventName())) {
        sendLinkTracking(creative);
      }
    }
  }

  /**
   * Adds the name to the event store of the shared SdkEntryPoint factory instance.
   */
  private void sendLinkTracking(AdPage.Ad creative) {
    SdkEntryPoint.EntryPointFactory.getInstance().getEventStore().add(creative.getEventName());
  }

  /**
   * Queues the ad's event without counting a click or contacting the server.
   */
  public void handleAdLink(AdPage.Ad ad) {
    processLink(ad);
  }

  /**
   * The result of followRedirect arrives through the RedirectCallback built below, not as a return
   * value.
   */
  public void resolveRedirect(final Activity activity, final AdPage.Ad ad, final OpenCallback openCallback) {
    executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
      @Override public void run() {
        followRedirect(activity, ad.getUrl(), openCallback, createRedirectCallback(activity, ad, openCallback));
      }
    });
  }

  /**
   * onRedirect tries the redirect target and then the store URL. onError goes straight to the
   * toast and onFailure without trying the store URL.
   */
  private HttpConnector.RedirectCallback createRedirectCallback(final Activity activity, final AdPage.Ad ad, final OpenCallback openCallback) {
    return new HttpConnector.RedirectCallback() {
      @Override public void onRedirect(String redirectionUrl) {
        Logger.debug("redirectionUrl: " + redirectionUrl);
        openRedirectUrl(activity, redirectionUrl, ad, openCallback);
      }

      @Override public void onError(String redirectionUrl) {
        showOpenError(activity, openCallback);
      }
    };
  }

  /**
   * A non-empty session id is appended as a query parameter, e.g. a URL ending ?c=1 becomes one
   * ending ?c=1&sessionId=s1. An empty id leaves the URL unchanged but is still passed to
   * requestRedirect. Any exception, a parse failure included, reports the error.
   */
  private void followRedirect(final Activity activity, final String url, final OpenCallback openCallback, final HttpConnector.RedirectCallback listener) {
    try {
      // add session id to redirectionUrl
      String sessionId = prefsStorage.getString(LocalStorage.Key.SESSION_ID);
      String urlWithSession = url;
      if (!TextUtils.isEmpty(sessionId)) {
        urlWithSession = Uri.parse(url).buildUpon().appendQueryParameter("sessionId", sessionId).build().toString();
      }
      requester.requestRedirect(urlWithSession, listener, sessionId);
    } catch (Exception e) {
      executor.execute(TaskExecutor.ThreadType.MAIN, new Runnable() {
        @Override public void run() {
          showOpenError(activity, openCallback);
        }
      });
    }
  }

  /**
   * ActivityNotFoundException means no installed app handles the redirect target; the ad's store
   * URL is then tried instead.
   */
  private void openRedirectUrl(Activity activity, String redirectionUrl, AdPage.Ad ad, OpenCallback openCallback) {
    try {
      startViewIntent(redirectionUrl, activity);
      if (openCallback != null) {
        openCallback.onSuccess();
      }
    } catch (ActivityNotFoundException e) {
      Logger.debug("Application which could handle " + ad.getUrl() + " url is not installed"
        + "Redirecting to app store");
      openDeepLinkOrFallback(activity, ad, openCallback);
    }
  }

  /**
   * Starts a VIEW intent for the given URL.
   */
  public void startViewIntent(String url, Context context) {
    // startActivity throws ActivityNotFoundException when nothing handles the URI, and the callers
    // catch it to choose their fallback.
    Uri uri = Uri.parse(url);
    context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
  }

  /**
   * The last attempt. An empty store URL and a store URL with no handler both end in
   * showOpenError. url is declared outside the try so that the catch can log it.
   */
  private void openDeepLinkOrFallback(Activity activity, AdPage.Ad ad, OpenCallback openCallback) {
    String url = "";
    try {
      url = ad.getStoreUrl();
      if (!TextUtils.isEmpty(url)) {
        startViewIntent(url, activity);
        if (openCallback != null) {
          openCallback.onSuccess();
        }
      } else {
        showOpenError(activity, openCallback);
      }
    } catch (ActivityNotFoundException e) {
      Logger.debug("Application which could handle " + url + " url is not installed");
      showOpenError(activity, openCallback);
    }
  }

  private void showOpenError(final Activity activity, final OpenCallback openCallback) {
    // Posted to MAIN because the toast and the indicator touch the UI. onFailure is called after
    // both.
    executor.execute(TaskExecutor.ThreadType.MAIN, new Runnable() {
      @Override public void run() {
        Toast.makeText(activity, "App could not be opened", Toast.LENGTH_SHORT).show();
        LoadingIndicator.hide(activity);
        if (openCallback != null) {
          openCallback.onFailure();
        }
      }
    });
  }

  /**
   * All listener calls are posted to MAIN. A successful status that parses to an ErrorPage
   * still counts as a failure.
   */
  public void loadMoreAds(final String url, final ResponseListener listener) {
    executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
      @Override public void run() {
        try {
          // The stored advertising id is passed along with the URL to adLoader.
          final HttpResponse response = adLoader.fetchWithDeviceId(url, prefsStorage.getString(LocalStorage.Key.ADVERTISING_ID));
          if (response.isSuccessful()) {
            // A 2xx body can still parse to an ErrorPage. A JSONException from parsing lands in
            // the catch and reaches onError, not onFailure.
            ItemPage responseData = ItemPage.parse(response.getBody());
            if (responseData instanceof ErrorPage) {
              executor.execute(TaskExecutor.ThreadType.MAIN, new Runnable() {
                @Override public void run() {
                  listener.onFailure(response);
                }
              });
            } else {
              // Only an AdPage is passed to AdPayloadHandler, before onSuccess. Other payload
              // types reach onSuccess untouched.
              if (responseData instanceof AdPage) {
                // Runs on the NETWORK thread and completes before onSuccess is posted, so the
                // listener sees the payload already handled.
                AdPayloadHandler.handle(context, serverClient, (AdPage) responseData);
              }
              executor.execute(TaskExecutor.ThreadType.MAIN, new Runnable() {
                @Override public void run() {
                  listener.onSuccess(response);
                }
              });
            }
          } else {
            // Non-2xx: the status code is logged and the listener gets onFailure with the raw
            // response.
            Logger.error("Error while loading more ads, status code: " + response.getStatusCode());
            executor.execute(TaskExecutor.ThreadType.MAIN, new Runnable() {
              @Override public void run() {
                listener.onFailure(response);
              }
            });
          }
        } catch (JSONException | IOException e) {
          Logger.error("Error while loading more ads");
          if (ColorTvSdk.isDebugMode()) {
            e.printStackTrace();
          }
          executor.execute(TaskExecutor.ThreadType.MAIN, new Runnable() {
            @Override public void run() {
              listener.onError(e);
            }
          });
        }
      }
    });
  }

  /**
   * Shows the indicator on the caller's thread. It then starts two independent POSTs with the same
   * single-field body: one to the click URL, whose result is ignored, and one to the ad URL, whose
   * result drives the listener. The field key is email or phone.
   */
  public void subscribeEngagement(final Activity activity, final AdPage.Ad ad, boolean isEmail, final String address, final ResponseListener listener) {
    LoadingIndicator.show(activity);
    final String key = isEmail ? "email" : "phone";
    subscribeAsync(ad.getClickUrl(), key, address);
    subscribeInBackground(activity, ad.getUrl(), address, listener, key);
  }

  /**
   * Failures here are only printed in debug mode; the listener never hears about this request.
   */
  private void subscribeAsync(final String baseUrl, final String key, final String address) {
    executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
      @Override public void run() {
        try {
          postSubscription(baseUrl, key, address);
        } catch (JSONException | IOException e) {
          if (ColorTvSdk.isDebugMode()) {
            e.printStackTrace();
          }
        }
      }
    });
  }

  /**
   * The URL is rebuilt on the caller's thread before the task is queued; only the POST runs on
   * NETWORK.
   */
  private void subscribeInBackground(final Activity activity, String baseUrl, final String address, final ResponseListener listener, final String key) {
    final String url = buildUrl(baseUrl);
    executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
      @Override public void run() {
        trySubscribe(activity, url, key, address, listener);
      }
    });
  }

  /**
   * Adds no parameters: the result is the parsed URL serialised again.
   */
  private String buildUrl(String baseUrl) {
    return Uri.parse(baseUrl).buildUpon().build().toString();
  }

  /**
   * JSON and I/O failures both end in notifySubscriptionError, which hides the indicator and calls
   * onError.
   */
  private void trySubscribe(Activity activity, String finalUrl, String key, String address, ResponseListener listener) {
    try {
      HttpResponse response = postSubscription(finalUrl, key, address);
      notifySubscriptionResult(activity, response, listener);
    } catch (JSONException e) {
      Logger.warn("Error while subscribing to engagement, could not parse JSON");
      notifySubscriptionError(activity, listener, e);
    } catch (IOException e) {
      Logger.warn("Error while subscribing to engagement, error connecting to server");
      notifySubscriptionError(activity, listener, e);
    }
  }

  /**
   * The body holds one field, e.g. key phone gives {"phone":"<address>"}; put throws JSONException
   * only for a null key.
   */
  private HttpResponse postSubscription(String finalUrl, String key, String address) throws IOException, JSONException {
    final JSONObject body = new JSONObject();
    body.put(key, address);
    return requester.request(finalUrl, body.toString(), HttpConnector.Method.POST);
  }

  /**
   * onResponse always fires first, then exactly one of onSuccess or onFailure. If either of those
   * throws IOException, hide is skipped here. A further MAIN task then hides the indicator and
   * calls onError, so the listener can see onResponse followed by onError.
   */
  private void notifySubscriptionResult(final Activity activity, final HttpResponse response, final ResponseListener listener) {
    executor.execute(TaskExecutor.ThreadType.MAIN, new Runnable() {
      @Override public void run() {
        listener.onResponse(response);
        try {
          if (response.isSuccessful()) {
            listener.onSuccess(response);
          } else {
            listener.onFailure(response);
          }
          LoadingIndicator.hide(activity);
        } catch (IOException e) {
          notifySubscriptionError(activity, listener, e);
          Logger.warn("Error while subscribing to engagement, error connecting to server");
        }
      }
    });
  }

  private void notifySubscriptionError(final Activity activity, final ResponseListener listener, final Exception error) {
    executor.execute(TaskExecutor.ThreadType.MAIN, new Runnable() {
      @Override public void run() {
        // Hide comes before onError so the indicator is cleared even if the listener throws.
        LoadingIndicator.hide(activity);
        listener.onError(error);
        if (ColorTvSdk.isDebugMode()) {
          error.printStackTrace();
        }
      }
    });
  }

  /**
   * Unlike loadMoreAds, every listener call here runs on the NETWORK thread. A 2xx result goes to
   * onResponse rather than onSuccess, and the GET carries no body and no session id.
   */
  public void fetchVastAd(final String url, final ResponseListener listener) {
    executor.execute(TaskExecutor.ThreadType.NETWORK, new Runnable() {
      @Override public void run() {
        try {
          final HttpResponse response = requester.request(url, null, HttpConnector.Method.GET);
          if (response.isSuccessful()) {
            listener.onResponse(response);
          } else {
            Logger.error("Error while fetching VAST ad, status code: " + response.getStatusCode());
            listener.onFailure(response);
          }
        } catch (IOException e) {
          Logger.error("Error while fetching VAST ad, could not connect to server");
          if (ColorTvSdk.isDebugMode()) {
            e.printStackTrace();
          }
          listener.onError(e);
        }
      }
    });
  }
}
