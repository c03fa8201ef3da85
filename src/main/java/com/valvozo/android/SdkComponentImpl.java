/*
 * Wires together the SDK's storage, networking, tracking and ad services from a single AppModule
 * and hands them out through the SdkEntryPoint getters. ComponentBuilder collects the module, and
 * build() passes the builder to the private constructor. initialize() then turns each module
 * factory into a ValueProvider field, feeding earlier providers into the factories of later ones.
 * The getters and register() only delegate to those fields, so they rely on initialize() having
 * finished inside the constructor.
 */
package com.valvozo.android;

import com.valvozo.android.storage.CacheStorage;
import com.valvozo.android.storage.ConfigStorage;
import com.valvozo.android.storage.ContentStore;
import com.valvozo.android.storage.EventStorage;
import com.valvozo.android.storage.LocalStorage;
import com.valvozo.android.storage.SessionStorage;
import com.valvozo.android.storage.UserProfile;

import app.cards.AdQueue;
import app.cards.EventTracker;
import app.cards.HttpConnector;
import app.cards.Injector;
import app.cards.ValueProvider;
import app.cards.ProviderCache;
import app.cards.TaskExecutor;

public final class SdkComponentImpl implements SdkEntryPoint {
    private ValueProvider<ApiClient> provideApiClientProvider;
    private Injector<ColorTvCore> colorTvCoreMembersInjector;
    private ValueProvider<LocalStorage> provideLocalStorageProvider;
    private ValueProvider<TaskExecutor> provideExecutorProvider;
    private ValueProvider<CacheStorage> provideCacheStorageProvider;
    private ValueProvider<SdkServerClient> provideSdkServerClientProvider;
    private ValueProvider<UserProfile> provideUserProfileProvider;
    private ValueProvider<HttpConnector> provideHttpConnectorProvider;
    private ValueProvider<EventTracker> provideEventTrackerProvider;
    private ValueProvider<ContentStore> provideMetricsStorageProvider;
    private ValueProvider<ConfigStorage> provideConfigStorageProvider;
    private ValueProvider<SessionStorage> provideSessionStorageProvider;
    private ValueProvider<AdActionHandler> provideAdControllerProvider;
    private ValueProvider<AdQueue> provideAdQueueProvider;
    private ValueProvider<EventStorage> provideEventStorageProvider;

