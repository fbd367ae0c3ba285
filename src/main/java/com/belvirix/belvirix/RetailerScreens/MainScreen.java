/*
 * Hosts the retailer's main screen: a bottom bar switches the home, profile and support fragments
 * with slide animations chosen from the current tab index, and click handlers open the recharge,
 * legal, history, password and stamp screens. On create it loads the stored login details into the
 * static retailerData, which every launch handler reads to pass the user id and request token as
 * intent extras. If any stored value is missing it clears the login flag and closes. Sign-out
 * removes those same preference keys and returns to the auth screen.
 */
package com.belvirix.belvirix.RetailerScreens;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.belvirix.belvirix.AuthActivity;
import com.belvirix.belvirix.Legal.AboutUsActivity;
import com.belvirix.belvirix.Legal.PrivacyPolicy;
import com.belvirix.belvirix.Legal.QueryActivity;
import com.belvirix.belvirix.Legal.TermsConditions;
import com.belvirix.belvirix.PreferenceManager;
import com.belvirix.belvirix.R;
import com.belvirix.belvirix.RetailerScreens.Fragments.HomeFragment;
import com.belvirix.belvirix.RetailerScreens.Fragments.ProfileFragment;
import com.belvirix.belvirix.RetailerScreens.Fragments.SupportFragment;
import com.belvirix.belvirix.UtilityData.RetailerData;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import me.anwarshahriar.calligrapher.Calligrapher;

public class MainScreen extends AppCompatActivity {

    //details of the logged-in retailer, read from the stored preferences
    public static RetailerData retailerData = new RetailerData();

