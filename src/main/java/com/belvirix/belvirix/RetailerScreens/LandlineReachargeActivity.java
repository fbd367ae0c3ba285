/*
 * Runs the landline bill payment screen: it checks the login values passed in by the launching
 * screen, loads the landline operator list from the server and then sends a payment request built
 * from the form. Both network calls run as AsyncTasks that POST JSON, show a progress dialog that
 * cannot be dismissed, and hand the response body (or null on any failure) back to the UI thread.
 * The shared rechargeData object collects the user id, token, fixed type codes, the chosen
 * operator id, the amount and the number, and is what both tasks serialise. While a call is in
 * flight, is_network_working makes the back button do nothing.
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

public class LandlineReachargeActivity extends AppCompatActivity {

    /**
     * Used for both the connect and the read timeout, in milliseconds, so each phase may wait up
     * to 90 seconds.
     */
    static final int CONNECTION_TIMEOUT_MAX = 90000;

    /**
     * Filled in stages: user id and token in onCreate, providerId when an operator is selected,
     * and amount and account number on each valid submit.
     */
    RechargeData rechargeData = new RechargeData();

    /**
     * True from the start of a request until its onPostExecute runs; onBackPressed reads it.
     */
    boolean is_network_working = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landline_reacharge);

        // May call finish() when the extras are missing, so the isFinishing check stops the
        // toolbar and font setup and keeps the operator fetch from starting.
        initializeRechargeDetails();
        if(isFinishing()) return;
        initializeToolbar();
        setCustomGlobalFont();

        // Sent as ProviderFor to the operator lookup; the other two values go into every payment
        // request as STV and RechargeFor.
        rechargeData.providerFor = "TELEPHONE";
        rechargeData.STV = "0";
        rechargeData.rechargeFor = "5";

        // Set before the fetch starts so back is ignored until FetchOperators.onPostExecute clears
        // it.
        is_network_working = true;

        new FetchOperators().execute(rechargeData);
    }

    @Override
    public void onBackPressed() {
        // Back presses are dropped, not queued, while a request is running.
        if (!is_network_working) {
            super.onBackPressed();
        }
    }

    /**
     * Button click handler: it starts a request only when validation passes, and validation also
     * copies the form values into rechargeData.
     */
    public void startRechargeProcess(View v) {

        if (isValidRechargeData()) {

            is_network_working = true;
            new SendRechargeRequest().execute(rechargeData);
        }
    }

    private boolean isValidRechargeData() {

        boolean isValid = false;

        EditText rechargeAmount = findViewById(R.id.rechargeAmount);
        EditText customerNumber = findViewById(R.id.customerNumber);

        // The 1 to 9 digit pattern keeps parseInt from throwing, since 999999999 fits in an int,
        // and it rejects signs, spaces and decimals. For example, "9" fails the minimum of 10,
        // "1e3" fails the pattern, and "0010" passes as 10.
        if (rechargeAmount.getText().toString().matches("\\d{1,9}") &&
                Integer.parseInt(rechargeAmount.getText().toString()) >= 10) {

            // Only the length is checked, so any text of five or more characters is accepted as
            // the number.
            if (customerNumber.getText().toString().length() < 5) {

                //show error that checkLandline Number

                customerNumber.setError("Check Landline Number");
                customerNumber.requestFocus();

            } else {

                // The number goes into accountNumber, and the amount is stored as the raw text, so
                // "0010" is sent with its leading zeros.
                rechargeData.accountNumber = customerNumber.getText().toString();
                rechargeData.rechargeAmount = rechargeAmount.getText().toString();

                isValid = true;
            }

        } else {
            rechargeAmount.setError("Enter a valid Amount");
            rechargeAmount.requestFocus();
        }

        return isValid;
    }

    //perform configuration tasks
    private void initializeRechargeDetails() {

        Intent landLineIntent = getIntent();

        // Both extras must be present; the launching screen puts them under these exact keys.
        if (landLineIntent.getStringExtra("UserId") == null || landLineIntent.getStringExtra("RequestToken") == null) {

            //redirect to login screen since error has occured in passing values
            Toast.makeText(this, "Internal error. Try again", Toast.LENGTH_SHORT).show();

            Intent authIntent = new Intent(this, AuthActivity.class);
            startActivity(authIntent);
            finish();
        }

        // These run even after finish() above, in which case both fields may be null, but the
        // activity is already closing.
        rechargeData.requestToken = landLineIntent.getStringExtra("RequestToken");
        rechargeData.userId = landLineIntent.getStringExtra("UserId");
    }

    private void initializeToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Landline Bill Payment");
        setSupportActionBar(toolbar);

        // The up arrow this enables is handled in onOptionsItemSelected by finishing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void setCustomGlobalFont() {

        Calligrapher calligrapher = new Calligrapher(this);
        calligrapher.setFont(this, "fonts/roboto_light.ttf", true);

        TextInputLayout recharge_amount_wrapper =
                findViewById(R.id.recharge_amount_wrapper);

        TextInputLayout customerNumber_wrapper =
                findViewById(R.id.customerNumber_wrapper);

        // The bold face is set on the input wrappers (their floating hints) after Calligrapher
        // applies the light font to the whole view tree, so the later call wins for these two
        // views.
        recharge_amount_wrapper.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/roboto_bold.ttf"));
        customerNumber_wrapper.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/roboto_bold.ttf"));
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

    /**
     * Shown whenever a task returns null, which covers bad URLs, I/O errors, timeouts and any
     * non-200 status, not only a lost connection.
     */
    void showErrorDialogBox() {

        AlertDialog.Builder errorDialog = new AlertDialog.Builder(LandlineReachargeActivity.this);
        errorDialog.setMessage("Please check your internet connection and try again");

        errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = errorDialog.create();
        alertDialog.show();
    }

    /**
     * Expects a JSON array of objects, each with a "Text" label and an "ID" value. On any parse
     * error it shows the exception message and returns before the adapter or the button are
     * touched.
     */
    void populateOperatorSpinner(String response) {

        List<ProviderModel> operatorList = new ArrayList<>();

        try {
            JSONArray operator_list_array = new JSONArray(response);
            for (int i = 0; i < operator_list_array.length(); ++i) {
                JSONObject temp = operator_list_array.getJSONObject(i);
                operatorList.add(new ProviderModel(temp.getString("Text"), temp.getString("ID")));
            }
        } catch (JSONException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        Spinner operator_spinner = LandlineReachargeActivity.this
                .findViewById(R.id.operator_spinner);
        ProviderCustomAdapter spinnerAdapter = new ProviderCustomAdapter(LandlineReachargeActivity.this,
                operatorList);

        operator_spinner.setAdapter(spinnerAdapter);

        // The Spinner also reports the item shown first through this listener, so providerId is
        // filled without an explicit pick.
        operator_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ProviderModel data = (ProviderModel) parent.getItemAtPosition(position);
                rechargeData.providerId = data.getProvider_id();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The recharge button is enabled only here, after the operator list has been built.
        Button btn_recharge = LandlineReachargeActivity.this.findViewById(R.id.btn_recharge);
        btn_recharge.setEnabled(true);
    }

    /**
     * Branches on the "Status" text: "null" shows the server's ErrorMessage, "failure" shows a
     * fixed message, and any other value counts as success and reads "TxnId". A missing key or
     * body that is not JSON ends in the customer care toast instead.
     */
    void inferRechargeRequestStatus(String response) {

        try {

            JSONObject responseObject = new JSONObject(response);

            //recharge is null
            if (responseObject.getString("Status").equals("null")) {

                //use alert dialog
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(LandlineReachargeActivity.this)
                        .setTitle("Bill Payment Failed")
                        .setMessage(responseObject.getString("ErrorMessage"))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                mBuilder.show();
            }

            //recharge failure
            else if (responseObject.getString("Status").equals("failure")) {

                //use alert dialog
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(LandlineReachargeActivity.this)
                        .setTitle("Bill Payment Failed")
                        .setMessage("There was a problem processing your request.\nMake sure all details are valid")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                mBuilder.show();

            } else { //recharge success

                handleRechargeSuccess(responseObject.getString("TxnId"));
            }

        } catch (JSONException e) {
            Toast.makeText(LandlineReachargeActivity.this,
                    "Please contact Customer Care.", Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * The inputs are cleared only on success, so after a failure the user can resubmit the same
     * values.
     */
    void handleRechargeSuccess(String txnId) {

        EditText rechargeAmount = findViewById(R.id.rechargeAmount);
        EditText customerNumber = findViewById(R.id.customerNumber);

        rechargeAmount.setText("");
        customerNumber.setText("");

        showSuccessRechargeDialog(txnId);
    }

    void showSuccessRechargeDialog(String txn_id) {

        AlertDialog.Builder sucessDialog = new AlertDialog.Builder(LandlineReachargeActivity.this);

        // The transaction id alone is the dialog message.
        sucessDialog.setMessage(txn_id)
                .setTitle("Bill Payment Successful");

        sucessDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = sucessDialog.create();
        dialog.show();
    }

    /**
     * Runs one payment POST. The progress dialog is built as a field when the task is created on
     * the UI thread in startRechargeProcess.
     */
    class SendRechargeRequest extends AsyncTask<RechargeData, Void, String>{

        ProgressDialog pd = new ProgressDialog(LandlineReachargeActivity.this);

        @Override
        protected void onPreExecute() {
            pd.setMessage("Please wait");
            pd.setCanceledOnTouchOutside(false);
            // Not cancelable, so the user cannot leave the dialog while the request runs;
            // onPostExecute always dismisses it.
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(RechargeData... data) {

            String response = "";

            JSONObject details = new JSONObject();

            try {
                // Field names must match what the server expects, including the "RecharegeAmount"
                // and "Coopan" spellings; customerNumber and coopanCode are not assigned anywhere
                // in this class.
                details.put("CustomerNumber", data[0].customerNumber);
                details.put("RecharegeAmount", data[0].rechargeAmount);
                details.put("ProviderId", data[0].providerId);
                details.put("RechargeFor", data[0].rechargeFor);
                details.put("STV", data[0].STV);
                details.put("UserID", data[0].userId);
                details.put("AccountNumber", data[0].accountNumber);
                details.put("RequestToken", data[0].requestToken);
                details.put("Coopan", data[0].coopanCode);

            } catch (JSONException e) {
                return null;
            }

            URL url = null;

            try {
                url = new URL("https://recharge-api.example/API/Recharges/RechargeORPay");
            } catch (Exception e) {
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

                // The body is encoded explicitly as UTF-8 to match the JSON content type.
                byte[] outputInBytes = details.toString().getBytes("UTF-8");

                OutputStream os = conn.getOutputStream();
                os.write(outputInBytes);

                // Only a 200 response yields a body; lines are joined without separators, which
                // leaves the JSON content unchanged.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String output_partial = null;

                    while ((output_partial = br.readLine()) != null) {
                        response += output_partial;
                    }

                    conn.disconnect();
                    return response;
                }

                else {
                    conn.disconnect();
                    return null;
                }

            } catch (Exception e) {
                // Every failure path returns null, and onPostExecute shows the connection dialog
                // for null.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            pd.dismiss();
            // Cleared before the result is handled so back works again whichever dialog follows.
            is_network_working = false;
            if (response == null) {
                showErrorDialogBox();
            } else {
                inferRechargeRequestStatus(response);
            }
        }
    }

    /**
     * Fetches the operators for rechargeData.providerFor, with the same dialog and connection
     * settings as the payment task.
     */
    private class FetchOperators extends AsyncTask<RechargeData, Void, String> {

        ProgressDialog pd = new ProgressDialog(LandlineReachargeActivity.this);

        @Override
        protected void onPreExecute() {

            pd.setIndeterminate(true);
            pd.setMessage("Loading operators.\nPlease wait");
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(RechargeData... data) {

            URL url = null;

            try {
                url = new URL("https://recharge-api.example/API/Recharges/GetProviders");
            } catch (Exception e) {
                return null;
            }

            String response = "";

            try {

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);


                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Connection", "close");
                conn.setReadTimeout(CONNECTION_TIMEOUT_MAX);
                conn.setConnectTimeout(CONNECTION_TIMEOUT_MAX);

                JSONObject details = new JSONObject();

                details.put("RequestToken", data[0].requestToken);
                details.put("UserId", data[0].userId);
                details.put("ProviderFor", data[0].providerFor);

                byte[] outputInBytes = details.toString().getBytes("UTF-8");

                OutputStream os = conn.getOutputStream();
                os.write(outputInBytes);

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String output_partial = null;

                    while ((output_partial = br.readLine()) != null) {

                        response += output_partial;
                    }

                    conn.disconnect();
                    return response;
                }

            } catch (Exception e) {
                return null;
            }

            // Reached when the status is not 200; it is treated like any other failure.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {

            pd.dismiss();
            is_network_working = false;
            if (response == null) {
                showErrorDialogBox();
            } else {
                // An empty but well-formed array still builds an empty spinner and enables the
                // button.
                populateOperatorSpinner(response);
            }
        }
    }

}
