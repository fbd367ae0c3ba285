/*
 * Inflates fragment_otp as this fragment's view and keeps no field, listener or request state, so
 * whatever the user types into it stays only in the views.
 */
package com.belvirix.belvirix.Auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvirix.belvirix.R;

/**
 * "Verify OTP" step shown after a valid registration form. The portal has no OTP endpoint, so it
 * only takes the code and sends nothing.
 */
public class OTP extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_otp, container, false);
    }
}
