/*
 * Plays one live ATC audio channel through the platform MediaPlayer as a foreground service.
 * startPlayback tears down any earlier session, takes a partial wake lock, posts the ongoing
 * notification and calls prepareStream, which prepares the player asynchronously. onPrepared then
 * starts the audio and reports PLAYING. Completion and errors both end in stopPlayback followed by
 * stopSelf, and stopPlayback is the one place that frees the player, the notification and
 * wakeLock2.
 */
package com.zalrolia.sgflight.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.zalrolia.sgflight.ATCActivity;
import com.zalrolia.sgflight.R;

public class ATCStreamingService extends AbstractATCStreamingService implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private MediaPlayer mediaPlayer;
    /**
     * Held only between startPlayback and stopPlayback, and kept apart from the base class lock
     * taken in onStartCommand.
     */
    private PowerManager.WakeLock wakeLock2 = null;

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached only after prepareAsync succeeds, so the player is already in the prepared state
        // here.
        mediaPlayer.start();
        mediaPlayer.setVolume(100, 100);
        setState(PlaybackState.PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlayback();
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(this,
                R.string.connection_error, Toast.LENGTH_SHORT).show();

        stopPlayback();
        stopSelf();
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion and stopPlayback does not run twice.
        return true;
    }

    @Override
    public void startPlayback(String name, String channelId) {
        // A repeat start first releases the previous player and lock, so at most one stream and
        // one wake lock exist at a time.
        stopPlayback();

        this.name = name;
        this.channelId = channelId;

        setState(PlaybackState.CONNECTING);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock2 = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ATC");
        if (wakeLock2 != null) {
            wakeLock2.acquire();
        }

        Intent resultIntent = new Intent(this, ATCActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ATCActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Tapping the notification opens ATCActivity with its parent stack built, so Back leads to
        // the parent activity.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Start the service in the foreground
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "SERVICE_CHANNEL")
                .setContentTitle(getString(R.string.atc_playing))
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setGroup("SERVICES");

        // Loading the correct icon
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setSmallIcon(R.drawable.ic_noti);
            builder.setColor(getResources().getColor(R.color.toolbar_color));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        // Uses the shared notificationId, so stopForeground(true) in stopPlayback removes this
        // same notification.
        startForeground(notificationId, builder.build());

        prepareStream();
    }

    private void prepareStream() {
        // The stream address is a fixed host followed by the channelId passed to startPlayback.
        final String url = "http://d.liveatc.net/" + channelId;
        final Uri uri = Uri.parse(url);

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setLooping(false);
            // Returns at once; the outcome arrives later on onPrepared or onError.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Catch the exception
            Log.e("BackgroundSoundService", e.toString());
            // Synchronous setup failures reuse the error path, which shows the toast, releases the
            // partly built player in stopPlayback and stops the service.
            onError(mediaPlayer, 0, 0);
        }
    }

    @Override
    public void restoreVolume() {
        if (mediaPlayer != null)
            mediaPlayer.setVolume(100, 100);
    }

    @Override
    public void duckVolume() {
        if (mediaPlayer != null)
            mediaPlayer.setVolume(0.0f, 0.0f);
    }

    @Override
    public void stopPlayback() {
        if (mediaPlayer != null) {
            // stop() throws while the player is idle, preparing or in error; release() frees it in any state.
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Runs even when no player existed, as on the first startPlayback, so every start
        // broadcasts STOPPED before CONNECTING.
        setState(PlaybackState.STOPPED);

        // cancel notification
        stopForeground(true);

        if (wakeLock2 != null) {
            wakeLock2.release();
            wakeLock2 = null;
        }
    }

}
