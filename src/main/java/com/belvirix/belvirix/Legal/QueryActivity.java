/*
 * Takes a typed support query and posts it as JSON from a background AsyncTask while a modal
 * progress dialog shows. The retailer's id, name, e-mail, mobile and token come from the static
 * MainScreen.retailerData, so MainScreen must fill it before this screen opens. The task returns
 * null for any failure, which keeps the screen open for another try. Any non-null body counts as
 * success and closes the screen; its content is never inspected.
 */
package com.belvirix.belvirix.Legal;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belvirix.belvirix.R;
import com.belvirix.belvirix.RetailerScreens.MainScreen;
import com.belvirix.belvirix.UtilityData.RetailerData;
import com.belvirix.belvirix.UtilityData.ServerURL;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.anwarshahriar.calligrapher.Calligrapher;

import org.json.JSONObject;

/**
 * Sends the retailer's query to the portal's SubmitQuery, with the keys StampSaleActivity sends.
 */
public class QueryActivity extends AppCompatActivity {

    /**
     * Used for both the connect and read timeouts, in milliseconds, so each is 90 seconds.
     */
    static final int CONNECTION_TIMEOUT_MAX = 90000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Send a Query");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        new Calligrapher(this).setFont(this, "fonts/roboto_light.ttf", true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow finishes this activity and returns to whatever screen opened it.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //android:onClick method
    public void submitQuery(View view) {
        EditText query = findViewById(R.id.query_text);
        // Text made only of whitespace counts as empty; for example, three spaces trim to length
        // 0. The text that is sent is untrimmed.
        if (query.getText().toString().trim().length() == 0) {
            query.setError("Cannot be empty");
            query.requestFocus();
        } else {
            new SendQueryAsync().execute(query.getText().toString());
        }
    }

    class SendQueryAsync extends AsyncTask<String, Void, String> {
        /**
         * Built along with each task object, so every submit gets its own dialog tied to this
         * activity.
         */
        ProgressDialog pd = new ProgressDialog(QueryActivity.this);

        @Override
        protected void onPreExecute() {
            pd.setIndeterminate(true);
            // Touches outside the dialog do not close it; only onPostExecute dismisses it.
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Sending your query. Please wait");
            pd.show();
        }

        @Override
        protected String doInBackground(String... query) {
            // Read on the background thread. If retailerData is null, the first getter throws
            // inside the try, and the result is null, the same as a network failure.
            RetailerData retailer = MainScreen.retailerData;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(ServerURL.SUBMIT_QUERY_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Connection", "close");
                conn.setConnectTimeout(CONNECTION_TIMEOUT_MAX);
                conn.setReadTimeout(CONNECTION_TIMEOUT_MAX);
                // IsAnswred is sent as the string "false", not as a JSON boolean.
                JSONObject data = new JSONObject();
                data.put("Id", retailer.getUserId());
                data.put("Query", query[0]);
                data.put("QueryFor", "Support");
                data.put("UserName", retailer.getUsername());
                data.put("Email", retailer.getEmailId());
                data.put("Mobile", retailer.getMobileNumber());
                data.put("IsAnswred", "false");
                data.put("RequestToken", retailer.getRequestToken());
                // getOutputStream opens the connection and sends the headers, so every request
                // property must be set before this line.
                OutputStream os = conn.getOutputStream();
                os.write(data.toString().getBytes("UTF-8"));
                // Any status other than 200 is reported as failure without the body being read.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    return null;
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                String response = "";
                // Lines are joined with no separator, so a body spread over several lines arrives
                // as one string.
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                conn.disconnect();
                return response;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // Dismissed before either outcome, so the dialog never outlives the request.
            pd.dismiss();
            if (response == null) {
                Toast.makeText(QueryActivity.this, "Please try again", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(QueryActivity.this, "Thank you, we have your query. We'll get back to you soon", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
