/*
 * Builds and keeps up to date the media-style foreground notification of a music service, and
 * receives the broadcasts sent by its buttons. A media controller built from the service's session
 * token supplies the metadata and playback state. startNotification reads them, builds the
 * notification, registers the controller callback and this receiver, and puts the service in the
 * foreground. The callback rebuilds and reposts the notification on each state or metadata change,
 * and onReceive turns button broadcasts into transport-control calls. createNotification also
 * refreshes the section id, playlist id and live-stream flag, which the receiver filter and the
 * play/pause button depend on. mNotificationDisplayed decides whether the callback and receiver
 * are treated as registered.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.nuuralhudaa.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Registered at runtime, with an action filter, only while the notification is shown;
 * stopNotification unregisters it.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * One id is shared by startForeground, notify and cancel, so each post replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 103;
    /**
     * The five button broadcasts share this request code but differ by action, so the system keeps
     * them as separate PendingIntents; the content intent reuses it as an activity intent.
     */
    private static final int REQUEST_CODE = 100;
    private final int mNotificationColor;


    private MusicService mMusicService;

    /**
     * Token, controller and transport controls are replaced together in updateSessionToken
     * whenever the service reports a different token.
     */
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * Cached copies of the controller's state, read by createNotification and onReceive and
     * refreshed by startNotification and the callback.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;
    private String mSectionId;

    private NotificationManagerCompat mNotificationManager;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;

    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    /**
     * Both set by createNotification from the current metadata; startNotification reads them right
     * after building to choose the filter and to compare playlists.
     */
    private boolean mIsLiveStream;
    /**
     * True while the callback and receiver count as registered; setStarted can also set it
     * directly.
     */
    private boolean mNotificationDisplayed;
    private String mPlaylistId;

    /**
     * The controller exists only once updateSessionToken has found a non-null token, and every
     * later call goes through it.
     */
    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // Flags pass through the shared helper; FLAG_CANCEL_CURRENT makes each new PendingIntent
        // replace any earlier one with the same action and request code.
        int flags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);
        // setPackage limits each broadcast to this app, so only the runtime-registered receiver in
        // this process handles the buttons.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.obvizo.nuuralhudaa.pause").setPackage(pkg),
                flags);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.obvizo.nuuralhudaa.play").setPackage(pkg),
                flags);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.obvizo.nuuralhudaa.stop").setPackage(pkg),
                flags);

        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.obvizo.nuuralhudaa.prev").setPackage(pkg),
                flags);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.obvizo.nuuralhudaa.next").setPackage(pkg),
                flags);

        // Cancel all notifications to handle the case where the Service was killed and
        // restarted by the system.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated. The notification will automatically be removed if the session is
     * destroyed before {@link #stopNotification} is called.
     */
    public void startNotification(final String sectionID, String playlistID) {
        // Both ids are required; a null one leaves any current notification as it is and posts
        // nothing.
        if (sectionID == null || playlistID == null)
            return;

        // A per-section setting can turn the notification player off, in which case nothing is
        // registered and the service is not moved to the foreground here.
        boolean hideNotificationPlayer = Settings.getGbsettingsSectionsDisablenotificationplayer(sectionID);
        if (hideNotificationPlayer)
            return;

        // Reads state straight from the controller, because on the first call the callback is not
        // yet registered and the cached fields may be stale.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        Notification notification = createNotification();
        // mPlaylistId has just been reloaded from the metadata by createNotification(), so this
        // compares the argument with the playlist of the current metadata. The callback and
        // receiver are registered only on the first display or when those ids differ, and a
        // registration still held is dropped first.
        if (!mNotificationDisplayed || !playlistID.equals(mPlaylistId)) {
            if (notification != null) {
                if (mNotificationDisplayed) {
                    mController.unregisterCallback(mCb);
                    mMusicService.unregisterReceiver(this);
                }
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.obvizo.nuuralhudaa.next");
                // mIsLiveStream is set by createNotification() above, so the notification must be
                // built before this filter. Only one of stop or pause is registered, matching the
                // action addPlayPauseAction attaches to the play/pause button.
                filter.addAction(mIsLiveStream ? "com.obvizo.nuuralhudaa.stop" : "com.obvizo.nuuralhudaa.pause");
                filter.addAction("com.obvizo.nuuralhudaa.play");
                filter.addAction("com.obvizo.nuuralhudaa.prev");
                mMusicService.registerReceiver(this, filter);

            }
        }



        // Foreground starts only when both metadata and playback state exist; otherwise
        // createNotification returned null and the flag stays as it was.
        if (notification != null) {
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }


    /**
     * The channel uses IMPORTANCE_LOW. It is created again on every build, and re-creating an
     * existing channel does not change its importance.
     */
    private String createNotificationChannel(String channelId, String channelName) {

            // Only called on API 26 and above, where channels exist.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = (NotificationManager)
                    GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            return channelId;
    }

    /**
     * Removes the notification and stops tracking the session. If the session
     * was destroyed this has no effect.
     */
    public void stopNotification() {
        // The guard turns repeated calls into no-ops, so the callback is not unregistered twice.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            // Passing true also removes the notification the foreground service was showing.
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }

        }

    }

    /**
     * Changes only the flag, without registering or unregistering anything; it affects whether
     * updateSessionToken attaches the callback and whether startNotification re-registers.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null)
            return;

        switch (action) {
            case "com.obvizo.nuuralhudaa.pause":
                mTransportControls.pause();
                break;
            case "com.obvizo.nuuralhudaa.play":
                // Play resumes by requesting the current media id from the cached metadata again;
                // a media id that fails the validity check sends nothing.
                String mediaIdPlay = mMetadata.getDescription().getMediaId();
                if (Utils.isStringValid(mediaIdPlay)) {
                    mTransportControls.playFromMediaId(mediaIdPlay, null);
                }
                break;
            case "com.obvizo.nuuralhudaa.stop":
                // Only reached for live streams, where the play/pause button sends stop; the
                // section setting picks a plain stop or the custom ACTION_RESET.
                boolean noBufferWhenStopped = Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId);
                if (!noBufferWhenStopped)
                    mTransportControls.stop();
                else
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                break;
            case "com.obvizo.nuuralhudaa.next":
                mTransportControls.skipToNext();
                break;
            case "com.obvizo.nuuralhudaa.prev":
                mTransportControls.skipToPrevious();
                break;
        }
    }

    /**
     * Updates the state based on changes of the media session.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {

            // Cached before rebuilding so createNotification and addPlayPauseAction see the new
            // state.
            mPlaybackState = state;
            // Stopped or idle playback leaves foreground but keeps the notification, which is
            // rebuilt for the new state.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED
                    || state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            }
            // Reposts through notify rather than startForeground, so a stopped state does not
            // bring the service back to the foreground.
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;

            Notification notification =createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            // A destroyed session may be replaced; asking the service for its token again swaps in
            // a new controller, and a RemoteException is ignored.
            super.onSessionDestroyed();
            try {
                updateSessionToken();
            } catch (RemoteException e) {
            }
        }
    };

    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // Acts only when the token actually changes; the same token, or null followed by null,
        // keeps the current controller and callback.
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback is moved to the new controller only while the notification is
                // shown, matching the registration made in startNotification.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The data URI carries the deep link; it is empty when either id is missing.
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, REQUEST_CODE, openUI,
                IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private String createInternalLink(MediaDescriptionCompat description) {
        String internalLink = "";
        String mediaId = description.getMediaId();
        // The section comes from the description's media id and the item from a custom metadata
        // key; both must be non-empty.
        String itemId  = mMetadata.getString("__UNFORMATTED_ID__");
        if (!TextUtils.isEmpty(mediaId) && !TextUtils.isEmpty(itemId)) {
            // For example, media id "s1" and item "42" give the custom scheme followed by
            // "#!section=s1&item=42".
            internalLink = String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME
                    + "#!section=%s&item=%s", mediaId, itemId);
        }

        return internalLink;
    }

    private Notification createNotification() {
        // Returns null until both metadata and state are known; callers then skip posting.
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");

        // String.valueOf turns a missing section id into the text "null" before the lookup.
        SettingsConstants.ModuleType type = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId));
        mIsLiveStream = (type == SettingsConstants.ModuleType.LIVE);



        String notificationChannel = "media_channel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel =  createNotificationChannel(notificationChannel, "gb_media_channel");
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mMusicService, notificationChannel);

        MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap icon;
        String largeThumbnail = mMetadata.getString("__LARGE_THUMBNAIL__");
        // A cached large thumbnail is preferred, with the audio-track drawable as fallback when
        // the cache has no image; with no thumbnail key the app icon is used.
        if (largeThumbnail != null && !largeThumbnail.isEmpty()) {
            icon = AlbumArtCache.getInstance().getBigImage(largeThumbnail);
            if (icon == null) {
                icon = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            icon = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        // Position of play/pause among the actions, used for the compact view: 0 when there is no
        // previous button, 1 when previous is added first.
        int playPauseActionIndex = 0;

        long actions = mPlaybackState.getActions();

        // Previous and next buttons appear only when the session advertises those actions in its
        // state.
        boolean hasPrevious = (actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0;
        if (hasPrevious) {
            builder.addAction(
                    R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous),
                    mPreviousIntent);
            playPauseActionIndex = 1;
        }

        addPlayPauseAction(builder);

        boolean hasNext = (actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0;
        if (hasNext) {

            builder.addAction(
                    R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next),
                    mNextIntent);
        }


        builder.setColorized(true);

        // The compact view shows only the play/pause action; the cancel button sends the
        // media-button broadcast built by createActionIntent.
        builder
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(playPauseActionIndex) // only show play/pause
                        .setMediaSession(mSessionToken)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(createActionIntent()))
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(icon);

        // Non-live items get a chronometer here; setNotificationPlaybackState may turn it off
        // again.
        if (!mIsLiveStream)
            builder.setUsesChronometer(true);


        // Must run last, since it overrides the when time, the chronometer and the ongoing flag
        // set above.
        setNotificationPlaybackState(builder);

        return builder.build();
    }

    private PendingIntent createActionIntent() {
        // Media button broadcast sent when the notification is dismissed.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);

        intent.setPackage(mMusicService.getPackageName());

        // A key-down event with an unknown key code is attached as the media-button extra.
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        // Request code 0 and no extra flags beyond the helper's, unlike the five button intents.
        return PendingIntent.getBroadcast(mMusicService, 0, intent, IntentUtils.getPendingIntentFlags(0));
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // Only STATE_PLAYING shows the pause or stop button; paused, buffering, stopped and other
        // states show play.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            // Live streams swap the pause icon and intent for stop but keep the pause label.
            if (mIsLiveStream) {
                icon = R.drawable.ic_stop_white_24dp;
                intent = mStopIntent;
            } else {
                icon = R.drawable.ic_pause_white_24dp;
                intent = mPauseIntent;
            }
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }

        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // While the flag is false, as during the first build in startNotification, this drops
        // foreground without removing the notification and skips the time and ongoing settings.
        if (mPlaybackState == null || !mNotificationDisplayed) {

            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {

            // The when time is set back by the playback position, so the chronometer counts from
            // the track start: a position of 30000 ms shows 0:30 at the moment of posting.
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);
            if (!mIsLiveStream)
                builder.setUsesChronometer(true);
        } else {

            // When not playing, or the position is negative, the timestamp and chronometer are
            // hidden.
            builder
                    .setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
