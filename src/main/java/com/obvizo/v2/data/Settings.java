/*
 * Reads per-section settings from the bundled settings.json through the application context. It
 * parses the file on first use and serves every later lookup from the cached sections object. Each
 * getter fetches a section by id and reads one field, answering false or null when the section or
 * field is missing.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/** The app's settings, read once from assets/settings.json: gbsettings.sections by id. */
public class Settings {

    private static JSONObject sSections;

    /**
     * Synchronized so that concurrent first calls parse the file only once; a failed read leaves
     * sSections null, so the next call tries again.
     */
    private static synchronized JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open("settings.json")) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // file as one token.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("settings.json can't be read", e);
            }
        }
        return sSections.optJSONObject(sectionId);
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("livenobufferwhenstopped");
    }

    /** Null for an unknown section or type. */
    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = getSection(sectionId);
        if (section == null)
            return null;
        try {
            // valueOf needs the exact constant name, so "live" or a missing type (an empty string)
            // ends in the catch.
            return SettingsConstants.ModuleType.valueOf(section.optString("type"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The playlist's id and items (id, title, subtitle, url, thumbnail). */
    public static JSONObject getGbsettingsSectionsPlaylist(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section == null ? null : section.optJSONObject("playlist");
    }
}
