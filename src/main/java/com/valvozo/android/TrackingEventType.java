/*
 * Holds video tracking event type names as string constants, each equal to its own name.
 */
package com.valvozo.android;

public class TrackingEventType {

    public static final String VIDEO_STARTED = "VIDEO_STARTED";
    public static final String VIDEO_STOPPED = "VIDEO_STOPPED";
    public static final String VIDEO_COMPLETED = "VIDEO_COMPLETED";

}
