/*
 * Runs the last first-run page, where the user agrees to the terms and the app asks for VPN
 * approval. The agree button gets an approval intent from VpnApprovalChecker and launches it with
 * request code 0. The result comes back through onActivityResult and ends in finishFirstRun. On
 * approval, finishFirstRun closes the activity, marks the first run as shown, enables auto-start
 * and starts the service. On cancel it only re-arms the button. The awaitingResult flag ties these
 * steps together so that only one approval request is outstanding at a time.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.BoostUIService;
import com.opera.max.R;
import com.opera.max.web.VpnApprovalChecker;

public final class FirstRunEulaFragment extends Fragment {
    /**
     * Holds the elapsedRealtime value taken right after the approval screen is launched. On cancel
     * it gives how long that screen stayed up.
     */
    long launchTime = 0;
    /**
     * True from an agree click until finishFirstRun runs. While it is set, further clicks launch
     * nothing.
     */
    boolean awaitingResult = false;

    public static FirstRunEulaFragment newInstance(boolean oemMode) {
        FirstRunEulaFragment frag = new FirstRunEulaFragment();
        Bundle args = new Bundle();
        args.putBoolean("OEM_MODE", oemMode);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Precondition: awaitingResult must be set. The flag is cleared before anything else, so a
     * second call does nothing. With false, the user stays on this page and can press agree again.
     */
    final void finishFirstRun(boolean enableAutoStart) {
        if (!assertionsOff && !awaitingResult)
            throw new AssertionError();

        if (awaitingResult) {
            awaitingResult = false;
            if (enableAutoStart) {
                Activity activity = getActivity();
                // The activity is captured before finish so that the settings and service calls
                // below all use that same instance.
                getActivity().finish();

                AppSettings.getInstance(activity).setOption(
                        SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);

                SettingsHelper.enableAutoStart(activity);
                BoostUIService.startIfAutoStart(activity);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 matches the startActivityForResult call in the agree listener. Results
        // with other codes are ignored.
        if (requestCode == 0) {
            if (!assertionsOff && resultCode != Activity.RESULT_OK
                    && resultCode != Activity.RESULT_CANCELED)
                throw new AssertionError();

            // The cast means this fragment must be hosted by FirstRunActivity.
            // OverlayWarningDialog.showIfNeeded returns false below API 17 or when that dialog is
            // already showing, and in those cases the Xposed check runs instead.
            if (resultCode == Activity.RESULT_CANCELED) {
                // The Xposed warning is skipped when the overlay warning dialog gets shown.
                if (!((FirstRunActivity) getActivity()).isTouchFlagSet()
                        || !OverlayWarningDialog.showIfNeeded(getActivity(), null)) {
                    // For example, launching at 5000 ms of elapsed time and cancelling at 5300 ms
                    // passes a duration of 300.
                    long duration = SystemClock.elapsedRealtime() - launchTime;
                    XposedWarningDialog.showIfNeeded(getActivity(), duration);
                }
            }

            // RESULT_OK finishes the first run with auto-start. RESULT_CANCELED only clears the
            // waiting flag.
            finishFirstRun(resultCode == Activity.RESULT_OK);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_fragment_first_run_eula, container, false);

        // If the key is missing, the default is false, so the key description stays visible.
        boolean oemMode = getArguments().getBoolean("OEM_MODE", false);

        if(oemMode) {
            View keyDesc = v.findViewById(R.id.v2_first_run_key_desc);
            keyDesc.setVisibility(View.GONE);
        }

        View agreeButton = v.findViewById(R.id.v2_first_run_eula_agree_button);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click while a request is pending throws when assertions are on. Otherwise the
                // click is ignored.
                if (awaitingResult) {
                    if (!assertionsOff)
                        throw new AssertionError();
                    return;
                }

                // The flag is set before any branch runs, so finishFirstRun's precondition holds
                // on all three paths: launch, missing handler and null intent.
                awaitingResult = true;
                // A null intent is treated as approval already granted, so the first run finishes
                // at once with auto-start.
                Intent intent = VpnApprovalChecker.getApprovalIntent(getActivity());
                if (intent != null) {
                    try {
                        startActivityForResult(intent, 0);
                        // The launch time is recorded only after startActivityForResult returns
                        // without throwing.
                        launchTime = SystemClock.elapsedRealtime();
                    } catch (ActivityNotFoundException e) {
                        // When no activity can handle the intent, the code asserts if assertions
                        // are on. Otherwise it finishes without auto-start, leaving the button
                        // usable again.
                        if (!assertionsOff)
                            throw new AssertionError();

                        e.printStackTrace();
                        finishFirstRun(false);
                    }
                } else {
                    finishFirstRun(true);
                }
            }
        });

        TextView textView = (TextView) v.findViewById(R.id.v2_first_run_eula_links);
        String tosText = getResources().getString(R.string.v2_first_run_3_eula_terms_of_service);
        String ppText = getResources().getString(R.string.v2_first_run_3_eula_privacy_policy);
        // Both link labels are formatted into the sentence. Each one is then found by indexOf,
        // which takes the first match. For "Read X and Y" with tosText "X", the index is 5 and the
        // span covers 5 to 6.
        String text = getResources().getString(R.string.v2_first_run_3_eula, tosText, ppText);
        SpannableString spannableString = new SpannableString(text);
        int index = text.indexOf(tosText);
        if (!assertionsOff && index < 0)
            throw new AssertionError();
        // If a label is not found, no span is added and that part of the text stays plain.
        if (index >= 0) {
            spannableString.setSpan(new URLSpan("http://www.vendorsoftware.example/eula"), index,
                    index + tosText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        index = text.indexOf(ppText);
        if (!assertionsOff && index < 0)
            throw new AssertionError();
        if (index >= 0) {
            spannableString.setSpan(new URLSpan("http://www.vendor.example/privacy"), index,
                    index + ppText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod, the URLSpans would be drawn but taps on them would not open
        // the links.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // This is the same extra saved-state key that FirstRunAboutFragment writes.
        outState.putString( "google.issue.19211", "1" );
        super.onSaveInstanceState(outState);
    }

    /**
     * The assertion status is taken from FirstRunActivity, not from this class. Enabling
     * assertions for that class therefore turns on the checks here.
     */
    private static final boolean assertionsOff = !FirstRunActivity.class.desiredAssertionStatus();
}
