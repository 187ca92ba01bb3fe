/*
 * Drives the share flow from the savings pass recharged dialog. The left button opens the share
 * dialog, the include-screenshot control captures the screen and stores it, and the confirm button
 * hands the stored image on through a chooser. The test reads the two media store inserts the
 * capture makes. It then checks that the shared stream URI carries the image id recorded on the
 * thumbnail row, and that nothing was deleted.
 */
package com.opera.max.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import com.opera.max.R;
import com.opera.max.ui.v2.SavingsPassRechargedDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaStore;

import java.util.List;

/** "Share" captures the screen and stores it with a thumbnail in the media store for the share. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotShareTest {
    @Test
    public void shareCapturesTheScreenAndHandsOnTheStoredScreenshot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The media store's own thumbnail of the stored image.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked.
        Activity screen = Robolectric.buildActivity(SavingsPassRechargedDialogActivity.class).setup().get();
        screen.findViewById(R.id.v2_dialog_button_left).performClick();
        ShadowLooper.idleMainLooper();
        // The share dialog is found by the tag it was added under once the click had been
        // processed.
        DialogFragment share = (DialogFragment) screen.getFragmentManager().findFragmentByTag("SHARE_DIALOG_FRAGMENT");
        View image = share.getDialog().findViewById(R.id.v2_share_screenshot);
        View confirm = share.getDialog().findViewById(R.id.v2_share_confirmation_button);
        share.getDialog().findViewById(R.id.v2_share_include_screenshot).performClick();
        // Capture and storage finish off the main thread. The loop polls at most 100 times 50 ms
        // and drains the main looper each time, so posted UI updates are applied.
        for (int i = 0; i < 100 && image.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(confirm.isEnabled());

        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // Exactly two inserts, in order: the full JPEG image first, then its thumbnail row.
        assertEquals(2, inserts.size());
        assertEquals(MediaStore.Images.Media.getContentUri("external"), inserts.get(0).getUri());
        assertEquals("image/jpeg", inserts.get(0).getContentValues().getAsString("mime_type"));
        ContentValues thumbnail = inserts.get(1).getContentValues();
        assertEquals(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, inserts.get(1).getUri());
        // The thumbnail row must carry kind 3, width 50 and the id of the stored image; the shared
        // URI is checked against that id below.
        assertEquals(Integer.valueOf(3), thumbnail.getAsInteger("kind"));
        assertEquals(Integer.valueOf(50), thumbnail.getAsInteger("width"));
        long imageId = thumbnail.getAsLong("image_id");

        confirm.performClick();
        ShadowLooper.idleMainLooper();
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stored = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // ContentUris.parseId reads the id from the last path segment of the shared URI.
        assertEquals(imageId, ContentUris.parseId(stored));
        // Shared, so dismissing the dialog keeps the stored image.
        assertTrue(resolver.getDeleteStatements().isEmpty());
    }
}
