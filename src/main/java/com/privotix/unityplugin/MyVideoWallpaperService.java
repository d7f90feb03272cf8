/*
 * Plays a video file as a looping live wallpaper. The service creates a VideoEngine for each
 * wallpaper instance. Each engine builds its MediaPlayer when its surface appears, releases it
 * when the surface goes away, and pauses or resumes playback as visibility changes. The prepared
 * flag is set only from the async prepare callback and cleared on release, and it tells the
 * visibility handler whether the player may be started.
 */
package com.privotix.unityplugin;

import android.media.MediaPlayer;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;

public class MyVideoWallpaperService extends WallpaperService {
	@Override
	public Engine onCreateEngine() {
		return new VideoEngine();
	}

	/**
	 * mediaPlayer is null before the surface exists, after release, and when the video file is
	 * missing; prepared is true only between preparation finishing and release.
	 */
	private final class VideoEngine extends Engine {
		MediaPlayer mediaPlayer;
		boolean prepared;

		private VideoEngine() {
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			if (isPreview()) {
			} else {
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (isPreview()) {
			} else {
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			if (isPreview()) {
			} else {
			}
			// Setup waits for this callback because setSurface needs the holder's live surface.
			createMediaPlayer(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			if (isPreview()) {
			} else {
			}
			// Releasing here pairs with creation in onSurfaceCreated, so a recreated surface gets
			// a fresh player instead of one bound to the old surface.
			destroyMediaPlayer();
		}

		private void createMediaPlayer(SurfaceHolder surfaceHolder) {
			try {
				// If the file does not exist, nothing is built and mediaPlayer stays null; any
				// exception during setup is printed and swallowed.
				File videoFile = Wallpaper.getInstance().getWallpaperVideoFile(null);
				if(videoFile.exists()) {
					Uri uri = Uri.fromFile(videoFile);
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setSurface(surfaceHolder.getSurface());
					mediaPlayer.setDataSource(MyVideoWallpaperService.this, uri);

					// Fills the whole surface while keeping the video's aspect ratio, cropping
					// whatever overflows.
					mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

					mediaPlayer.setLooping(true);

					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							prepared = true;
							mediaPlayer.start();
						}
					});
					// Returns at once. Playback starts only from the prepared listener above; until
					// then the wallpaper becoming visible does not start it.
					mediaPlayer.prepareAsync();
				}
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}

		private void destroyMediaPlayer(){
			if (mediaPlayer != null) {
				try {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
				mediaPlayer = null;
				prepared = false;
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			if (isPreview()) {
			} else {
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (isPreview()) {
			} else {
			}
			try {
				if (visible) {
					// Starting is tied to prepared because a MediaPlayer cannot start before
					// preparation completes.
					if(prepared && !mediaPlayer.isPlaying()){
						mediaPlayer.start();
					}
				} else {
					if(mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					}
				}
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}
}
