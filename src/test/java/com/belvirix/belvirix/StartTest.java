/*
 * Checks the app's entry flow. The splash waits a second and then routes on the stored permission
 * and login flags. The get-started screen asks for the phone-call permission and goes on to login
 * only if it is granted. Flags are written through the same PreferenceManager the app reads, and
 * each step relaunches the splash to see the effect.
 */
package com.belvirix.belvirix;

import static com.belvirix.belvirix.AppTestSupport.click;
import static com.belvirix.belvirix.AppTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.belvirix.belvirix.RetailerScreens.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Built on the application context, so values written here are the ones the splash reads when
     * relaunched.
     */
    private final PreferenceManager prefs = new PreferenceManager(RuntimeEnvironment.getApplication());

    /** Launches the splash and returns where it sends the user after its second. */
    private Intent splashLeadsTo() {
        // Drops intents queued by earlier launches in the same test, so the intent returned
        // belongs to this splash.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At 900 ms nothing has started yet; the next 100 ms completes the second. Splitting the
        // wait pins the delay near one second instead of only bounding it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashRoutesOnThePermissionAndLoginFlags() {
        // No flags lead to get-started, the permission flag alone to login, and both flags to the
        // main screen carrying the stored token.
        assertEquals(GetStartedActivity.class.getName(), splashLeadsTo().getComponent().getClassName());

        prefs.updatePermissionPreference(true);
        assertEquals(AuthActivity.class.getName(), splashLeadsTo().getComponent().getClassName());

        prefs.updateLoginPreference(true);
        prefs.updatePreference("RequestToken", "token-1");
        Intent main = splashLeadsTo();
        assertEquals(MainScreen.class.getName(), main.getComponent().getClassName());
        assertEquals("token-1", main.getStringExtra("RequestToken"));
    }

    @Test
    public void getStartedAsksForTheCallPermissionAndThenOpensLogin() {
        GetStartedActivity getStarted = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        click(getStarted, R.id.btn_get_started);
        ShadowActivity.PermissionsRequest request = shadowOf(getStarted).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);

        // Robolectric records the request without answering it, so the grant is set on the
        // application and the result is delivered to the screen by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        getStarted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        next(getStarted, AuthActivity.class);
        assertTrue(getStarted.isFinishing());
        // the next start of the app goes to login
        assertEquals(AuthActivity.class.getName(), splashLeadsTo().getComponent().getClassName());
    }

    @Test
    public void getStartedStaysWhenThePermissionIsRefused() {
        GetStartedActivity getStarted = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        click(getStarted, R.id.btn_get_started);
        ShadowActivity.PermissionsRequest request = shadowOf(getStarted).getLastRequestedPermission();
        // A denial keeps the screen open and leaves the permission flag false, so the next splash
        // would route to get-started again.
        getStarted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("The phone permission is needed to continue", ShadowToast.getTextOfLatestToast());
        assertFalse(getStarted.isFinishing());
        assertFalse(prefs.getPermissionPreference());
    }
}
