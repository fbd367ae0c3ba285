/*
 * Helpers that drive app screens under Robolectric through their real views. They type into
 * EditTexts, click, tap ClickableSpans and follow a started Intent into the next built activity.
 * AsyncTasks run on real threads, so idleUntil alternates draining the main looper with short
 * sleeps until a condition holds or 20 seconds pass. startPortal must be called before any step
 * that sends a request.
 */
package com.belvirix.belvirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import portal.PortalServer;

/** Drives the app as a user does: the portal stand-in up, clicks, typed text, the next screen. */
public final class AppTestSupport {

    /**
     * Holds static helpers only; nothing constructs it.
     */
    private AppTestSupport() {
    }

    public static void startPortal() {
        PortalServer.start();
    }

    /** Runs the main looper until the condition holds, while AsyncTasks talk to the portal. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, 20000 ms after the call.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idles before each check, so callbacks such as onPostExecute, posted by finished
            // tasks, run before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out waiting on the app");
            }
            try {
                // A 20 ms pause gives the background threads time to make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted, such as fragment transactions or
        // dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the link with that label in a TextView's text. */
    public static void clickLink(Activity activity, int id, String label) {
        TextView view = (TextView) activity.findViewById(id);
        // The cast throws if the view holds plain text without spans.
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // Compares the exact text under each span, so "click here" matches but "Click here"
            // does not.
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label)) {
                span.onClick(view);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no link " + label);
    }

    /** The texts of the dialog shown last, once it is up. */
    public static String dialogText() {
        // ProgressDialogs are skipped, so a click that starts a request waits past the progress
        // dialog for the result dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return texts(dialog.getWindow().getDecorView());
    }

    /** Checks the screen the activity started and brings it up as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity removes that Intent from the queue, so each started screen can be
        // checked only once.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the Intent the app built.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Every text the screen shows, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A hidden view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Any TextView subclass with text counts, including buttons. Empty ones are skipped, and
        // view groups are walked in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Logs in through the login screen and opens the MainScreen it leads to. */
    public static <T extends Activity> T login(String phone, String password, Class<T> mainScreen) {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        type(auth, R.id.phone, phone);
        type(auth, R.id.password, password);
        click(auth, R.id.btn_login);
        // Login counts as done once AuthActivity finishes itself.
        idleUntil(() -> auth.isFinishing());
        return next(auth, mainScreen);
    }
}
