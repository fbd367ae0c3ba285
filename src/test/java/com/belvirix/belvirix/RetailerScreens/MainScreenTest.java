/*
 * Checks the retailer main screen after a fresh login. The bottom bar swaps the fragment in
 * tabContainer and marks the selected tab. Each Home button starts its screen with the session's
 * UserId and RequestToken. The Support tab dials, mails and opens the legal screens. Signing out
 * clears the stored session so the splash goes back to login. Started screens are mostly checked
 * through their intents without being built; only the About screen is built, to test its title and
 * back action.
 */
package com.belvirix.belvirix.RetailerScreens;

import static com.belvirix.belvirix.AppTestSupport.click;
import static com.belvirix.belvirix.AppTestSupport.next;
import static com.belvirix.belvirix.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.belvirix.belvirix.AppTestSupport;
import com.belvirix.belvirix.AuthActivity;
import com.belvirix.belvirix.Legal.AboutUsActivity;
import com.belvirix.belvirix.Legal.PrivacyPolicy;
import com.belvirix.belvirix.Legal.QueryActivity;
import com.belvirix.belvirix.Legal.TermsConditions;
import com.belvirix.belvirix.MainActivity;
import com.belvirix.belvirix.PreferenceManager;
import com.belvirix.belvirix.R;
import com.belvirix.belvirix.RetailerScreens.Fragments.HomeFragment;
import com.belvirix.belvirix.RetailerScreens.Fragments.ProfileFragment;
import com.belvirix.belvirix.RetailerScreens.Fragments.SupportFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainScreen main;

    @Before
    public void logIn() {
        AppTestSupport.startPortal();
        main = AppTestSupport.login("9123456780", "bala12345", MainScreen.class);
    }

    /**
     * Fragment now in the tab container; the tests use its class to tell which tab is showing.
     */
    private Object tab() {
        return main.getSupportFragmentManager().findFragmentById(R.id.tabContainer);
    }

    /**
     * getNextStartedActivity takes the oldest started intent not yet read, so each click's intent
     * is consumed before the next check.
     */
    private Intent started(int button) {
        click(main, button);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void bottomBarSwapsTheTabs() {
        assertTrue(tab() instanceof HomeFragment);
        click(main, R.id.profileTab);
        assertTrue(tab() instanceof ProfileFragment);
        // The profile tab must show name, phone and email on consecutive lines in that order.
        String profile = texts(main.findViewById(R.id.tabContainer));
        assertTrue(profile.contains("Bala Stores\n9123456780\nbala@shop.example"));

        // Going to Support and back to Profile checks that the swap works in both directions; the
        // end state checks that the selected mark moves off the profile tab.
        click(main, R.id.supportTab);
        assertTrue(tab() instanceof SupportFragment);
        click(main, R.id.profileTab);
        assertTrue(tab() instanceof ProfileFragment);
        click(main, R.id.homeTab);
        assertTrue(tab() instanceof HomeFragment);
        assertTrue(main.findViewById(R.id.homeTab).isSelected());
        assertFalse(main.findViewById(R.id.profileTab).isSelected());
    }

    @Test
    public void homeButtonsOpenTheirScreensWithTheSession() {
        // The two arrays are parallel: buttons[i] must start screens[i], each carrying the same
        // session extras.
        int[] buttons = {R.id.btn_mobile_recharge, R.id.btn_dth_recharge, R.id.btn_datacard_recharge,
                R.id.btn_landline_bill, R.id.btn_electricity_bill, R.id.btn_gas_bill, R.id.btn_stamp_order};
        Class<?>[] screens = {MobileRechargeActivity.class, DthRechargeActivity.class, DatacardRechargeActivity.class,
                LandlineReachargeActivity.class, ElectricityRechargeActivity.class, GasRechargeActivity.class,
                StampSaleActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Intent intent = started(buttons[i]);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals("102", intent.getStringExtra("UserId"));
            assertEquals(MainScreen.retailerData.getRequestToken(), intent.getStringExtra("RequestToken"));
        }
    }

    @Test
    public void supportCallsMailsAndOpensTheLegalScreens() {
        click(main, R.id.supportTab);
        // without the phone permission the button asks for it and dials nothing
        assertFalse(Intent.ACTION_CALL.equals(started(R.id.btn_call_support).getAction()));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted on the application, so the same button now starts a call
        // intent to the support number.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent call = started(R.id.btn_call_support);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100123", call.getDataString());

        // Mail goes through a chooser; the mail intent sits inside it as EXTRA_INTENT, with the
        // support address as its first recipient.
        Intent chooser = started(R.id.btn_mail_support);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertEquals(QueryActivity.class.getName(), started(R.id.btn_query_support).getComponent().getClassName());
        assertEquals(TermsConditions.class.getName(), started(R.id.btn_terms).getComponent().getClassName());
        assertEquals(PrivacyPolicy.class.getName(), started(R.id.btn_privacy).getComponent().getClassName());
        click(main, R.id.btn_about);
        AboutUsActivity about = next(main, AboutUsActivity.class);
        assertEquals("About Us", about.getSupportActionBar().getTitle());
        assertTrue(texts(about.getWindow().getDecorView()).contains(about.getString(R.string.about_us)));
        // Selecting the action bar's home item must finish the About screen.
        about.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void signOutClearsTheRetailerAndRestartsAtLogin() {
        click(main, R.id.profileTab);
        click(main, R.id.btn_sign_out);
        next(main, AuthActivity.class);
        assertTrue(main.isFinishing());

        // A new PreferenceManager reads the same stored values, so these checks show sign-out
        // cleared the login flag and both session keys.
        PreferenceManager prefs = new PreferenceManager(main);
        assertFalse(prefs.getLoginPreference());
        assertNull(prefs.getPreference("UserId"));
        assertNull(prefs.getPreference("RequestToken"));

        // Setting the permission flag makes the splash skip the get-started screen. With login
        // cleared, after its one-second wait it must open AuthActivity.
        prefs.updatePermissionPreference(true);
        Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AuthActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
