/*
 * Runs the gas bill payment screen. On creation it reads the user id and request token from the
 * launching intent, or returns to the login screen when either is missing. It then fills the fixed
 * fields of one shared RechargeData and starts FetchOperators to load the provider list. That list
 * fills a spinner, whose selection writes providerId into the same RechargeData, and the pay
 * button is enabled. When the button's input passes validation, SendRechargeRequest posts every
 * field as JSON, and the reply leads to a failure dialog or to a success dialog after the inputs
 * are cleared. is_network_working is set just before each task starts and cleared in its
 * onPostExecute.
 */
package com.belvirix.belvirix.RetailerScreens;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.belvirix.belvirix.AuthActivity;
import com.belvirix.belvirix.R;
import com.belvirix.belvirix.UtilityData.ProviderModel;
import com.belvirix.belvirix.UtilityData.RechargeData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.anwarshahriar.calligrapher.Calligrapher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GasRechargeActivity extends AppCompatActivity {
    /**
     * Milliseconds, as HttpURLConnection expects, so 90000 is 90 seconds; both tasks use it for
     * the connect timeout and the read timeout.
     */
    static final int CONNECTION_TIMEOUT_MAX = 90000;
    /**
     * The single request state for the screen. Intent extras, the constants in onCreate, the
     * spinner listener and validation all write into it, and both tasks receive it as their only
     * argument.
     */
    RechargeData rechargeData = new RechargeData();
    /**
     * Read by onBackPressed; only main-thread code changes it, before execute and in
     * onPostExecute.
     */
    boolean is_network_working = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gas_recharge);
        initializeRechargeDetails();
        // Ends setup when initializeRechargeDetails has begun finishing the activity for missing
        // extras, so no toolbar, font or provider fetch is set up for a screen that is closing.
        if(isFinishing()) return;
        initializeToolbar();
        setGlobalCustomFont();
        // These three values are fixed for this screen: providerFor is sent to GetProviders, while
        // STV and rechargeFor go with every payment request.
        rechargeData.providerFor = "GAS";
        rechargeData.STV = "0";
        rechargeData.rechargeFor = "8";
        // Set before execute so that back presses are already ignored while the provider dialog is
        // showing.
        is_network_working = true;
        new FetchOperators().execute(rechargeData);
    }

    // Back navigation is blocked while a request is in progress
    @Override
    public void onBackPressed() {
        if(!is_network_working)
            super.onBackPressed();
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Gas Bill Payment");
        setSupportActionBar(toolbar);
        // The up arrow set here arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void initializeRechargeDetails() {
        Intent intent = getIntent();
        // Both extras are required. finishAffinity only schedules the finish, so the assignments
        // below still run; onCreate stops once it sees the activity finishing.
        if(intent.getStringExtra("UserId") == null ||
                intent.getStringExtra("RequestToken") == null ){
            Toast.makeText(this, "Internal error. Try again", Toast.LENGTH_SHORT).show();
            Intent loginIntent = new Intent(this, AuthActivity.class);
            startActivity(loginIntent);
            finishAffinity();
        }
        rechargeData.requestToken = intent.getStringExtra("RequestToken");
        rechargeData.userId = intent.getStringExtra("UserId");
    }
    /**
     * Applies the light font to the whole screen first; the two input wrappers then get the bold
     * typeface, which replaces the light one on those two only.
     */
    private void setGlobalCustomFont(){
        new Calligrapher(this).setFont(this, "fonts/roboto_light.ttf", true);

        TextInputLayout recharge_amount_wrapper = findViewById(R.id.recharge_amount_wrapper);
        TextInputLayout customerNumber_wrapper = findViewById(R.id.customerNumber_wrapper);
        recharge_amount_wrapper.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/roboto_bold.ttf"));
        customerNumber_wrapper.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/roboto_bold.ttf"));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The up arrow closes this screen; the call still falls through to super afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can act as a click handler; when validation fails nothing is sent and the
     * busy flag stays false.
     */
    public void startRechargeProcess(View view) {
        if(isValidRechargeData()) {
            is_network_working = true;
            new SendRechargeRequest().execute(rechargeData);
        }
    }

    /**
     * Checks the amount first, then the customer number, and stops at the first bad field with an
     * error and focus on it. rechargeData is written only when both pass, so a rejected attempt
     * leaves the last values in place. Example: amount "50" with number "12345" fails the second
     * check because 5 < 6.
     */
    private boolean isValidRechargeData() {
        boolean valid = false;
        EditText rechargeAmount = findViewById(R.id.rechargeAmount);
        EditText customerNumber = findViewById(R.id.customerNumber);
        // The digit check comes first, so that parseInt sees only up to nine digits. The
        // minimum amount is 10, so "9" is rejected and "10" is accepted.
        if(!rechargeAmount.getText().toString().matches("\\d{1,9}") || Integer.parseInt(rechargeAmount.getText().toString()) < 10){
            rechargeAmount.setError("Enter a valid Amount");
            rechargeAmount.requestFocus();
        }
        else if(customerNumber.getText().toString().length() < 6) {
            customerNumber.setError("Check Consumer Number");
            customerNumber.requestFocus();
        }
        else {
            rechargeData.customerNumber = customerNumber.getText().toString();
            rechargeData.rechargeAmount = rechargeAmount.getText().toString();
            valid = true;
        }
        return valid;
    }
    /**
     * Posts the payment and returns the raw body on HTTP 200, or null on any JSON, URL, network or
     * status failure, so onPostExecute can tell the two apart.
     */
    class SendRechargeRequest extends AsyncTask<RechargeData, Void, String> {
        /**
         * Built when the task object is created on the main thread, tied to this activity.
         */
        ProgressDialog pd = new ProgressDialog(GasRechargeActivity.this);
        @Override
        protected void onPreExecute() {
            pd.setMessage("Please wait");
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(RechargeData... rechargeData) {
            // Keys are sent exactly as spelled here. accountNumber and coopanCode are not assigned
            // anywhere in this class. With Android's JSONObject, putting a null value removes the
            // key, so any field that is still null is left out of the body.
            JSONObject details = new JSONObject();
            String response = null;
            try {
                details.put("CustomerNumber", rechargeData[0].customerNumber);
                details.put("RecharegeAmount", rechargeData[0].rechargeAmount);
                details.put("ProviderId", rechargeData[0].providerId);
                details.put("RechargeFor", rechargeData[0].rechargeFor);
                details.put("STV", rechargeData[0].STV);
                details.put("UserID", rechargeData[0].userId);
                details.put("AccountNumber", rechargeData[0].accountNumber);
                details.put("RequestToken", rechargeData[0].requestToken);
                details.put("Coopan", rechargeData[0].coopanCode);

                // Switched from null to an empty string so the reply lines can be appended; the
                // JSON failure path above returns the earlier null.
                response = "";
            } catch (JSONException e) {
                return response;
            }
            URL url;
            try{
                url = new URL("https://payments.example/API/Recharges/RechargeORPay");
            }catch (Exception e){
                return null;
            }
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Connection", "close");
                conn.setReadTimeout(CONNECTION_TIMEOUT_MAX);
                conn.setConnectTimeout(CONNECTION_TIMEOUT_MAX);
                byte[] outputBytes = details.toString().getBytes("UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(outputBytes);
                // getResponseCode completes the request and waits for the status; only 200 is
                // read, and any other code returns null.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // Lines are joined without separators, which leaves a JSON body's meaning
                    // unchanged.
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                } else {
                    response = null;
                    conn.disconnect();
                    return response;
                }
                conn.disconnect();
            }catch (Exception e){
                return null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String responseString) {
            // Runs on the main thread. The spinner is dismissed and the flag cleared before either
            // dialog appears, so back works again once a result arrives.
            pd.dismiss();
            is_network_working = false;
            if(responseString == null)
                showErrorDialogBox();
            else
                inferRechargeRequestStatus(responseString);
        }
    }
    /**
     * Shown for every null result, so a non-200 reply or a timeout also shows this connectivity
     * message; OK only closes it.
     */
    void showErrorDialogBox(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please check your internet connection and try again");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Asks the server for the providers of the category in providerFor; a successful body is
     * expected to be a JSON array, which populateOperatorSpinner parses.
     */
    class FetchOperators extends AsyncTask<RechargeData, Void, String> {
        ProgressDialog pd = new ProgressDialog(GasRechargeActivity.this);
        @Override
        protected void onPreExecute() {
            pd.setMessage("Fetching Operators\nPlease wait");
            pd.setIndeterminate(true);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.show();
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(RechargeData... rechargeData) {
            String response = "";
            URL url;
            try{
                    url = new URL("https://payments.example/API/Recharges/GetProviders");
            }catch (Exception e){
                return null;
            }
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Connection", "close");
                conn.setDoOutput(true);
                conn.setDoOutput(true);

                conn.setReadTimeout(CONNECTION_TIMEOUT_MAX);
                conn.setConnectTimeout(CONNECTION_TIMEOUT_MAX);

                // A JSONException here is caught by the general catch below and ends as null, like
                // a network failure.
                JSONObject details = new JSONObject();
                details.put("RequestToken", rechargeData[0].requestToken);
                details.put("UserId", rechargeData[0].userId);
                details.put("ProviderFor", rechargeData[0].providerFor);

                byte[] outputBytes = details.toString().getBytes("UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(outputBytes);

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                } else {
                    response = null;
                    conn.disconnect();
                    return null;
                }
                conn.disconnect();
            }catch (Exception e){
                return null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            pd.dismiss();
            is_network_working = false;
            if(response == null)
                showErrorDialogBox();
            else {
                populateOperatorSpinner(response);
            }
        }
    }

    /**
     * Expects an array of objects that each carry "Text" and "ID". Example:
     * [{"Text":"A","ID":"5"}] yields one ProviderModel with text "A" and id "5". Malformed JSON or
     * a missing key shows the exception message and returns before the spinner and button are
     * touched.
     */
    void populateOperatorSpinner(String operatorList) {
        List<ProviderModel> providerList = new ArrayList<>();
        try {
            JSONArray operatorArray = new JSONArray(operatorList);
            for (int i = 0; i < operatorArray.length(); i++) {
                JSONObject operator = operatorArray.getJSONObject(i);
                providerList.add(new ProviderModel(
                        operator.getString("Text"), operator.getString("ID")));
            }
        } catch (JSONException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        Spinner spinner = findViewById(R.id.operator_spinner);
        ProviderCustomAdapter adapter = new ProviderCustomAdapter(this, providerList);
        spinner.setAdapter(adapter);
        // This listener is the only place in this class that assigns providerId; with an empty
        // list nothing can be selected, and providerId keeps whatever value it had.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ProviderModel data = (ProviderModel) parent.getItemAtPosition(position);
                rechargeData.providerId = data.getProvider_id();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Button button = findViewById(R.id.btn_recharge);
        // Enabled only after the list parsed, so the pay action follows a successful provider
        // fetch.
        button.setEnabled(true);
    }
    void inferRechargeRequestStatus(final String responseString) {
        try {
            JSONObject response = new JSONObject(responseString);
            // Android's getString turns a JSON null into the text "null", so this branch catches
            // both a null and the literal string and shows the server's ErrorMessage.
            if (response.getString("Status").equals("null")) {
                new AlertDialog.Builder(this)
                        .setTitle("Bill Payment Failed")
                        .setMessage(response.getString("ErrorMessage"))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            } else if (response.getString("Status").equals("failure")) {
                new AlertDialog.Builder(this)
                        .setTitle("Bill Payment Failed")
                        .setMessage("There was a problem processing your request.\n" +
                                "Make sure all details are valid")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            } else {
               handleRechargeSuccess(response.getString("TxnId"));
            }

        } catch (JSONException e) {
            Toast.makeText(this, "Please contact Customer Care.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Clears the two inputs but not rechargeData or the spinner; the next payment goes through
     * validation again, which overwrites the amount and number.
     */
    void handleRechargeSuccess(String TxnId) {
        EditText rechargeAmount = findViewById(R.id.rechargeAmount);
        EditText customerNumber = findViewById(R.id.customerNumber);
        rechargeAmount.setText("");
        customerNumber.setText("");

        showSuccessRechargeDialog(TxnId);
    }
    /**
     * The dialog's message is the transaction id alone, under the success title.
     */
    void showSuccessRechargeDialog(String TxnId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(TxnId).setTitle("Bill Payment Successful");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
