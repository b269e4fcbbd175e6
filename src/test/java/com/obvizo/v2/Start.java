/*
 * Runs the music service in Robolectric from a plain main method and prints the notification a
 * track produces, for manual checks. main runs this class's single test through JUnit, prints any
 * failure traces and exits with 0 on success or 1 otherwise.
 */
package com.obvizo.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;

import com.obvizo.v2.core.common.music.MusicService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app in Robolectric: plays -Dmedia (default lessons/1) and prints its notification. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // Every data source is reported as a 60000 ms track with no preparation delay, so
        // prepareAsync completes on the next looper idle without network access.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        new MediaControllerCompat(service, service.getSessionToken()).getTransportControls()
                .playFromMediaId(System.getProperty("media", "lessons/1"), null);
        // Idling the main looper delivers the queued session callback and the prepared listener,
        // which leads to the notification.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // A section whose settings disable the notification player ends here.
        if (notification == null) {
            System.out.println("No notification");
            return;
        }
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions)
            System.out.println("  [" + action.title + "]");
    }
}
