/*
 * Covers the retailer history list and the stamp order screen, all under one login made before
 * each test. The history test first pays two gas bills through the gas screen so today has rows.
 * It then checks how success and failure rows are drawn, and that choosing yesterday as both dates
 * empties the list. The stamp tests check the price estimate and which option groups show as the
 * spinners change, then the field checks before an order goes to the portal as a support query.
 */
package com.belvirix.belvirix.RetailerScreens;

import static com.belvirix.belvirix.AppTestSupport.click;
import static com.belvirix.belvirix.AppTestSupport.idleUntil;
import static com.belvirix.belvirix.AppTestSupport.next;
import static com.belvirix.belvirix.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvirix.belvirix.AppTestSupport;
import com.belvirix.belvirix.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryStampTest {

    /**
     * Main screen of the session opened in logIn; every helper starts its screen from here.
     */
    private MainScreen main;

    @Before
    public void logIn() {
        AppTestSupport.startPortal();
        main = AppTestSupport.login("9222233334", "farid1234", MainScreen.class);
    }

    /**
     * Pays one gas bill from the main screen, first waiting for the pay button, which becomes
     * enabled once the screen's operators have loaded. ShadowDialog.reset drops earlier dialogs so
     * dialogText reads this payment's result; the result itself is not checked here.
     */
    private void gasBill(String amount) {
        click(main, R.id.btn_gas_bill);
        GasRechargeActivity gas = next(main, GasRechargeActivity.class);
        idleUntil(() -> gas.findViewById(R.id.btn_recharge).isEnabled());
        type(gas, R.id.customerNumber, "77001122");
        type(gas, R.id.rechargeAmount, amount);
        ShadowDialog.reset();
        click(gas, R.id.btn_recharge);
        AppTestSupport.dialogText();
    }

    /**
     * The list's adapter is set only once the history reply arrives, so the helper idles until it
     * is non-null before returning it.
     */
    private ListAdapter historyRows(RetailerHistory history) {
        idleUntil(() -> ((ListView) history.findViewById(R.id.history_list)).getAdapter() != null);
        return ((ListView) history.findViewById(R.id.history_list)).getAdapter();
    }

    /**
     * Opens the picker from the given button, sets the day and confirms with the positive button
     * as a user would. Idling the main looper afterwards lets the work posted by the new date run.
     */
    private void pickDate(RetailerHistory history, int button, Calendar day) {
        click(history, button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void historyListsTodaysRechargesAndFollowsTheChosenDates() {
        // The two payments give two rows for today; the checks below expect row 1 to show a
        // failure and row 0 a success with a profit.
        gasBill("100");
        gasBill("1000");
        click(main, R.id.profileTab);
        click(main, R.id.btn_history);
        RetailerHistory history = next(main, RetailerHistory.class);
        ListAdapter rows = historyRows(history);
        assertEquals(2, rows.getCount());
        assertEquals(View.GONE, history.findViewById(R.id.blankHistoryPrompt).getVisibility());

        ListView list = (ListView) history.findViewById(R.id.history_list);
        // Row 0 is drawn into the failed row's view, passed back as convertView. The adapter must
        // therefore fully rebind a recycled view: restore the status colour and show the profit
        // the failure row hid.
        View failed = rows.getView(1, null, list);
        TextView failedStatus = (TextView) failed.findViewById(R.id.report_status);
        assertEquals("Status : Failure", failedStatus.getText().toString());
        assertEquals(Color.parseColor("#f44336"), failedStatus.getCurrentTextColor());
        assertEquals(View.GONE, failed.findViewById(R.id.report_profit).getVisibility());

        View success = rows.getView(0, failed, list);
        TextView successStatus = (TextView) success.findViewById(R.id.report_status);
        assertEquals(Color.parseColor("#009688"), successStatus.getCurrentTextColor());
        TextView profit = (TextView) success.findViewById(R.id.report_profit);
        assertEquals(View.VISIBLE, profit.getVisibility());
        assertEquals("Profit : 2.00", profit.getText().toString());

        // Yesterday as both start and end is a one-day range before the payments, so the list must
        // empty. idleUntil re-reads the adapter each time because the reload may install a new
        // one.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(history, R.id.startDateButton, yesterday);
        pickDate(history, R.id.endDateButton, yesterday);
        idleUntil(() -> historyRows(history).getCount() == 0);
    }

    @Test
    public void stampEstimatesFollowTypeAndQuality() {
        click(main, R.id.btn_stamp_order);
        StampSaleActivity stamp = next(main, StampSaleActivity.class);
        Spinner type = (Spinner) stamp.findViewById(R.id.stamp_type_spinner);
        Spinner quality = (Spinner) stamp.findViewById(R.id.stamp_quality_spinner);
        TextView estimate = (TextView) stamp.findViewById(R.id.txt_price_estimate);
        // Each entry is {type index, quality index, expected estimate}; for example
        // {"0","1","300"} means type 0 with quality 1 must show "Estimate price ₹ 300". The main
        // looper is idled after each pair so the selection listeners update the estimate before it
        // is read.
        String[][] choices = {{"1", "0", "350"}, {"2", "0", "560"}, {"0", "0", "250"}, {"0", "1", "300"}, {"0", "2", "350"}};
        for (String[] choice : choices) {
            quality.setSelection(Integer.parseInt(choice[1]));
            type.setSelection(Integer.parseInt(choice[0]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Estimate price ₹ " + choice[2], estimate.getText().toString());
        }
        // Type 1 hides the quality group and shows the shape group; type 2 then hides the shape
        // group as well.
        type.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, stamp.findViewById(R.id.stamp_quality_wrapper).getVisibility());
        assertEquals(View.VISIBLE, stamp.findViewById(R.id.stamp_shape_wrapper).getVisibility());
        type.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, stamp.findViewById(R.id.stamp_shape_wrapper).getVisibility());
    }

    @Test
    public void stampOrderIsSentAsASupportQuery() throws Exception {
        click(main, R.id.btn_stamp_order);
        StampSaleActivity stamp = next(main, StampSaleActivity.class);
        // A details text this short is refused with "Check details", and nothing is sent.
        type(stamp, R.id.stamp_details, "Farid");
        click(stamp, R.id.btn_place_order);
        assertEquals("Check details", String.valueOf(((EditText) stamp.findViewById(R.id.stamp_details)).getError()));

        // With the details accepted, a short address gives the next error on its own field.
        type(stamp, R.id.stamp_details, "Farid Mart, Chennai 600001");
        type(stamp, R.id.stamp_delivery_address, "Short st");
        click(stamp, R.id.btn_place_order);
        assertEquals("Address to short", String.valueOf(((EditText) stamp.findViewById(R.id.stamp_delivery_address)).getError()));

        type(stamp, R.id.stamp_delivery_address, "12 Market Road, Chennai");
        type(stamp, R.id.delivery_days, "3");
        // Ticks the shape box; the order text below expects "Box" among its lines.
        click(stamp, R.id.box_stamp_shape);
        click(stamp, R.id.btn_place_order);
        idleUntil(stamp::isFinishing);
        assertEquals("Great we have your order...We'll call you soon", ShadowToast.getTextOfLatestToast());

        List<JSONObject> queries = PortalServer.queries();
        // The order's text joins the chosen options, address, details, delivery days and estimate
        // with newlines, in that order. The spinners were left at type 0 and quality 0, which the
        // estimate table above prices at 250.
        JSONObject order = queries.get(queries.size() - 1);
        assertEquals("Rubber\nBox\nClassic\n12 Market Road, Chennai\nFarid Mart, Chennai 600001\n3\nEstimate Show : ₹ 250",
                order.getString("Query"));
        assertEquals("106", order.getString("Id"));
        assertEquals("9222233334", order.getString("Mobile"));
    }
}
