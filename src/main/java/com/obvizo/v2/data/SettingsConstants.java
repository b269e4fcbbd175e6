/*
 * Section types, matched by Settings against a section's type string by exact name.
 */
package com.obvizo.v2.data;

public class SettingsConstants {

    /** A section's type, as the settings file names it. */
    public enum ModuleType {
        LIVE,
        PODCAST
    }
}
