/*
 * Defines the analytics events the app can report, each enum constant carrying the event-name
 * string returned by getEventName; the static session and event methods take a Context or an event
 * and return nothing.
 */
package com.welrovel.abcsdk;

import android.content.Context;

public class FlurryAnalyticsWrapper {

    private static final String API_KEY = "YOUR_FLURRY_API_KEY";

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onEvent(FlurryEvent event) {
    }

    public enum FlurryEvent {
        START("StartBtnClicked"),
        STOP("StopBtnClicked"),
        FB_SHARE("FbShareBtnClicked"),
        TWITTER("TwitterBtnClicked"),
        CELL_SELECTED("CellSelected"),
        BACK_FROM_LOCATION("BackFromLocationScreenClicked"),
        LOCATION_SELECTED("LocationSelected");

        private String eventName;

        FlurryEvent(String eventName) {
            this.eventName = eventName;
        }

        public String getEventName() {
            return eventName;
        }
    }
}
