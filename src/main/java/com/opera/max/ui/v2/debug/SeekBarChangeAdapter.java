/*
 * Reduces seek bar events to onValueChanged, which runs on every progress change, whether from the
 * user or from setProgress; touch start and stop do nothing.
 */
package com.opera.max.ui.v2.debug;

import android.widget.SeekBar;

abstract class SeekBarChangeAdapter implements SeekBar.OnSeekBarChangeListener {
	public abstract void onValueChanged();

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		onValueChanged();
	}
}
