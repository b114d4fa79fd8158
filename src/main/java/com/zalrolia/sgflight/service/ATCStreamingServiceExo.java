/*
 * Plays a live ATC channel with ExoPlayer as a foreground service whose notification carries a
 * Stop action. startPlayback resets any earlier session, posts the notification and calls
 * prepareExoPlayer, which builds an HTTP-backed extractor source and starts playback once it is
 * ready. Player state changes drive the reported state: READY reports PLAYING, while ENDED, errors
 * and the Stop broadcast all go through stopPlayback and then stopSelf. The stop receiver lives
 * from onCreate to onDestroy, so the notification's Stop button works for the whole life of the
 * service.
 */
package com.zalrolia.sgflight.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.zalrolia.sgflight.ATCActivity;
import com.zalrolia.sgflight.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public class ATCStreamingServiceExo extends AbstractATCStreamingService
		implements ExoPlayer.EventListener {
	/**
	 * Non-null only between prepareExoPlayer and stopPlayback; the volume methods check it before
	 * use.
	 */
	private ExoPlayer player;

	@Override
	public void onCreate() {
		super.onCreate();

		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.zalrolia.hkflight.atc.action.STOP_ACTION");
		// Registered once per service instance and matched by action string; onDestroy unregisters
		// it before the base class stops playback.
		registerReceiver(stopReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(stopReceiver);
		super.onDestroy();
	}

	@Override
	public void startPlayback(String name, String channelId) {
		// Releases any previous player, so a second start replaces the stream instead of playing
		// two at once.
		stopPlayback();

		this.name = name;
		this.channelId = channelId;

		setState(PlaybackState.CONNECTING);

		Intent resultIntent = new Intent(this, ATCActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(ATCActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);

		final Intent stopIntent = new Intent("com.zalrolia.hkflight.atc.action.STOP_ACTION");
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same action and request
		// code before this one is created.
		final PendingIntent pendingStopIntent = PendingIntent.getBroadcast(
				this,
				0,
				stopIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// Start the service in the foreground
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this, "SERVICE_CHANNEL")
						.setContentTitle(getString(R.string.atc_playing))
						.setContentText(name).setContentIntent(resultPendingIntent)
						.setOngoing(true).setAutoCancel(false)
						.setCategory(Notification.CATEGORY_SERVICE)
						.setGroup("SERVICES")
						.addAction(R.drawable.ic_menu_cancel, getString(R.string.stop_listen),
								pendingStopIntent);

		// Loading the correct icon
		if (Build.VERSION.SDK_INT >= 21) {
			builder.setSmallIcon(R.drawable.ic_noti);
			builder.setColor(getResources().getColor(R.color.toolbar_color));
		} else {
			builder.setSmallIcon(R.mipmap.ic_launcher);
		}

		builder.setPriority(NotificationCompat.PRIORITY_LOW);

		// Uses the notificationId from the base class, so stopForeground(true) in setStoppedState
		// removes this notification.
		startForeground(
				notificationId,
				builder.build()
		);

		prepareExoPlayer();
	}

	private void prepareExoPlayer() {
		try {
			final AdaptiveTrackSelection.Factory trackSelectionFactory =
					new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter());
			player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(trackSelectionFactory));
			player.addListener(this);

			DefaultHttpDataSourceFactory dataSourceFactory =
					new DefaultHttpDataSourceFactory("ExoPlayer", null, 8 * 1000, 8 * 1000, true);
			DefaultDataSourceFactory mediaDataSourceFactory =
					new DefaultDataSourceFactory(this, null, dataSourceFactory);

			DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
			final ExtractorMediaSource icyMediaSource =
					new ExtractorMediaSource(Uri.parse("http://d.liveatc.net/" + channelId),
							mediaDataSourceFactory, extractorsFactory, null, null);

			player.prepare(icyMediaSource);
			// Playback begins by itself once enough is buffered, and the READY state change then
			// reports PLAYING.
			player.setPlayWhenReady(true);
		} catch (Exception e) {
			// Catch the exception
			Log.e("BackgroundSoundService", e.toString());
			// Passes null, which onPlayerError never reads, so setup failures get the same toast
			// and shutdown as stream errors.
			onPlayerError(null);
		}
	}

	@Override
	public void restoreVolume() {
		if (player != null)
			player.setPlayWhenReady(true);
	}

	@Override
	public void duckVolume() {
		if (player != null)
			player.setPlayWhenReady(false);
	}

	@Override
	public void stopPlayback() {
		if (player != null) {
			player.release();
			player = null;
		}

		// Always reports STOPPED and drops the notification, even when no player was running.
		setStoppedState();
	}

	public void setPlayingState() {
		setState(PlaybackState.PLAYING);
	}

	public void setStoppedState() {
		setState(PlaybackState.STOPPED);

		stopForeground(true);
	}

	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

	}

	@Override
	public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

	}

	@Override
	public void onLoadingChanged(boolean isLoading) {

	}

	@Override
	public void onPositionDiscontinuity(int reason) {

	}

	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

	}

	@Override
	public void onSeekProcessed() {
	}

	@Override
	public void onRepeatModeChanged(int repeatMode) {

	}

	@Override
	public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		// IDLE and BUFFERING are ignored, so the state stays CONNECTING until the first READY and
		// stays PLAYING through any later rebuffering.
		switch (playbackState) {
			case ExoPlayer.STATE_READY:
				setPlayingState();

				break;
			case ExoPlayer.STATE_ENDED:
				// A finished stream shuts the service down rather than reconnecting.
				stopPlayback();
				stopSelf();

				break;
		}
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		Toast.makeText(this,
				R.string.connection_error, Toast.LENGTH_SHORT).show();

		stopPlayback();
		stopSelf();
	}

	private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rechecks the action even though the filter admits only this one.
			if (intent.getAction().equals("com.zalrolia.hkflight.atc.action.STOP_ACTION")) {
				stopPlayback();
				stopSelf();
			}
		}
	};

}
