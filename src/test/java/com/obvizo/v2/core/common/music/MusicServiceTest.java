/*
 * Drives the music service in Robolectric through a media controller and checks the notification,
 * playback state and metadata it produces. Each test builds a created service and either sends
 * transport calls or fires the notification's own action intents. It then idles the main looper so
 * that posted callbacks run before anything is asserted. The helpers read the notification posted
 * under id 103 and find its buttons by title.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.nuuralhudaa.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private ServiceController<MusicService> mServiceController;
    private MusicService mService;
    private MediaControllerCompat mController;

    @Before
    public void setUp() {
        // Data sources play as 60000 ms tracks with no preparation delay, so playback reaches
        // PLAYING on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        // Null when nothing is posted under that id, as after destroy or for a section without the
        // notification player.
        return shadowOf(mService.getSystemService(NotificationManager.class)).getNotification(103);
    }

    private Notification play(String mediaId) {
        mController.getTransportControls().playFromMediaId(mediaId, null);
        idle();
        return notification();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static List<String> buttons(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions)
            titles.add(action.title.toString());
        return titles;
    }

    private void press(String button) throws PendingIntent.CanceledException {
        Notification notification = notification();
        // A title that is not among the buttons gives index -1 and fails with an out-of-bounds
        // exception.
        notification.actions[buttons(notification).indexOf(button)].actionIntent.send();
        idle();
    }

    private int state() {
        return mController.getPlaybackState().getState();
    }

    private String mediaId() {
        return mController.getMetadata().getDescription().getMediaId();
    }

    @Test
    public void playsATrackWithItsNotificationInTheForeground() {
        Notification notification = play("lessons/2");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("Lesson 2", title(notification));
        assertEquals("Patience", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // lessons/2 sits between two other tracks, so all three buttons appear; lessons/1 is
        // first, so Previous is missing.
        assertEquals(List.of("Previous", "Pause", "Next"), buttons(notification));
        assertEquals(notification, shadowOf(mService).getLastForegroundNotification());
        assertFalse(shadowOf(mService).isForegroundStopped());
        // The channel is expected at low importance, which keeps the notification silent.
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                mService.getSystemService(NotificationManager.class).getNotificationChannel("media_channel").getImportance());

        assertEquals(List.of("Pause", "Next"), buttons(play("lessons/1")));
    }

    @Test
    public void sectionThatDisablesTheNotificationPlayerPostsNone() {
        // The quiet section disables the notification player: playback still starts, but nothing
        // is posted or put in the foreground.
        play("quiet/1");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertNull(notification());
        assertNull(shadowOf(mService).getLastForegroundNotification());
    }

    @Test
    public void notificationButtonsDriveThePlayer() throws Exception {
        play("lessons/2");
        // Next reaches lessons/3, the last item, so the Next button disappears.
        press("Next");
        assertEquals("lessons/3", mediaId());
        assertEquals("Lesson 3", title(notification()));
        assertEquals(List.of("Previous", "Pause"), buttons(notification()));

        // Starting the notification again for the same section with another playlist id must not
        // break the buttons, which Previous then checks.
        ReflectionHelpers.<MusicNotificationManager>getField(mService, "mNotificationManager").startNotification("lessons", "again");
        press("Previous");
        assertEquals("lessons/2", mediaId());

        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        // While paused, the middle button reads Play and resumes the same track.
        assertEquals(List.of("Previous", "Play", "Next"), buttons(notification()));

        press("Play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("lessons/2", mediaId());
    }

    @Test
    public void liveStopResetsOrStopsAsTheSectionSaysAndLeavesTheForeground() throws Exception {
        play("lessons/2");
        // Switching from lessons to radio changes the playlist, so the earlier notification is
        // stopped first. On radio, which is live with livenobufferwhenstopped set, Pause resets
        // the player to STATE_NONE.
        play("radio/1");
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
        assertTrue(shadowOf(mService).isForegroundStopped());

        play("talk/1");
        press("Pause");
        // talk lacks that setting, so Pause stops the player instead; either way the service
        // leaves the foreground, but the notification stays posted.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertTrue(shadowOf(mService).isForegroundStopped());
        assertEquals("Talk", title(notification()));
    }

    @Test
    public void replacedSessionTokenIsPickedUp() throws Exception {
        play("lessons/2");
        List<String> calls = new ArrayList<>();
        MediaSessionCompat fresh = new MediaSessionCompat(mService, "fresh");
        fresh.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onSkipToNext() {
                calls.add("next");
            }
        });
        // The service's session is swapped by reflection and the old one released. Idling delivers
        // that release to controllers, and the notification's Next must then reach the fresh
        // session's callback.
        MediaSessionCompat old = ReflectionHelpers.getField(mService, "mSession");
        ReflectionHelpers.setField(mService, "mSession", fresh);
        old.release();
        idle();

        press("Next");
        assertEquals(List.of("next"), calls);
    }

    @Test
    public void tapOpensTheSplashscreenWithTheDeepLink() throws Exception {
        play("lessons/2").contentIntent.send();
        Intent intent = shadowOf(mService.getApplication()).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), intent.getComponent().getClassName());
        // The deep link is the app scheme plus "#!section=" with the full media id and "&item="
        // with the item id.
        assertEquals("nuuralhudaa://#!section=lessons/2&item=2", intent.getDataString());
        Robolectric.buildActivity(SplashscreenActivity.class, intent).setup();
    }

    @Test
    public void destroyRemovesTheNotificationAndItsReceiver() {
        play("lessons/2");
        mServiceController.destroy();
        assertNull(notification());
        assertTrue(shadowOf(mService).isForegroundStopped());
        // MusicNotificationManager is itself a registered BroadcastReceiver, and destroy must
        // unregister it.
        assertTrue(shadowOf(mService.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.getBroadcastReceiver() instanceof MusicNotificationManager));
    }

    @Test
    public void albumArtReplacesTheFallbackOnceLoaded() throws Exception {
        String url = "http://127.0.0.1:18080/art/lesson1.png";
        // Any image unlike the fallback will do as the served art; the url must equal the
        // thumbnail lessons/1 has in settings.json.
        byte[] art = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_stop_white_24dp.png"));
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/art/lesson1.png", exchange -> {
            try {
                // The handler holds back its response until the latch opens, so the first
                // notification is drawn before the art exists.
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, art.length);
            exchange.getResponseBody().write(art);
            exchange.close();
        });
        server.start();
        try {
            Bitmap fallback = BitmapFactory.decodeResource(mService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            assertTrue(play("lessons/1").getLargeIcon().getBitmap().sameAs(fallback));

            release.countDown();
            // Polls for at most 500 × 10 ms, about five seconds, for the fetch thread to fill the
            // cache.
            for (int i = 0; i < 500 && AlbumArtCache.getInstance().getBigImage(url) == null; i++)
                Thread.sleep(10);
            // Runs the posted onLoaded, which publishes the metadata again so the notification
            // shows the loaded art.
            idle();
            Bitmap loaded = AlbumArtCache.getInstance().getBigImage(url);
            assertTrue(notification().getLargeIcon().getBitmap().sameAs(loaded));
            assertFalse(loaded.sameAs(fallback));
        } finally {
            server.stop(0);
        }
    }
}
