/*
 * Lets the user reach the login screen only once the CALL_PHONE runtime permission is held. The
 * button goes straight on if the permission is already granted; otherwise it asks the system,
 * whose answer comes back in onRequestPermissionsResult with the same request code. Both granted
 * paths end in gotoAuthActivity, which records the flag, starts AuthActivity and finishes this
 * screen so Back does not return to it.
 */
package com.belvirix.belvirix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import me.anwarshahriar.calligrapher.Calligrapher;

/**
 * First-run screen: asks for the phone-call permission that Support's "Call" needs, stores the
 * permission flag once it is granted and moves on to login.
 */
public class GetStartedActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched on return; answers with any other code
     * are ignored.
     */
    static final int CALL_PERMISSION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);
        new Calligrapher(this).setFont(this, "fonts/roboto_light.ttf", true);
    }

    //android:onClick method
    public void getStarted(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            gotoAuthActivity();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CALL_PERMISSION_REQUEST) {
            return;
        }
        // grantResults can come back empty when the request is cancelled, so the length is checked
        // before reading index 0. A denial leaves the user here with a toast, and the button can
        // ask again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            gotoAuthActivity();
        } else {
            Toast.makeText(this, "The phone permission is needed to continue", Toast.LENGTH_SHORT).show();
        }
    }

    private void gotoAuthActivity() {
        // Written on both paths, the already-granted one and the just-granted one, before leaving
        // the screen.
        new PreferenceManager(this).updatePermissionPreference(true);
        startActivity(new Intent(this, AuthActivity.class));
        finish();
    }
}
