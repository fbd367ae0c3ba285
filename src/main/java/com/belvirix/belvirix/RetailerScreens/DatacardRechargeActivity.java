/*
 * Drives a datacard recharge screen against a remote recharge service. onCreate reads the user id
 * and request token from the launching intent into the shared rechargeData object, fixes the
 * provider type, and starts FetchOperators, whose JSON reply fills the operator spinner and
 * enables the recharge button. Picking an operator stores its id in rechargeData. Pressing the
 * button validates the amount and number, copies them in, and starts SendRechargeRequest, whose
 * reply becomes a failure or success dialog. is_network_working is true while either background
 * task runs and blocks the back button meanwhile.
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

public class DatacardRechargeActivity extends AppCompatActivity {

    /**
     * Single request object shared by both background tasks and the UI callbacks; it is filled in
     * steps (intent extras, fixed values in onCreate, spinner selection, validation) before a
     * recharge is sent.
     */
    RechargeData rechargeData = new RechargeData();
    /**
     * Used for both connect and read timeouts, in milliseconds, so each wait may last up to 90
     * seconds.
     */
    static final int  CONNECTION_TIMEOUT_MAX = 90000;
    boolean is_network_working=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datacard_recharge);

        initializeRechargeDetails();
        // initializeRechargeDetails calls finish() when the intent lacks its extras; returning
        // here keeps the toolbar, fonts and network call from running for an activity that is
        // closing.
        if(isFinishing()) return;
        initializeToolbar();
        setCustomGlobalFont();

        // These values are sent unchanged: providerFor with the operator request, and rechargeFor
        // and STV with every recharge request.
        rechargeData.providerFor = "DATACARD";
        rechargeData.rechargeFor = "1";
        rechargeData.STV="0";

        // Set before execute so back presses are ignored from the moment the operator fetch starts
        // until its onPostExecute clears the flag.
        is_network_working = true;

        //call to async task
        new FetchOperators().execute(rechargeData);
    }

    @Override
    public void onBackPressed() {
        // While a request is in flight the back press is swallowed, so the user stays on this
        // screen until the progress dialog closes.
        if(!is_network_working)
            super.onBackPressed();
    }


    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Datacard Recharge");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void initializeRechargeDetails(){
        Intent i = getIntent();
        // finish() does not return from this method, so the two assignments below still run and
        // store nulls; onCreate depends on isFinishing() to stop after this.
        if(i.getStringExtra("UserId")==null||i.getStringExtra("RequestToken")==null){
            //internal error
            Toast.makeText(this,"Internal error. Try again",Toast.LENGTH_SHORT).show();
            Intent loginIntent = new Intent(this , AuthActivity.class);
            startActivity(loginIntent);
            finish();
        }
        rechargeData.requestToken = i.getStringExtra("RequestToken");
        rechargeData.userId = i.getStringExtra("UserId");
    }

    private void setCustomGlobalFont(){
        Calligrapher calligrapher = new Calligrapher(this);
        // Applies the light font across the activity's views first; the two input wrappers then
        // get the bold font on top of it.
        calligrapher.setFont(this,"fonts/roboto_light.ttf",true);

        TextInputLayout recharge_amount_wrapper = findViewById(R.id.recharge_amount_wrapper),
                customerNumber_wrapper =  findViewById(R.id.customerNumber_wrapper);
        recharge_amount_wrapper.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/roboto_bold.ttf"));
        customerNumber_wrapper.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/roboto_bold.ttf"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The toolbar's up arrow closes the activity.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for the recharge button. Nothing is sent unless validation passes, and the
     * flag is set before execute so the back button is blocked at once.
     */
    public void startRechargeProcess(View view) {

        if(isValidRechargeData()){
            is_network_working=true;
            //send recharge request
            new SendRechargeRequest().execute(rechargeData);
        }
    }

    /**
     * Checks the amount first, then the number, and reports only the first failure, so at most one
     * field shows an error. rechargeData is written only when both checks pass.
     */
    private boolean isValidRechargeData(){
        boolean isValid = false;
        EditText rechargeAmount = findViewById(R.id.rechargeAmount),
                customerNumber = findViewById(R.id.customerNumber);
        // The regex allows 1 to 9 digits, so parseInt never overflows int (999999999 fits), and ||
        // makes parseInt run only after the match succeeds. Example: "5" fails the minimum of 10,
        // "0010" parses to 10 and passes, and "" or "1e3" fail the regex.
        if(!rechargeAmount.getText().toString().matches("\\d{1,9}") || Integer.parseInt(rechargeAmount.getText().toString())<10){
            rechargeAmount.setError("Enter a valid Amount");
            rechargeAmount.requestFocus();
        }else if(customerNumber.getText().toString().length()<6){
            customerNumber.setError("Check Datacard Number");
            customerNumber.requestFocus();
        }else {
            // Both values are stored as raw text, so an amount typed as "0010" is sent with its
            // leading zeros.
            rechargeData.customerNumber = customerNumber.getText().toString();
            rechargeData.rechargeAmount = rechargeAmount.getText().toString();
            isValid=true;
        }
        return isValid;
    }

    /**
     * Shared by both tasks for any null result: a bad URL, an exception or a non-200 status all
     * end in this same message.
     */
    void showErrorDialogBox(){
        //show something has gone wrong
        AlertDialog.Builder builder = new AlertDialog.Builder(DatacardRechargeActivity.this);
        builder.setMessage("Please check your internet connection and try again");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Expects a JSON array whose objects each hold string fields "Text" and "ID". One bad element
     * aborts the whole list and shows the JSON error in a toast, leaving the spinner without an
     * adapter and the button unchanged.
     */
    void populateOperatorSpinner(String operatorList){

        //convert to arraylist
        List<ProviderModel> ProviderList=new ArrayList<>();
        try {
            JSONArray operatorsArray = new JSONArray(operatorList);
            for(int i =0;i<operatorsArray.length();i++){
                JSONObject operator = operatorsArray.getJSONObject(i);
                ProviderList.add(new ProviderModel(operator.getString("Text"),operator.getString("ID")));
            }
        } catch (JSONException e) {
            Toast.makeText(this,e.getMessage(),Toast.LENGTH_SHORT).show();
            return;
        }

        //operator spinner
        Spinner spinner = findViewById(R.id.operator_spinner);
        // An empty array still installs an empty adapter and enables the button, with providerId
        // left unset.
        ProviderCustomAdapter adapter = new ProviderCustomAdapter(this, ProviderList);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ProviderModel data = (ProviderModel) parent.getItemAtPosition(position);
                // The selected operator's id is the only value the spinner contributes to the
                // recharge request.
                rechargeData.providerId = data.getProvider_id();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button btn_recharge = findViewById(R.id.btn_recharge);
        // The recharge button is enabled only here in this code, after the operator list has
        // parsed.
        btn_recharge.setEnabled(true);
    }

    void inferRechargeRequestStatus(String responseString){
        try {
            JSONObject response = new JSONObject(responseString);
            // Status decides the outcome: the text "null" means the server supplied an
            // ErrorMessage to show, "failure" gets a generic message, and any other value counts
            // as success and must come with a TxnId. A missing key or unparsable body throws
            // JSONException and ends in the customer-care toast.
            if(response.getString("Status").equals("null")){
                    //error message available
                    new AlertDialog.Builder(DatacardRechargeActivity.this)
                            .setTitle("Recharge Failed")
                            .setMessage(response.getString("ErrorMessage"))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
            }else if(response.getString("Status").equals("failure")){
                new AlertDialog.Builder(DatacardRechargeActivity.this)
                        .setTitle("Recharge Failed")
                        .setMessage("There was a problem processing your request.\nMake sure all details are valid")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
            else{
                //recharge successful
                handleRechargeSuccess(response.getString("TxnId"));
            }

        } catch (JSONException e) {
            //contact CustomerCare
            Toast.makeText(DatacardRechargeActivity.this,"Please contact Customer Care.",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears both inputs, so another recharge needs fresh values to pass validation, then shows
     * the transaction id.
     */
    void handleRechargeSuccess(String TxnId) {
        EditText rechargeAmount = findViewById(R.id.rechargeAmount), customerNumber = findViewById(R.id.customerNumber);
        rechargeAmount.setText("");
        customerNumber.setText("");
        showSuccessRechargeDialog(TxnId);
    }

    void showSuccessRechargeDialog(String TxnId){
        AlertDialog.Builder builder = new AlertDialog.Builder(DatacardRechargeActivity.this);
        builder.setMessage(TxnId)
                .setTitle("Recharge Successful");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Posts the recharge and returns the raw response body, or null on any failure; onPostExecute
     * runs on the UI thread and routes the result to the error dialog or to
     * inferRechargeRequestStatus.
     */
    class SendRechargeRequest extends AsyncTask<RechargeData,Void,String>{
        ProgressDialog pd;
        public SendRechargeRequest() {
            pd = new ProgressDialog(DatacardRechargeActivity.this);
        }
        @Override
        protected void onPreExecute() {
            pd.setMessage("Please wait");
            pd.setCanceledOnTouchOutside(false);
            // A non-cancelable dialog, together with the onBackPressed check, keeps the user on
            // the screen until onPostExecute dismisses it.
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(RechargeData... params) {

            URL url;
            HttpURLConnection conn;

            JSONObject details = new JSONObject();
            // Starts as null and becomes "" only after the body is built, so lines are later
            // appended to an empty string rather than to null.
            String response=null;
            try {
                details.put("CustomerNumber",params[0].customerNumber);
                details.put("RecharegeAmount",params[0].rechargeAmount);
                details.put("ProviderId",params[0].providerId);
                details.put("RechargeFor",params[0].rechargeFor);
                details.put("STV",params[0].STV);
                details.put("UserID",params[0].userId);
                details.put("AccountNumber",params[0].accountNumber);
                details.put("RequestToken",params[0].requestToken);
                details.put("Coopan",params[0].coopanCode);
                //initialize response Objects
                response="";
            } catch (JSONException e) {
                // response is still null here, so a failure while building the body takes the same
                // error-dialog path as a network failure.
                return response;
            }

            try{
                url = new URL("https://recharge-api.example/API/Recharges/RechargeORPay");
            }catch(Exception e){
                return null;
            }
            //send request...network..timeout activities...
            try {
                conn = (HttpURLConnection) url.openConnection();


                //set specifying Conditions
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // Connection: close asks the server not to keep the connection open after this
                // single request.
                conn.setRequestProperty("Connection", "close");
                conn.setReadTimeout(CONNECTION_TIMEOUT_MAX);
                conn.setConnectTimeout(CONNECTION_TIMEOUT_MAX);


                // The body is the JSON text encoded as UTF-8; getResponseCode below completes the
                // send and waits for the reply.
                byte[] outputBytes = details.toString().getBytes("UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(outputBytes);

                //reading response from the network

                int responseCode = conn.getResponseCode();

                // Only HTTP 200 counts; any other status returns null and shows the connection
                // error dialog, even if the server sent a body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // readLine drops line breaks, so a multi-line body is joined into one string,
                    // which still parses as the same JSON.
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                    conn.disconnect();
                }else{
                    conn.disconnect();
                    return null;
                }
            }catch (Exception e){
                return null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String responseString) {
            pd.dismiss();
            // Cleared before routing the result, so back works again while the result dialog or
            // toast is shown.
            is_network_working = false;
            if(responseString==null)
                showErrorDialogBox();
            else
                inferRechargeRequestStatus(responseString);
        }
    }

    /**
     * Fetches the operator list for the user and rechargeData.providerFor, returning the body text
     * or null on failure; its result decides whether the spinner and button become usable.
     */
    private class FetchOperators extends AsyncTask<RechargeData, Void, String> {

        ProgressDialog pd;

        public FetchOperators() {

            pd = new ProgressDialog(DatacardRechargeActivity.this);
        }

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
        protected String doInBackground(RechargeData... params) {

            URL url;
            HttpURLConnection conn;
            // Starts as "" so the lines read below can be appended directly.
            String response = "";

            try {
                url = new URL("https://recharge-api.example/API/Recharges/GetProviders");
            } catch (Exception e) {
                return null;
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Connection", "close");
                conn.setReadTimeout(CONNECTION_TIMEOUT_MAX);
                conn.setConnectTimeout(CONNECTION_TIMEOUT_MAX);


                //send details -> RequestToken, UserId, ProviderFor

                JSONObject details = new JSONObject();

                details.put("RequestToken", params[0].requestToken);
                details.put("UserId", params[0].userId);
                details.put("ProviderFor", params[0].providerFor);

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
                    conn.disconnect();
                } else {
                    return null;
                }
            } catch (Exception ignored) {
                return null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            pd.dismiss();
            is_network_working = false;

            // null means no usable reply; a non-null string can still be invalid JSON, which
            // populateOperatorSpinner reports by itself.
            if(response !=null) {
                populateOperatorSpinner(response);
            }else {
                showErrorDialogBox();

            }
        }

    }
}
