package com.opera.max.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.opera.max.R;

import java.io.File;

/**
 * Starts the outside activities the app hands work to: a browser, the share chooser and a mail
 * app. Each runs in a new task, so any context may call them.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    private static void start(Context context, Intent intent) {
        // A context that is not an activity can start activities only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.v2_action_error), Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the address in a browser. */
    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Shares plain text with a subject through the chooser. */
    public static void shareText(Context context, String chooserTitle, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        start(context, Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Writes a mail to the address with the body; with attachDiagnostics the dump DiagnosticsTask
     * left in cache/diagnostics is attached through the app's file provider.
     */
    public static void sendEmail(Context context, String to, String body, boolean attachDiagnostics) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        // EXTRA_EMAIL takes an array of addresses.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        File diagnostics = new File(context.getCacheDir(), "diagnostics");
        // Without the file, the mail goes out with no attachment.
        if (attachDiagnostics && diagnostics.exists()) {
            // The authority must match the provider declared for this app as package name +
            // ".fileprovider".
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", diagnostics);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the chosen mail app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        start(context, Intent.createChooser(intent, null));
    }
}
