/*
 * Builds the sign-up screen's view: onCreateView inflates the registration layout once and keeps
 * the root in register_frag. The helper methods then look up child views from that root to restyle
 * and animate them. The four input wrappers and the welcome text get asset fonts. Two labels
 * become partly clickable: one opens the legal screens, the other asks the hosting AuthActivity to
 * show the login fragment. Every field and label slides up in a staggered sequence, and because
 * each helper reads register_frag, they must all run after the inflate call.
 */
package com.belvirix.belvirix.Auth;

import android.content.Intent;
import android.graphics.Typeface;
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
import android.widget.TextView;

import com.belvirix.belvirix.AuthActivity;
import com.belvirix.belvirix.Legal.PrivacyPolicy;
import com.belvirix.belvirix.Legal.TermsConditions;
import com.belvirix.belvirix.R;

public class Registration extends Fragment {
    /**
     * Root of the inflated layout, set in onCreateView and read by every helper, so it is null
     * until that method has run.
     */
    View register_frag;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        register_frag = inflater.inflate(R.layout.fragment_registration, container, false);
        setCustomFonts();
        setDisclaimerStyle();
        setGotoLoginStyle();
        startAnimations();
        return register_frag;
    }

    private void setCustomFonts(){
        TextInputLayout nameWrapper = register_frag.findViewById(R.id.name_box_wrapper),phoneWrapper = register_frag.findViewById(R.id.phone_box_wrapper),
                emailWrapper = register_frag.findViewById(R.id.email_box_wrapper),passwordWrapper = register_frag.findViewById(R.id.newpassword_box_wrapper);
        // Each call loads the same asset into a fresh Typeface object, and getActivity() is used
        // while the fragment is creating its view.
        nameWrapper.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/robotoCondensed_regular.ttf"));
        phoneWrapper.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/robotoCondensed_regular.ttf"));
        emailWrapper.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/robotoCondensed_regular.ttf"));
        passwordWrapper.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/robotoCondensed_regular.ttf"));

        TextView welcome_message = register_frag.findViewById(R.id.welcome_message);
        welcome_message.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/roboto_black.ttf"));
    }

    private void setDisclaimerStyle(){
        // The span offsets below are tied to this exact text: "Terms and Conditions" starts at
        // index 32 and is 20 characters long, so it covers 32 to 52, and "Privacy policy" covers
        // 80 to 94, stopping before the final period. Any change to the sentence means recounting
        // them.
        SpannableString disclaimer = new SpannableString("By signing up, you agree to the Terms and Conditions and that you have read our Privacy policy.");
        ClickableSpan clickableSpanConditions = new ClickableSpan() {
            @Override
            public void onClick(View textView) { // normal onclick listner
                Intent tnc = new Intent(getActivity(),TermsConditions.class);
                startActivity(tnc);
            }
        };

        ClickableSpan clickableSpanPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) { // normal onclick listner
                        Intent privacyPolicy = new Intent(getActivity(),PrivacyPolicy.class);
                        startActivity(privacyPolicy);
            }
        };

        // EXCLUSIVE_EXCLUSIVE keeps the link ranges from growing over text inserted at their
        // edges; each link range also gets underline and bold so it looks tappable.
        disclaimer.setSpan(clickableSpanConditions,32,52,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        disclaimer.setSpan(clickableSpanPolicy,80,94,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        disclaimer.setSpan(new UnderlineSpan(),32,52,0);
        disclaimer.setSpan(new StyleSpan(Typeface.BOLD),32,52,0);
        disclaimer.setSpan(new UnderlineSpan(),80,94,0);
        disclaimer.setSpan(new StyleSpan(Typeface.BOLD),80,94,0);

        TextView termsNconditions = register_frag.findViewById(R.id.termsNconditions);
        termsNconditions.setText(disclaimer);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans, so the
        // links would render but do nothing.
        termsNconditions.setMovementMethod(LinkMovementMethod.getInstance());
    }



   private void setGotoLoginStyle() {
       // "Click to Login" begins at index 16, right after "Already a user? ", and runs to the end
       // of the 30-character string, giving the 16 to 30 range used by all three spans.
       SpannableString loginString = new SpannableString("Already a user? Click to Login");
       ClickableSpan clickableSpanLoginStyle = new ClickableSpan() {
           // Casts the host to AuthActivity, so a tap throws ClassCastException if the fragment
           // sits in any other activity.
           @Override
           public void onClick(View widget) {
               ((AuthActivity)getActivity()).loadLoginFragment();
           }
       };
       loginString.setSpan(clickableSpanLoginStyle, 16, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
       loginString.setSpan(new UnderlineSpan(), 16, 30, 0);
       loginString.setSpan(new StyleSpan(Typeface.BOLD), 16,30,0);
       TextView gotoLoginLabel = register_frag.findViewById(R.id.gotoLoginLabel);
       gotoLoginLabel.setText(loginString);
       gotoLoginLabel.setMovementMethod(LinkMovementMethod.getInstance());
   }

    /**
     * Each view gets its own Animation instance so each can carry its own start offset; one shared
     * instance would give every view the same timing.
     */
    void startAnimations(){
        TextInputLayout   name =      register_frag.findViewById(R.id.name_box_wrapper) ,
                phone =     register_frag.findViewById(R.id.phone_box_wrapper),
                email =     register_frag.findViewById(R.id.email_box_wrapper),
                password =  register_frag.findViewById(R.id.newpassword_box_wrapper);
        TextView disclaimer = register_frag.findViewById(R.id.termsNconditions),gotoLoginLabel = register_frag.findViewById(R.id.gotoLoginLabel);
        Animation nameAnim = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_up),
                phoneAnim = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_up),
                emailAnim = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_up),
                passwordAnim = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_up),
                disclaimerAnim = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_up),
                gotoLoginAnim = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_up);

        // Offsets step by 50 ms, so name, phone, email, password, disclaimer and login label start
        // at 0, 50, 100, 150, 200 and 250 ms.
        phoneAnim.setStartOffset(50);
        emailAnim.setStartOffset(100);
        passwordAnim.setStartOffset(150);
        disclaimerAnim.setStartOffset(200);
        gotoLoginAnim.setStartOffset(250);

        name.startAnimation(nameAnim);
        phone.startAnimation(phoneAnim);
        email.startAnimation(emailAnim);
        password.startAnimation(passwordAnim);
        disclaimer.startAnimation(disclaimerAnim);
        gotoLoginLabel.startAnimation(gotoLoginAnim);

    }
}
