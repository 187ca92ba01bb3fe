/*
 * Collects user feedback as a checklist, optional per-problem app lists and a free comment, then
 * hands the composed text to IntentUtils.sendEmail. A DiagnosticsTask starts on create and calls
 * onDone through ActionCallback; until it reports finished, the submit button stays disabled.
 * checkedStates mirrors each checkbox and whether the comment holds non-blank text, and
 * updateSubmitButton reads it after every change. Ticking the third or fifth checkbox opens
 * FeedbackAppListActivity with request code 1 or 2, and onActivityResult stores the returned ids
 * in notWorkingAppIds or lowSavingsAppIds.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.opera.max.R;
import com.opera.max.util.ActionCallback;
import com.opera.max.util.DiagnosticsTask;
import com.opera.max.util.IntentUtils;
import com.opera.max.web.AppEntry;
import com.opera.max.web.ApplicationManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FeedbackExperienceActivity extends Activity implements ActionCallback {

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the activity be started from a context that is not an activity.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbackExperienceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * This order fixes the order of the checklist lines in the message body; the third and fifth
     * entries also open app selection.
     */
    static final int[] checkboxIds = {
            R.id.v2_feedback_experience_checkbox1,
            R.id.v2_feedback_experience_checkbox2,
            R.id.v2_feedback_experience_checkbox3,
            R.id.v2_feedback_experience_checkbox4,
            R.id.v2_feedback_experience_checkbox5,
    };

    private DiagnosticsTask loadTask;
    private Button submitButton;

    /**
     * Keyed by view id; besides the checkbox ids, the comment field's id stores true while its
     * trimmed text is non-empty. Unset keys read as false.
     */
    final SparseBooleanArray checkedStates = new SparseBooleanArray();
    /**
     * Both sets hold Integer ids taken from the app list result, and each is replaced wholesale on
     * every returned result.
     */
    final Set notWorkingAppIds = new HashSet();
    final Set lowSavingsAppIds = new HashSet();

    CheckBox deviceInfoCheckbox;
    EditText commentEdit;

    /**
     * Submit is enabled only when the diagnostics task has finished and at least one checkbox or
     * the comment is set; for example, ticking the second checkbox while diagnostics still run
     * keeps it disabled until onDone recomputes.
     */
    final void updateSubmitButton() {
        boolean enabled = false;
        if (loadTask.isFinished()) {
            for (int id : checkboxIds) {
                if (checkedStates.get(id)) {
                    enabled = true;
                    break;
                }
            }
            enabled = enabled || checkedStates.get(R.id.v2_feedback_experience_comment);
        }
        submitButton.setEnabled(enabled);
    }

    @Override
    public final void onDone() {
        View progressView = findViewById(R.id.v2_feedback_experience_collecting_progress);
        progressView.setVisibility(View.INVISIBLE);

        deviceInfoCheckbox.setVisibility(View.VISIBLE);

        updateSubmitButton();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or data-less results are ignored, so a prior selection stays in place.
        if (resultCode == RESULT_OK
                && data != null) {
            switch (requestCode) {
                // Request code 1 comes from the third checkbox and fills the not-working set.
                case 1: {
                    Bundle bundle = data.getBundleExtra("com.opera.max.ui.v2.FeedbackAppListActivity.EXTRA_PARAMS");
                    assert (bundle != null);
                    if (bundle != null) {
                        int[] checkedAppIds = bundle.getIntArray("com.opera.max.ui.v2.FeedbackAppListActivity.KEY_CHECKED_APPS");
                        notWorkingAppIds.clear();
                        for (int id : checkedAppIds) {
                            notWorkingAppIds.add(id);
                        }
                    }
                    break;
                }
                // Every other code is treated as request 2 from the fifth checkbox and fills the
                // low-savings set.
                default: {
                    assert (requestCode == 2);
                    Bundle bundle = data.getBundleExtra("com.opera.max.ui.v2.FeedbackAppListActivity.EXTRA_PARAMS");
                    assert (bundle != null);
                    if (bundle != null) {
                        int[] checkedAppIds = bundle.getIntArray("com.opera.max.ui.v2.FeedbackAppListActivity.KEY_CHECKED_APPS");
                        lowSavingsAppIds.clear();
                        for (int id : checkedAppIds) {
                            lowSavingsAppIds.add(id);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // updateSubmitButton reads loadTask.isFinished, so loadTask must be assigned before any
        // listener registered below can fire.
        loadTask = new DiagnosticsTask(this, this);
        loadTask.execute();

        setContentView(R.layout.v2_dialog_feedback_experience);
        setFinishOnTouchOutside(false);

        deviceInfoCheckbox = (CheckBox) findViewById(R.id.v2_feedback_experience_device_information_checkbox);

        Button doneButton = (Button) findViewById(R.id.v2_feedback_experience_left_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                finish();
            }
        });

        submitButton = (Button) findViewById(R.id.v2_feedback_experience_right_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FeedbackExperienceActivity activity = FeedbackExperienceActivity.this;

                // isFirst puts a newline between checkbox lines but not before the first one.
                boolean isFirst = true;
                boolean commentEmpty = false;

                // Each checkbox becomes a line such as "[x] label" or "[ ] label", so three boxes
                // with only the first ticked give "[x] A\n[ ] B\n[ ] C".
                StringBuilder body = new StringBuilder();
                for (int id : checkboxIds) {
                    CheckBox checkbox = (CheckBox) activity.findViewById(id);
                    assert (checkbox != null);
                    if (checkbox != null) {
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            body.append("\n");
                        }
                        if (checkbox.isChecked()) {
                            body.append("[x] ");
                        } else {
                            body.append("[ ] ");
                        }
                        body.append(checkbox.getText());
                    }
                }

                // The not-working list is appended only when apps were picked and the third
                // checkbox is still ticked; unticking it keeps the ids but leaves them out of the
                // mail.
                if (!activity.notWorkingAppIds.isEmpty()
                        && activity.checkedStates.get(R.id.v2_feedback_experience_checkbox3)) {
                    body.append("\n\n");
                    body.append(activity.getString(R.string.v2_feedback_experience_apps_not_working));
                    ApplicationManager appManager = ApplicationManager.getInstance(activity);
                    Iterator appIter = activity.notWorkingAppIds.iterator();
                    while (appIter.hasNext()) {
                        Integer id = (Integer) appIter.next();
                        // Each id is looked up again at send time, and ids the manager no longer
                        // knows are skipped. Each listed app appears on its own line as "label
                        // (package)".
                        AppEntry info = appManager.getApp(id.intValue());
                        assert (info != null);
                        if (info != null) {
                            body.append("\n");
                            body.append(info.getLabel());
                            body.append(" (");
                            body.append(info.getPackageName());
                            body.append(")");
                        }
                    }
                }

                // Same rule for the low-savings list and the fifth checkbox.
                if (!activity.lowSavingsAppIds.isEmpty()
                        && activity.checkedStates.get(R.id.v2_feedback_experience_checkbox5)) {
                    body.append("\n\n");
                    body.append(activity.getString(R.string.v2_feedback_experience_apps_low_savings));
                    ApplicationManager appManager = ApplicationManager.getInstance(activity);
                    Iterator appIter = activity.lowSavingsAppIds.iterator();
                    while (appIter.hasNext()) {
                        Integer id = (Integer) appIter.next();
                        AppEntry info = appManager.getApp(id.intValue());
                        assert (info != null);
                        if (info != null) {
                            body.append("\n");
                            body.append(info.getLabel());
                            body.append(" (");
                            body.append(info.getPackageName());
                            body.append(")");
                        }
                    }
                }

                // The comment is trimmed first, so whitespace-only text counts as empty. The
                // heading string is followed directly by the trimmed comment, with no separator
                // added here.
                Editable comment = activity.commentEdit.getText();
                String commentStr;
                if (comment != null && (commentStr = comment.toString().trim()).length() > 0) {
                    body.append("\n\n");
                    body.append(activity.getString(R.string.v2_feedback_experience_comment));
                    body.append(commentStr);
                } else {
                    commentEmpty = true;
                }

                // A trailing line break is added only when there is no comment.
                if (commentEmpty) {
                    body.append("\n");
                }

                // The last argument passes the device-information checkbox state; the activity
                // finishes right after handing off the email.
                IntentUtils.sendEmail(activity,
                        "support@mail.example",
                        body.toString(),
                        activity.deviceInfoCheckbox.isChecked());
                activity.finish();
            }
        });

        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton btn, boolean checked) {
                // The state is stored before the button refresh so updateSubmitButton sees the new
                // value.
                checkedStates.put(btn.getId(), checked);
                updateSubmitButton();
                // Only ticking opens the app picker; REORDER_TO_FRONT brings an existing picker
                // instance forward instead of creating another.
                if (checked) {
                    if (btn.getId() == R.id.v2_feedback_experience_checkbox3) {
                        Intent intent = new Intent(FeedbackExperienceActivity.this, FeedbackAppListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("com.opera.max.ui.v2.FeedbackAppListActivity.EXTRA_TITLE_ID", R.string.v2_dialog_feedback_applist_title);
                        startActivityForResult(intent, 1);
                    } else if (btn.getId() == R.id.v2_feedback_experience_checkbox5) {
                        Intent intent = new Intent(FeedbackExperienceActivity.this, FeedbackAppListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("com.opera.max.ui.v2.FeedbackAppListActivity.EXTRA_TITLE_ID", R.string.v2_dialog_feedback_applist_title_low_savings);
                        startActivityForResult(intent, 2);
                    }
                }
            }
        };

        for (int id : checkboxIds) {
            CheckBox checkbox = (CheckBox) findViewById(id);
            assert (checkbox != null);
            if (checkbox != null) {
                checkbox.setOnCheckedChangeListener(checkListener);
            }
        }

        commentEdit = (EditText) findViewById(R.id.v2_feedback_experience_comment);
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public final void afterTextChanged(Editable s) {
                // Matches the submit-time rule: null or whitespace-only text counts as no comment.
                boolean empty = (s == null) || s.toString().trim().isEmpty();
                checkedStates.put(R.id.v2_feedback_experience_comment, !empty);
                updateSubmitButton();
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Sets the initial button state before any checkbox or text event arrives.
        updateSubmitButton();
    }

    @Override
    protected void onDestroy() {
        // Requests cancellation of any still-running diagnostics work when the activity is
        // destroyed.
        loadTask.cancel(true);
        super.onDestroy();
    }
}
