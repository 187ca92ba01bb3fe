package com.opera.max.ui.v2;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.opera.max.R;

/**
 * Debug screen: a heap-dump button above the debug preferences, which open every dialog, toast and
 * first-run variant on demand.
 */
public class BoostDebugActivity extends BaseVpnActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        Button dumpButton = new Button(this);
        dumpButton.setText(R.string.debug_dump_heap);
        // The heap dump button sits above the preferences.
        dumpButton.setOnClickListener(new DebugDumpClickListener(this, (byte) 0));
        root.addView(dumpButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A fixed id, so the fragment restored after a restart finds its container again.
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.v2_debug_preferences);
        // A height of 0 with weight 1 lets the preferences fill all the space below the button.
        root.addView(container, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);

        // After a restart the fragment manager has already restored the fragment. Adding another
        // one would stack two copies.
        if (getFragmentManager().findFragmentById(R.id.v2_debug_preferences) == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.v2_debug_preferences, new DebugPreferenceFragment())
                    .commit();
        }
    }
}
