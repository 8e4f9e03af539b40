/*
 * Holds one image Uri in a static field shared across the process, null until set.
 */
package com.fennofen.arteffect.transfer;

import android.net.Uri;

public class TransferData {
    public static Uri imageUri;
}
