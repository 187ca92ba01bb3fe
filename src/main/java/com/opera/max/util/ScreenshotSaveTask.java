/*
 * Saves a bitmap into the external media store on a background thread and hands the resulting Uri,
 * or null on failure, to the SaveCallback on the UI thread via onPostExecute. The image row is
 * inserted first and filled with a JPEG at quality 90; a 50x50 thumbnail row is then added for it.
 */
package com.opera.max.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public final class ScreenshotSaveTask extends AsyncTask {
    private final Bitmap bitmap;
    private final SaveCallback callback;
    private final ContentResolver resolver;

    public ScreenshotSaveTask(Context context, Bitmap bitmap, SaveCallback callback) {
        this.callback = callback;
        resolver = context.getContentResolver();
        this.bitmap = bitmap;
    }

    private final Bitmap createThumbnail(Bitmap bitmap, long imageId) {
        Matrix matrix = new Matrix();
        // Width and height are scaled separately, so the result is about 50x50 whatever the aspect
        // ratio, e.g. 1000x500 scales by 0.05 and 0.1.
        float scale = 50.0f / bitmap.getWidth();
        float heightScale = 50.0f / bitmap.getHeight();
        matrix.setScale(scale, heightScale);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ContentValues values = new ContentValues(4);
        // kind 3 and image_id link this thumbnail row to the saved image; imageId is narrowed to
        // int here.
        values.put("kind", Integer.valueOf(3));
        values.put("image_id", Integer.valueOf((int)imageId));
        values.put("height", bitmap.getHeight());
        values.put("width", bitmap.getWidth());

        Uri thumbnailUri = resolver.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values);
        try {
            OutputStream thumbOut = resolver.openOutputStream(thumbnailUri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
            thumbOut.close();
        } catch (FileNotFoundException ex) {
            // A failed write returns null, but insertImage does not use the returned bitmap.
            bitmap = null;
        } catch (IOException ex) {
            bitmap = null;
        }
        return bitmap;
    }

    private Uri saveScreenshot() {
        Uri screenshotUri = null;
        try {
            screenshotUri = insertImage(bitmap, "OperaMaxScreenshot");
        } catch (Exception localException) {
            screenshotUri = null;
        }
        return screenshotUri;
    }

    private Uri insertImage(Bitmap bitmap, String title) {
        ContentValues imageContentValues = new ContentValues();
        imageContentValues.put("title", title);
        imageContentValues.put("description", "");
        imageContentValues.put("mime_type", "image/jpeg");

        Uri imageUri = null;
        try {
            imageUri = resolver.insert(MediaStore.Images.Media.getContentUri("external"), imageContentValues);
            // With a null bitmap the freshly inserted row is deleted and null is returned.
            if (bitmap != null) {
                OutputStream imageOut = resolver.openOutputStream(imageUri);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, imageOut);
                } finally {
                    // Closed in finally so the stream is released even if compress throws.
                    imageOut.close();
                }
                long imageId = ContentUris.parseId(imageUri);
                // The thumbnail is built from MediaStore's own thumbnail of the new image; any
                // exception while doing so reaches the catch below and deletes the saved image
                // too.
                createThumbnail(MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, 1, null),
                        imageId);
            } else {
                this.resolver.delete(imageUri, null, null);
                imageUri = null;
            }
        } catch (Exception e) {
            // Any failure after the insert removes the half-written row, so the caller never
            // receives a Uri to an incomplete image.
            if (imageUri != null) {
                resolver.delete(imageUri, null, null);
                imageUri = null;
            }
        }
        return imageUri;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        return saveScreenshot();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Uri uri = (Uri)result;
        if (callback != null) {
            callback.onSaved(uri);
        }
    }
}
