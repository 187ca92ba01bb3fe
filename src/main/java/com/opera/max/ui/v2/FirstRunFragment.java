/*
 * Shows the first-run list of per-app average savings inside a ViewFlipper whose child 0 is shown
 * first. Rows come from the entries of AvgSavingsPrefs or, with the stub argument, a fixed list of
 * five packages. The fragment stays in scanning state until scanComplete is set, either right away
 * in onCreateView for the do-not-scan, too-few-rows and forced fallback cases, or by
 * FallbackTimeoutTask, which scheduleFallback posts to the handler.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.opera.max.R;
import com.opera.max.web.AppIconCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FirstRunFragment extends Fragment {
    RefreshCallback host;
    ViewFlipper switcher;
    private ListView appList;
    private Handler handler;
    AppIconCache iconLoader;

    private Runnable timeoutTask;
    
    private boolean usePresetList;
    boolean scanComplete;

    /**
     * debugUseStubs sets the stub argument, which makes onCreate pick the preset list.
     */
    public static FirstRunFragment newInstance(boolean doNotScan,
    		boolean debugUseStubs,
    		boolean debugInitFallback) {
        FirstRunFragment fragment = new FirstRunFragment();
        Bundle bundle = new Bundle();
        // Optional flags are stored only when true; readers treat a missing key as false.
        bundle.putBoolean("do_not_scan", doNotScan);
        if (debugUseStubs) {
        	bundle.putBoolean("debug.stubs", debugUseStubs);
        }
        if (debugInitFallback) {
        	bundle.putBoolean("force.fallback", debugInitFallback);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    public FirstRunFragment() {
        // The handler posts to the looper of the thread that constructs the fragment.
        handler = new Handler();
        timeoutTask = new FallbackTimeoutTask(this);
    }

    public final boolean isScanning() {
        return !scanComplete;
    }

    public final void scheduleFallback() {
        if (!scanComplete) {
            // Each call restarts a 3 second countdown, so the fallback runs 3 s after the last
            // call; once the scan is complete nothing is posted.
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 3000L);
        }
    }

    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement RefreshCallback; otherwise the cast throws.
        host = (RefreshCallback)activity;
        iconLoader = new AppIconCache(activity, 5);
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getArguments();
        usePresetList = getArguments() != null && getArguments().getBoolean("debug.stubs");
    }
    
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle bundle) {
        View view = inflater.inflate(R.layout.v2_fragment_first_run_savings, container, false);
        switcher = (ViewFlipper)view.findViewById(R.id.switcher);
        switcher.setDisplayedChild(0);
        appList = (ListView)view.findViewById(R.id.v2_list);

        AvgSavingsPrefs prefs = AvgSavingsPrefs.getInstance(getActivity());
        List<AppSavings> baseList;

        if (!usePresetList) {
            baseList = new ArrayList<AppSavings>();
            // Every preference whose key does not start with "#" becomes a row, with its stored
            // float as the second argument.
            for (Iterator<String> iterator = prefs.prefs.getAll().keySet().iterator(); iterator.hasNext();) {
                String s = (String)iterator.next();
                if (!s.startsWith("#")) {
                	baseList.add(new AppSavings(s, prefs.prefs.getFloat(s, 0.0F)));
                }
            }
        } else {
            baseList = new ArrayList<AppSavings>();
            baseList.add(new AppSavings("com.google.android.youtube", 0.65F));
            baseList.add(new AppSavings("com.android.chrome", 0.49F));
            baseList.add(new AppSavings("com.google.android.videos", 0.46F));
            baseList.add(new AppSavings("com.google.android.apps.plus", 0.44F));
            baseList.add(new AppSavings("com.android.vending", 0.31F));
        }

        FirstRunSavingsAdapter firstRunSavingsAdapter = new FirstRunSavingsAdapter(this,
        		getActivity().getLayoutInflater(), baseList);
        
        // Fewer than three rows skips the list and jumps to child 2 with the scan marked complete.
        if (firstRunSavingsAdapter.getCount() >= 3) {
            appList.setAdapter(firstRunSavingsAdapter);
            // do_not_scan moves straight to child 1 without waiting for the fallback.
            if (getArguments() != null && getArguments().getBoolean("do_not_scan")) {
                switcher.setDisplayedChild(1);
                scanComplete = true;
            }
        } else {
            scanComplete = true;
            switcher.setDisplayedChild(2);
        }
        // force.fallback wins over the outcomes above by setting child 2 last.
        if (getArguments() != null && getArguments().getBoolean("force.fallback")) {
            scanComplete = true;
            switcher.setDisplayedChild(2);
        }
        return view;
    }

    public final void onDestroy() {
        super.onDestroy();
        if (iconLoader != null) {
            iconLoader.release();
            iconLoader = null;
        }
        // Cancel any pending fallback so it does not run against the destroyed fragment.
        handler.removeCallbacks(timeoutTask);
    }
    
    public final void onSaveInstanceState(Bundle bundle) {
        bundle.putString("google.issue.19211", "1");
        super.onSaveInstanceState(bundle);
    }
}
