package com.fennofen.arteffect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.nordeno.android.sdk.testing.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * The app's start (README, "Start"): with the stand-in server up, Robolectric creates the
 * Application from the manifest, this starts the launcher the PackageManager names, as Android
 * does, and saves the screen it shows to arteffect-start.png beside the build's classes. With the
 * app's empty client pair the launcher shows the refusal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtEffectStart {

    @Test
    public void startsTheAppAndShowsTheRefusal() throws Exception {
        Sdk.startServer();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();

        View screen = launcher.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(new File(System.getProperty("nordeno.classes")).getParentFile(), "arteffect-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);

        assertEquals(app.getString(com.nordeno.android.sdk.R.string.nordeno_client_not_verified),
                ((TextView) launcher.findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, launcher.findViewById(R.id.buttons).getVisibility());
    }
}
