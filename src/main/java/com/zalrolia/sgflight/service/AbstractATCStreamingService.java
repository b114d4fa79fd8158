/*
 * Base for the ATC streaming services. It holds the playback state, the chosen stream name and
 * channel, the audio-focus request and a start-time wake lock, and leaves the player work to
 * subclasses through four abstract methods. onStartCommand turns each start intent into
 * startPlayback. setState announces every change with a local broadcast, after which bound clients
 * call getState through LocalBinder.
 */
package com.zalrolia.sgflight.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

public abstract class AbstractATCStreamingService extends Service
		implements AudioManager.OnAudioFocusChangeListener {
	public enum PlaybackState {
		STOPPED, CONNECTING, PLAYING
	}

	private final IBinder binder = new LocalBinder();
	private PlaybackState state = PlaybackState.STOPPED;
	private AudioManager audioManager;
	private PowerManager.WakeLock wakeLock = null;

	protected String name;
	protected String channelId;

	/**
	 * Shared by both subclasses for their foreground notification; it differs from the 9999 used
	 * by the monitoring service, so both notifications can show at once.
	 */
	protected final int notificationId = 9998;

	public class LocalBinder extends Binder {
		public AbstractATCStreamingService getService() {
			return AbstractATCStreamingService.this;
		}
	}

	/**
	 * Get the name of the selected stream.
	 *
	 * @return Stream name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the current playback state.
	 *
	 * @return Playback state.
	 */
	public PlaybackState getState() {
		return state;
	}

	/**
	 * Set the current playback state. (will be called from sub class)
	 *
	 * @param state
	 * 		Playback state.
	 */
	protected void setState(PlaybackState state) {
		this.state = state;
		// The intent carries no extras, so listeners must call getState and getName themselves.
		Intent intent = new Intent("com.zalrolia.hkflight.service.ATCStreamingService");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Requested once per service instance rather than once per stream; onDestroy abandons it.
		audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void onDestroy() {
		stopPlayback();
		audioManager.abandonAudioFocus(this);
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Release the lock of an earlier start before taking a new one
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BackgroundSoundService");
		if (wakeLock != null) {
			wakeLock.acquire();
		}

		// The system delivers a null intent when it restarts a sticky service it had killed; with
		// no channel to play, the service stops instead.
		if (intent != null) {
			// Missing extras reach startPlayback as null.
			startPlayback(intent.getStringExtra("name"), intent.getStringExtra("channelId"));
			return START_STICKY;
		}

		// Reset
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Focus-loss codes are negative and gain codes positive:
		// AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK (-3) goes to duckVolume, and AUDIOFOCUS_GAIN (1) goes
		// to restoreVolume.
		if (focusChange <= 0) {
			duckVolume();
		} else {
			restoreVolume();
		}
	}

	abstract public void startPlayback(String name, String channelId);

	abstract public void restoreVolume();

	abstract public void duckVolume();

	abstract public void stopPlayback();
}
