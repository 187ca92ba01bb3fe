/*
 * A dialog for choosing an app, used bytes, saved bytes, duration and delay for one traffic spec;
 * on OK it passes the result to the host activity's TrafficSpecListener. Starting values come in
 * the arguments bundle from newWithDelay or newWithSpec, and onCreateView maps them back onto the
 * four seek bars. Each seek bar's listener updates its value label, and the byte bars use a
 * quadratic scale up to 100 MB. The icon cache is created in onCreate, read by the app spinner's
 * adapter and released in onDestroy.
 */
package com.opera.max.ui.v2.debug;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.AppEntry;
import com.opera.max.web.AppIconCache;

import java.util.Locale;

public final class TrafficGeneratorAppDialog extends DialogFragment implements View.OnClickListener {
	AppIconCache iconCache;

	private Spinner appSpinner;
	private TextView usedValue;
	private SeekBar usedSeek;
	private TextView savingsValue;
	private SeekBar savingsSeek;
	private TextView durationValue;
	private SeekBar durationSeek;
	private TextView delayValue;
	private SeekBar delaySeek;
	private Button okButton;
	private TrafficSpecListener listener;

	private final int bytesPerMb = 1024 * 1024;
	private final int minDurationMs = 60 * 1000;
	
	/**
	 * Maps the progress fraction p to 100·p² MB: progress 50 of 100 gives p = 0.5 and 25 MB, or
	 * 26,214,400 bytes, and a full bar gives 100 MB.
	 */
	private static long progressToBytes(SeekBar seekBar) {
		float progress = ((float)seekBar.getProgress()) / seekBar.getMax();
		return (long) (progress * (100 * progress) * (1024 * 1024));
	}
	
	private static void setMbText(TextView textView, long bytes) {
		textView.setText(String.format("%.1f MB", ((float)bytes) / (1024 * 1024)));
	}
	
	private static String formatDuration(long durationMs) {
		int durationSeconds = (int)(durationMs / 1000);
		int seconds = durationSeconds % 60;
		int minutes = (durationSeconds % (60 * 60)) / 60;
		int hours = durationSeconds / (60 * 60);

		return String.format(Locale.getDefault(), "%1$d:%2$02d:%3$02d", hours, minutes, seconds);
	}

	public static TrafficGeneratorAppDialog newWithDelay(long delay) {
		TrafficGeneratorAppDialog dialog = new TrafficGeneratorAppDialog();
		
		Bundle args = new Bundle();
		args.putLong("TrafficGeneratorAppDetails.delay", delay);
		dialog.setArguments(args);
		return dialog;
	}

	public static TrafficGeneratorAppDialog newWithSpec(TrafficSpec spec) {
		TrafficGeneratorAppDialog dialog = new TrafficGeneratorAppDialog();
		
		Bundle args = new Bundle();
		args.putInt("TrafficGeneratorAppDetails.appId", spec.appId);
		args.putLong("TrafficGeneratorAppDetails.usage", spec.usageBytes);
		args.putLong("TrafficGeneratorAppDetails.savings", spec.savingBytes);
		args.putLong("TrafficGeneratorAppDetails.delay", spec.delayMs);
		args.putLong("TrafficGeneratorAppDetails.duration", spec.durationMs);
		dialog.setArguments(args);
		return dialog;
	}

	final void updateUsed() {
		setMbText(usedValue, progressToBytes(usedSeek));
	}

