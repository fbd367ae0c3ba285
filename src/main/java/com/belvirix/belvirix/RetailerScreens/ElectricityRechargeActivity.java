/*
 * Drives an electricity bill payment screen. On creation it checks the session extras and loads
 * the operator list from a remote endpoint; once the user enters an amount and a consumer number,
 * it posts a payment request and reports the outcome in a dialog. Every request field lives in a
 * static field of RechargeData. Those fields are filled in onCreate, by the validator and by the
 * spinner listener, and the two AsyncTasks read them back when building their JSON bodies. The
 * is_network_working flag is raised before each task starts and lowered in its onPostExecute, and
 * back presses are ignored while it is set.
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

/**
 * Must be started with the string extras UserId and RequestToken; without either, it opens
 * AuthActivity and closes itself.
 */
public class ElectricityRechargeActivity extends AppCompatActivity {

    /**
     * Used as both the connect and the read timeout of every request, in milliseconds, so each
     * phase may wait up to 90 seconds.
     */
    static final int CONNECTION_TIMEOUT_MAX=90000;
    /**
     * Passed to both tasks, but its fields are assigned through the class name, so they are static
     * and the tasks read the same shared values whichever instance they receive.
     */
    RechargeData rechargeData=new RechargeData();
    /**
     * True from the moment a task is started until its onPostExecute runs; onBackPressed checks it
     * so the screen cannot be left mid-request.
     */
    boolean is_network_working=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electricity_recharge);
        initializeRechargeDetails();
        // initializeRechargeDetails calls finish when session extras are missing; returning here
        // keeps the toolbar setup and the operator fetch from running for a closing screen.
        if(isFinishing()) return;
        initializeToolbar();
        setCustomGlobalFont();
        // Fixed request values: providerFor goes into the operator list request, while rechargeFor
        // and STV are sent with the payment request.
        RechargeData.providerFor="ELECTRICITY";
        RechargeData.rechargeFor="6";
        RechargeData.STV="0";
        // Set before execute so that a back press during the operator load is ignored from the
        // start.
        is_network_working=true;
        // The task reads the static fields assigned just above, so those assignments must come
        // before this call.
        new FetchOperators().execute(rechargeData);

    }

    @Override
    public void onBackPressed() {
        // While a request is in flight, the back press is dropped entirely; nothing queues it for
        // later.
        if(!is_network_working){
            super.onBackPressed();
        }
    }

    private void initializeRechargeDetails(){
        Intent intent=getIntent();
        /*
         * Missing session data: send the user back to the login screen.
         */
        if(intent.getStringExtra("UserId")==null || intent.getStringExtra("RequestToken")==null ) {
            Toast.makeText(this,"Internal error. Try again",Toast.LENGTH_SHORT).show();
            Intent loginIntent=new Intent(this,AuthActivity.class);
            startActivity(loginIntent);
            finish();
        }
        // These land in static RechargeData fields and are read by both tasks when they build
        // their request bodies.
        RechargeData.requestToken=intent.getStringExtra("RequestToken");
        RechargeData.userId=intent.getStringExtra("UserId");
    }

    private void initializeToolbar(){
        Toolbar toolbar=findViewById(R.id.toolbar);
        toolbar.setTitle("Electricity Bill Payment");
        setSupportActionBar(toolbar);
        // The up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home, which
        // closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void setCustomGlobalFont(){
        //  Implement global Custom font
        Calligrapher calligrapher=new Calligrapher(this);
        // The bold typeface is set on the two input wrappers after this call, so the wrappers end
        // up bold whatever this call applied to them.
        calligrapher.setFont(this, "fonts/roboto_light.ttf",true);

        TextInputLayout recharge_amount_wrapper=findViewById(R.id.recharge_amount_wrapper);
        TextInputLayout customerNumber_wrapper=findViewById(R.id.customerNumber_wrapper);

        recharge_amount_wrapper.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/roboto_bold.ttf"));
        customerNumber_wrapper.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/roboto_bold.ttf"));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // After finish, the call still falls through to the superclass, whose return value
                // is passed on.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    //------------------------------------------EVENT LISTENERS------------------------------------------------------------------------------
    public void startRechargeProcess(View view) {

        // Invoked from the layout with the tapped view; a request is sent only when validation
        // passes and has stored the amount and consumer number in RechargeData.
        if(isValidRechargeData()){
            is_network_working=true;
            new SendRechargeRequest().execute(rechargeData);
        }

    }
    /**
     * Checks the amount first and stops at the first failure, so only one field shows an error at
     * a time; RechargeData is written only when both checks pass, and earlier values stay in place
     * otherwise.
     */
    private boolean isValidRechargeData(){
        boolean is_valid_recharge_data=false;
        EditText rechargeAmount=findViewById(R.id.rechargeAmount);
        EditText customerNumber=findViewById(R.id.customerNumber);

        // The digit check comes first, so that parseInt sees only up to nine digits.
        // Amounts below 10 are rejected, e.g. "9" fails and "10" passes.
        if(!rechargeAmount.getText().toString().matches("\\d{1,9}") || Integer.parseInt(rechargeAmount.getText().toString())<10){
            rechargeAmount.setError("Enter a valid Amount");
            rechargeAmount.requestFocus();
        }
        else{
            // Only the length is checked, so any text of six or more characters passes: "12345" is
            // rejected and "123456" accepted, whatever the characters are.
            if(customerNumber.getText().toString().length()<6){
                customerNumber.setError("Check Consumer Number");
                customerNumber.requestFocus();
            }
            else{
                RechargeData.customerNumber=customerNumber.getText().toString();
                RechargeData.rechargeAmount=rechargeAmount.getText().toString();
                is_valid_recharge_data= true;
            }

        }
        return is_valid_recharge_data;
    }

    //--------------------------------------------- INFERENCE METHODS----------------------------------------------------------------------------

    /* Show dialog box when an exception occurs while getting data from the server. It can also be called by
    * the AsyncTask
    * */
    void showErrorDialogBox(){
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Add the message and button
        builder.setMessage("Please check your internet connection and try again");
        // The empty listener is enough, because a positive button dismisses the dialog on its own
        // after the click.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        // Both tasks call this from onPostExecute when their background step returned null, which
        // covers a bad URL, any exception during the request and any non-200 status.
        dialog.show();
    }

    /**
     * Each array element must be an object with string fields Text and ID, which are passed to
     * ProviderModel in that order; an empty array gives an empty spinner.
     */
    void populateOperatorSpinner(String responseString){
        /*
         * Parse the JSONArray of operators into provider models
         */
        List<ProviderModel> provider_list = new ArrayList<ProviderModel>();

        try
        {
            JSONArray ops_array=new JSONArray(responseString);
            for(int i=0;i<ops_array.length();i++){
                JSONObject ele=ops_array.getJSONObject(i);
                provider_list.add(new ProviderModel(ele.getString("Text"),ele.getString("ID")));
            }

        }
        catch(JSONException j)
        {
            // A body that is not an array (including an empty body), or any element missing a key,
            // ends here with the parser's message; the spinner is left unset and the button is not
            // enabled.
            Toast.makeText(this,j.getMessage(),Toast.LENGTH_SHORT).show();
            return;
        }

        final Spinner spinner = findViewById(R.id.operator_spinner);
        ProviderCustomAdapter adapter=new ProviderCustomAdapter(this,provider_list);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                ProviderModel data=(ProviderModel) adapterView.getItemAtPosition(position);
                // The selected provider id is written to static RechargeData on every selection,
                // so the payment request sends whichever operator is showing when the button is
                // pressed.
                RechargeData.providerId=data.getProvider_id();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        Button recharge=findViewById(R.id.btn_recharge);
        // Reached only after the whole list parsed, so the button is enabled only once an operator
        // list has loaded.
        recharge.setEnabled(true);
    }

    /**
     * Any missing key throws JSONException and falls through to the customer care toast; a success
     * reply without TxnId is one example.
     */
    void inferRechargeRequestStatus(String responseString){

        JSONObject response;
        try {
            response = new JSONObject(responseString);

            // Status is compared as text, so only the exact string "null" selects this branch;
            // ErrorMessage must then be present, or the catch below runs.
            if(response.getString("Status").equals("null")){
                new AlertDialog.Builder(this)
                        .setTitle("Recharge Failed")
                        .setMessage(response.getString("ErrorMessage"))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
            else if(response.getString("Status").equals("failure")){
                new AlertDialog.Builder(this)
                        .setTitle("Recharge Failed")
                        .setMessage("There was a problem processing your request.\nMake sure all details are valid")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
            else{
                // Every Status other than "null" and "failure" is treated as success here.
                handleRechargeSuccess(response.getString("TxnId"));
            }
        }
        catch(JSONException e){
            // Reached when the body is not a JSON object, or lacks Status, or lacks the
            // ErrorMessage or TxnId its branch needs.
            Toast.makeText(this, "Please contact Customer Care.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears both inputs only after success, so a failed attempt keeps the typed values for a
     * retry; RechargeData still holds the last values sent.
     */
    void handleRechargeSuccess(String TxnId) {
        EditText rechargeAmount = findViewById(R.id.rechargeAmount);
        EditText customerNumber = findViewById(R.id.customerNumber);
        rechargeAmount.setText("");
        customerNumber.setText("");

        showSuccessRechargeDialog(TxnId);
    }

    void showSuccessRechargeDialog(String TxnId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The transaction id makes up the whole dialog message.
        builder.setMessage(TxnId).setTitle("Bill Payment Successful");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //-----------------------------------------NETWORK INTERACTION METHODS-------------------------------------------------------------------
    private class FetchOperators extends AsyncTask<RechargeData,Void,String>{

        /**
         * Built as a field initializer, so it is created with the task on the UI thread, where
         * execute is called.
         */
        ProgressDialog pd=new ProgressDialog(ElectricityRechargeActivity.this);
        @Override
        protected void onPreExecute() {
            pd.setIndeterminate(true);
            pd.setMessage("Loading operators.\nPlease wait");
            pd.setCanceledOnTouchOutside(false);
            // Not cancelable by back or by an outside touch, so it stays until onPostExecute
            // dismisses it.
            pd.setCancelable(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(RechargeData... rechargeData_param) {
            URL url;
            HttpURLConnection urlConnection = null ;
            String response="";
            try {
                url = new URL("https://rechargehub.example/API/Recharges/GetProviders");
            } catch (Exception e) {
                // A null result tells onPostExecute that the request failed, and it then shows the
                // connection error dialog.
                return null;
            }
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Connection", "close");
                urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MAX);
                urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MAX);

                JSONObject details=new JSONObject();
                // Only these three fields are sent; their values come from static RechargeData,
                // set in initializeRechargeDetails and onCreate.
                details.put("RequestToken",rechargeData_param[0].requestToken);
                details.put("UserId",rechargeData_param[0].userId);
                details.put("ProviderFor",rechargeData_param[0].providerFor);

                byte[] outputInBytes=details.toString().getBytes("UTF-8");
                OutputStream os=urlConnection.getOutputStream();
                os.write(outputInBytes);

                // getResponseCode sends the written body and waits for the reply, bounded by the
                // read timeout.
                int responseCode=urlConnection.getResponseCode();
                if(responseCode==HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    while ((line=br.readLine()) != null) {
                        // Lines are joined without their line breaks, which JSON parsing
                        // tolerates; for example, "[{" and "}]" become "[{}]".
                        response+=line;
                    }
                }
                else {
                    // Any non-200 status, such as 500, is reported the same way as a network
                    // failure.
                    response=null;
                }

                urlConnection.disconnect();

            } catch (Exception e) {
                return null;
            }

            // A 200 reply with an empty body returns "" rather than null, so it reaches
            // populateOperatorSpinner and fails there as a parse error.
            return response;
        }

        @Override
        protected void onPostExecute(String responseString) {
            pd.dismiss();
            is_network_working=false;
            if(responseString==null){
                showErrorDialogBox();
            }
            else{
                populateOperatorSpinner(responseString);
            }
        }
    }// end of class FetchOperators

    /**
     * Posts the payment and hands the reply to inferRechargeRequestStatus; it is started only from
     * startRechargeProcess after validation.
     */
    class SendRechargeRequest extends AsyncTask<RechargeData,Void,String> {
        ProgressDialog pd=new ProgressDialog(ElectricityRechargeActivity.this);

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
        protected String doInBackground(RechargeData... rechargeData_param) {
            URL url;
            HttpURLConnection urlConnection = null ;

            JSONObject details=new JSONObject();
            String response="";

            try {
                    details.put("CustomerNumber",rechargeData_param[0].customerNumber);
                    details.put("RecharegeAmount",rechargeData_param[0].rechargeAmount);
                    details.put("ProviderId",rechargeData_param[0].providerId);
                    // rechargeFor and STV are the fixed values set in onCreate, and providerId is
                    // whatever the spinner last selected.
                    details.put("RechargeFor",rechargeData_param[0].rechargeFor);
                    details.put("STV",rechargeData_param[0].STV);
                    details.put("UserID",rechargeData_param[0].userId);
                    // accountNumber and coopanCode are not assigned anywhere in this class, so
                    // they carry whatever RechargeData holds; with org.json, a null value leaves
                    // its key out of the body.
                    details.put("AccountNumber",rechargeData_param[0].accountNumber);
                    details.put("RequestToken",rechargeData_param[0].requestToken);
                    details.put("Coopan",rechargeData_param[0].coopanCode);
            } catch (JSONException e) {
                // A JSON failure here ends in the same connection error dialog as a network
                // failure.
                return null;
            }

            try {
                url = new URL("https://rechargehub.example/API/Recharges/RechargeORPay");
            } catch (Exception e) {
                return null;
            }
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.setRequestProperty("Connection","close");
                urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MAX);
                urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MAX);

                byte[] outputInBytes=details.toString().getBytes("UTF-8");
                OutputStream os=urlConnection.getOutputStream();
                os.write(outputInBytes);


                int responseCode=urlConnection.getResponseCode();
                // Same handling as the operator fetch: a 200 status yields the joined body lines,
                // and anything else yields null.
                if(responseCode==HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    while ((line=br.readLine()) != null) {
                        response+=line;
                    }
                }
                else {
                    response=null;
                }
                urlConnection.disconnect();
            }
            catch (Exception e) {
                return null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String responseString) {
            pd.dismiss();
            // Cleared before any dialog appears, so the user can leave with back once a result is
            // showing.
            is_network_working=false;
            if(responseString==null){
                showErrorDialogBox();
            }
            else{
                // Only non-null bodies reach parsing, so an empty 200 body ends in the customer
                // care toast.
                inferRechargeRequestStatus(responseString);
            }
        }
    }//--------------------------------------END OF CLASS SendRechargeRequest----------------------------------------------------------------


}
