/*
 * Shows a retailer's recharge and transaction history for a chosen date range, fetched from a web
 * service. onCreate reads the user id and request token from the launching intent, sets both ends
 * of the range to today and starts a fetch. The two date pickers rewrite the shared date fields,
 * and choosing an end date starts a new fetch. GetHistoryAsync posts the current range and
 * credentials on a worker thread and passes the raw reply to setHistoryView, which parses it into
 * HistoryModel rows for the list, or an error dialog is shown when nothing usable came back.
 */
package com.belvirix.belvirix.RetailerScreens;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvirix.belvirix.AuthActivity;
import com.belvirix.belvirix.R;
import com.belvirix.belvirix.UtilityData.HistoryModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.anwarshahriar.calligrapher.Calligrapher;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetailerHistory extends AppCompatActivity {

    /**
     * Start of the range as last picked, with the month zero-based as Calendar and DatePicker give
     * it.
     */
    int s_year,s_month,s_day;
    /**
     * End of the range, using the same zero-based month convention as the start fields.
     */
    int e_year,e_month,e_day;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; they only need to differ from
     * each other.
     */
    int START_DATE_ID=0;
    int END_DATE_ID=1;
    /**
     * Filled from the intent extras and sent with every history request.
     */
    String userId;
    String requestToken;
    /**
     * The range as sent to the server, formatted dd-MM-yyyy with zero padding, kept in step with
     * the int fields by onCreate and the two listeners.
     */
    String startDate;
    String endDate;
    /**
     * Milliseconds, used for both the connect and the read timeout, so each phase of a request can
     * wait up to 90 seconds.
     */
    static final int CONNECTION_TIMEOUT_MAX=90000;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retailer_history);
        initializeToolbar();
        initializeHistoryViewTypeSpinner();
        setCustomGlobalFont();
        initializeRequestData();
        // initializeRequestData finishes the activity when credentials are missing; returning here
        // keeps the fetch from starting without them.
        if(isFinishing()) return;
        // Both ends start at today, so the first fetch covers a single day.
        final Calendar cal=Calendar.getInstance();
        e_year=cal.get(Calendar.YEAR); e_month=cal.get(Calendar.MONTH); e_day=cal.get(Calendar.DAY_OF_MONTH);
        s_year=cal.get(Calendar.YEAR); s_month=cal.get(Calendar.MONTH); s_day=cal.get(Calendar.DAY_OF_MONTH);
        // Pads day and month to two digits, and the month gets +1 because it is stored zero-based:
        // day 5 and month index 2 become "05-03-" followed by the four-digit year.
        String temp=""+e_day;
        if(temp.length()<2)
        {
            temp="0"+e_day;
            endDate=temp+"-";
        }
        else
            endDate=e_day+"-";
        temp=""+(e_month+1);
        if(temp.length()<2)
        {
            temp="0"+(e_month+1);
            endDate+=temp+"-";
        }
        else
            endDate+=(e_month+1)+"-";
        endDate+=e_year;
        // Same padding for the start string; it equals endDate here because both ends are today.
        temp=""+s_day;
        if(temp.length()<2)
        {
            temp="0"+s_day;
            startDate=temp+"-";
        }
        else
            startDate=s_day+"-";
        temp=""+(s_month+1);
        if(temp.length()<2)
        {
            temp="0"+(s_month+1);
            startDate+=temp+"-";
        }
        else
             startDate+=(s_month+1)+"-";
        startDate+=s_year;
       // Button labels show unpadded d/m/yyyy, unlike the padded strings sent to the server.
       initializeDateButtons();
        new GetHistoryAsync().execute();
    }

    private void initializeDateButtons()
    {
        Button start= findViewById(R.id.startDateButton);
        start.setText("From\n"+s_day+"/"+(s_month+1)+"/"+s_year);
        Button end=findViewById(R.id.endDateButton);
        end.setText("Upto\n"+e_day+"/"+(e_month+1)+"/"+e_year);
    }

    /**
     * When either extra is missing, it opens AuthActivity and calls finish(), but the assignments
     * below still run and leave null fields, which is why onCreate checks isFinishing() before
     * fetching. The token key here is "requestToken" with a lowercase r.
     */
    private void initializeRequestData()
    {
        Intent i=getIntent();
        if( i.getStringExtra("UserId")==null || i.getStringExtra("requestToken")==null)
        {
            Toast.makeText(this,"Internal error. Try again",Toast.LENGTH_SHORT).show();
            Intent login=new Intent(this,AuthActivity.class);
            startActivity(login);
            finish();
        }
        userId=i.getStringExtra("UserId");
        requestToken=i.getStringExtra("requestToken");
    }



    private void initializeToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("History");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * The toolbar's up arrow closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                this.finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void setCustomGlobalFont()
    {
        Calligrapher calligrapher=new Calligrapher(this);
        calligrapher.setFont(this,"fonts/roboto_light.ttf",true);

    }


    /**
     * Fills the view-type spinner with three report names; its selection callbacks are empty, so
     * every fetch and parse uses the combined report whatever is chosen.
     */
    private void initializeHistoryViewTypeSpinner()
    {
        Spinner spinner=findViewById(R.id.historyViewType);
        List<String> historyType=new ArrayList<>();
        historyType.add("Combined Report");
        historyType.add("Recharges");
        historyType.add("Transactions");
        ArrayAdapter<String> history_type_adapter =new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,historyType);
        spinner.setAdapter(history_type_adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }


  /**
   * showDialog builds a dialog through onCreateDialog only on first use of an id and reuses it
   * later, so a picker reopens on the date last chosen in it.
   */
  public void setStartDate(View view)
    {
        showDialog(START_DATE_ID);
    }

    public void setEndDate(View view)
    {
        showDialog(END_DATE_ID);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Any id other than the two date ids yields no dialog.
        return id==START_DATE_ID ? new DatePickerDialog(this,startDateListener,s_year,s_month,s_day) :
                id==END_DATE_ID ? new DatePickerDialog(this,endDateListener,e_year,e_month,e_day) :
                        null;
    }


    /**
     * Updates the start fields, the button label and startDate but starts no fetch; the new start
     * is sent with the next request, which the end-date picker triggers.
     */
    private DatePickerDialog.OnDateSetListener startDateListener=new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            s_year=year;  s_month=month; s_day=dayOfMonth;
            Button b=findViewById(R.id.startDateButton);
            b.setText("From\n"+s_day+"/"+(s_month+1)+"/"+s_year);
            String temp=""+s_day;
            if(temp.length()<2)
            {
                temp="0"+s_day;
                startDate=temp+"-";
            }
            else
                startDate=s_day+"-";
            temp=""+(s_month+1);
            if(temp.length()<2)
            {
                temp="0"+(s_month+1);
                startDate+=temp+"-";
            }
            else
                startDate+=(s_month+1)+"-";
            startDate+=s_year;

        }
    };


    /**
     * Same update for the end of the range, then a refetch with both current dates; each pick
     * starts a new GetHistoryAsync with its own progress dialog.
     */
    private DatePickerDialog.OnDateSetListener endDateListener=new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            e_year=year;  e_month=month; e_day=dayOfMonth;
            Button b=findViewById(R.id.endDateButton);
            b.setText("Upto\n"+e_day+"/"+(e_month+1)+"/"+e_year);
            String temp=""+e_day;
            if(temp.length()<2)
            {
                temp="0"+e_day;
                endDate=temp+"-";
            }
            else
                endDate=e_day+"-";
            temp=""+(e_month+1);
            if(temp.length()<2)
            {
                temp="0"+(e_month+1);
                endDate+=temp+"-";
            }
            else
                endDate+=(e_month+1)+"-";
            endDate+=e_year;

            new GetHistoryAsync().execute();
        }
    };


     /**
      * Shown for every failed fetch, whether from URL, network, timeout or a non-200 status; OK
      * only dismisses it.
      */
     void showErrorDialogBox()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please check your internet connection and try again");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        AlertDialog dialog=builder.create();
        dialog.show();
    }

     /**
      * Expects a JSON object whose "CombineReport" value is itself JSON array text, read through
      * getString and parsed again. Every element must carry all seven keys; a missing key or
      * malformed text anywhere lands in the catch, which shows a toast and leaves the list as it
      * was. An empty array gives an empty list and reveals the blank-history prompt.
      */
     void setHistoryView(String historyString)
    {
        List<HistoryModel> historyList=new ArrayList<>();
        try
        {
            JSONObject data=new JSONObject(historyString);
            JSONArray combined_history_array=new JSONArray(data.getString("CombineReport"));
            for(int i=0;i< combined_history_array.length();i++)
            {
                JSONObject history_item=combined_history_array.getJSONObject(i);
                HistoryModel history_model=new HistoryModel(history_item.getString("StatusMessage"),
                        history_item.getString("DateofRecharge"),
                        history_item.getString("RechargeAmount"),
                        history_item.getString("MobileNumber"),
                        history_item.getString("TxnId"),
                        history_item.getString("PayType"),
                        history_item.getString("Profit"));
                historyList.add(history_model);
            }
        }
        catch (Exception e)
        {
            Toast.makeText(this,"Unable to get History. Try again Later",Toast.LENGTH_SHORT).show();
            return;
        }
        ListView historyListView=findViewById(R.id.history_list);
        // A new adapter replaces the previous rows on every successful parse.
        HistoryCustomAdapter adapter =new HistoryCustomAdapter(this,historyList);
        historyListView.setAdapter(adapter);
        TextView prompt=findViewById(R.id.blankHistoryPrompt);
        prompt.setVisibility(historyList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * An AsyncTask runs only once, so every fetch creates a new instance, which also builds its
     * own progress dialog at construction.
     */
    class GetHistoryAsync extends AsyncTask<Void,Void,String>
    {
        ProgressDialog pd=new ProgressDialog(RetailerHistory.this);
         @Override
         protected void onPreExecute()
         {
             pd.setIndeterminate(true);
             pd.setMessage("Getting your history. Please wait");
             pd.setCanceledOnTouchOutside(false);
             pd.show();
         }

        @Override
        protected String doInBackground(Void... params)
        {
            URL url;
            try
            {
                // A URL construction failure returns null, which onPostExecute reports as a
                // connection error.
                url=new URL("https://service.example/API/History/GetHistory");
            }
            catch (Exception e)
            {
                return null;
            }
            try
            {
                HttpURLConnection conn=(HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type","application/json");
                conn.setRequestProperty("Connection","close");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setConnectTimeout(CONNECTION_TIMEOUT_MAX);
                conn.setReadTimeout(CONNECTION_TIMEOUT_MAX);
                // Request body: user id, both dd-MM-yyyy range strings and the token, sent as
                // UTF-8 JSON.
                JSONObject data=new JSONObject();
                data.put("UserId",userId);
                data.put("StartDate",startDate);
                data.put("EndDate",endDate);
                data.put("RequestToken",requestToken);
                byte[] outputBytes=data.toString().getBytes("UTF-8");
                OutputStream os=conn.getOutputStream();
                os.write(outputBytes);
                // getResponseCode sends the request and waits for the status; only 200 is read,
                // and any other code yields null.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br =new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    String temp="";
                    // readLine drops line breaks, so the returned body is all lines joined
                    // together; the JSON parser does not need them.
                    while((line=br.readLine())!=null)
                        temp=temp+line;
                    conn.disconnect();
                    return temp;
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

            // Runs on the UI thread, so it can dismiss the dialog and update views; null means no
            // body was obtained.
            pd.dismiss();
            if(response==null)
            {

                showErrorDialogBox();
            }
            else
            {
                setHistoryView(response);
            }
        }
    }
}