    /**
     * Tab index used only to choose animation direction: 0 home, 1 profile, 2 support.
     */
    private int currentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_screen);

        initializeToolbar();
        initializeBottombar();
        setGlobalFont();
        // Runs after the UI setup, so retailerData is filled only at the end of onCreate.
        initializeUserData();
    }

    private void initializeUserData() {

        PreferenceManager preferenceManager = new PreferenceManager(this);
        retailerData.setMobileNumber(preferenceManager.getPreference("MobileNumber"));
        retailerData.setEmailId(preferenceManager.getPreference("Email"));
        retailerData.setUsername(preferenceManager.getPreference("UserName"));
        retailerData.setRequestToken(preferenceManager.getPreference("RequestToken"));
        retailerData.setUserId(preferenceManager.getPreference("UserId"));

        //data error occured
        if (retailerData.getMobileNumber() == null
                || retailerData.getEmailId() == null
                || retailerData.getRequestToken() == null
                || retailerData.getUsername() == null
                || retailerData.getUserId() == null) {

            Toast.makeText(MainScreen.this, "There is some error", Toast.LENGTH_SHORT).show();
            // Clearing the login flag before finishing means the stored partial data will not be
            // treated as a valid session.
            preferenceManager.updateLoginPreference(false);
            finish();
        }
    }

    private void initializeToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("PayPocket");
        setSupportActionBar(toolbar);
    }

    private void initializeBottombar() {

        BottomBar bottomBar = findViewById(R.id.bottomBar);

        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {

                switch (tabId) {

                    case R.id.homeTab:

                        HomeFragment homeFragment = new HomeFragment();

                        //if we are in home tab
                        if (currentTab == 0) {
                            MainScreen.this.getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.tabContainer, homeFragment)
                                    .commit();
                        }

                        //we are exiting some other tab and want to go to home tab
                        else {
                            //now we are in home tab
                            currentTab = 0;

                            MainScreen.this.getSupportFragmentManager()
                                    .beginTransaction()
                                    .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_from_right)
                                    .replace(R.id.tabContainer, homeFragment)
                                    .commit();
                        }
                        break;

                    case R.id.profileTab:

                        ProfileFragment profileFragment = new ProfileFragment();

                        //if we are in tab 0 to become tab 1
                        if (currentTab < 1) {

                            // From tab 0 this gives 0 + |0 - 1| = 1, so currentTab ends at 1.
                            currentTab = currentTab + Math.abs(currentTab - 1);

                            MainScreen.this.getSupportFragmentManager()
                                    .beginTransaction()
                                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_from_left)
                                    .replace(R.id.tabContainer, profileFragment)
                                    .commit();
                        } else if (currentTab > 1) {

                            // From tab 2 this gives 2 - |2 - 1| = 1; sliding in from the left
                            // mirrors the move back toward home.
                            currentTab = currentTab - Math.abs(currentTab - 1);

                            MainScreen.this.getSupportFragmentManager()
                                    .beginTransaction()
                                    .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_from_right)
                                    .replace(R.id.tabContainer, profileFragment)
                                    .commit();
                        }
                        // When currentTab is already 1, neither branch runs and no fragment is
                        // replaced.
                        break;

                    case R.id.supportTab:

                        //now we are in support tab
                        currentTab = 2;

                        SupportFragment supportFragment = new SupportFragment();

                        MainScreen.this.getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_from_left)
                                .replace(R.id.tabContainer, supportFragment)
                                .commit();

                        break;
                }
            }
        });
    }

    private void setGlobalFont() {
        Calligrapher calligrapher = new Calligrapher(this);
        calligrapher.setFont(this, "fonts/roboto_light.ttf", true);
    }

    //android:onClick method
    public void makeCallToSupport(View v) {

        //the permission can be revoked after Get Started stored its flag
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Asks for the permission and returns, so the call starts only on a tap made once the
            // permission is already granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100123"));
        startActivity(intent);
    }

    //android:onClick method
    public void makeMailToSupport(View v) {

        Intent mail = new Intent(Intent.ACTION_SEND);

        //misc
        mail.setData(Uri.parse("mailto:"));
        mail.setType("text/plain");

        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
        mail.putExtra(Intent.EXTRA_SUBJECT, "PayPocket Android App");

        try {
            startActivity(Intent.createChooser(mail, "Send E-mail"));
        } catch (ActivityNotFoundException e) {
            //no email client exists
            Toast.makeText(this, "No E-mail Client installed on this phone", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the terms screen; no login extras are passed to the legal pages.
     */
    public void showTermsCondition(View v) {

        Intent legalIntent = new Intent(this, TermsConditions.class);
        startActivity(legalIntent);
    }

    //android:onClick method
    public void showPrivacyPolicy(View v) {

        Intent legalIntent = new Intent(this, PrivacyPolicy.class);
        startActivity(legalIntent);
    }

    //android:onClick method
    public void composeQueryToSupport(View v) {

        Intent queryIntent = new Intent(this, QueryActivity.class);
        startActivity(queryIntent);
    }

    //android:onClick method
    public void showAboutUs(View v) {
        Intent aboutUsIntent = new Intent(this, AboutUsActivity.class);
        startActivity(aboutUsIntent);
    }

    //android:onClick method
    public void startSignOutProcess(View v) {

        // The preference updates below run synchronously on the UI thread, so the dialog is
        // dismissed in the same call right after showing.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Logging you out. Please wait");
        pd.setIndeterminate(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        PreferenceManager preferenceManager = new PreferenceManager(this);

        //update login status to false and remove all user data
        preferenceManager.updateLoginPreference(false);
        // These keys match those read in initializeUserData; one left behind would still be read
        // on the next start.
        preferenceManager.removePreference("MobileNumber");
        preferenceManager.removePreference("Email");
        preferenceManager.removePreference("UserName");
        preferenceManager.removePreference("RequestToken");
        preferenceManager.removePreference("UserId");

        //now go to authactivity
        pd.dismiss();

        Intent authIntent = new Intent(this, AuthActivity.class);
        startActivity(authIntent);

        // Finishing removes this screen from the back stack so back from the auth screen does not
        // return here.
        finish();
    }

    //android:onClick method
    public void startMobileRecharge(View v) {

        Intent mobileRechargeIntent = new Intent(this, MobileRechargeActivity.class);

        // The target screens read these exact keys ("RequestToken", "UserId") and close if either
        // is null.
        mobileRechargeIntent.putExtra("RequestToken", retailerData.getRequestToken());
        mobileRechargeIntent.putExtra("UserId", retailerData.getUserId());

        startActivity(mobileRechargeIntent);
    }

    //android:onClick method
    public void startLandlineRecharge(View v) {

        Intent landLineIntent = new Intent(this, LandlineReachargeActivity.class);

        landLineIntent.putExtra("RequestToken", retailerData.getRequestToken());
        landLineIntent.putExtra("UserId", retailerData.getUserId());

        startActivity(landLineIntent);
    }

    //android:onClick method
    public void startDatacardRecharge(View v) {

        Intent datacardIntent = new Intent(this, DatacardRechargeActivity.class);

        datacardIntent.putExtra("RequestToken", retailerData.getRequestToken());
        datacardIntent.putExtra("UserId", retailerData.getUserId());

        startActivity(datacardIntent);
    }

    //android:onClick method
    public void startDthRecharge(View v) {

        Intent dthIntent = new Intent(this, DthRechargeActivity.class);

        dthIntent.putExtra("RequestToken", retailerData.getRequestToken());
        dthIntent.putExtra("UserId", retailerData.getUserId());

        startActivity(dthIntent);
    }

    //android:onClick method
    public void startElectricityRecharge(View v) {

        Intent electricityIntent = new Intent(this, ElectricityRechargeActivity.class);

        electricityIntent.putExtra("RequestToken", retailerData.getRequestToken());
        electricityIntent.putExtra("UserId", retailerData.getUserId());

        startActivity(electricityIntent);
    }

    //android:onClick method
    public void startGasRecharge(View v) {

        Intent gasIntent = new Intent(this, GasRechargeActivity.class);

        gasIntent.putExtra("RequestToken", retailerData.getRequestToken());
        gasIntent.putExtra("UserId", retailerData.getUserId());

        startActivity(gasIntent);
    }

    public void gotoPasswordChangeActivity(View v) {

        Intent changePasswordIntent = new Intent(this, ChangePasswordActivity.class);

        changePasswordIntent.putExtra("UserId", retailerData.getUserId());
        // The token key here is "requestToken" with a lowercase r, unlike the recharge screens, so
        // the receiving screen must read that spelling.
        changePasswordIntent.putExtra("requestToken", retailerData.getRequestToken());

        startActivity(changePasswordIntent);
    }

    public void gotoHistoryActivity(View v) {

        Intent historyIntent = new Intent(this, RetailerHistory.class);

        historyIntent.putExtra("UserId", retailerData.getUserId());
        historyIntent.putExtra("requestToken", retailerData.getRequestToken());

        startActivity(historyIntent);
    }

    public void startStampActivity(View v){

        Intent stampIntent = new Intent(this, StampSaleActivity.class);

        stampIntent.putExtra("UserId", retailerData.getUserId());
        stampIntent.putExtra("UserName", retailerData.getUsername());
        stampIntent.putExtra("Mobile", retailerData.getMobileNumber());
        // Passes the name and mobile number as well, besides the id and token the recharge screens
        // receive.
        stampIntent.putExtra("RequestToken", retailerData.getRequestToken());

        startActivity(stampIntent);
    }

}
