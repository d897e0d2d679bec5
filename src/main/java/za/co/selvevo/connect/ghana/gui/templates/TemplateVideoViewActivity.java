package za.co.selvevo.connect.ghana.gui.templates;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;

import java.util.Timer;
import java.util.TimerTask;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.widget.video.VideoView;

/**
 * Portrait video player with the title hidden. The back key simply finishes it.
 */
public class TemplateVideoViewActivity extends ZoneActivity {
	private static final String TAG = TemplateVideoViewActivity.class.getSimpleName();

	private String videoUrl;
	
	/**
	 * Delay in milliseconds. The 2500 default is replaced by the template's "video" "delay"
	 * timeout when a template exists, and shortenDelay sets it to 250.
	 */
	long delay = 2500L;
	Timer timer;

	// Closes the activity unless the video is still playing.
	static void finishIfNotPlaying(final TemplateVideoViewActivity activity) {
		final VideoView videoView = (VideoView) activity.findViewById(R.id.movie);
		if (videoView == null || !videoView.isPlaying()) {
			activity.finish();
		}
	}

	/**
	 * Sets the delay to 250 ms and returns the same value.
	 */
	static long shortenDelay(final TemplateVideoViewActivity activity) {
		activity.delay = 250L;
		return 250L;
	}
	
	@Override
	protected final int getLayoutId() {
		return R.layout.zone_template_video_view;
	}
	
	@Override
	protected final boolean hasDrawer() {
		return false;
	}

	@Override
	protected final boolean hasMenu() {
		return false;
	}	

	@Override
	protected final ZoneActivity getRootActivity() {
		return this;
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		super.onCreate(savedInstanceState);
		// onDestroy cancels this timer.
		timer = new Timer();

		if (template!=null) {
			// A missing url stays null. Uri.parse(null) then throws in onStart, and the catch
			// there closes the screen as a video that cannot be played.
			videoUrl = template.getValueOr("video", "url", null);	
			delay = template.getTimeout("video", "delay");	
		}
		ActionBarController.getInstance().hide();		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		final VideoView videoView = (VideoView) findViewById(R.id.movie);
		if (videoView != null) {
			// Any failure here closes the screen after the short delay, as a playback error does.
			try {
				videoView.setOnCompletionListener(new VideoCompletionListener(this));
				videoView.setOnPreparedListener(new VideoPreparedListener(this));
				videoView.setOnErrorListener(new VideoErrorListener(this));
				videoView.setMediaController(new MediaController(this));
				videoView.setVideoURI(Uri.parse(videoUrl));
				videoView.start();
			} catch (final Throwable e) {
				timer.schedule(new FinishTask(this), shortenDelay(this));
			}
		}
	}

	// the video ended: the screen closes after the delay unless it is played again
	static final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
		private final TemplateVideoViewActivity activity;

		VideoCompletionListener(final TemplateVideoViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCompletion(final MediaPlayer player) {
			activity.timer.schedule(new FinishTask(activity), activity.delay);
		}
	}

	// playback starts on its own once prepared (the screen asked to start before)
	static final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
		VideoPreparedListener(final TemplateVideoViewActivity activity) {
		}

		@Override
		public void onPrepared(final MediaPlayer player) {
		}
	}

	// the video cannot be played: the screen closes after the short delay
	static final class VideoErrorListener implements MediaPlayer.OnErrorListener {
		private final TemplateVideoViewActivity activity;

		VideoErrorListener(final TemplateVideoViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onError(final MediaPlayer player, final int what, final int extra) {
			activity.timer.schedule(new FinishTask(activity), shortenDelay(activity));
			return true;
		}
	}

	// on the timer's thread: the screen closes on the main thread unless the video is playing
	static final class FinishTask extends TimerTask {
		private final TemplateVideoViewActivity activity;

		FinishTask(final TemplateVideoViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finishIfNotPlaying(activity);
				}
			});
		}
	}
}
