/*
 * Hosts the authentication flow, swapping login, registration and OTP fragments into one frame and
 * updating the toolbar title to match. Input checks read the fragments' fields through the
 * activity's findViewById, so they only work while the matching fragment is showing. A valid login
 * is posted as JSON on a background AsyncTask. onPostExecute hands the body to loginResultAction,
 * which on success saves the user fields through PreferenceManager, sets the logged-in flag and
 * moves to MainScreen. Registration only validates and then shows the OTP fragment.
 */
package com.belvirix.belvirix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belvirix.belvirix.Auth.Login;
import com.belvirix.belvirix.Auth.OTP;
import com.belvirix.belvirix.Auth.Registration;
import com.belvirix.belvirix.RetailerScreens.MainScreen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.anwarshahriar.calligrapher.Calligrapher;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends AppCompatActivity {

    /**
     * Milliseconds, so both the connect and read timeouts are 90 seconds.
     */
    final static int CONNECTION_TIMEOUT_MAX = 90000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        // The toolbar must be installed as the action bar before loadLoginFragment runs, since
        // that method calls getSupportActionBar().setTitle and would otherwise get null.
        initializeToolbar();    // Set the Title and Toolbar
        loadLoginFragment();
        setGlobalCustomFont();
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Sign up with Sample Wallet");
        setSupportActionBar(toolbar);
    }

    private void setGlobalCustomFont() {
        Calligrapher calligrapher = new Calligrapher(this);
        calligrapher.setFont(this,"fonts/roboto_light.ttf",true);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one field shows an error
     * at a time. Name and email are optional: an empty field passes. A non-empty name needs at
     * least 4 characters after trimming ("  Al " trims to 2 and fails), and a non-empty email must
     * match Patterns.EMAIL_ADDRESS.
     */
    private boolean validateInput() {

        boolean valid = false;

        // Fetch the fields
        EditText name = findViewById(R.id.name);
        EditText phone = findViewById(R.id.phone);
        EditText email = findViewById(R.id.email);
        EditText password = findViewById(R.id.newpassword);
        TextInputLayout password_wrapper = findViewById(R.id.newpassword_box_wrapper);

        // Check every input
        if (name.getText().length() != 0 && name.getText().toString().trim().length() < 4) {
            name.setError("At least 4 characters needed");
            name.requestFocus();
        } else if(email.getText().length() != 0 && !Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
            email.setError("Invalid Email address");
            email.requestFocus();
        } else if(phone.getText().length() < 10) {
            phone.setError("Invalid Phone Number");
            phone.requestFocus();
        } else if(!password.getText().toString().matches("^[a-zA-Z]\\w{5,14}$")) {
            password.setError("Invalid Password");
            password.requestFocus();
            password_wrapper.setError("6-15 characters long\nFirst characters must be letter\nNo special characters except underscore");
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Each load replaces whatever fragment is in authFrame with a fresh instance. Nothing is added
     * to the back stack, so Back does not return to the previous form.
     */
    public void loadRegisterFragment() {
        Registration registrationFrag = new Registration();
        getSupportFragmentManager().beginTransaction().replace(R.id.authFrame, registrationFrag).commit();
        getSupportActionBar().setTitle("Sign up with Sample Wallet");
    }

    public void loadLoginFragment() {
        Login loginFrag = new Login();
        getSupportFragmentManager().beginTransaction().replace(R.id.authFrame, loginFrag).commit();
        getSupportActionBar().setTitle("Login to Sample Wallet");
    }

    public void loadOtpFragment() {
        OTP otpFrag = new OTP();
        getSupportFragmentManager().beginTransaction().replace(R.id.authFrame, otpFrag).commit();
        getSupportActionBar().setTitle("Verify OTP");
        // Home and up are turned off so the OTP step shows no navigation arrow in the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    /**
     * Anchors the Snackbar to the view it receives. On success it only advances to OTP entry, with
     * no network call here.
     */
    public void startRegisterProcess(View view) {

        if(!validateInput()) {
            Snackbar.make(view, "Please check all Details", Snackbar.LENGTH_SHORT).show();
        } else {
            loadOtpFragment();
        }
    }

    public void startLoginProcess(View view) {
        boolean validation = validateSignInDetails();

        if(!validation) {
            // The dialog has no buttons, so it closes by touching outside it or pressing Back.
            new AlertDialog.Builder(this)
                    .setTitle("Login Failed")
                    .setMessage("Please check Details for any errors")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {

            EditText phoneBox = findViewById(R.id.phone);
            EditText passkeyBox = findViewById(R.id.password);

            // Index 0 holds the phone and index 1 the password; doInBackground reads them in that
            // order.
            final String[] userDetails = new String[2];
            userDetails[0] = phoneBox.getText().toString();
            userDetails[1] = passkeyBox.getText().toString();

            new LoginAsync().execute(userDetails);
        }
    }

    /**
     * Runs the login request off the main thread. A progress dialog is shown before the request
     * and dismissed after it, whatever the result.
     */
    private class LoginAsync extends AsyncTask<String, Void, String> {

        ProgressDialog pdLogin = new ProgressDialog(AuthActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLogin.setMessage("Logging you in. Please wait");
            pdLogin.setIndeterminate(true);
            // Touches outside do not close the dialog, so it stays until onPostExecute dismisses
            // it.
            pdLogin.setCanceledOnTouchOutside(false);
            pdLogin.show();
        }

        @Override
        protected String doInBackground(String... userDetails) {
            URL url;
            String response = "";
            try {
                url = new URL("https://api.example/API/Authintication/BasicAuthintication");
            } catch (Exception e) {
                return null;
            }
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setReadTimeout(CONNECTION_TIMEOUT_MAX);
                conn.setConnectTimeout(CONNECTION_TIMEOUT_MAX);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Connection", "close");
                JSONObject details = new JSONObject();
                details.put("MobileNumber",userDetails[0]);
                details.put("PassKey",userDetails[1]);
                // The body is a JSON object with MobileNumber and PassKey, sent as UTF-8 bytes.
                byte[] outputBytes = details.toString().getBytes("UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(outputBytes);
                // getResponseCode completes the request. Any status other than 200, or any
                // exception on the way, yields null, which onPostExecute reports as a connection
                // problem.
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    // Lines are joined without separators, which leaves the JSON intact because
                    // newlines between tokens carry no meaning.
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                } else {
                    return null;
                }
                conn.disconnect();
            } catch (Exception e) {
                return null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if(response != null) {
                loginResultAction(response);
            } else {
                Toast.makeText(AuthActivity.this, "Please check your internet connection", Toast.LENGTH_SHORT).show();
            }
            pdLogin.dismiss();
        }
    }

    /**
     * "Success" is read as a string. "1" stores the user data and moves on, and "0" shows the
     * server's ErrorMessage. Any other value falls to the generic message, and so does a missing
     * Success or ErrorMessage key, through the JSONException.
     */
    void loginResultAction(String response) {

        try {
            JSONObject result = new JSONObject(response);

            String responseResult = result.getString("Success");

            switch(responseResult) {
                case "1":
                    // Store user data
                    if(storeAllUserData(result)) {
                        // Send him to the main activity
                        Intent i = new Intent(AuthActivity.this, MainScreen.class);
                        startActivity(i);
                        // finish removes the auth screen, so Back from MainScreen does not return
                        // to it.
                        finish();
                    } else {
                        Toast.makeText(AuthActivity.this, "There is some error. Please try again later", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "0":
                    //Show the error message to the user in a Toast
                    Toast.makeText(AuthActivity.this, result.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(AuthActivity.this, "There is some error. Please try again later", Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch(JSONException e) {
            Toast.makeText(AuthActivity.this, "There is some error. Please try again later", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keys are copied one by one in order, and each is committed immediately. If any key is
     * missing, getString throws, the remaining keys are skipped and the login flag stays unset,
     * though keys written before the failure remain stored.
     */
    private boolean storeAllUserData(JSONObject data) {

        boolean stored = true;
        PreferenceManager preferenceManager = new PreferenceManager(this);

        try {
            preferenceManager.updatePreference("MobileNumber",data.getString("MobileNumber"));
            preferenceManager.updatePreference("Email",data.getString("Email"));
            preferenceManager.updatePreference("UserName",data.getString("UserName"));
            preferenceManager.updatePreference("RequestToken",data.getString("RequestToken"));
            preferenceManager.updatePreference("UserId",data.getString("UserId"));
            preferenceManager.updateLoginPreference(true);
        } catch(JSONException e) {
            stored = false;
        }

        return stored;
    }

    /**
     * Applies the same phone length and password pattern as registration, but returns a single
     * boolean instead of marking a field.
     */
    boolean validateSignInDetails() {

        EditText phone = findViewById(R.id.phone);
        EditText password = findViewById(R.id.password);

        return (phone.getText().toString().length() >= 10 && password.getText().toString().matches("^[a-zA-Z]\\w{5,14}$"));
    }
}
