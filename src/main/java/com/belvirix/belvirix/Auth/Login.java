/*
 * Builds the login screen: after inflating its layout, it turns parts of three text views into
 * tappable, bold, underlined links, applies asset fonts, and slides six views in one after
 * another. Every helper reads from the inflated view held in login_frag, so onCreateView must
 * assign it before calling them. The forgot-password link checks the phone field and opens a
 * CustomOtpDialog. The register link asks the hosting AuthActivity to swap in the registration
 * fragment, and the disclaimer links start the terms and privacy activities. AuthActivity reads
 * the same phone and password fields when logging in.
 */
package com.belvirix.belvirix.Auth;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.belvirix.belvirix.AuthActivity;
import com.belvirix.belvirix.CustomViews.CustomOtpDialog;
import com.belvirix.belvirix.Legal.PrivacyPolicy;
import com.belvirix.belvirix.Legal.TermsConditions;
import com.belvirix.belvirix.R;

public class Login extends Fragment {

    /**
     * Root of the inflated layout; every helper looks up its child views through it, so it is null
     * until onCreateView runs.
     */
    View login_frag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; the helpers below need this view, so it is inflated first.
        login_frag = inflater.inflate(R.layout.fragment_login, container, false);
        setLinks();
        setDisclaimerStyle();
        setFonts();
        startAnimations();

        return login_frag;
    }

    /**
     * Makes only the trailing phrase of each prompt clickable. Offsets are character positions in
     * the fixed strings: 17 to 27 is "click here" in the 27-character forgot-password text, and 23
     * to 36 is "Register here" in the 36-character register text. Editing either string means
     * recounting them.
     */
    void setLinks() {

        // Set spans for the Forgot Password and Register links
        SpannableString forgotPasswordString = new SpannableString("Forgot Password? click here");
        SpannableString registerString = new SpannableString("Don't have an account? Register here");
        ClickableSpan forgotPasswordSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Show Forgot Password Dialog
                EditText phoneNumber = login_frag.findViewById(R.id.phone);
                // A phone entry with fewer than 10 characters is rejected before any dialog is
                // built: "98765" shows the error and moves focus to the field, while a
                // 10-character entry is passed to CustomOtpDialog as typed.
                if(phoneNumber.getText().toString().length() < 10) {
                    phoneNumber.setError("Enter a valid phone number first");
                    phoneNumber.requestFocus();
                } else {
                    CustomOtpDialog cdd=new CustomOtpDialog(getActivity(), phoneNumber.getText().toString());
                    // Replaces the window's default background with a transparent one so only the
                    // dialog's own layout is drawn.
                    cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    cdd.show();
                }
            }
        };

        ClickableSpan registerSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Show Register Form
                ((AuthActivity) getActivity()).loadRegisterFragment();
            }
        };

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the link. The
        // underline and bold spans below cover the same ranges, so the styled text matches the
        // tappable area exactly.
        forgotPasswordString.setSpan(forgotPasswordSpan, 17, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        registerString.setSpan(registerSpan, 23, 36, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        forgotPasswordString.setSpan(new UnderlineSpan(), 17 , 27,0);
        forgotPasswordString.setSpan(new StyleSpan(Typeface.BOLD), 17 ,27,0);

        registerString.setSpan(new UnderlineSpan(), 23 , 36 ,0);
        registerString.setSpan(new StyleSpan(Typeface.BOLD), 23, 36,0);

        TextView forgotPasswordView = login_frag.findViewById(R.id.forgotPasswordLink);
        TextView registerView = login_frag.findViewById(R.id.registerNew);

        forgotPasswordView.setText(forgotPasswordString);
        registerView.setText(registerString);

        // Enable link to be clicked
        forgotPasswordView.setMovementMethod(LinkMovementMethod.getInstance());
        registerView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Uses the same technique for the disclaimer: 32 to 52 covers "Terms and Conditions" and 80 to
     * 94 covers "Privacy policy", leaving the final period outside the link.
     */
    private void setDisclaimerStyle() {

        // Set Disclaimer Style
        SpannableString disclaimer = new SpannableString("By logging in, you agree to the Terms and Conditions and that you have read our Privacy policy.");

        ClickableSpan clickableSpanConditions = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent tnc = new Intent(getActivity(), TermsConditions.class);
                startActivity(tnc);
            }
        };

        ClickableSpan clickableSpanPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent privacyPolicy = new Intent(getActivity(),PrivacyPolicy.class);
                startActivity(privacyPolicy);
            }
        };

        disclaimer.setSpan(clickableSpanConditions, 32, 52, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        disclaimer.setSpan(clickableSpanPolicy, 80, 94, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        disclaimer.setSpan(new UnderlineSpan(),32,52,0);
        disclaimer.setSpan(new StyleSpan(Typeface.BOLD),32,52,0);
        disclaimer.setSpan(new UnderlineSpan(),80,94,0);
        disclaimer.setSpan(new StyleSpan(Typeface.BOLD),80,94,0);

        TextView termsNconditions = login_frag.findViewById(R.id.termsNconditions);
        termsNconditions.setText(disclaimer);

        // Set the link to be clickable
        termsNconditions.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Each call builds a new Typeface from assets. The regular condensed face goes to the motto
     * and prompt, and the light face goes to the links and both input fields. getActivity() must
     * be non-null, which holds while onCreateView runs.
     */
    void setFonts() {
        TextView motto = login_frag.findViewById(R.id.motto);
        TextView login_prompt = login_frag.findViewById(R.id.loginPrompt);
        TextView forgot_pass = login_frag.findViewById(R.id.forgotPasswordLink);
        TextView register_new = login_frag.findViewById(R.id.registerNew);

        EditText phone = login_frag.findViewById(R.id.phone);
        EditText password = login_frag.findViewById(R.id.password);

        motto.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/robotoCondensed_regular.ttf"));
        login_prompt.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/robotoCondensed_regular.ttf"));
        forgot_pass.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/roboto_light.ttf"));
        register_new.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/roboto_light.ttf"));

        phone.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/roboto_light.ttf"));
        password.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/roboto_light.ttf"));

    }

    /**
     * Six copies of slide_up are loaded because one Animation object carries a single start
     * offset. With i*50, the views start at 0, 50, 100, 150, 200 and 250 ms, in the order assigned
     * below.
     */
    void startAnimations() {
        TextView motto = login_frag.findViewById(R.id.motto);
        TextView login_prompt = login_frag.findViewById(R.id.loginPrompt);
        TextView forgot_pass = login_frag.findViewById(R.id.forgotPasswordLink);
        TextView register_new = login_frag.findViewById(R.id.registerNew);

        TextInputLayout phone_box_wrapper = login_frag.findViewById(R.id.phone_box_wrapper);
        TextInputLayout password_box_wrapper = login_frag.findViewById(R.id.password_box_wrapper);

        Animation[] animator=new Animation[6];

        for(int i = 0; i< animator.length; i++) {
            animator[i] = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
            animator[i].setStartOffset(i*50);
        }

        motto.startAnimation(animator[0]);
        login_prompt.startAnimation(animator[1]);
        // The wrappers are animated rather than the EditTexts, so each floating hint moves
        // together with its field.
        phone_box_wrapper.startAnimation(animator[2]);
        password_box_wrapper.startAnimation(animator[3]);
        forgot_pass.startAnimation(animator[4]);
        register_new.startAnimation(animator[5]);
    }
}
