/*
 * Collects a stamp order (type, shape, quality, details, delivery address and days) and submits it
 * as a text query to the support endpoint. The two spinners and the shape radio buttons all write
 * into one shared StampDetails object and recompute its price estimate, which is shown in a label.
 * The chosen type decides which of the shape and quality sections are visible and which choices
 * still count. sendStampOrderDetails validates the text fields, copies them in, joins everything
 * into one multiline message and posts it on a worker thread through SendStampDetailsAsync, which
 * closes the screen on success.
 */
package com.belvirix.belvirix.RetailerScreens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvirix.belvirix.R;
import com.belvirix.belvirix.UtilityData.StampDetails;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StampSaleActivity extends AppCompatActivity {

    /**
     * Holds the current order; every selection handler updates it, and sendStampOrderDetails reads
     * it all back when building the message.
     */
    StampDetails stampDetails = new StampDetails();

    /**
     * Taken from the intent extras in onCreate and sent with the order; nothing here checks that
     * the extras were present.
     */
    String UserId;
    String RequestToken;
    String UserName;
    String Mobile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp_sale);
       // Pan mode moves the window up rather than resizing it when the keyboard opens, keeping the
       // focused field in view.
       getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Intent i = getIntent();
        UserId=i.getStringExtra("UserId");
        // The token extra is keyed "RequestToken" here, with a capital R.
        RequestToken=i.getStringExtra("RequestToken");
        UserName=i.getStringExtra("UserName");
        Mobile=i.getStringExtra("Mobile");
        initializeToolbar();
        initializeStampTypeSpinner();
        initializeStampQualitySpinner();
        // The delivery-days field starts with whatever value StampDetails holds by default.
        EditText delivery_days = findViewById(R.id.delivery_days);
        delivery_days.setText(stampDetails.getDelivery());
    }


    void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Stamp Sale");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                this.finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

 /**
  * The spinner reports its first item as selected once it is laid out, so setStampType runs for
  * Rubber without any user input.
  */
 void initializeStampTypeSpinner()
    {
        Spinner stamp_type_spinner = findViewById(R.id.stamp_type_spinner);
        stamp_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getItemAtPosition(position);
                setStampType(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        List<String> stampType = new ArrayList<>();
        stampType.add("Rubber");
        stampType.add("Trodat");
        stampType.add("Dater");
        ArrayAdapter<String> stampTypeAdapter = new ArrayAdapter<>(StampSaleActivity.this, android.R.layout.simple_spinner_dropdown_item, stampType);
        stampTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stamp_type_spinner.setAdapter(stampTypeAdapter);
    }

    /**
     * Quality decides the Rubber price; the list holds exactly the three names that
     * setStampQuality prices.
     */
    void initializeStampQualitySpinner()
    {
        Spinner stamp_quality_spinner = findViewById(R.id.stamp_quality_spinner);
        stamp_quality_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setStampQuality((String)parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        List<String> stampType = new ArrayList<>();
        stampType.add("Classic");
        stampType.add("Gold");
        stampType.add("Diamond");
        ArrayAdapter<String> stampTypeAdapter = new ArrayAdapter<>(StampSaleActivity.this, android.R.layout.simple_spinner_dropdown_item, stampType);
        stampTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stamp_quality_spinner.setAdapter(stampTypeAdapter);
    }


    /**
     * Picks the visible sections and the estimate by type. Trodat shows shapes, hides quality and
     * fixes 350; Dater hides both, clears shape and quality and fixes 560. Any other type (Rubber)
     * shows both and prices by the quality spinner's current item: Classic 250, Gold 300, Diamond
     * 350.
     */
    void setStampType(String type) {
        stampDetails.setType(type);
        LinearLayout stamp_quality_wrapper = findViewById(R.id.stamp_quality_wrapper);
        LinearLayout stamp_shape_wrapper = findViewById(R.id.stamp_shape_wrapper);
        TextView txt_price_estimate = findViewById(R.id.txt_price_estimate);
        if (stampDetails.getType().equals("Trodat")) {
            stamp_shape_wrapper.setVisibility(View.VISIBLE);
            stamp_quality_wrapper.setVisibility(View.GONE);
            stampDetails.setEstimate("350");
            // Clearing quality after setting 350 keeps that estimate, because setStampQuality
            // changes the estimate only for a known quality name.
            setStampQuality("");
            RadioGroup radioGroup = findViewById(R.id.shapeGroup);
            // Reapplies the checked radio button, so switching back from Dater restores the shape
            // it cleared; with no button checked, the shape keeps its previous value.
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.circle_stamp_shape:
                    setStampShape("Circle");
                    break;
                case R.id.box_stamp_shape:
                    setStampShape("Box");
                    break;
                default:
                    break;
            }
        } else if (stampDetails.getType().equals("Dater")) {
            stamp_quality_wrapper.setVisibility(View.GONE);
            stampDetails.setEstimate("560");
            setStampQuality("");
            setStampShape("");
            stamp_shape_wrapper.setVisibility(View.GONE);
        } else {
            stamp_quality_wrapper.setVisibility(View.VISIBLE);

            stamp_shape_wrapper.setVisibility(View.VISIBLE);
            RadioGroup radioGroup = findViewById(R.id.shapeGroup);
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.circle_stamp_shape:
                    setStampShape("Circle");
                    break;
                case R.id.box_stamp_shape:
                    setStampShape("Box");
                    break;
                default:
                    break;
            }
            // Reads the quality spinner directly because switching from Trodat or Dater had
            // cleared the stored quality.
            Spinner spinner_quality = findViewById(R.id.stamp_quality_spinner);
            String quality = (String) spinner_quality.getSelectedItem();
            setStampQuality(quality);
            if (quality.equals("Classic")) {
                stampDetails.setEstimate("250");
            } else if (quality.equals("Gold")) {
                stampDetails.setEstimate("300");
            } else if (quality.equals("Diamond")) {
                stampDetails.setEstimate("350");
            }

        }
        txt_price_estimate.setText("Estimate price ₹ " + stampDetails.getEstimate());
    }

    /**
     * Called by the quality spinner and by setStampType. Picking Gold sets the estimate to 300 and
     * the label reads "Estimate price ₹ 300"; the empty string matches no branch and only redraws
     * the label with the existing estimate.
     */
    void setStampQuality(String quality) {
        stampDetails.setQuality(quality);
        TextView txt_price_estimate = findViewById(R.id.txt_price_estimate);

        if (quality.equals("Classic")) {
            stampDetails.setEstimate("250");
        } else if (quality.equals("Gold")) {
            stampDetails.setEstimate("300");
        } else if (quality.equals("Diamond")) {
            stampDetails.setEstimate("350");
        }
        txt_price_estimate.setText("Estimate price ₹ " + stampDetails.getEstimate());
    }

    /**
     * Any clicked button other than the circle one is taken as Box.
     */
    public void setStampShape(View view)
    {
        RadioButton btn= (RadioButton) view;
        if(btn.getId()==R.id.circle_stamp_shape)
        {
            setStampShape("Circle");
        }
        else
        {
            setStampShape("Box");
        }
    }

    void setStampShape(String shape) {
        stampDetails.setShape(shape);
    }

    /**
     * Nothing is sent unless validation passes; the stored text fields are overwritten from the
     * inputs just before sending, so edits made after an earlier failed attempt are included.
     */
    public void sendStampOrderDetails(View view) {
        if (areValidStampDetailsInput())
        {
            EditText stamp_details = findViewById(R.id.stamp_details);
            EditText stamp_delivery_address = findViewById(R.id.stamp_delivery_address);
            EditText delivery_days = findViewById(R.id.delivery_days);
            stampDetails.setDetails(stamp_details.getText().toString());
            stampDetails.setAddress(stamp_delivery_address.getText().toString());
            stampDetails.setDelivery(delivery_days.getText().toString());
            // One value per line in a fixed order, ending with the estimate; an empty shape or
            // quality still takes its own line, so a Dater order has empty second and third lines.
            String details=stampDetails.getType() + "\n"
                    + stampDetails.getShape() + "\n"
                    + stampDetails.getQuality() + "\n"
                    + stampDetails. getAddress()+ "\n"
                    + stampDetails.getDetails()+"\n"
                    +stampDetails.getDelivery() +"\n"
                    + "Estimate Show : ₹ "+ stampDetails.getEstimate();
            new SendStampDetailsAsync().execute(details);
        }
    }


    /**
     * Checks fields top to bottom and stops at the first failure, so only that field gets the
     * error and the focus. Details and address need at least ten characters after trimming;
     * delivery days only needs to be non-empty.
     */
    boolean areValidStampDetailsInput()
    {
        boolean result=true;
        EditText stamp_details = findViewById(R.id.stamp_details);
        EditText stamp_delivery_address = findViewById(R.id.stamp_delivery_address);
        EditText delivery_days = findViewById(R.id.delivery_days);
        if(stamp_details.getText().toString().trim().length()<10)
        {
            stamp_details.setError("Check details");
            stamp_details.requestFocus();
            result=false;
        }
        else  if(stamp_delivery_address.getText().toString().trim().length()<10)
        {
            stamp_delivery_address.setError("Address to short");
            stamp_delivery_address.requestFocus();
            result=false;
        }
        else if ( delivery_days.getText().toString().trim().length()==0)
        {
            delivery_days.setError("Cannot be empty");
            delivery_days.requestFocus();
            result=false;
        }
        return result;
    }


    /**
     * A new instance is needed for each submit; the dialog cannot be cancelled, so the user waits
     * until the request finishes or times out.
     */
    class SendStampDetailsAsync extends AsyncTask<String,Void,String>
    {
        ProgressDialog pd=new ProgressDialog(StampSaleActivity.this);
        @Override
        protected void onPreExecute()
        {
            pd.setIndeterminate(true);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.setMessage("Please wait while we place your order");
            pd.show();
        }

        @Override
        protected String doInBackground(String... details)
        {
            try
            {
                String response="";
                // The order is sent as a support query of type "Other" with the joined message as
                // its text; Email is sent empty and IsAnswred as the string "false".
                URL url=new URL("https://service.example/API/QuerySupport/SubmitQuery");
                HttpURLConnection conn=(HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type","application/json");
                conn.setRequestProperty("Connection","close");
                // Twenty seconds each for connecting and reading.
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                JSONObject data=new JSONObject();
                data.put("Id",UserId);
                data.put("Query",details[0]);
                data.put("QueryFor","Other");
                data.put("UserName",UserName);
                data.put("Email","");
                data.put("Mobile",Mobile);
                data.put("IsAnswred","false");
                data.put("RequestToken",RequestToken);
                byte[] outputBytes=data.toString().getBytes("UTF-8");
                OutputStream os=conn.getOutputStream();
                os.write(outputBytes);
                // Only status 200 counts as success; the body is read, but onPostExecute only
                // checks that it is non-null.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br =new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while((line=br.readLine())!=null)
                    {
                        response+=line;
                    }
                    conn.disconnect();
                    return response;
                }
                else
                {
                    conn.disconnect();
                    return null;
                }
            }
            catch (Exception e)
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response)
        {
            // On failure the form stays filled so the user can retry; on success the screen
            // closes.
            pd.dismiss();
            if(response==null)
                Toast.makeText(StampSaleActivity.this,"Please try again",Toast.LENGTH_LONG).show();
            else
            {
                Toast.makeText(StampSaleActivity.this,"Great we have your order...We'll call you soon",Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
