/*
 * Holds the fixed custom scheme from which the app's deep links are built.
 */
package com.obvizo.v2;

public class CommonConstants {

    /** The app's own deep-link scheme; links append "#!section=...&item=..." to it. */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "nuuralhudaa://";
}
