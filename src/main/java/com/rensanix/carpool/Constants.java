/*
 * Static settings read across the app: build flags, account identifiers, server addresses, HTTP
 * timeouts in milliseconds, and timing and capacity values for tracking.
 */
package com.rensanix.carpool;

public class Constants {

    static final boolean RELEASE = true;

    static final String APP_VERSION = "alpha-0.68";

    static final String APP_ID = "YOUR_APP_ID";
    static final String APP_PASSWORD = "YOUR_APP_PASSWORD";


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Web stuff
    //

    static final String RAILS_API_ADDRESS =
            System.getProperty("carpool.api_address", "https://api.rideshare.example");
    static final String RAILS_SITE_ADDRESS =
            "http://www.rideshare.example";

    /**
     * AuthTokenManager compares a parsed token's audience with this value, and only a matching
     * token counts as validated.
     */
    static final String WEB_API_CLIENT_ID =
            "YOUR_WEB_API_CLIENT_ID.apps.googleusercontent.com";


    static final int HTTP_CONNECT_TIMEOUT_MS = 10000;
    static final int HTTP_READ_TIMEOUT_MS = 10000;
    static final int HTTP_WRITE_TIMEOUT_MS = 10000;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Tracker service/location stuff
    //

    static final int PULSE_FREQUENCY_MS = 60 * 1500;

    /**
     * 60 * 5 * 1000 = 300,000 ms, which is five minutes.
     */
    static final int SERVER_PUSH_FREQUENCY_MS = 60 * 5 * 1000;

    /**
     * 24 * 60 = 1440, the capacity given to the location event manager; the system and echo
     * managers in EventQueues both use SYSTEM_EVENT_MANAGER_SIZE.
     */
    static final int LOCATION_EVENT_MANAGER_SIZE = 24 * 60;
    static final int SYSTEM_EVENT_MANAGER_SIZE = 1000;

    static final int LOCATION_WAIT_TIMEOUT = 15 * 1000;

    /**
     * 3 * 2500 = 7,500 ms.
     */
    static final int LOCATION_CHECK_TIMEOUT = 3 * 2500;
}
