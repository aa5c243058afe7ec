package com.quarinex.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;


import com.quarinex.scanner.ads.AdsInitializer;
import com.quarinex.scanner.ai.siwalu.BreedKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsToTheEndOfOnCreate() {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        assertTrue(app.isMainProcess());
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel("fcm_default_channel");
        assertEquals(app.getString(com.quarinex.horsescanner.R.string.app_name), channel.getName().toString());
        assertTrue(BreedKeys.getSupportedBreedKeys().size() > 0);
        assertTrue(AdsInitializer.getInstance().isInitialized());
    }
}
