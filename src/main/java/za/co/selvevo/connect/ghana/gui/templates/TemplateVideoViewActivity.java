package za.co.selvevo.connect.ghana.gui.templates;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.Timer;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;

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
	Timer timer = new Timer();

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
	protected final boolean isTitleVisible() {
		return false;
	}

	@Override
	protected final boolean isBackEnabled() {
		return false;
	}	

	@Override
	protected final ZoneActivity getZoneActivity() {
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
			// there swallows it.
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
			// Any failure here is swallowed, so the screen stays up without playback.
			try {
				videoView.setOnCompletionListener(new VideoCompletionListener(this));
				videoView.setOnPreparedListener(new VideoPreparedListener(this));
				videoView.setOnErrorListener(new VideoErrorListener(this));
				videoView.setMediaController(new MediaController(this));
				videoView.setVideoURI(Uri.parse(videoUrl));
				videoView.start();
			} catch (final Throwable e) {
				// SUPPRESS
			}
		}
	}
}
