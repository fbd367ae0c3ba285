/*
 * A titleless Dialog built from dialog_otp that names, in its message line, the phone number given
 * at construction. The number is held in a final field until onCreate, because the views exist
 * only after setContentView.
 */
package com.belvirix.belvirix.CustomViews;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvirix.belvirix.R;

/**
 * Forgot-password dialog naming the phone number the one-time password goes to. The portal has no
 * OTP endpoint, so it sends nothing; its button closes it.
 */
public class CustomOtpDialog extends Dialog {

    private final String phoneNumber;

    public CustomOtpDialog(Activity activity, String phoneNumber) {
        super(activity);
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because the window refuses
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_otp);

        TextView message = findViewById(R.id.otp_message);
        // String concatenation turns a null number into the text "null", not an empty string.
        message.setText("Enter the one-time password sent to " + phoneNumber);

        findViewById(R.id.otp_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
