/*
 * Walks through the first-start intro. tap() searches the view tree for buttons by their label.
 * leaveSlide2() turns consent off, opens the intro and presses Next twice, until the camera
 * permission is requested. answer() feeds a grant or a denial back to the intro. The tests check
 * three paths: granting moves on and Done marks the intro complete; denying keeps slide 2 and
 * shows a toast; and sign-up leads to the shopping screen when the remote flag is on.
 */
package app;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.*;
import android.widget.Button;

import com.firebase.ui.auth.KickoffActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.*;
import com.quarinex.scanner.ads.AdsInitializer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Collections;

import advertising.AdsController;

/** The intro on the first start (MainActivity.openIntroIfNeeded starts it with a plain intent). */
public class IntroActivityTest extends AppScreens {
    private IntroActivity intro;

    private static void tap(View view, String text) {
        // Clicks every button whose label matches, then recurses into every child, so matching
        // buttons anywhere in the tree are clicked.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) tap(((ViewGroup) view).getChildAt(i), text);
    }

    private void press(String button) {
        tap(intro.getWindow().getDecorView(), button);
        idle();
    }

    private PermissionsRequest leaveSlide2() {
        // Consent is set to false first, so the later check can see it turned true after the
        // camera answer.
        AdsInitializer.getInstance().getConsentFlow().setValue(false);
        intro = open(IntroActivity.class);
        press("Next");
        press("Next");
        assertNotNull(started()); // the system's permission dialog
        return shadowOf(intro).getLastRequestedPermission();
    }

    private void answer(PermissionsRequest asked, int result) {
        // Passes a single result for the single permission that was asked for.
        intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
    }

    @Test
    public void cameraIsAskedOnSlide2AndDoneMarksTheIntroDone() {
        assertFalse(AdsController.getInstance().isIntroCompleted());
        PermissionsRequest asked = leaveSlide2();
        assertEquals(4, intro.getPager().getAdapter().getCount());
        assertArrayEquals(new String[]{CAMERA}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(CAMERA);
        answer(asked, PERMISSION_GRANTED);
        // Granting moves the pager to index 2, the third of four slides.
        assertEquals(2, intro.getPager().getCurrentItem());
        assertTrue(AdsInitializer.getInstance().getConsentFlow().getValue()); // consent form asked
        press("Next");
        press("Done");
        assertTrue(intro.isFinishing());
        assertNull(started()); // shopping flag off
        assertTrue(AdsController.getInstance().isIntroCompleted());
    }

    @Test
    public void deniedCameraKeepsTheIntroOnSlide2() {
        PermissionsRequest asked = leaveSlide2();
        // With the rationale allowed, a denial shows the access description; without it, the
        // never-ask-again toast. Both leave the pager at index 1.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        answer(asked, PERMISSION_DENIED);
        assertToast(R.string.app_intro_access_description);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        answer(asked, PERMISSION_DENIED);
        assertToast(R.string.denied_permissions_never_ask_again);
        assertEquals(1, intro.getPager().getCurrentItem());
    }

    @Test
    public void signUpLogsInThenOpensShoppingWhenTheRemoteFlagSaysSo() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("show_shopping_screen_after_tutorial", true));
        try {
            shadowOf(app).grantPermissions(CAMERA);
            intro = open(IntroActivity.class);
            // The camera is already granted, so the pager can jump straight to the last slide,
            // index 3, where the sign-up button is.
            intro.getPager().setCurrentItem(3);
            idle();
            intro.findViewById(R.id.btnIntroSignUp).performClick();
            Intent login = started();
            assertEquals(KickoffActivity.class.getName(), login.getComponent().getClassName());
            // Returning RESULT_OK from the sign-in screen is what opens the shopping screen and
            // finishes the intro.
            shadowOf(intro).receiveResult(login, Activity.RESULT_OK, null);
            assertEquals(ShoppingActivity.class.getName(), started().getComponent().getClassName());
            assertTrue(intro.isFinishing());
        } finally {
            // The remote default is set back to false in finally, so the other tests see the flag
            // off.
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("show_shopping_screen_after_tutorial", false));
        }
    }
}
