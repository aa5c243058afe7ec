/*
 * Starts the app as the launcher would, with the camera permission already granted. It checks that
 * the notification channel is named after the app and that closed-world breed keys are loaded. It
 * also checks that MainActivity shows its camera controls enabled, with the preview and bottom
 * navigation visible, and that it starts IntroActivity first.
 */
package com.quarinex.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.IntroActivity;
import com.quarinex.scanner.activities.MainActivity;
import com.quarinex.scanner.ai.siwalu.BreedKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsToTheCameraScreen() {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.app_name), app.getSystemService(NotificationManager.class)
                .getNotificationChannel("fcm_default_channel").getName().toString());
        assertTrue(BreedKeys.getClosedWorldBreedKeys().size() > 0);

        // Granted before MainActivity is built, so the screen starts with camera access.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        for (int id : new int[]{R.id.buttonCapture, R.id.btnOpenGallery, R.id.btnToggleFlash, R.id.btnToggleCamera}) {
            assertTrue(main.findViewById(id).isEnabled());
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.cameraPreview).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomNavigation).getVisibility());
        // The first activity that MainActivity starts is the intro.
        assertEquals(IntroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
