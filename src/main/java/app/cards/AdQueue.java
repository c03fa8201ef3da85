package app.cards;

import com.valvozo.android.SdkServerClient;
import com.valvozo.android.storage.CacheStorage;

/**
 * The SDK's ad queue, built over the cache storage, the server client and the executor.
 */
public class AdQueue {

    private final CacheStorage cacheStorage;
    private final SdkServerClient serverClient;
    private final TaskExecutor executor;

    public AdQueue(CacheStorage cacheStorage, SdkServerClient serverClient, TaskExecutor executor) {
        this.cacheStorage = cacheStorage;
        this.serverClient = serverClient;
        this.executor = executor;
    }
}
