/*
 * Maps a rotation in degrees to an orientation code: 90 gives 8, 270 gives 0, and any other value,
 * including 0 and 180, gives 1.
 */
package com.nordeno.android.sdk.helpers;

public class RotationUtils {

    public static int degreesToOrientation(int rotationDegrees) {
        int orientation = 1;
        switch (rotationDegrees) {
        case 90:
            orientation = 8;
            break;
        case 270:
            orientation = 0;
            break;
        }
        return orientation;
    }
    
}
