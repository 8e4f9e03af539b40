/*
 * Checks whether the read-external-storage and camera runtime permissions are both granted for an
 * activity, and asks for them if not. It returns true when both are granted or when the device
 * runs below API 23, where runtime permission prompts do not exist. Otherwise it starts a
 * permission request and returns false at once. The request is made either directly or after a
 * yes/no dialog. The grant arrives later, asynchronously, under request code 123, so a false
 * result means "not yet" and the caller must wait for that callback before using storage or
 * camera.
 */
package com.fennofen.arteffect;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Permission_Utility {

    /**
     * The context is used only for the grant check, while the activity hosts the rationale check,
     * the request and the dialog. Passing reasked as true skips the explanation dialog even when
     * Android says one should be shown.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean checkPermission(final Context context, final Activity currentActivity, final boolean reasked) {
        final String message = currentActivity.getResources().getString(R.string.permission_message);
        // Below API 23 permissions are granted at install time, so the whole block is skipped and
        // the method falls through to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    ) {
                // This is true when the user denied before without choosing "don't ask again".
                // That is the case where the explanation dialog is offered.
                if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(currentActivity,
                                Manifest.permission.CAMERA)) {
                    // The dialog was already shown once, so the request goes straight to the
                    // system prompt.
                    if (reasked) {
                        ActivityCompat.requestPermissions(currentActivity,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.CAMERA
                                },
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    } else {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(currentActivity);
                        alertBuilder.setCancelable(true);
                        // The second call overrides the first, so back presses and outside taps
                        // cannot dismiss the dialog and the user must pick yes or no.
                        alertBuilder.setCancelable(false);
                        alertBuilder.setMessage(
                                message + "?");
                        alertBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining closes the calling activity rather than continuing
                                // without the permissions.
                                currentActivity.finish();
                            }
                        });
                        alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                            public void onClick(DialogInterface dialog, int which) {
                                // Both permissions are requested together even if only one is
                                // missing. The system prompts only for those not yet granted.
                                ActivityCompat.requestPermissions(currentActivity,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.CAMERA},
                                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                            }
                        });
                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                    }
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(currentActivity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
                // Every branch above only starts an asynchronous request, so nothing is granted
                // yet when this returns.
                return false;
            }

        }
        return true;
    }

    /**
     * The single request code used for every request made here, the camera included, so a result
     * handler matches on this value.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;
}
