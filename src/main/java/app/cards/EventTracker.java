package app.cards;

import com.valvozo.android.SdkServerClient;
import com.valvozo.android.storage.ContentStore;
import com.valvozo.android.storage.LocalStorage;

/**
 * The SDK's event tracker, built over the preferences, the counters and the server client.
 */
public class EventTracker {

    private final LocalStorage prefsStorage;
    private final ContentStore metricsStorage;
    private final SdkServerClient serverClient;

    public EventTracker(LocalStorage prefsStorage, ContentStore metricsStorage, SdkServerClient serverClient) {
        this.prefsStorage = prefsStorage;
        this.metricsStorage = metricsStorage;
        this.serverClient = serverClient;
    }
}
