/*
 * Drives the retailer's account screens against the portal started before each test. A password
 * change is checked in three steps on one screen: a format error on the new password, a refusal
 * for a wrong old password, then success. Both passwords are then tried at login. A support query
 * is checked for its empty-field error and for the JSON record the portal server keeps. Each test
 * starts from a fresh login and reaches screens by clicking on the main screen and taking the next
 * started activity.
 */
package com.belvirix.belvirix.RetailerScreens;

import static com.belvirix.belvirix.AppTestSupport.click;
import static com.belvirix.belvirix.AppTestSupport.idleUntil;
import static com.belvirix.belvirix.AppTestSupport.next;
import static com.belvirix.belvirix.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.belvirix.belvirix.AppTestSupport;
import com.belvirix.belvirix.AuthActivity;
import com.belvirix.belvirix.Legal.QueryActivity;
import com.belvirix.belvirix.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs before every test because each test logs in through the portal at its start.
     */
    @Before
    public void startPortal() {
        AppTestSupport.startPortal();
    }

    /**
     * String.valueOf turns a missing error into the text "null", so a failed check shows as an
     * assertEquals mismatch rather than a NullPointerException.
     */
    private String error(android.app.Activity activity, int id) {
        return String.valueOf(((EditText) activity.findViewById(id)).getError());
    }

    /**
     * The toasts checked here follow a portal reply, not the click itself, so the test idles until
     * the newest toast matches.
     */
    private void waitForToast(String text) {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changedPasswordLogsInAndTheOldOneNoLonger() {
        MainScreen main = AppTestSupport.login("9111122223", "esha12345", MainScreen.class);
        click(main, R.id.profileTab);
        click(main, R.id.btn_change_password);
        ChangePasswordActivity change = next(main, ChangePasswordActivity.class);

        // The old password is right here, so the only error is the format refusal of "9esha", set
        // on the field without finishing the screen.
        type(change, R.id.old_password, "esha12345");
        type(change, R.id.new_password, "9esha");
        click(change, R.id.btn_change_password);
        assertEquals("Invalid Password", error(change, R.id.new_password));

        // A wrong old password with a valid new one gets past the form check, and the refusal
        // comes back as a toast; the screen must stay open for another try.
        type(change, R.id.old_password, "esha99999");
        type(change, R.id.new_password, "esha54321");
        click(change, R.id.btn_change_password);
        waitForToast("Old password is incorrect");
        assertFalse(change.isFinishing());

        // Only the old password is retyped; the new field still holds the valid value from the
        // previous step.
        type(change, R.id.old_password, "esha12345");
        click(change, R.id.btn_change_password);
        waitForToast("Password changed successfully");
        idleUntil(change::isFinishing);

        // Logging in with the new password must reach MainScreen. A separate AuthActivity is then
        // built to try the old password and wait for the refusal toast.
        AppTestSupport.login("9111122223", "esha54321", MainScreen.class);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        type(auth, R.id.phone, "9111122223");
        type(auth, R.id.password, "esha12345");
        click(auth, R.id.btn_login);
        waitForToast("Invalid mobile number or password");
    }

    @Test
    public void queryIsSentToThePortal() throws Exception {
        MainScreen main = AppTestSupport.login("9876543210", "asha12345", MainScreen.class);
        click(main, R.id.supportTab);
        click(main, R.id.btn_query_support);
        QueryActivity query = next(main, QueryActivity.class);

        // Submitting with nothing typed sets the error on the query field before anything is sent.
        click(query, R.id.btn_submit_query);
        assertEquals("Cannot be empty", error(query, R.id.query_text));

        type(query, R.id.query_text, "When will my last recharge show up?");
        click(query, R.id.btn_submit_query);
        idleUntil(query::isFinishing);
        assertEquals("Thank you, we have your query. We'll get back to you soon", ShadowToast.getTextOfLatestToast());

        // The newest entry in the portal server's list is the query just sent. Its Id, Email and
        // Mobile are not typed on the form, so they must come from the logged-in retailer's
        // session.
        List<JSONObject> queries = PortalServer.queries();
        JSONObject sent = queries.get(queries.size() - 1);
        assertEquals("When will my last recharge show up?", sent.getString("Query"));
        assertEquals("101", sent.getString("Id"));
        assertEquals("asha@shop.example", sent.getString("Email"));
        assertEquals("9876543210", sent.getString("Mobile"));
    }
}
