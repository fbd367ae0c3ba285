/*
 * Robolectric tests of the login screen against the local portal. Each test starts the portal and
 * a fresh AuthActivity, then drives it through AppTestSupport. They cover a login and its stored
 * preferences, rejected login input, the registration form's field checks and the switch to the
 * OTP fragment, the forgot-password dialog and the links to the legal screens. Fragment checks
 * read whatever fragment sits in R.id.authFrame.
 */
package com.belvirix.belvirix;

import static com.belvirix.belvirix.AppTestSupport.click;
import static com.belvirix.belvirix.AppTestSupport.clickLink;
import static com.belvirix.belvirix.AppTestSupport.dialogText;
import static com.belvirix.belvirix.AppTestSupport.idleUntil;
import static com.belvirix.belvirix.AppTestSupport.next;
import static com.belvirix.belvirix.AppTestSupport.texts;
import static com.belvirix.belvirix.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.belvirix.belvirix.Auth.Login;
import com.belvirix.belvirix.Auth.OTP;
import com.belvirix.belvirix.Auth.Registration;
import com.belvirix.belvirix.CustomViews.CustomOtpDialog;
import com.belvirix.belvirix.Legal.PrivacyPolicy;
import com.belvirix.belvirix.Legal.TermsConditions;
import com.belvirix.belvirix.RetailerScreens.MainScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    private AuthActivity auth;

    @Before
    public void openLogin() {
        // Started before each test, because several tests send a login request.
        AppTestSupport.startPortal();
        auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    private Object shownFragment() {
        // Returns whichever fragment currently fills the frame, so a switch shows up as a change
        // of type.
        return auth.getSupportFragmentManager().findFragmentById(R.id.authFrame);
    }

    private String error(int id) {
        // Null means the field currently shows no error.
        CharSequence error = ((EditText) auth.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void loginStoresTheRetailerAndOpensMainScreen() {
        // The phone and password must match an account the portal accepts.
        MainScreen main = AppTestSupport.login("9876543210", "asha12345", MainScreen.class);

        PreferenceManager prefs = new PreferenceManager(main);
        assertTrue(prefs.getLoginPreference());
        assertEquals("101", prefs.getPreference("UserId"));
        assertEquals("Asha Retail", prefs.getPreference("UserName"));
        assertEquals("asha@shop.example", prefs.getPreference("Email"));
        // Only the token's length of 32 characters is fixed, not its value.
        assertEquals(32, prefs.getPreference("RequestToken").length());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        type(auth, R.id.phone, "9876543210");
        type(auth, R.id.password, "wrong12345");
        click(auth, R.id.btn_login);
        // Waits for the toast, because the message only appears after the background request
        // answers.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Invalid mobile number or password", ShadowToast.getTextOfLatestToast());
        // The screen stays on login, and the login flag is left unset.
        assertFalse(auth.isFinishing());
        assertFalse(new PreferenceManager(auth).getLoginPreference());
    }

    @Test
    public void badLoginInputIsRefusedBeforeAnyRequest() {
        // A five-digit number fails the phone check, and a dialog reports the login failure.
        type(auth, R.id.phone, "98765");
        type(auth, R.id.password, "asha12345");
        click(auth, R.id.btn_login);
        assertTrue(dialogText().contains("Login Failed"));

        type(auth, R.id.phone, "9876543210");
        // The phone is valid now, but a password starting with a digit fails the letter-first
        // rule, so a different dialog message is expected.
        type(auth, R.id.password, "1asha2345");
        // Reset so that dialogText waits for the new dialog instead of returning the first one,
        // which is still recorded.
        ShadowDialog.reset();
        click(auth, R.id.btn_login);
        assertTrue(dialogText().contains("Please check Details for any errors"));
    }

    @Test
    public void registrationChecksEachFieldThenAsksForTheOtp() {
        clickLink(auth, R.id.registerNew, "Register here");
        assertTrue(shownFragment() instanceof Registration);

        // "Al" is 2 characters, under the 4-character minimum, while the other fields are valid,
        // so only the name error is expected.
        type(auth, R.id.name, "Al");
        type(auth, R.id.phone, "9876543210");
        type(auth, R.id.newpassword, "secret123");
        click(auth, R.id.btn_register);
        assertEquals("At least 4 characters needed", error(R.id.name));
        assertTrue(texts(auth.getWindow().getDecorView()).contains("Please check all Details"));

        type(auth, R.id.name, "Asha Retail");
        // An address with nothing after the @ is refused once the name passes.
        type(auth, R.id.email, "asha@");
        click(auth, R.id.btn_register);
        assertEquals("Invalid Email address", error(R.id.email));

        // An empty email is accepted, so the next error must come from the password: "secret!"
        // contains a character the password rule refuses.
        type(auth, R.id.email, "");
        type(auth, R.id.newpassword, "secret!");
        click(auth, R.id.btn_register);
        assertEquals("Invalid Password", error(R.id.newpassword));

        // With every field valid, the frame switches to the OTP fragment and the toolbar title
        // changes with it.
        type(auth, R.id.newpassword, "secret123");
        click(auth, R.id.btn_register);
        assertTrue(shownFragment() instanceof OTP);
        assertEquals("Verify OTP", auth.getSupportActionBar().getTitle());
    }

    @Test
    public void registrationLinksBackToLogin() {
        clickLink(auth, R.id.registerNew, "Register here");
        // The registration fragment's own link switches back to the login fragment and restores
        // its title.
        clickLink(auth, R.id.gotoLoginLabel, "Click to Login");
        assertTrue(shownFragment() instanceof Login);
        assertEquals("Login to Sample Wallet", auth.getSupportActionBar().getTitle());
    }

    @Test
    public void forgotPasswordShowsTheOtpDialogForTheNumber() {
        // An invalid number puts an error on the phone field, and no dialog is opened.
        type(auth, R.id.phone, "98765");
        clickLink(auth, R.id.forgotPasswordLink, "click here");
        assertEquals("Enter a valid phone number first", error(R.id.phone));
        assertNull(ShadowDialog.getLatestDialog());

        type(auth, R.id.phone, "9876543210");
        // A ten-digit number opens the OTP dialog, and its message shows the number that was
        // typed.
        clickLink(auth, R.id.forgotPasswordLink, "click here");
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomOtpDialog);
        assertTrue(dialogText().contains("9876543210"));
        // The dialog's close button dismisses it.
        ShadowDialog.getLatestDialog().findViewById(R.id.otp_close).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void disclaimerLinksOpenTheLegalScreens() {
        clickLink(auth, R.id.termsNconditions, "Terms and Conditions");
        // The next activity must be TermsConditions, with its title and its resource text on
        // screen.
        TermsConditions terms = next(auth, TermsConditions.class);
        assertEquals("Terms and Conditions", terms.getSupportActionBar().getTitle());
        assertTrue(texts(terms.getWindow().getDecorView()).contains(terms.getString(R.string.terms_conditions)));

        // The same disclaimer TextView also links to the privacy policy, and each tap is checked
        // against the next activity it starts.
        clickLink(auth, R.id.termsNconditions, "Privacy policy");
        next(auth, PrivacyPolicy.class);

        // After switching to registration, the view with the same id still links to the privacy
        // policy, and that screen shows its resource text.
        clickLink(auth, R.id.registerNew, "Register here");
        clickLink(auth, R.id.termsNconditions, "Privacy policy");
        PrivacyPolicy policy = next(auth, PrivacyPolicy.class);
        assertTrue(texts(policy.getWindow().getDecorView()).contains(policy.getString(R.string.privacy_policy)));
    }
}
