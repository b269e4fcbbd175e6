/*
 * Checks the section getters against the shipped settings.json, read through Robolectric's assets,
 * including that unknown sections answer false or null instead of throwing.
 */
package com.obvizo.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void sectionSettingsOfTheShippedFile() {
        // quiet is the section that MusicServiceTest expects to post no notification.
        assertTrue(Settings.getGbsettingsSectionsDisablenotificationplayer("quiet"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("lessons"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("unknown"));

        assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("radio"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("talk"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("unknown"));

        assertEquals(SettingsConstants.ModuleType.LIVE, Settings.getGbsettingsSectionsType("radio"));
        assertEquals(SettingsConstants.ModuleType.PODCAST, Settings.getGbsettingsSectionsType("lessons"));
        // "null" is passed as a section id string; no section has that id, so the type is null.
        assertNull(Settings.getGbsettingsSectionsType("null"));
    }
}
