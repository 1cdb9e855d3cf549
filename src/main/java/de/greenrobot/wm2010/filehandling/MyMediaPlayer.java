/*
 * Single shared wrapper around Android's MediaPlayer for playing a local hymn file. Every start
 * builds a fresh player on the stored file and seeks to the last saved position when it is not
 * zero. That position is saved whenever the player is stopped. After signalNewDataAvailable,
 * either completion or a progressUpdate call while not playing reopens the file from where
 * playback ended. kill resets all state so the next start begins at 0.
 */
package de.greenrobot.wm2010.filehandling;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;

import de.greenrobot.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MyMediaPlayer {

	private static MyMediaPlayer myMediaPlayer;
	/**
	 * Milliseconds, saved by the overridden stop and on completion; a non-zero value makes the
	 * next start seek there.
	 */
	private int lastPlayPosition;
	private File file;
	private boolean mediaChanged = false;
	private MediaPlayer mediaPlayer;

	private MyMediaPlayer() {
	}

	public static MyMediaPlayer getInstance() {
		if (myMediaPlayer == null) {
			myMediaPlayer = new MyMediaPlayer();
		}
		return myMediaPlayer;
	}

	public void startAudio(File file) {
		try {
			this.file = file;
			startOrResumeAudio("startAudio");
		} catch (Exception e) {
			// Any exception, including a missing file, is only logged, so callers get no sign of
			// failure.
			MyLog.d(
					"Could not start to play the following MP3: "
							+ file.getAbsolutePath(), e);
		}
	}

	private void startOrResumeAudio(String caller) throws IOException {
		FileInputStream audioInputStream = new FileInputStream(file);

		// The old player is stopped, which saves its position, and released before being replaced.
		if (mediaPlayer != null) {
			stopAndReleaseAudio();
		}
		mediaPlayer = new MediaPlayer() {
			@Override
			public void stop() {
				// Saving here is what lets stopAndReleaseAudio record the spot that the next
				// startOrResumeAudio resumes from.
				lastPlayPosition = getCurrentPosition();
				MyLog.d("Stopped playback at " + getCurrentPosition());
				super.stop();
			}
		};
		mediaPlayer.reset();
		mediaPlayer.setDataSource(audioInputStream.getFD());
		audioInputStream.close();
		mediaPlayer.prepare();
		if (lastPlayPosition != 0) {
			mediaPlayer.seekTo(lastPlayPosition);
			mediaPlayer.start();
			MyLog.d("restarting audio at " + lastPlayPosition + "ms (called from " + caller + ")");
		} else {
			mediaPlayer.start();
			MyLog.d("starting audio at 0ms");
		}
		bindOnCompletionListener(mediaPlayer);
	}

	private void bindOnCompletionListener(MediaPlayer mp) {
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				MyLog.i("MediaPlayer completed");
				// Continues only after new data was signaled; the flag is cleared first, so each
				// signal triggers one resume.
				if (mediaChanged && mp != null) {
					lastPlayPosition = mp.getCurrentPosition();
					mediaChanged = false;
					try {
						startOrResumeAudio("onCompletionListener");
					} catch (IOException e) {
						MyLog.e("Could not continue audio", e);
					}
				}
			}
		});
	}

	public void progressUpdate() {
		// Not playing also covers a user pause, so a pending signal restarts a paused player too.
		if (mediaPlayer != null && !mediaPlayer.isPlaying() && mediaChanged) {
			try {
				startOrResumeAudio("progressUpdate");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void signalNewDataAvailable() {
		mediaChanged = true;
	}

	public void stopPlayback() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				// Rewinds but keeps the player, so a later toggle plays from 0.
				mediaPlayer.seekTo(0);
			}
		}
	}

	/**
	 * Returns true if playback is now running, and false when no player exists.
	 */
	public boolean switchPlayPausePlayback() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				return false;
			} else {
				mediaPlayer.start();
				return true;
			}
		}
		return false;
	}

	public boolean switchLooping() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isLooping()) {
				mediaPlayer.setLooping(false);
				return false;
			} else {
				mediaPlayer.setLooping(true);
				return true;
			}
		}
		return false;
	}

	public void kill() {
		mediaChanged  = false;
		stopAndReleaseAudio();
		// Cleared after releasing, because stopping during release saves a fresh position.
		lastPlayPosition = 0;
		file = null;
		mediaPlayer= null;
	}
	
	public synchronized void stopAndReleaseAudio() {
		if (mediaPlayer != null) {
			try {
				if (file != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
				}
			} catch (IllegalStateException e) {
				MyLog.d("Error while stopping MediaPlayer", e);
			}
			// Release runs even if stopping threw.
			mediaPlayer.release();
			MyLog.d("MediaPlayer released");
		}
	}

	public void revive(Context context) {
		// Applies only to the current player; a player built by a later start does not get this
		// wake mode.
		mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
	}
}
