/*
 * Plays the tracks of a section's playlist from the settings through one MediaPlayer, steered by
 * media-session callbacks. playFromMediaId finds the section and item, play resets and prepares
 * the player, and the prepared listener starts it and reports STATE_PLAYING. setState rebuilds the
 * skip actions from the current index and starts the notification on playing, while setMetadata
 * publishes the item. mSectionId, mPlaylist and mIndex are the current-track state every callback
 * reads, so playFromMediaId must choose a track before pause, stop or skip are used.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Owns the media session, plays the settings file's tracks and drives the player notification.
 * A media id is "sectionId/itemId".
 */
public class MusicService extends Service {

    private static final String TAG = "MusicService";

    private MediaSessionCompat mSession;
    private MediaPlayer mPlayer;
    private MusicNotificationManager mNotificationManager;

    /**
     * Current section id, its playlist object from Settings and the playing item's index, set by
     * playFromMediaId and play.
     */
    private String mSectionId;
    private JSONObject mPlaylist;
    private int mIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, TAG);
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                playFromMediaId(mediaId);
            }

            @Override
            public void onPause() {
                mPlayer.pause();
                setState(PlaybackStateCompat.STATE_PAUSED);
            }

            @Override
            public void onStop() {
                mPlayer.stop();
                setState(PlaybackStateCompat.STATE_STOPPED);
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                // ACTION_RESET drops the player back to idle and reports STATE_NONE; any other
                // custom action is ignored.
                if ("ACTION_RESET".equals(action)) {
                    mPlayer.reset();
                    setState(PlaybackStateCompat.STATE_NONE);
                }
            }

            @Override
            public void onSkipToNext() {
                // play ignores out-of-range indexes, so skipping past either end keeps the current
                // track.
                play(mIndex + 1);
            }

            @Override
            public void onSkipToPrevious() {
                play(mIndex - 1);
            }
        });
        mSession.setActive(true);

        mPlayer = new MediaPlayer();
        // prepareAsync in play ends here: only now does the player start and PLAYING get reported,
        // which also starts the notification.
        mPlayer.setOnPreparedListener(player -> {
            player.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        });

        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            // The service can't run without its notification manager, so a failure aborts
            // onCreate.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; clients reach the service through its session token.
        return null;
    }

    @Override
    public void onDestroy() {
        mNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mSession.getSessionToken();
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    private void playFromMediaId(String mediaId) {
        // For example "lessons/2" gives section "lessons" and item id "2"; an id without exactly
        // one slash is ignored.
        String[] ids = mediaId.split("/");
        JSONObject playlist = ids.length == 2 ? Settings.getGbsettingsSectionsPlaylist(ids[0]) : null;
        if (playlist == null)
            return;
        // Items are matched by their id field, not by position, and an unknown id leaves playback
        // untouched.
        JSONArray items = playlist.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (ids[1].equals(items.optJSONObject(i).optString("id"))) {
                // The manager registers its buttons (stop or pause) on its first display only.
                if (mPlaylist != null && mPlaylist != playlist)
                    mNotificationManager.stopNotification();
                // Settings caches the parsed sections, so a section always yields the same
                // playlist object; the identity check above stops the notification only when the
                // section changes.
                mSectionId = ids[0];
                mPlaylist = playlist;
                play(i);
                return;
            }
        }
    }

    private void play(int index) {
        JSONArray items = mPlaylist.optJSONArray("items");
        // An index outside the items returns before mIndex changes.
        if (index < 0 || index >= items.length())
            return;
        mIndex = index;
        JSONObject item = items.optJSONObject(index);
        // MediaPlayer takes a new data source only in its idle state, which reset reaches from any
        // state.
        mPlayer.reset();
        try {
            mPlayer.setDataSource(item.optString("url"));
        } catch (IOException e) {
            Log.w(TAG, "can't play " + item.optString("url"), e);
            // After a failed source the player stays idle, and no metadata or state is published
            // for the item.
            return;
        }
        mPlayer.prepareAsync();
        setMetadata(item);

        // Art not cached yet is fetched; the track's metadata is published again if it still plays.
        String thumbnail = item.optString("thumbnail");
        if (!thumbnail.isEmpty() && AlbumArtCache.getInstance().getBigImage(thumbnail) == null) {
            AlbumArtCache.getInstance().fetch(thumbnail, () -> {
                // Compared by identity with the item now at mIndex, which stays the same
                // JSONObject because the settings are cached.
                if (mPlaylist.optJSONArray("items").optJSONObject(mIndex) == item)
                    setMetadata(item);
            });
        }
    }

    private void setMetadata(JSONObject item) {
        // The media id uses the "sectionId/itemId" form that playFromMediaId parses; fields
        // missing from the item become empty strings through optString.
        mSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mSectionId + "/" + item.optString("id"))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.optString("title"))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.optString("subtitle"))
                .putString("__SECTION_ID__", mSectionId)
                .putString("__PLAYLIST_ID__", mPlaylist.optString("id"))
                .putString("__UNFORMATTED_ID__", item.optString("id"))
                .putString("__LARGE_THUMBNAIL__", item.optString("thumbnail"))
                .build());
    }

    private void setState(int state) {
        // Skip actions follow mIndex: with three items, index 0 offers only next, index 1 both,
        // and index 2 only previous.
        long actions = 0;
        if (mIndex > 0)
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        if (mIndex < mPlaylist.optJSONArray("items").length() - 1)
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, mPlayer.getCurrentPosition(), 1f)
                .build());
        // Only the playing state starts the notification; pause, stop and reset only update the
        // session state.
        if (state == PlaybackStateCompat.STATE_PLAYING)
            mNotificationManager.startNotification(mSectionId, mPlaylist.optString("id"));
    }
}