	/**
	 * Compares spinner item ids, which are app uids, with uid and selects the first match; if
	 * nothing matches, the selection does not change.
	 */
	private void selectApp(int uid) {
		int count = appSpinner.getCount();
		for (int i = 0; i < count; ++i) {
			if (appSpinner.getItemIdAtPosition(i) == uid) {
				appSpinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Reverses progressToBytes: 25 MB gives sqrt(25 / 100) = 0.5, so the bar is set to half its
	 * maximum.
	 */
	private void setSeekFromBytes(SeekBar seekBar, long bytes) {
		float progressFloat = (float) Math.sqrt(((float)bytes) / bytesPerMb / 100);
		seekBar.setProgress((int)(progressFloat * usedSeek.getMax()));
	}
	
	final void updateSavings() {
		setMbText(savingsValue, progressToBytes(savingsSeek));
	}
	
	/**
	 * Adds one second per step to a one minute floor; progress 30 gives 90,000 ms, shown as
	 * 0:01:30.
	 */
	private long getDuration() {
		return minDurationMs + durationSeek.getProgress() * 1000;
	}
	
	final void updateDurationLabel() {
		durationValue.setText(formatDuration(getDuration()));
	}

	/**
	 * Ten seconds per step; progress 6 gives 60,000 ms.
	 */
	private long getDelay() {
		return delaySeek.getProgress() * 10000;
	}
	
	final void updateDelayLabel() {
		delayValue.setText(formatDuration(getDelay()));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement TrafficSpecListener, or this cast throws
		// ClassCastException.
		listener = (TrafficSpecListener) activity;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ok) {
			// TrafficSpec takes duration before delay, which matches the order of getDuration and
			// getDelay here.
			listener.addSpec(new TrafficSpec(((AppEntry)appSpinner.getSelectedItem()).getUid(), 
					progressToBytes(usedSeek), progressToBytes(savingsSeek), getDuration(), getDelay()));
			dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		iconCache = new AppIconCache(getActivity(), 24);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.v2_dialog_traffic_generator_app_details, container, false);

		appSpinner = (Spinner) view.findViewById(R.id.spinner);
		appSpinner.setAdapter(new AppSpinnerAdapter(this));
		
		usedValue = (TextView) view.findViewById(R.id.used_value);
		usedSeek = (SeekBar) view.findViewById(R.id.used_seek);
		usedSeek.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
			@Override
			public void onValueChanged() {
				updateUsed();
			}
		});
		
		savingsValue = (TextView) view.findViewById(R.id.savings_value);
		savingsSeek = (SeekBar) view.findViewById(R.id.savings_seek);
		savingsSeek.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
			@Override
			public void onValueChanged() {
				updateSavings();
			}
		});
		
		durationValue = (TextView) view.findViewById(R.id.duration_value);
		durationSeek = (SeekBar) view.findViewById(R.id.duration_seek);
		durationSeek.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
			@Override
			public void onValueChanged() {
				updateDurationLabel();
			}
		});
		
		delayValue = (TextView) view.findViewById(R.id.delay_value);
		delaySeek = (SeekBar) view.findViewById(R.id.delay_seek);
		delaySeek.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
			@Override
			public void onValueChanged() {
				updateDelayLabel();
			}
		});
		
		okButton = (Button) view.findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		
		// The default is -1 when no app id was passed, as with newWithDelay.
		selectApp(args.getInt("TrafficGeneratorAppDetails.appId", -1));
		
		long usedBytes = args.getLong("TrafficGeneratorAppDetails.usage", 0);
		setSeekFromBytes(usedSeek, usedBytes);
		// setProgress notifies listeners only when the progress changes, so each label is also set
		// directly.
		updateUsed();
		
		long savingsBytes = args.getLong("TrafficGeneratorAppDetails.savings", 0);
		setSeekFromBytes(savingsSeek, savingsBytes);
		updateSavings();
		
		long delay = args.getLong("TrafficGeneratorAppDetails.delay", 0);
		// Integer division drops anything below 10 s: a 65,000 ms delay becomes progress 6, which
		// is shown and later saved as 60,000 ms.
		delaySeek.setProgress((int) (delay / 10000));
		updateDelayLabel();

		long duration = args.getLong("TrafficGeneratorAppDetails.duration", minDurationMs);
		// Durations at or below the one minute floor, including the default, map to progress 0.
		duration = Math.max(0, duration - minDurationMs);
		durationSeek.setProgress((int) (duration / 1000));
		updateDurationLabel();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		iconCache.release();
	}
}
