/*
 * Runs each recharge and bill screen end to end against the portal: operator lists, amount and
 * number checks, a successful payment, a payment that is refused, and sessions that are refused or
 * missing. Screens are opened from a logged-in main screen and used only once the pay button is
 * enabled. Payments go through recharge(), which checks that the progress dialog survives back
 * before reading the result dialog. Most tests use one default login; the refused-payment test
 * uses another retailer, and the session tests build screens directly from hand-made intents.
 */
package com.belvirix.belvirix.RetailerScreens;

import static com.belvirix.belvirix.AppTestSupport.click;
import static com.belvirix.belvirix.AppTestSupport.dialogText;
import static com.belvirix.belvirix.AppTestSupport.idleUntil;
import static com.belvirix.belvirix.AppTestSupport.next;
import static com.belvirix.belvirix.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.belvirix.belvirix.AppTestSupport;
import com.belvirix.belvirix.AuthActivity;
import com.belvirix.belvirix.R;
import com.belvirix.belvirix.UtilityData.HistoryModel;
import com.belvirix.belvirix.UtilityData.ProviderModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    @Before
    public void startPortal() {
        AppTestSupport.startPortal();
    }

    /** Logs in, taps the Home button and waits for the screen's operators. */
    private <T extends Activity> T open(String phone, String password, int homeButton, Class<T> screen) {
        MainScreen main = AppTestSupport.login(phone, password, MainScreen.class);
        click(main, homeButton);
        T activity = next(main, screen);
        idleUntil(() -> activity.findViewById(R.id.btn_recharge).isEnabled());
        return activity;
    }

    /**
     * Default login used by every test that doesn't need a particular retailer.
     */
    private <T extends Activity> T open(int homeButton, Class<T> screen) {
        return open("9000012345", "dev123456", homeButton, screen);
    }

    /**
     * Every name ends in ';', so "Alpha Mobile;Beta Mobile;Gamma Mobile;" means exactly those
     * three operators, in spinner order.
     */
    private String operators(Activity activity) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.operator_spinner);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.append(((ProviderModel) spinner.getItemAtPosition(i)).getProvider_name()).append(';');
        }
        return names.toString();
    }

    /** Enters the number and amount, taps the button and returns the dialog's texts. */
    private String recharge(Activity activity, String number, String amount) {
        type(activity, R.id.customerNumber, number);
        type(activity, R.id.rechargeAmount, amount);
        // Resetting first makes getLatestDialog return this payment's progress dialog, not one
        // left from an earlier step.
        ShadowDialog.reset();
        activity.findViewById(R.id.btn_recharge).performClick();
        // back leaves the payment's progress dialog up, so the form can't send it twice
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.onBackPressed();
        assertTrue(progress.isShowing());
        return dialogText();
    }

    private String error(Activity activity, int id) {
        return String.valueOf(((EditText) activity.findViewById(id)).getError());
    }

    /** Enters an amount the screen refuses, and returns the amount's error. */
    private String amountError(Activity activity, String amount) {
        type(activity, R.id.rechargeAmount, amount);
        click(activity, R.id.btn_recharge);
        return error(activity, R.id.rechargeAmount);
    }

    /** Enters a valid amount with a number the screen refuses, and returns the number's error. */
    private String numberError(Activity activity, String number) {
        // "50" is an amount the screens accept, so the only error raised is the number's.
        type(activity, R.id.rechargeAmount, "50");
        type(activity, R.id.customerNumber, number);
        click(activity, R.id.btn_recharge);
        return error(activity, R.id.customerNumber);
    }

    /**
     * The dialog text is also the assertion message, so a failure shows what appeared. Success is
     * the given title followed by a line starting "TXN", and the number field is cleared.
     */
    private void assertSuccess(Activity activity, String title, String dialog) {
        assertTrue(dialog, dialog.startsWith(title + "\nTXN"));
        assertEquals("", ((EditText) activity.findViewById(R.id.customerNumber)).getText().toString());
    }

    @Test
    public void mobileRechargeOffersTopupForItsOperatorsAndRecharges() {
        MobileRechargeActivity mobile = open(R.id.btn_mobile_recharge, MobileRechargeActivity.class);
        assertEquals("Alpha Mobile;Beta Mobile;Gamma Mobile;", operators(mobile));
        assertEquals(View.VISIBLE, mobile.findViewById(R.id.recharge_type_spinner).getVisibility());

        ((Spinner) mobile.findViewById(R.id.operator_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, mobile.findViewById(R.id.recharge_type_spinner).getVisibility());

        assertSuccess(mobile, "Recharge Successful", recharge(mobile, "9000000001", "100"));
    }

    @Test
    public void mobileChecksItsFieldsAndReloadsForPostpaid() {
        MobileRechargeActivity mobile = open(R.id.btn_mobile_recharge, MobileRechargeActivity.class);
        // "9" is too small and "10000000000" too large, and both get the same error. "900000000"
        // is one digit short of the ten-digit numbers accepted elsewhere.
        assertEquals("Enter a valid Amount", amountError(mobile, "9"));
        assertEquals("Enter a valid Amount", amountError(mobile, "10000000000"));

        assertEquals("Check Phone Number", numberError(mobile, "900000000"));

        // Switching to postpaid reloads the operators, so the test waits for a postpaid name
        // before comparing the whole list.
        click(mobile, R.id.postpaid);
        idleUntil(() -> operators(mobile).contains("Postpaid"));
        assertEquals("Alpha Postpaid;Beta Postpaid;", operators(mobile));
        assertEquals(View.GONE, mobile.findViewById(R.id.rechargeTypeLabel).getVisibility());
    }

    @Test
    public void rechargeAboveTheBalanceFails() {
        // This retailer's payment of 100 is refused where the default retailer's succeeds. On
        // failure the number stays in the field, unlike on success.
        MobileRechargeActivity mobile = open("9988776655", "chitra123", R.id.btn_mobile_recharge, MobileRechargeActivity.class);
        String dialog = recharge(mobile, "9000000001", "100");
        assertTrue(dialog, dialog.startsWith("Recharge Failed\nThere was a problem processing your request."));
        assertEquals("9000000001", ((EditText) mobile.findViewById(R.id.customerNumber)).getText().toString());
    }

    @Test
    public void datacardRecharge() {
        DatacardRechargeActivity datacard = open(R.id.btn_datacard_recharge, DatacardRechargeActivity.class);
        assertEquals("Alpha Datacard;Beta Datacard;", operators(datacard));
        // Five digits are refused, while the six-digit number below is paid.
        assertEquals("Check Datacard Number", numberError(datacard, "12345"));
        assertSuccess(datacard, "Recharge Successful", recharge(datacard, "123456", "50"));
    }

    @Test
    public void dthRecharge() {
        DthRechargeActivity dth = open(R.id.btn_dth_recharge, DthRechargeActivity.class);
        assertEquals("Sky TV;Star Dish;Sun Direct TV;", operators(dth));
        assertEquals("Enter a valid Amount", amountError(dth, "99999999999"));
        assertSuccess(dth, "Recharge Successful", recharge(dth, "1100223344", "300"));
    }

    @Test
    public void landlineBillIsPaidOnItsAccountNumber() {
        LandlineReachargeActivity landline = open(R.id.btn_landline_bill, LandlineReachargeActivity.class);
        assertEquals("City Landline;Metro Telephone;", operators(landline));
        // Four digits are refused; the eleven-digit number below starting with 0 is accepted.
        assertEquals("Check Landline Number", numberError(landline, "2233"));
        assertSuccess(landline, "Bill Payment Successful", recharge(landline, "0442233445", "250"));

        // Builds the history screen straight from an intent for this retailer. Its token extra is
        // keyed "requestToken", while the recharge screens read "RequestToken". The wait for the
        // blank prompt to hide means rows have loaded, and the newest payment is expected as the
        // last row.
        Intent history = new Intent(landline, RetailerHistory.class)
                .putExtra("UserId", "104").putExtra("requestToken", MainScreen.retailerData.getRequestToken());
        RetailerHistory screen = Robolectric.buildActivity(RetailerHistory.class, history).setup().get();
        idleUntil(() -> screen.findViewById(R.id.blankHistoryPrompt).getVisibility() == View.GONE);
        ListAdapter rows = ((ListView) screen.findViewById(R.id.history_list)).getAdapter();
        HistoryModel last = (HistoryModel) rows.getItem(rows.getCount() - 1);
        assertEquals("0442233445", last.getCust_num());
    }

    @Test
    public void electricityBill() {
        ElectricityRechargeActivity electricity = open(R.id.btn_electricity_bill, ElectricityRechargeActivity.class);
        assertEquals("North Power;South Power;", operators(electricity));
        assertEquals("Enter a valid Amount", amountError(electricity, "3000000000"));
        assertSuccess(electricity, "Bill Payment Successful", recharge(electricity, "55001122", "1200"));
    }

    @Test
    public void gasBill() {
        GasRechargeActivity gas = open(R.id.btn_gas_bill, GasRechargeActivity.class);
        assertEquals("City Gas;Metro Gas;", operators(gas));
        assertEquals("Enter a valid Amount", amountError(gas, "12345678901"));
        assertSuccess(gas, "Bill Payment Successful", recharge(gas, "77001122", "800"));
    }

    @Test
    public void aRefusedSessionShowsTheConnectionError() {
        // The portal refuses this token: the screen shows the connection error dialog and keeps
        // the pay button disabled.
        Intent intent = new Intent().putExtra("UserId", "104").putExtra("RequestToken", "expired");
        GasRechargeActivity gas = Robolectric.buildActivity(GasRechargeActivity.class, intent).setup().get();
        assertTrue(dialogText().contains("Please check your internet connection and try again"));
        assertFalse(gas.findViewById(R.id.btn_recharge).isEnabled());
    }

    @Test
    public void aMissingSessionGoesBackToLogin() {
        // With no extras at all, the screen shows a toast, starts login and finishes itself.
        DthRechargeActivity dth = Robolectric.buildActivity(DthRechargeActivity.class).setup().get();
        assertEquals("Internal error. Try again", ShadowToast.getTextOfLatestToast());
        next(dth, AuthActivity.class);
        assertTrue(dth.isFinishing());
        // no operator request goes out without the session
        assertNull(ShadowDialog.getLatestDialog());
    }
}
