/*
 * Lets the user build a list of traffic specs and write them as cellular traffic history. The
 * options menu opens TrafficGeneratorAppDialog for a new spec, a row click opens it to edit that
 * spec, and the dialog returns the result through addSpec. The generate items turn every spec into
 * timestamped traffic records, pass them to WebTrafficManager.onHistoryLoaded and close the
 * screen.
 */
package com.opera.max.ui.v2.debug;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.opera.max.R;
import com.opera.max.util.TimeRange;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ChargeUpNotifier;
import com.opera.max.web.CarrierType;
import com.opera.max.web.NetworkState;
import com.opera.max.web.RoamingState;
import com.opera.max.web.TrafficRecord;
import com.opera.max.web.WebTrafficManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class TrafficGeneratorActivity extends ListActivity implements TrafficSpecListener {

	private TrafficGeneratorAdapter adapter;
	private int selectedPosition = -1;

	AppIconCache iconCache;

	/**
	 * Splits milliseconds into whole hours, minutes and seconds and drops anything below a second;
	 * 3,723,500 ms gives 3723 s and prints 1:02:03.
	 */
	static String formatDuration(long durationMs) {
		int durationSeconds = (int)(durationMs / 1000);
		int seconds = durationSeconds % 60;
		int minutes = (durationSeconds % (60 * 60)) / 60;
		int hours = durationSeconds / (60 * 60);

		return String.format(Locale.getDefault(), "%1$d:%2$02d:%3$02d", hours, minutes, seconds);
	}

    public static void start(Activity activity) {
    	Intent intent = new Intent(activity, TrafficGeneratorActivity.class);
    	activity.startActivity(intent);
    	activity.overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
    }

    private void generateTraffic(boolean forward) {
    	if (adapter.getCount() == 0) {
    		return;
    	}
    	
    	long direction = forward ? 1 : -1;
    	
    	long now = TimeRange.now();
    	// When generating backward, records fall at now minus offset and delay, so the network
    	// state starts at now minus the latest spec end, which is the earliest record.
    	long start = forward ? now : (now - adapter.getEndTime());
    	NetworkState networkState = new NetworkState(start, 
    			CarrierType.CARRIER_CELLULAR, RoamingState.ROAMING_HOME, 
    			ChargeUpNotifier.NORMAL, true);

    	int chunkSize = 30000;
    	
    	SortedMap<Long, List<TrafficRecord>> minuteMap = new TreeMap<Long, List<TrafficRecord>>();
    	for (TrafficSpec spec : (ArrayList<TrafficSpec>) adapter.getItems()) {
    		// Each spec gets one packet per started 30 s chunk plus one closing packet. For
    		// 100,000 ms this gives ceil(3.33)+1 = 5 packets at offsets 0, 30, 60, 90 and 100 s,
    		// where min caps the last offset at the duration. Usage and savings are split evenly
    		// with integer division.
    		int packetCount = (int)Math.ceil((double) spec.durationMs / chunkSize) + 1;
    		long usagePerPacket = spec.usageBytes / packetCount;
    		long savingsPerPacket = spec.savingBytes / packetCount;
    		for (int i = 0; i < packetCount; ++i) {
				long timeOffset = Math.min(i * chunkSize, spec.durationMs);
				long packetEnd = now + (timeOffset + spec.delayMs) * direction;
				TrafficRecord record = new TrafficRecord(spec.appId, CarrierType.CARRIER_CELLULAR, 
	    				RoamingState.ROAMING_HOME, true, 3, usagePerPacket, 
	    				usagePerPacket + savingsPerPacket, 0);

				// Records with the same end time share one list, and the TreeMap keeps the times
				// in ascending order.
				if (!minuteMap.containsKey(packetEnd)) {
					minuteMap.put(packetEnd, new ArrayList<TrafficRecord>());
				}
				minuteMap.get(packetEnd).add(record);
			}
    	}
    	
    	WebTrafficManager.getInstance().onHistoryLoaded(networkState, minuteMap);
    	finish();
    }

	/**
	 * A set selectedPosition means the dialog was editing that row, so the old spec is removed
	 * before the edited one is added and sorted.
	 */
	@Override
	public void addSpec(TrafficSpec spec) {
		if (selectedPosition != -1) {
			adapter.removeAt(selectedPosition);
		}
		adapter.addSpec(spec);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_traffic_generator);

		adapter = new TrafficGeneratorAdapter(this);
		setListAdapter(adapter);
		iconCache = new AppIconCache(this, 24);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.v2_menu_traffic_generator, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		iconCache.release();
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		TrafficSpec spec = (TrafficSpec) l.getItemAtPosition(position);
		TrafficGeneratorAppDialog dialog = TrafficGeneratorAppDialog.newWithSpec(spec);
    	dialog.show(getFragmentManager(), null);
    	
    	// Stored so that addSpec replaces this row with the dialog's result.
    	selectedPosition = position;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null) {
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.v2_menu_debug_traffic_generator_add:
				// The new spec's default delay is the current end time, so it starts after every
				// existing spec ends; setting -1 makes addSpec add a row instead of replacing one.
				TrafficGeneratorAppDialog dialog = TrafficGeneratorAppDialog.newWithDelay(adapter.getEndTime());
		    	dialog.show(getFragmentManager(), null);
		    	selectedPosition = -1;
				return true;
			case R.id.v2_menu_debug_traffic_generator_generate_forward:
				generateTraffic(true);
				return true;
			case R.id.v2_menu_debug_traffic_generator_generate_backward:
				generateTraffic(false);
				return true;
			default:
				break;
			} 
		}

    	return super.onOptionsItemSelected(item);
	}
}
