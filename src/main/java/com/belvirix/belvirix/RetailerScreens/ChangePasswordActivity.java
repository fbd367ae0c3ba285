/*
 * Needs a UserId extra and a requestToken extra in its starting Intent. It checks the new password
 * on the device, then posts both passwords with those credentials as JSON from an AsyncTask. The
 * task returns the raw body or null. onPostExecute sends null to a connection-error dialog and
 * anything else to inferChangePasswordStatus. Only the new password is checked; the old one is
 * sent exactly as typed.
 */
package com.belvirix.belvirix.RetailerScreens;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belvirix.belvirix.AuthActivity;
import com.belvirix.belvirix.R;
import com.belvirix.belvirix.UtilityData.ServerURL;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.anwarshahriar.calligrapher.Calligrapher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the old and the new password to the portal's ResetPassword. The new one follows the
 * rule AuthActivity uses for registration.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * Used for both connect and read timeouts, in milliseconds: 90 seconds each.
     */
    static final int CONNECTION_TIMEOUT_MAX = 90000;
    /**
     * Copied from the Intent extras in onCreate and read later by the background task when it
     * builds the request.
     */
    String userId;
    String requestToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // Runs before anything else, because the task's request body uses userId and requestToken.
        initializeRequestData();
        initializeToolbar();
        new Calligrapher(this).setFont(this, "fonts/roboto_light.ttf", true);
    }

    private void initializeRequestData() {
        Intent i = getIntent();
        // If either extra is missing, a toast is shown and AuthActivity is started so the user can
        // log in again.
        if (i.getStringExtra("UserId") == null || i.getStringExtra("requestToken") == null) {
            Toast.makeText(this, "Internal error. Try again", Toast.LENGTH_SHORT).show();
            Intent login = new Intent(this, AuthActivity.class);
            startActivity(login);
            finish();
        }
        userId = i.getStringExtra("UserId");
        requestToken = i.getStringExtra("requestToken");
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Change Password");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //android:onClick method
    public void changePassword(View view) {
        EditText oldPassword = findViewById(R.id.old_password);
        EditText newPassword = findViewById(R.id.new_password);
        TextInputLayout newPasswordWrapper = findViewById(R.id.new_password_wrapper);

        // ^[a-zA-Z] is one ASCII letter, and \w{5,14} is 5 to 14 letters, digits or underscores,
        // so the whole is 6 to 15 characters. "ab_123" passes, "1abcde" fails on its first
        // character and "abcd" is too short.
        if (!newPassword.getText().toString().matches("^[a-zA-Z]\\w{5,14}$")) {
            newPassword.setError("Invalid Password");
            newPassword.requestFocus();
            // The field gets the short marker and focus, while its TextInputLayout wrapper shows
            // the full rule below it.
            newPasswordWrapper.setError("6-15 characters long\nFirst characters must be letter\nNo special characters except underscore");
        } else {
            // Argument order matters: doInBackground reads passwords[0] as the old password and
            // passwords[1] as the new one.
            new ChangePasswordAsync().execute(oldPassword.getText().toString(), newPassword.getText().toString());
        }
    }

    void showErrorDialogBox() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please check your internet connection and try again");
        // The button only closes the dialog; no retry is started, and the user taps Change again.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * "Success" of "1" closes the screen, "0" shows the server's ErrorMessage.
     */
    void inferChangePasswordStatus(String responseString) {
        try {
            // getString converts a numeric value to text, so Success given as 1 or as "1" both
            // compare equal to "1".
            JSONObject response = new JSONObject(responseString);
            if (response.getString("Success").equals("1")) {
                Toast.makeText(this, "Password changed successfully", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Any Success other than "1" lands here. If ErrorMessage is missing, getString
                // throws and the generic toast below is shown instead.
                Toast.makeText(this, response.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // Also reached when the body is not a JSON object or has no Success key.
            Toast.makeText(this, "There is some error. Please try again later", Toast.LENGTH_SHORT).show();
        }
    }

    class ChangePasswordAsync extends AsyncTask<String, Void, String> {
        /**
         * Created with the task, so each tap on the button gets its own dialog bound to this
         * activity.
         */
        ProgressDialog pd = new ProgressDialog(ChangePasswordActivity.this);

        @Override
        protected void onPreExecute() {
            pd.setIndeterminate(true);
            pd.setMessage("Changing your password. Please wait");
            // Touches outside do not close it; only onPostExecute dismisses it.
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... passwords) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(ServerURL.CHANGE_PASSWORD_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Connection", "close");
                conn.setConnectTimeout(CONNECTION_TIMEOUT_MAX);
                conn.setReadTimeout(CONNECTION_TIMEOUT_MAX);
                JSONObject data = new JSONObject();
                data.put("UserId", userId);
                data.put("RequestToken", requestToken);
                data.put("OldPassword", passwords[0]);
                data.put("NewPassword", passwords[1]);
                // getOutputStream connects and sends the headers, so all request properties are
                // set above it.
                OutputStream os = conn.getOutputStream();
                os.write(data.toString().getBytes("UTF-8"));
                // A status other than 200 returns null without reading the body, the same outcome
                // as an exception.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    return null;
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                String response = "";
                // Lines are joined with no separator; the JSON parser does not need the line
                // breaks.
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                conn.disconnect();
                return response;
            } catch (Exception e) {
                // Any exception, including a timeout or a JSON error, becomes null and shows the
                // connection dialog.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // Dismissed first, so the dialog is gone whether the screen finishes or stays.
            pd.dismiss();
            if (response == null) {
                showErrorDialogBox();
            } else {
                inferChangePasswordStatus(response);
            }
        }
    }
}
