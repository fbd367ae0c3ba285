/*
 * Lets a retailer recharge a prepaid or postpaid mobile number. It loads the operator list from a
 * remote service, collects an amount and a customer number, posts a recharge request and shows the
 * result in dialogs. All request state lives in one RechargeData object, filled in from intent
 * extras, radio buttons, spinner listeners and validation, then handed to two AsyncTasks that read
 * it on a background thread. FetchOperators runs on creation and each time prepaid or postpaid is
 * picked, and its reply rebuilds the operator spinner. SendRechargeRequest runs only after
 * validation passes, and inferRechargeRequestStatus decides what its reply means.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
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

public class MobileRechargeActivity extends AppCompatActivity {

    /**
     * The one instance passed to both tasks, so whatever the listeners and validation last wrote
     * is exactly what gets sent.
     */
    RechargeData rechargeData = new RechargeData();
    /**
     * 90,000 ms, used as both the connect timeout and the read timeout in each task.
     */
    static final  int CONNECTION_TIMEOUT_MAX=1000*90;
    /**
     * Set to true just before a task is started and cleared in that task's onPostExecute;
     * onBackPressed ignores back presses while it is true.
     */
    boolean is_network_working = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_recharge);
        Spinner recharge_type_spinner;
        // The two labels added below are compared as literal strings in both selection listeners,
        // so renaming one here breaks the STV mapping.
        recharge_type_spinner=findViewById(R.id.recharge_type_spinner);
        List<String> recharge_type = new ArrayList<String>();
        recharge_type.add("Topup");
        recharge_type.add("Special");
        ArrayAdapter<String> recharge_type_adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,recharge_type);
        recharge_type_spinner.setAdapter(recharge_type_adapter);
        recharge_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps "Topup" to STV "0" and "Special" to "1"; any other label falls back to "0".
                String operator=(String)parent.getItemAtPosition(position);
                if(operator.equals("Topup"))
                {
                    rechargeData.STV="0";
                }
                else if(operator.equals("Special"))
                {
                    rechargeData.STV="1";
                }
                else{
                    rechargeData.STV="0";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // When an extra is missing, initializeRechargeDetails calls finish(), and this check stops
        // onCreate before the toolbar, the fonts and the network fetch.
        initializeRechargeDetails();
        if(isFinishing()) return;
        initializeToolbar();
        setCustomGlobalFont();
        // These defaults are the values operatorTypeChanged sets for the prepaid button, so the
        // first operator fetch asks for "MOBILE" providers with rechargeFor "1".
        rechargeData.providerFor="MOBILE";
        rechargeData.rechargeFor="1";
        is_network_working = true;
        new FetchOperators().execute(rechargeData);


    }


    @Override
    public void onBackPressed() {
        // Back is swallowed while a request is running, so the activity is not closed under its
        // own progress dialog.
        if(!is_network_working)
            super.onBackPressed();
    }

    private void initializeRechargeDetails()
    {
        Intent intent = getIntent();
        // Both extras are required; if either is null the user is sent to AuthActivity. The two
        // assignments below still run and may store null before the activity finishes.
        if(intent.getStringExtra("UserId") == null || intent.getStringExtra("RequestToken") == null) {
            Toast.makeText(this, "Internal error. Try again", Toast.LENGTH_SHORT).show();
            Intent loginIntent = new Intent(this, AuthActivity.class);
            startActivity(loginIntent);
            finish();
        }
        rechargeData.requestToken = intent.getStringExtra("RequestToken");
        rechargeData.userId = intent.getStringExtra("UserId");
    }

    private void initializeToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Mobile Recharge");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void setCustomGlobalFont()
    {
        // Calligrapher applies the light font across the whole layout; the two input wrappers are
        // then given the bold typeface for their floating labels.
        new Calligrapher(this).setFont(this,"fonts/roboto_light.ttf",true);
        TextInputLayout recharge_amount_wrapper = findViewById(R.id.recharge_amount_wrapper);
        TextInputLayout customerNumber_wrapper = findViewById(R.id.customerNumber_wrapper);
        recharge_amount_wrapper.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/roboto_bold.ttf"));
        customerNumber_wrapper.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/roboto_bold.ttf"));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation closes the screen; the call still falls through to the superclass
                // handler.
                finish();

                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void operatorTypeChanged(View view)
    {
        // Acts only when the clicked button is now checked. Prepaid shows the recharge-type row,
        // sets rechargeFor "1" and reloads "MOBILE" operators. Postpaid hides that row, sets "2"
        // and reloads "POSTPAID" operators.
        boolean checked = ((RadioButton) view).isChecked();
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.prepaid:
                if (checked) {
                    changeSystemLayout(true);
                    rechargeData.rechargeFor="1";
                    loadOperators("MOBILE");
                }
                break;
            case R.id.postpaid:
                if (checked) {
                    changeSystemLayout(false);
                    rechargeData.rechargeFor="2";
                    loadOperators("POSTPAID");
                }
                break;
        }
    }


    void changeSystemLayout(boolean visibleStatus)
    {
        // Shows or hides the recharge-type label and spinner together. STV is not touched here;
        // the operator listener sets it again once the reloaded operator list triggers a
        // selection.
        Spinner recharge_type_spinner=findViewById(R.id.recharge_type_spinner);
        TextView rechargeTypeLabel=findViewById(R.id.rechargeTypeLabel);

        if(visibleStatus)
        {
            recharge_type_spinner.setVisibility(View.VISIBLE);
            rechargeTypeLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            recharge_type_spinner.setVisibility(View.GONE);
            rechargeTypeLabel.setVisibility(View.GONE);
        }
    }
    private void loadOperators(String provider)
    {
        // providerFor must be updated before the task starts, because doInBackground reads it from
        // the shared object.
        rechargeData.providerFor=provider;
        is_network_working = true;
        new FetchOperators().execute(rechargeData);
    }

    public void startRechargeProcess(View view)
    {
        // Validation writes the customer number and amount into rechargeData only when both checks
        // pass, so a failed check sends nothing.
        if(isValidRechargeData())
        {
            is_network_working = true;


            new SendRechargeRequest().execute(rechargeData);
        }
    }

    private boolean isValidRechargeData()
    {
        boolean is_valid = false;

        EditText rechargeAmount = findViewById(R.id.rechargeAmount);
        EditText customerNumber = findViewById(R.id.customerNumber);

        // The regex runs first and short-circuits, so parseInt only ever sees 1 to 9 digits and
        // cannot overflow (999,999,999 is below Integer.MAX_VALUE). For example "150" passes, "5"
        // is under 10, and "" or "12a" fail the pattern.
        if(!rechargeAmount.getText().toString().matches("\\d{1,9}") || Integer.parseInt(rechargeAmount.getText().toString())<10)
        {
            rechargeAmount.setError("Enter a valid Amount");
            rechargeAmount.requestFocus();
        }
        else if(customerNumber.getText().toString().length()<10)
        {
            customerNumber.setError("Check Phone Number");
            customerNumber.requestFocus();
        }
        else
        {
            rechargeData.customerNumber = customerNumber.getText().toString();
            rechargeData.rechargeAmount = rechargeAmount.getText().toString();
            is_valid = true;
        }

        return is_valid;
    }

    /**
     * A single generic dialog shown whenever either task returns null, whether from a bad status,
     * a timeout or any exception.
     */
    void showErrorDialogBox()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
     * Expects a JSON array of objects that each carry "Text" and "ID", and turns each one into a
     * ProviderModel with the text first and the id second.
     */
    void populateOperatorSpinner(String operatorList)
    {
        List<ProviderModel> providerList = new ArrayList<>();
        try {
            JSONArray operatorsArray = new JSONArray(operatorList);
            for(int i=0;i<operatorsArray.length();i++)
            {
                JSONObject operator = operatorsArray.getJSONObject(i);
                providerList.add(new ProviderModel(operator.getString("Text"),operator.getString("ID")));
            }
        } catch (JSONException e) {
            // On a parse error the exception message is shown and the method returns, leaving the
            // spinner adapter and the recharge button as they were.
            Toast.makeText(this,e.getMessage(),Toast.LENGTH_SHORT).show();
            return;
        }
        Spinner spinner = findViewById(R.id.operator_spinner);
        ProviderCustomAdapter adapter = new ProviderCustomAdapter(this,providerList);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ProviderModel data = (ProviderModel)parent.getItemAtPosition(position);
                // The selected operator's id goes straight into the shared request state, so the
                // last selection is the one that gets sent.
                rechargeData.providerId = data.getProvider_id();

                // Only for provider ids "7", "10", "6", "5" and "8" is the Topup/Special choice
                // shown, with STV read from its current selection; every other provider hides it
                // and forces STV to "0".
                if(rechargeData.providerId.equals("7") || rechargeData.providerId.equals("10") || rechargeData.providerId.equals("6") || rechargeData.providerId.equals("5") || rechargeData.providerId.equals("8"))
                {
                    TextView rechargeTypeLabel=findViewById(R.id.rechargeTypeLabel);
                    Spinner recharge_type_spinner=findViewById(R.id.recharge_type_spinner);
                    rechargeTypeLabel.setVisibility(View.VISIBLE);
                    recharge_type_spinner.setVisibility(View.VISIBLE);
                    String operator=(String)recharge_type_spinner.getSelectedItem();
                    if(operator.equals("Topup"))
                    {
                        rechargeData.STV="0";
                    }
                    else if(operator.equals("Special"))
                    {
                        rechargeData.STV="1";
                    }
                }
                else{
                    TextView rechargeTypeLabel=findViewById(R.id.rechargeTypeLabel);
                    Spinner recharge_type_spinner=findViewById(R.id.recharge_type_spinner);
                    rechargeTypeLabel.setVisibility(View.GONE);
                    recharge_type_spinner.setVisibility(View.GONE);
                    rechargeData.STV="0";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Button rechargeButton = findViewById(R.id.btn_recharge);
        // The recharge button is enabled only here, after an operator list has been parsed and
        // attached.
        rechargeButton.setEnabled(true);
    }

    /**
     * Posts RequestToken, ProviderFor and UserId as JSON and returns the response body, or null on
     * any failure.
     */
    private class FetchOperators extends AsyncTask<RechargeData,Void,String>
    {
        /**
         * Created together with the task on the UI thread, then shown in onPreExecute and
         * dismissed in onPostExecute.
         */
        ProgressDialog pd = new ProgressDialog(MobileRechargeActivity.this);

        @Override
        protected void onPreExecute() {
            pd.setIndeterminate(true);
            pd.setMessage("Loading operators.\nPlease wait");
            pd.setCanceledOnTouchOutside(false);
            // Not cancelable, so the dialog stays until onPostExecute dismisses it; together with
            // onBackPressed, this keeps the user on the screen until the task finishes.
            pd.setCancelable(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(RechargeData... data) {
            String response = "";
            URL url;
            try {
                url = new URL("https://recharge-api.example/API/Recharges/GetProviders");
            } catch (Exception e) {
                return null;
            }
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
                details.put("RequestToken",data[0].requestToken);
                details.put("ProviderFor",data[0].providerFor);
                details.put("UserId",data[0].userId);

                // The JSON body is encoded as UTF-8 and written out; getResponseCode below is what
                // sends the request and waits for the reply.
                byte[] outputBytes = details.toString().getBytes("UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(outputBytes);

                // Only HTTP 200 yields a body; any other status returns null, which onPostExecute
                // turns into the connection error dialog.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line=null;
                    while((line = br.readLine()) != null) {
                        // readLine drops the line breaks, so a multi-line body is joined into one
                        // string; whitespace between JSON tokens is not needed for parsing.
                        response += line;
                    }
                    conn.disconnect();
                }
                else
                {
                    conn.disconnect();
                    return null;
                }
            }catch (Exception ex)
            {
                // Any I/O or JSON exception is reported the same way as a non-200 status.
                return null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the UI thread: it dismisses the dialog, clears the busy flag, and then
            // either reports an error or fills the spinner.
            pd.dismiss();
            is_network_working = false;
            if(response == null)
                showErrorDialogBox();
            else
                populateOperatorSpinner(response);
        }
    }


    /**
     * Posts the full recharge payload and hands the raw reply to inferRechargeRequestStatus.
     */
    class SendRechargeRequest extends AsyncTask<RechargeData,Void,String>
    {
        ProgressDialog pd = new ProgressDialog(MobileRechargeActivity.this);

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
        protected String doInBackground(RechargeData... data) {
            // JSONObject.put with a null value leaves the key out, so any RechargeData field still
            // null at this point is simply not sent.
            JSONObject details = new JSONObject();
            String response = null;
            try {
                details.put("CustomerNumber",data[0].customerNumber);
                details.put("RecharegeAmount",data[0].rechargeAmount);
                details.put("ProviderId",data[0].providerId);
                details.put("RechargeFor",data[0].rechargeFor);
                details.put("STV",data[0].STV);
                details.put("UserID",data[0].userId);
                details.put("AccountNumber",data[0].accountNumber);
                details.put("RequestToken",data[0].requestToken);
                details.put("Coopan",data[0].coopanCode);
                // response becomes "" only after the payload is built; if a put throws, the catch
                // returns the still-null response, and the user sees the connection error dialog.
                response = "";
            } catch (JSONException e) {
                return response;
            }
            URL url;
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

                byte[] outputBytes = details.toString().getBytes("UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(outputBytes);
                // As in FetchOperators, a status other than 200 or any exception gives null rather
                // than a partial body.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line=null;
                    while((line = br.readLine()) != null) {
                        response += line;
                    }
                    conn.disconnect();
                }
                else
                {
                    conn.disconnect();
                    return null;
                }
            }catch(Exception ex)
            {
                return null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String responseString) {
            pd.dismiss();
            // Clearing the flag before the result dialogs appear lets back navigation work again
            // while they are open.
            is_network_working = false;
            if(responseString == null)
                showErrorDialogBox();
            else
                inferRechargeRequestStatus(responseString);

        }
    }

    void inferRechargeRequestStatus(String responseString)
    {
        try {
            JSONObject response = new JSONObject(responseString);
            // getString turns a JSON null into the text "null", so a null Status also reaches this
            // branch, which shows the server's ErrorMessage.
            if(response.getString("Status").equals("null")) {

                new AlertDialog.Builder(this)
                        .setTitle("Recharge Failed")
                        .setMessage(response.getString("ErrorMessage"))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
            else if(response.getString("Status").equals("failure"))
            {

                new AlertDialog.Builder(this)
                        .setTitle("Recharge Failed")
                        .setMessage("There was a problem processing your request.\nMake sure all details are valid")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
            else
            {

                handleRechargeSuccess(response.getString("TxnId"));
            }
        } catch (JSONException e) {
            // Malformed JSON, or a reply missing Status, ErrorMessage or TxnId, ends here with no
            // dialog.
            Toast.makeText(this,"Please contact Customer Care.",Toast.LENGTH_LONG).show();
        }
    }

    void handleRechargeSuccess(String TxnId)
    {
        // The inputs are cleared only after a successful recharge, so a failed attempt keeps what
        // the user typed for a retry.
        EditText rechargeAmount = findViewById(R.id.rechargeAmount);
        EditText customerNumber = findViewById(R.id.customerNumber);
        rechargeAmount.setText("");
        customerNumber.setText("");
        showSuccessRechargeDialog(TxnId);
    }

    void showSuccessRechargeDialog(String TxnId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The transaction id returned by the server is the whole message body of the success
        // dialog.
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
}
