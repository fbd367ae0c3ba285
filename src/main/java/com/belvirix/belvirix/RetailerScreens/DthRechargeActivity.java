/*
 * Lets a retailer submit a DTH recharge: it reads the user id and request token from the launching
 * intent, then posts them to a provider endpoint to fill the operator spinner. Tapping the
 * recharge button validates the amount and customer number, copies them into the shared
 * rechargeData object and posts the full request to a second endpoint. Both calls run as
 * AsyncTasks that show a non-cancelable progress dialog and set is_network_working, which blocks
 * the back key until onPostExecute clears it. A null task result means a transport or HTTP failure
 * and shows a connection error dialog; otherwise the JSON reply fills the spinner or picks the
 * success or failure dialog.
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

public class DthRechargeActivity extends AppCompatActivity {

    /**
     * Used in milliseconds for both the connect and the read timeout of each request, so either
     * phase may wait up to 90 seconds.
     */
    static final int CONNECTION_TIMEOUT_MAX = 90000;
    /**
     * Single request object shared by both tasks: credentials come from the intent, request type
     * from onCreate, providerId from the spinner listener, and number and amount from validation.
     */
    RechargeData rechargeData = new RechargeData();
    /**
     * True from the start of a network task until its onPostExecute runs; while set, onBackPressed
     * ignores the back key.
     */
    boolean is_network_working = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dth_recharge);

        initializeRechargeDetails();
        // If either credential was missing, initializeRechargeDetails has already called finish,
        // so toolbar setup and the operator fetch are skipped.
        if(isFinishing()) return;

        initializeToolbar();
        setCustomGlobalFont();

        // These fixed values select DTH providers in the fetch body and set RechargeFor in the
        // recharge body.
        rechargeData.providerFor = "DTH";
        rechargeData.STV = "0";
        rechargeData.rechargeFor =  "3";

        // Set before execute so the back key is blocked as soon as the loading dialog appears.
        is_network_working = true;
        new FetchOperators().execute(rechargeData);
    }

    @Override
    public void onBackPressed(){
        // Back is swallowed while a task runs, and the progress dialogs cannot be cancelled
        // either, so the user must wait for the reply.
        if(!is_network_working)
            super.onBackPressed();
    }

    private void initializeRechargeDetails()
    {
        Intent loginData = getIntent();
        // Both extras must be present; if one is missing the user is sent to AuthActivity and this
        // activity finishes, though the two assignments below still run.
        if(loginData.getStringExtra("UserId") == null || loginData.getStringExtra("RequestToken") == null) {
            Toast.makeText(this,"Internal error. Try again",Toast.LENGTH_SHORT).show();
            Intent logoutIntent = new Intent(this, AuthActivity.class);
            startActivity(logoutIntent);
            finish();
        }
        rechargeData.requestToken = loginData.getStringExtra("RequestToken");
        rechargeData.userId = loginData.getStringExtra("UserId");
    }


    private void setCustomGlobalFont(){
        Calligrapher calligrapher = new Calligrapher(this);
        calligrapher.setFont(this,"fonts/roboto_light.ttf",true);
        //font for the input field wrappers
        TextInputLayout customerNumberWrapper = findViewById(R.id.customerNumber_wrapper);
        TextInputLayout rechargeAmountWrapper = findViewById(R.id.recharge_amount_wrapper);
        // The wrappers get the bold face on their own, apart from the light face that Calligrapher
        // applies to the activity.
        rechargeAmountWrapper.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/roboto_bold.ttf"));
        customerNumberWrapper.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/roboto_bold.ttf"));
    }

    private void initializeToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("DTH Recharge");
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar installed just above, so these calls act on it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The up arrow closes the screen; the return value still comes from the superclass
            // call below.
            case android.R.id.home:
                finish();

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for the recharge button; when validation fails it only leaves field errors and
     * starts no request.
     */
    public void startRechargeProcess(View view)
    {
        // providerId is not checked here; it holds whatever the spinner listener last stored.
        if(isValidRechargeData())
        {
            is_network_working = true;
            new SendRechargeRequest().execute(rechargeData);
        }
    }

    private boolean isValidRechargeData()
    {
        EditText rechargeAmountView = findViewById(R.id.rechargeAmount);
        EditText customerNumberView = findViewById(R.id.customerNumber);

        boolean is_valid = true;
        // The digit check comes first, so parseInt is given only up to nine digits.
        // Amounts below 10 are rejected, e.g. "9" fails and "10" passes.
        if(!rechargeAmountView.getText().toString().matches("\\d{1,9}") || Integer.parseInt(rechargeAmountView.getText().toString())<10) {
            is_valid=false;
            rechargeAmountView.setError("Enter a valid Amount");
            rechargeAmountView.requestFocus();
        }

        else if(customerNumberView.getText().toString().length()<6) {
            customerNumberView.setError("Check DTH Number");
            customerNumberView.requestFocus();
            is_valid=false;
        }

        else {
            // Values reach rechargeData only when both checks pass, so a rejected attempt leaves
            // the earlier values in place.
            rechargeData.customerNumber = customerNumberView.getText().toString();
            rechargeData.rechargeAmount = rechargeAmountView.getText().toString();
        }
        return is_valid;
    }



    /**
     * Shown when a task returns null, which covers a bad URL, a non-200 status, an I/O error or a
     * timeout; OK only closes the dialog.
     */
    void showErrorDialogBox()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Please check your internet connection and try again");
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * Expects a JSON array of objects that each carry string fields Text and ID; each element
     * becomes one ProviderModel, so a three-element array gives three spinner rows.
     */
    void populateOperatorSpinner(String operatorList)
    {
        List<ProviderModel> Operatorlist = new ArrayList<>();
        try {

            JSONArray operatorsArray = new JSONArray(operatorList);
            for(int i=0;i<operatorsArray.length();i++){
                JSONObject operator = operatorsArray.getJSONObject(i);
                Operatorlist.add(new ProviderModel(operator.getString("Text"),operator.getString("ID")));
            }

        } catch (JSONException e) {
            // One malformed element aborts the whole list, so the spinner gets no adapter and the
            // recharge button is not enabled.
            Toast.makeText(this,e.getMessage(),Toast.LENGTH_SHORT).show();
            return;
        }

        Spinner operator_spinner = findViewById(R.id.operator_spinner);
        ProviderCustomAdapter adapter = new ProviderCustomAdapter(this,Operatorlist);

        operator_spinner.setAdapter(adapter);

        operator_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection overwrites providerId on the shared rechargeData, which
                // SendRechargeRequest reads when it builds its body.
                ProviderModel data = (ProviderModel) parent.getItemAtPosition(position);
                rechargeData.providerId = data.getProvider_id();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button sendRecharge = findViewById(R.id.btn_recharge);
        // The recharge button is enabled only here, after the whole operator list parsed.
        sendRecharge.setEnabled(true);
    }

    /**
     * Reads a JSON object whose Status picks the outcome: the text "null" shows the server's
     * ErrorMessage, "failure" shows a generic message, and any other value is treated as success
     * and reads TxnId.
     */
    void inferRechargeRequestStatus(String responseString)
    {
        try {
            JSONObject response = new JSONObject(responseString);

            // getString turns a JSON null into the text "null", so this branch matches a null
            // Status as well as a literal "null" string.
            if(response.getString("Status").equals("null")) {
                new AlertDialog.Builder(this)
                        .setTitle("Recharge Failed")
                        .setMessage(response.getString("ErrorMessage"))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
            else if (response.getString("Status").equals("failure")){
                new AlertDialog.Builder(this)
                        .setTitle("Recharge Failed")
                        .setMessage("There was a problem processing your request.\nMake sure all details are valid")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
            else
                handleRechargeSuccess(response.getString("TxnId"));
        } catch (JSONException e) {
            // Reached when the reply is not a JSON object or lacks the Status, ErrorMessage or
            // TxnId field that its branch reads.
            Toast.makeText(this,"Please contact Customer Care.",Toast.LENGTH_LONG).show();
        }
    }

    void handleRechargeSuccess(String TxnId)
    {
        EditText rechargeAmountView = findViewById(R.id.rechargeAmount);
        EditText customerNumberView = findViewById(R.id.customerNumber);

        // Fields are cleared only on success, so after a failure the user can correct them and
        // resend.
        rechargeAmountView.setText("");
        customerNumberView.setText("");

        showSuccessRechargeDialog(TxnId);
    }

    void showSuccessRechargeDialog(String TxnId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The transaction id is the whole dialog message.
        builder.setMessage(TxnId)
                .setTitle("Recharge Successful");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    class SendRechargeRequest extends AsyncTask<RechargeData,Void,String>{
        /**
         * Created with the task, so each execute shows its own dialog.
         */
        ProgressDialog pd = new ProgressDialog(DthRechargeActivity.this);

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
            URL url;
            JSONObject details = new JSONObject();
            String response = null;

            try {
                details.put("CustomerNumber", rechargeData[0].customerNumber);
                details.put("RecharegeAmount",rechargeData[0].rechargeAmount);
                details.put("ProviderId",rechargeData[0].providerId);
                details.put("RechargeFor",rechargeData[0].rechargeFor);
                details.put("STV","0");
                details.put("UserID",rechargeData[0].userId);
                details.put("AccountNumber",rechargeData[0].accountNumber);
                details.put("RequestToken",rechargeData[0].requestToken);
                details.put("Coopan",rechargeData[0].coopanCode);
                // Set only after every put succeeds, so a JSON error returns null and the caller
                // shows the connection error dialog.
                response="";
            } catch (JSONException e) {
                return response;
            }
            try {
                url = new URL("https://recharge-api.example/API/Recharges/RechargeORPay");
            } catch (Exception e) {
                return null;
            }
            try
            {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Connection","close");

                conn.setReadTimeout(CONNECTION_TIMEOUT_MAX);
                conn.setConnectTimeout(CONNECTION_TIMEOUT_MAX);

                // The body is sent as UTF-8 to match the JSON content type.
                byte[] outputInBytes = details.toString().getBytes("UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(outputInBytes);
                // getResponseCode completes the exchange; only status 200 yields a body, and any
                // other status returns null just like a network error.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    // readLine drops line breaks, so a multi-line reply is joined into one string
                    // before it is parsed as JSON.
                    while((line=br.readLine())!=null) {
                        response += line;
                    }
                }
                else {
                    conn.disconnect();
                    return null;
                }
                conn.disconnect();
            } catch (Exception e) {
                return null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String responseString) {
            // Runs on the UI thread, so it can dismiss the dialog, unblock back and update views.
            pd.dismiss();
            is_network_working = false;
            if(responseString == null)
                showErrorDialogBox();
            else
                inferRechargeRequestStatus(responseString);
        }
    }

    private class FetchOperators extends AsyncTask<RechargeData,Void,String> {

        ProgressDialog pd = new ProgressDialog(DthRechargeActivity.this);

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
        protected String doInBackground(RechargeData... rechargeData) {

            URL url;
            String response = "";

            try {
                url = new URL("https://recharge-api.example/API/Recharges/GetProviders");
            } catch (Exception e) {
                return null;
            }
            try
            {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Connection","close");
                conn.setReadTimeout(CONNECTION_TIMEOUT_MAX);
                conn.setConnectTimeout(CONNECTION_TIMEOUT_MAX);
                JSONObject details = new JSONObject();
                details.put("RequestToken",rechargeData[0].requestToken);
                details.put("UserId",rechargeData[0].userId);
                details.put("ProviderFor",rechargeData[0].providerFor);
                byte[] outputInBytes = details.toString().getBytes("UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(outputInBytes);
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while((line=br.readLine())!=null) {
                        response += line;
                    }
                }
                else{
                    conn.disconnect();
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
            // Clearing the flag here re-enables back whether the fetch succeeded or failed.
            pd.dismiss();
            is_network_working = false;
            if(response == null)
                showErrorDialogBox();
            else
                populateOperatorSpinner(response);
        }

    }


}
