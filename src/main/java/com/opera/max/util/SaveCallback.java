/*
 * Callback interface whose onSaved receives the Uri of a saved image.
 */
package com.opera.max.util;

import android.net.Uri;

public interface SaveCallback {
    void onSaved(Uri imageUri);
}
