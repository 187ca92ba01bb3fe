/*
 * Share dialog with a title, a prefilled message and an optional screenshot. Creating the view
 * captures the screen and saves the image in a background task. onSaved receives the resulting
 * Uri, and updateButtons switches between the progress bar, the preview and the confirm button as
 * the save finishes or the checkbox changes. Confirming shares either plain text or the image
 * through a send intent. dismiss(), which onPause also calls, deletes the saved image unless it
 * was shared; the dismissed and saved flags and screenshotUri coordinate the UI callbacks with the
 * save callback.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.opera.max.R;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.SaveCallback;
import com.opera.max.util.ScreenshotCapture;
import com.opera.max.util.ScreenshotSaveTask;

public final class ShareDialogFragment extends DialogFragment implements SaveCallback {
    private ProgressBar progressBar;
    EditText titleInput;
    EditText messageInput;
    CheckBox includeScreenshotBox;
    private ImageView screenshotView;
    private Button confirmButton;
    private Button rejectButton;
    /**
     * Set on dismissal, so a save that finishes later deletes its file instead of updating views.
     */
    private boolean dismissed;
    /**
     * True once the image has been handed to a share intent; deleteScreenshot then keeps the file.
     */
    boolean saved;
    /**
     * Set by disableScreenshotSharing when there was no capture or the save failed; the checkbox
     * stays off and confirm stays enabled.
     */
    boolean screenshotError;
    private Bitmap screenshot;
    private String shareText;
    private ScreenshotSaveTask imageLoader;
    private ContentResolver resolver;
    /**
     * Null until the save reports a result, and again after the file has been deleted.
     */
    Uri screenshotUri;

    /**
     * Does nothing if a fragment with the dialog tag is already registered. The saved byte count
     * is passed to the dialog in its arguments bundle.
     */
    public static void showShareDialog(Activity activity, long saved) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment prev = fragmentManager.findFragmentByTag("SHARE_DIALOG_FRAGMENT");

        if (prev == null) {
            DialogFragment dialogFragment = new ShareDialogFragment();

            Bundle args = new Bundle();
            args.putLong("savings", saved);
            dialogFragment.setArguments(args);

            dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            dialogFragment.show(fragmentManager, "SHARE_DIALOG_FRAGMENT");
        }
    }

    public static void dismissShareDialog(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        DialogFragment prev = (DialogFragment) fragmentManager.findFragmentByTag("SHARE_DIALOG_FRAGMENT");

        if (prev != null) {
            prev.dismiss();
        }
    }

    /**
     * Deletes the saved image through the content resolver unless it was shared. Clearing the Uri
     * makes any further calls do nothing.
     */
    private void deleteScreenshot() {
        if (resolver != null && screenshotUri != null && !saved) {
            resolver.delete(screenshotUri, null, null);
            screenshotUri = null;
        }
    }

    /**
     * includeState is the checkbox state. Before the Uri arrives, a checked box shows the progress
     * bar and disables confirm; after it arrives, the preview follows the checkbox. After a
     * screenshot error both views stay hidden and the confirm button keeps the state
     * disableScreenshotSharing gave it.
     */
    private void updateButtons(boolean includeState) {
        if (screenshotError) {
            screenshotView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {
            if (screenshotUri != null) {
                screenshotView.setVisibility(includeState ? View.VISIBLE : View.GONE);
                progressBar.setVisibility(View.GONE);
                confirmButton.setEnabled(true);
            } else {
                progressBar.setVisibility(includeState ? View.VISIBLE : View.GONE);
                screenshotView.setVisibility(View.GONE);
                confirmButton.setEnabled(!includeState);
            }
        }
    }

    private void disableScreenshotSharing() {
        screenshotError = true;
        includeScreenshotBox.setText(getString(R.string.v2_dialog_share_include_screenshot_error));
        includeScreenshotBox.setChecked(false);
        includeScreenshotBox.setEnabled(false);
        confirmButton.setEnabled(true);
    }

    /**
     * The save task calls this with the stored image's Uri, or null on failure. A result that
     * arrives after dismissal is deleted at once.
     */
    @Override
    public final void onSaved(Uri uri) {
        screenshotUri = uri;

        if (dismissed) {
            deleteScreenshot();
        } else {
            if (uri == null) {
                disableScreenshotSharing();
            }

            updateButtons(includeScreenshotBox.isChecked());
        }
    }

    @Override
    public final void dismiss() {
        // Setting the flag makes a later onSaved delete its result, and deleteScreenshot here
        // removes an image that was already saved.
        super.dismiss();
        dismissed = true;
        deleteScreenshot();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        resolver = getActivity().getContentResolver();
        // If the capture returns null, no save task is started and the screenshot option is
        // disabled further below.
        screenshot = ScreenshotCapture.captureScreenshot(getActivity());

        if (screenshot != null) {
            imageLoader = new ScreenshotSaveTask(getActivity(), screenshot, this);
            imageLoader.execute();
        }

        long saved = 0;

        if (getArguments() != null) {
            saved = getArguments().getLong("savings");
        }

        // The message is prefilled only when savings are at least 5,242,880 bytes; for example,
        // 4,000,000 bytes leaves it empty.
        if (saved >= 5 * (1024 * 1024)/* 5MB*/) {
            shareText = String.format(getActivity().getString(R.string.v2_timeline_card_share_text),
                    ByteFormatter.formatBytes(saved, saved));
        }

        View root = inflater.inflate(R.layout.v2_dialog_share, container, false);

        titleInput = (EditText) root.findViewById(R.id.v2_share_title);
        messageInput = (EditText) root.findViewById(R.id.v2_share_message);
        progressBar = (ProgressBar) root.findViewById(R.id.v2_share_progress_bar);
        screenshotView = (ImageView) root.findViewById(R.id.v2_share_screenshot);
        rejectButton = (Button) root.findViewById(R.id.v2_share_rejection_button);
        confirmButton = (Button) root.findViewById(R.id.v2_share_confirmation_button);
        includeScreenshotBox = (CheckBox) root.findViewById(R.id.v2_share_include_screenshot);

        if (shareText != null) {
            messageInput.setText(shareText);
        }

        if (screenshot != null) {
            screenshotView.setImageBitmap(screenshot);
            root.setMinimumWidth(screenshot.getWidth());
        } else {
            // Without a capture, the checkbox is disabled and labelled as an error before any
            // listener is attached.
            disableScreenshotSharing();
        }

        rejectButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                boolean includeScreenshot = includeScreenshotBox.isChecked();

                if (!includeScreenshot) {
                    IntentUtils.shareText(getActivity(),
                            getString(R.string.v2_charge_up_2_share_chooser_title),
                            titleInput.getText().toString(), messageInput.getText().toString());
                } else {
                    // Marked as shared before the intent is sent, so the dismiss below keeps the
                    // file.
                    ShareDialogFragment.this.saved = true;

                    Context context = getActivity();
                    String dialogTitle = getString(R.string.v2_charge_up_2_share_chooser_title);
                    Uri uri = screenshotUri;
                    String title = titleInput.getText().toString();
                    String message = messageInput.getText().toString();

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("image/jpeg");

                    // If no activity can handle the chooser, an error toast is shown; the
                    // saved-screenshot toast below still appears, and the file is kept.
                    try {
                        context.startActivity(Intent.createChooser(intent, dialogTitle));
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                        Toast.makeText(context, context.getString(R.string.v2_action_error), Toast.LENGTH_SHORT).show();
                    }

                    Toast.makeText(getActivity(),
                            getString(R.string.v2_dialog_share_screenshot_saved), Toast.LENGTH_SHORT).show();
                }

                // Both paths close the dialog, and deleteScreenshot then removes the image only on
                // the text-only path.
                dismiss();
            }
        });

        includeScreenshotBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // After an error the checkbox is disabled, so changes to it are ignored.
                if (!screenshotError) {
                    updateButtons(isChecked);
                }
            }
        });

        return root;
    }

    @Override
    public final void onPause()
    {
        // Leaving the screen closes the dialog, which also removes any screenshot that was not
        // shared.
        super.onPause();
        dismiss();
    }
}
