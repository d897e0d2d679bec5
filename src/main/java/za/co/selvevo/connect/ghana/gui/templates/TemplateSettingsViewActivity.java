/*
 * Lets the user choose the call audio codec and the jitter buffer size. onResume builds one radio
 * button per AudioCodec value, using the codec's string resource id as the button id, and sets a 0
 * to 10 slider from the private "settings" preferences. Each change from either control goes
 * through changeCodec or changeJitterBuffer. These broadcast the new value as an Action and then
 * store it under the key that the next onResume reads. The reset button writes GSM and 5 in the
 * same way and moves the controls to match.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.util.Action;
import za.co.selvevo.connect.ghana.util.ActionNames;
import za.co.selvevo.connect.ghana.voip.AudioCodec;

public class TemplateSettingsViewActivity extends ZoneActivity {
	private static final String TAG = TemplateSettingsViewActivity.class.getSimpleName();

	// Broadcasts and stores the codec that belongs to the checked radio button.
	static void changeCodec(final TemplateSettingsViewActivity activity, final int checkedId) {
		// Button ids are the codecs' string resource ids, set in onResume, so the switch maps an
		// id back to its codec; an id that matches none keeps GSM.
		AudioCodec codec = AudioCodec.GSM;
		switch (checkedId) {
		case R.string.GSM:
			codec = AudioCodec.GSM;
			break;
		case R.string.ULAW:
			codec = AudioCodec.ULAW;
			break;
		case R.string.ALAW:
			codec = AudioCodec.ALAW;
			break;
		case R.string.G729:
			codec = AudioCodec.G729;
			break;
		default:
			break;
		}
		// Receivers get the codec's numeric code, the same value that is stored below and compared
		// against each codec in onResume.
		activity.sendBroadcast(new Action(ActionNames.AUDIO_CODEC).putExtra("codec", codec.code));
		final SharedPreferences.Editor editor = activity.getSharedPreferences("settings", MODE_PRIVATE).edit();
		editor.putInt("codec", codec.code);
		// commit writes synchronously, so a later onResume reads the new value.
		editor.commit();
	}

	// Broadcasts and stores the jitter buffer size.
	static void changeJitterBuffer(final TemplateSettingsViewActivity activity, final int jitter) {
		// jitter is the slider position, 0 to 10 given the maximum set in onResume.
		activity.sendBroadcast(new Action(ActionNames.AUDIO_JITTERBUFFER).putExtra("jitterbuffer", jitter));
		final SharedPreferences.Editor editor = activity.getSharedPreferences("settings", MODE_PRIVATE).edit();
		editor.putInt("jitterbuffer", jitter);
		editor.commit();
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.zone_template_settings_view;
	}

	@Override
	protected final boolean hasDrawer() {
		return true;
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
	public void onClick(final View v) {

		// Views carry their type as a tag; only the reset type is handled here, and every other
		// click goes to the base class.
		final Object type = v.getTag(R.string.TYPE);

		if ("RESET_CALL_SETTINGS".equals(type)) {

			final AudioCodec codec = AudioCodec.GSM;
			sendBroadcast(new Action(ActionNames.AUDIO_CODEC).putExtra("codec", codec.code));
			// 5 matches the jitter default that onResume uses when nothing is stored.
			sendBroadcast(new Action(ActionNames.AUDIO_JITTERBUFFER).putExtra("jitterbuffer", 5));

			final SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
			final SharedPreferences.Editor editor = settings.edit();
			editor.putInt("codec", codec.code);
			editor.putInt("jitterbuffer", 5);
			editor.commit();

			((RadioButton) findViewById(codec.resId)).setChecked(true);
			// Checking the button and moving the slider fire the listeners set in onResume when
			// the values actually change, which broadcast and store the same values again.
			final SeekBar jitter = (SeekBar) findViewById(R.id.slider);
			if (jitter != null) {
				jitter.setProgress(5);
			}
		}
		else {
			super.onClick(v);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without a template the codec buttons are never built and neither control gets a
		// listener.
		if (template != null) {
			final SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);

			// The stored codec is its numeric code; with nothing stored, 0 is compared against
			// each codec's code.
			final int codecIndex = settings.getInt("codec", 0);
			final int jitter = settings.getInt("jitterbuffer", 5);

			final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.codecs);
			final LayoutInflater inflater = getLayoutInflater();
			final Resources resources = getResources();
			// a resume after a pause lists the codecs afresh instead of adding them again
			radioGroup.removeAllViews();
			for (final AudioCodec codec : AudioCodec.values()) {
				final String text = resources.getString(codec.resId);
				final View radioView = inflater.inflate(R.layout.codec, null);
				final RadioButton radioButton = (RadioButton) radioView.findViewById(R.id.codec);
				radioButton.setText(text);
				radioButton.setId(codec.resId);
				// At most one button matches the stored code; if none does, no button starts
				// checked.
				radioButton.setChecked(codecIndex == codec.code);
				radioGroup.addView(radioView);
			}
			radioGroup.setOnCheckedChangeListener(new CodecCheckListener(this));

			final SeekBar jitterBar = (SeekBar) findViewById(R.id.slider);
			if (jitterBar != null) {

				// The slider runs 0 to 10, and SeekBar clamps a stored value outside that range.
				jitterBar.setMax(10);
				jitterBar.setProgress(jitter);
				jitterBar.setOnSeekBarChangeListener(new JitterSeekListener(this));
			}
		}
	}

	// a checked codec is stored and sent
	static final class CodecCheckListener implements RadioGroup.OnCheckedChangeListener {
		private final TemplateSettingsViewActivity activity;

		CodecCheckListener(final TemplateSettingsViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(final RadioGroup group, final int checkedId) {
			changeCodec(activity, checkedId);
		}
	}

	// the jitter buffer follows the slider
	static final class JitterSeekListener implements SeekBar.OnSeekBarChangeListener {
		private final TemplateSettingsViewActivity activity;

		JitterSeekListener(final TemplateSettingsViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			// Every progress change is broadcast and stored, whether or not fromUser is set, so a
			// drag sends one update per step.
			changeJitterBuffer(activity, progress);
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
		}
	}
}