    /**
     * Private, so instances come only from ComponentBuilder.build(), which has already rejected a
     * missing module. All provider fields are filled before the constructor returns.
     */
    private SdkComponentImpl(ComponentBuilder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static ComponentBuilder builder() {
        return new ComponentBuilder();
    }

    /**
     * The order of assignments follows the dependencies: a field passed to a later create() call
     * must already be set here, or that factory receives null. For example, the server client
     * provider takes the local storage, cache storage, API client, executor, user profile and HTTP
     * connector providers, so all six are assigned above it.
     */
    private void initialize(final ComponentBuilder builder) {
        this.provideLocalStorageProvider = ProviderCache.wrap(PrefsStorageProvider.create(builder.colorTvSdkModule));

        this.provideExecutorProvider = ProviderCache.wrap(ExecutorProvider.create(builder.colorTvSdkModule));

        // Unlike the providers around it, this one is stored without ProviderCache.wrap, so what
        // its get() returns comes straight from CacheStorageProvider. It is still passed on to the
        // server client and ad queue factories below.
        this.provideCacheStorageProvider = CacheStorageProvider.create(builder.colorTvSdkModule);

        this.provideApiClientProvider =
                ProviderCache.wrap(ApiClientProvider.create(builder.colorTvSdkModule));

        this.provideUserProfileProvider = ProviderCache.wrap(ProfileProvider.create(builder.colorTvSdkModule));

        this.provideHttpConnectorProvider = ProviderCache.wrap(RequesterProvider.create(builder.colorTvSdkModule));

        // The factory receives providers rather than built objects. The event tracker, ad
        // controller, core injector and ad queue below all take this provider as input.
        this.provideSdkServerClientProvider =
                ProviderCache.wrap(ClientProvider.create(
                        builder.colorTvSdkModule,
                        provideLocalStorageProvider,
                        provideCacheStorageProvider,
                        provideApiClientProvider,
                        provideExecutorProvider,
                        provideUserProfileProvider,
                        provideHttpConnectorProvider));
        this.provideMetricsStorageProvider = ProviderCache.wrap(MetricsStorageProvider.create(builder.colorTvSdkModule));

        this.provideEventTrackerProvider =
                ProviderCache.wrap(TrackerProvider.create(
                        builder.colorTvSdkModule,
                        provideLocalStorageProvider,
                        provideMetricsStorageProvider,
                        provideSdkServerClientProvider));

        this.provideConfigStorageProvider = ProviderCache.wrap(ConfigStorageProvider.create(builder.colorTvSdkModule));

        this.provideSessionStorageProvider = ProviderCache.wrap(SessionStorageProvider.create(builder.colorTvSdkModule));

        // Depends on six earlier providers, including the server client, so it must come after all
        // of them. Both getAdController() and the VAST loading in SdkServerClient reach it through
        // this field.
        this.provideAdControllerProvider =
                ProviderCache.wrap(AdActionHandlerProvider.create(
                        builder.colorTvSdkModule,
                        provideLocalStorageProvider,
                        provideMetricsStorageProvider,
                        provideExecutorProvider,
                        provideApiClientProvider,
                        provideSdkServerClientProvider,
                        provideHttpConnectorProvider));

        // Built from eight providers and stored as an Injector rather than a ValueProvider.
        // register() applies it to a ColorTvCore that the caller passes in; this component does
        // not create that object.
        this.colorTvCoreMembersInjector =
                ColorTvCoreInjector.create(
                        provideLocalStorageProvider,
                        provideExecutorProvider,
                        provideSdkServerClientProvider,
                        provideEventTrackerProvider,
                        provideConfigStorageProvider,
                        provideSessionStorageProvider,
                        provideUserProfileProvider,
                        provideAdControllerProvider);

        // The ad queue and event storage providers come last. No factory in this method takes them
        // as input, so they are reached only through getAdQueue() and getEventStore().
        this.provideAdQueueProvider = ProviderCache.wrap(AdQueueProvider.create(builder.colorTvSdkModule,
                provideCacheStorageProvider, provideSdkServerClientProvider, provideExecutorProvider));

        this.provideEventStorageProvider = ProviderCache.wrap(EventStorageProvider.create(builder.colorTvSdkModule));
    }

    @Override
    public void register(ColorTvCore colorTvCore) {
        colorTvCoreMembersInjector.inject(colorTvCore);
    }

    @Override
    public AdActionHandler getAdController() {
        return this.provideAdControllerProvider.get();
    }

    @Override
    public LocalStorage getStorage() {
        return this.provideLocalStorageProvider.get();
    }

    @Override
    public TaskExecutor getExecutor() {
        return this.provideExecutorProvider.get();
    }

    @Override
    public EventTracker getEventTracker() {
        return this.provideEventTrackerProvider.get();
    }


    @Override
    public ConfigStorage getConfigStorage() {
        return provideConfigStorageProvider.get();
    }

    @Override
    public SessionStorage getSessionStore() {
        return provideSessionStorageProvider.get();
    }

    @Override
    public AdQueue getAdQueue() {
        return this.provideAdQueueProvider.get();
    }

    @Override
    public EventStorage getEventStore() {
        return this.provideEventStorageProvider.get();
    }

    @Override
    public HttpConnector getHttpConnector() {
        return this.provideHttpConnectorProvider.get();
    }

    /**
     * Collects the one required input, the AppModule, before a component can be built. Calling
     * build() twice creates two separate components, each with its own providers, sharing the same
     * module.
     */
    public static final class ComponentBuilder {
        private AppModule colorTvSdkModule;

        private ComponentBuilder() {
        }

        /**
         * Fails fast with IllegalStateException when module() was never called, so initialize()
         * never reads a null module.
         */
        public SdkEntryPoint build() {
            if (colorTvSdkModule == null) {
                throw new IllegalStateException("colorTvSdkModule must be set");
            }
            return new SdkComponentImpl(this);
        }

        /**
         * Rejects null at once with a NullPointerException naming the field. A second call
         * replaces the earlier module, and returning this allows chained calls.
         */
        public ComponentBuilder module(AppModule module) {
            if (module == null) throw new NullPointerException("colorTvSdkModule");
            this.colorTvSdkModule = module;
            return this;
        }
    }
}
