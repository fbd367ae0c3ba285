/*
 * Splash screen that reads the saved permission and login flags, picks the next activity from
 * them, and starts it after a one-second delay with a fade-in before finishing itself.
 */
package com.belvirix.belvirix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.belvirix.belvirix.RetailerScreens.MainScreen;
import com.belvirix.belvirix.UtilityData.AppStatus;

public class MainActivity extends AppCompatActivity {

    private static int SPLASH_TIME_OUT = 1000;
    private PreferenceManager prefManager;
    AppStatus appStatus;
    Intent i;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefManager = new PreferenceManager(this);
        appStatus = new AppStatus();
        setAppStatus();

        decideNextStage();
        gotoNextActivity();
    }

    private void setAppStatus() {
        appStatus.setPermissionStatus(prefManager.getPermissionPreference());
        appStatus.setLoginStatus(prefManager.getLoginPreference());
    }

    /**
     * The three branches cover every combination of the two flags, so i is always set before
     * gotoNextActivity runs. No permission goes to GetStartedActivity whatever the login flag,
     * permission without login goes to AuthActivity, and both go to MainScreen.
     */
    private void decideNextStage() {

        if(!appStatus.getPermissionStatus()) {  // When permission is not given
            i = new Intent(this, GetStartedActivity.class);
        } else if(appStatus.getPermissionStatus() && !appStatus.getLoginStatus()) { // When permission is given but login is not
            i = new Intent(this, AuthActivity.class);
        } else if(appStatus.getPermissionStatus() && appStatus.getLoginStatus()) { // When permission is given and Login is also given
            i = new Intent(this, MainScreen.class);
            // Passes the stored token along; it is null if none was ever saved.
            i.putExtra("RequestToken", new PreferenceManager(this).getPreference("RequestToken"));
        }
    }

    private void gotoNextActivity() {

        // The Runnable is posted to the main thread and fires after SPLASH_TIME_OUT, 1000 ms;
        // finish stops Back from returning to the splash.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.startActivity(i);
                MainActivity.this.overridePendingTransition(R.anim.fade_in,0);
                MainActivity.this.finish();
            }
        }, SPLASH_TIME_OUT);
    }
}
