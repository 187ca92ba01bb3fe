/*
 * Shows a first-run page whose layout comes from the fragment arguments. newInstance stores the
 * layout resource id under "resource_id", and onCreateView reads it back and inflates it without
 * attaching it to the container.
 */
package com.opera.max.ui.v2;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.R;

public final class FirstRunAboutFragment extends Fragment {

    public static FirstRunAboutFragment newInstance() {
        FirstRunAboutFragment frag = new FirstRunAboutFragment();

        Bundle args = new Bundle();
        args.putInt("resource_id", R.layout.v2_fragment_first_run_about);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Relies on the arguments that newInstance sets. A fragment built with the bare
        // constructor has no arguments, so getArguments returns null here.
        int resourceId = getArguments().getInt("resource_id");
        return inflater.inflate(resourceId, container, false);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Writes an extra key into the saved state before super saves the fragment's own state.
        // Nothing in this class reads that key back.
        outState.putString("google.issue.19211", "1");
        super.onSaveInstanceState(outState);
    }
}
