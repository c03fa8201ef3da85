/*
 * Declares the services the SDK exposes. EntryPointFactory keeps one process-wide instance, built
 * by SdkComponentImpl from an AppModule wrapped around the application context. getInstance
 * returns null until createInstance has run.
 */
package com.valvozo.android;

import android.content.Context;

import com.valvozo.android.storage.ConfigStorage;
import com.valvozo.android.storage.EventStorage;
import com.valvozo.android.storage.LocalStorage;
import com.valvozo.android.storage.SessionStorage;

import app.cards.AdQueue;
import app.cards.EventTracker;
import app.cards.HttpConnector;
import app.cards.TaskExecutor;

public interface SdkEntryPoint {

    void register(ColorTvCore colorTvCore);

    AdActionHandler getAdController();

    LocalStorage getStorage();

    TaskExecutor getExecutor();

    EventTracker getEventTracker();

    ConfigStorage getConfigStorage();

    SessionStorage getSessionStore();

    AdQueue getAdQueue();

    EventStorage getEventStore();

    HttpConnector getHttpConnector();

    class EntryPointFactory {

        private static SdkEntryPoint instance;

        /**
         * Builds only on the first call; later calls return the stored instance and ignore their
         * context argument.
         */
        public static SdkEntryPoint createInstance(Context applicationContext) {
            if (instance == null) {
                instance = SdkComponentImpl.builder()
                        .module(new AppModule(applicationContext))
                        .build();
            }
            return instance;
        }

        public static SdkEntryPoint getInstance() {
            return instance;
        }
    }
}
