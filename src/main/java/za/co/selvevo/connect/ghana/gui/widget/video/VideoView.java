/*
 * Plays a video from a URI onto a SurfaceView through a MediaPlayer and exposes it to a
 * MediaController. Two fields track play state: currentState is what the player is doing and
 * targetState is what the caller last asked for, so start, pause and seekTo issued before the
 * player is prepared are kept and applied in PreparedHandler. The player is created only once both
 * a URI and a surface exist, and the surface callbacks open it on creation and release it on
 * destruction. The nested listeners write their results straight into this view's package-private
 * fields, and measuring keeps the video's aspect ratio.
 */
package za.co.selvevo.connect.ghana.gui.widget.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;

public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl {
	private String logTag = "VideoView";
	// all possible internal states
	private static final int PS_PAUSED = 4;
	private static final int PS_PLAYING = 3;
	private static final int PS_PREPARING = 1;
	private static final int PS_IDLE = 0;

	private static final int PS_ERROR = -1;

	/**
	 * Cached length in milliseconds; -1 means not yet known, and it is reset on each open and
	 * whenever playback is not possible.
	 */
	private int duration;
	// recording the seek position while preparing
	int seekPosition;
	private Uri videoUri;
	int currentState = PS_IDLE;
	int targetState = PS_IDLE;

	int videoWidth;
	int videoHeight;
	int surfaceWidth, surfaceHeight;
	int bufferPercentage;

	boolean pausable;
	boolean seekBackwardable;
	boolean seekForwardable;
	MediaController mediaController;
	SurfaceHolder surfaceHolder = null;
	MediaPlayer mediaPlayer = null;
	/**
	 * Null until setVolume is called; only then does openVideo apply it, to both channels.
	 */
	private Float volume = null;
	MediaPlayer.OnCompletionListener completionListener;
	MediaPlayer.OnPreparedListener preparedListener;
	MediaPlayer.OnErrorListener errorListener;

	MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new VideoSizeListener(this);

	MediaPlayer.OnPreparedListener preparedListenerInternal = new PreparedHandler(this);

	public MediaPlayer.OnCompletionListener completionListenerInternal = new CompletionHandler(this);

	public MediaPlayer.OnErrorListener errorListenerInternal = new ErrorHandler(this);

	public MediaPlayer.OnBufferingUpdateListener bufferingListener = new BufferingHandler(this);

	SurfaceHolder.Callback surfaceCallback = new SurfaceCallback(this);

	public VideoView(Context context) {
		super(context);
		initVideoView();
	}

	public VideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initVideoView();
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView();
	}

	private void initVideoView() {

		videoWidth = 0;
		videoHeight = 0;

		getHolder().addCallback(surfaceCallback);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		currentState = PS_IDLE;
		targetState = PS_IDLE;
	}

	private void attachController() {
		if (mediaPlayer == null || mediaController == null) {
			return;
		}

		mediaController.setMediaPlayer(this);
		// Anchors the controller to the parent when that is a View, otherwise to this view; it
		// stays disabled until the player is prepared.
		View anchorView = this.getParent() instanceof View ? (View) this.getParent() : this;
		mediaController.setAnchorView(anchorView);
		mediaController.setEnabled(isInPlaybackState());
	}

	private void toggleController() {
		if (mediaController.isShowing()) {
			mediaController.hide();
		} else {
			mediaController.show();
		}

	}

	private boolean isInPlaybackState() {
		// Of the defined states only PLAYING and PAUSED pass, so player calls are made only after
		// preparation and before any error.
		return (mediaPlayer != null && currentState != PS_ERROR && currentState != PS_IDLE && currentState != PS_PREPARING);
	}

	public final void openVideo() {

		// Returns until both a URI and a surface are set; setVideoURI and surfaceCreated each call
		// this, so whichever comes last opens the video.
		if (videoUri == null || surfaceHolder == null) {
			return;
		}

		// want to open the video when the surface has been created
		release(false);
		try {

			// The previous player was released just above with its target state kept, so a start
			// asked for before the surface was ready still plays once the new player is prepared.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(preparedListenerInternal);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
			duration = -1;
			mediaPlayer.setOnCompletionListener(completionListenerInternal);
			mediaPlayer.setOnErrorListener(errorListenerInternal);
			mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
			bufferPercentage = 0;
			mediaPlayer.setDataSource(getContext(), videoUri);
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (volume != null) {
				mediaPlayer.setVolume(volume, volume);
			}

			mediaPlayer.setScreenOnWhilePlaying(true);

			// Preparation runs asynchronously; PreparedHandler moves the state out of PREPARING.
			mediaPlayer.prepareAsync();

			// we don't set the target state here either, but preserve the
			// target state that was there before.
			currentState = PS_PREPARING;
			attachController();

		} catch (IOException ex) {
			// A data source that cannot be opened goes through the same error path as a player
			// error, marking both states and informing the caller's listener.
			currentState = PS_ERROR;
			targetState = PS_ERROR;
			errorListenerInternal.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalArgumentException ex) {
			currentState = PS_ERROR;
			targetState = PS_ERROR;
			errorListenerInternal.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}

	}

	/**
	 * Pass false to reopen while keeping the caller's requested state, true to forget it as when
	 * the surface is destroyed; with no player this does nothing.
	 */
	public final void release(boolean cleartargetstate) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = PS_IDLE;
			if (cleartargetstate) {
				targetState = PS_IDLE;
			}

		}
	}

	public boolean canPause() {
		return pausable;
	}

	public boolean canSeekBackward() {
		return seekBackwardable;
	}

	public boolean canSeekForward() {
		return seekForwardable;
	}

	public int getAudioSessionId() {
		return 0;
	}

	public int getBufferPercentage() {

		if (mediaPlayer != null) {
			return bufferPercentage;
		}
		return 0;
	}

	public int getCurrentPosition() {

		if (isInPlaybackState()) {
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	public int getDuration() {
		if (isInPlaybackState()) {
			// The first positive length from the player is cached; a zero or negative length is
			// asked for again on the next call.
			if (duration > 0) {
				return duration;
			}
			duration = mediaPlayer.getDuration();
			return duration;
		}
		duration = -1;
		return duration;
	}

	public boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, volume, menu and call keys never reach the controller logic and go straight to the
		// base class.
		boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
				&& keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_CALL
				&& keyCode != KeyEvent.KEYCODE_ENDCALL;
		if (isInPlaybackState() && isKeyCodeSupported && mediaController != null) {
			// Play/pause and the headset button flip playback and return true; stop pauses only
			// while playing; any other key toggles the controller, and those cases still fall
			// through to the base class.
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {

				if (mediaPlayer.isPlaying()) {
					pause();
					mediaController.show();
				} else {
					start();
					mediaController.hide();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && mediaPlayer.isPlaying()) {

				pause();
				mediaController.show();
			} else {
				toggleController();
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(videoWidth, widthMeasureSpec);

		int height = getDefaultSize(videoHeight, heightMeasureSpec);

		if (videoWidth > 0 && videoHeight > 0) {

			// Cross-multiplying compares aspect ratios and shrinks one side: a 1920x1080 video in
			// a 1000x1000 space gives height 1000*1080/1920 = 562.
			if (videoWidth * height > width * videoHeight) {

				height = width * videoHeight / videoWidth;
			} else if (videoWidth * height < width * videoHeight) {

				width = height * videoWidth / videoHeight;
			}
		}

		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isInPlaybackState() && mediaController != null) {

			toggleController();
		}

		// Returning false for ACTION_DOWN means the rest of the gesture is not delivered here, so
		// the controller toggles once per touch.
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		if (isInPlaybackState() && mediaController != null) {
			toggleController();
		}

		return false;
	}

	public void pause() {

		if (isInPlaybackState() && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			currentState = PS_PAUSED;

		}
		// Recorded even when not playing, so a pause asked for during preparation leaves the video
		// paused once it is ready.
		targetState = PS_PAUSED;
	}

	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(msec);
			seekPosition = 0;
		} else {
			// Kept for PreparedHandler, which seeks only when the stored value is nonzero, so a
			// seek to 0 while preparing has no effect there.
			seekPosition = msec;
		}
	}

	public void setMediaController(MediaController controller) {
		// The old controller is hidden before it is replaced; the new one is attached now only if
		// a player exists, otherwise openVideo attaches it.
		if (mediaController != null) {
			mediaController.hide();
		}

		mediaController = controller;
		attachController();
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		completionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		errorListener = l;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		preparedListener = l;
	}

	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	public void setVideoURI(Uri uri) {
		// Any pending seek is dropped; if the surface does not exist yet, openVideo returns and
		// surfaceCreated opens the video later.
		videoUri = uri;
		seekPosition = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	public void setVolume(float volume) {
		// Takes effect at the next openVideo; a running player's volume is not changed here.
		this.volume = volume;
	}

	public void start() {
		if (isInPlaybackState()) {
			mediaPlayer.start();
			currentState = PS_PLAYING;
		}
		// Recorded even before preparation, so PreparedHandler starts playback when the player is
		// ready.
		targetState = PS_PLAYING;
	}

	// the player's video size: the view measures to it
	static final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
		private final VideoView view;

		VideoSizeListener(VideoView view) {
			this.view = view;
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// Reads the size from the player rather than the callback arguments; a zero dimension
			// leaves the surface and the layout unchanged.
			view.videoWidth = mp.getVideoWidth();
			view.videoHeight = mp.getVideoHeight();
			if (view.videoWidth != 0 && view.videoHeight != 0) {
				view.getHolder().setFixedSize(view.videoWidth, view.videoHeight);
				view.requestLayout();
			}
		}
	}

	/*
	 * the player is ready: it is paused at the start until the caller's start, asked for before or
	 * after, plays it; a seek asked for while preparing is made now
	 */
	static final class PreparedHandler implements MediaPlayer.OnPreparedListener {
		private final VideoView view;

		PreparedHandler(VideoView view) {
			this.view = view;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			view.currentState = PS_PAUSED;
			view.pausable = view.seekBackwardable = view.seekForwardable = true;
			if (view.preparedListener != null) {
				view.preparedListener.onPrepared(mp);
			}
			if (view.mediaController != null) {
				view.mediaController.setEnabled(true);
			}
			view.videoWidth = mp.getVideoWidth();
			view.videoHeight = mp.getVideoHeight();
			// The view is in a playback state by now, so seekTo reaches the player and clears the
			// stored position.
			if (view.seekPosition != 0) {
				view.seekTo(view.seekPosition);
			}
			if (view.targetState == PS_PLAYING) {
				view.start();
			}
		}
	}

	// the video played to its end: it stays paused there
	static final class CompletionHandler implements MediaPlayer.OnCompletionListener {
		private final VideoView view;

		CompletionHandler(VideoView view) {
			this.view = view;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			view.currentState = PS_PAUSED;
			view.targetState = PS_PAUSED;
			if (view.mediaController != null) {
				view.mediaController.hide();
			}
			if (view.completionListener != null) {
				view.completionListener.onCompletion(mp);
			}
		}
	}

	// the player failed: the caller's listener is told; the error counts as handled
	static final class ErrorHandler implements MediaPlayer.OnErrorListener {
		private final VideoView view;

		ErrorHandler(VideoView view) {
			this.view = view;
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			view.currentState = PS_ERROR;
			view.targetState = PS_ERROR;
			if (view.mediaController != null) {
				view.mediaController.hide();
			}
			if (view.errorListener != null) {
				view.errorListener.onError(mp, what, extra);
			}
			return true;
		}
	}

	/**
	 * Stores the latest buffering percentage; getBufferPercentage returns it only while a player
	 * exists.
	 */
	static final class BufferingHandler implements MediaPlayer.OnBufferingUpdateListener {
		private final VideoView view;

		BufferingHandler(VideoView view) {
			this.view = view;
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			view.bufferPercentage = percent;
		}
	}

	// the video opens once its surface exists and is released when the surface goes
	static final class SurfaceCallback implements SurfaceHolder.Callback {
		private final VideoView view;

		SurfaceCallback(VideoView view) {
			this.view = view;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			view.surfaceHolder = holder;
			view.openVideo();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Only recorded; a size change neither reopens nor rescales the video.
			view.surfaceWidth = width;
			view.surfaceHeight = height;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			view.surfaceHolder = null;
			if (view.mediaController != null) {
				view.mediaController.hide();
			}
			// Clearing the target state means a later surfaceCreated reopens the video paused
			// rather than resuming playback.
			view.release(true);
		}
	}
}
