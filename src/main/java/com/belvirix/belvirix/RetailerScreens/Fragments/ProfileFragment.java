/*
 * Inflates fragment_profile and fills three TextViews once, from the static
 * MainScreen.retailerData, when the view is created. Nothing refreshes them later, so changes show
 * only after the view is rebuilt.
 */
package com.belvirix.belvirix.RetailerScreens.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvirix.belvirix.R;
import com.belvirix.belvirix.RetailerScreens.MainScreen;

/**
 * Profile tab of MainScreen: the retailer's name, mobile and e-mail, and buttons that call
 * MainScreen's android:onClick methods.
 */
public class ProfileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // retailerData must be set before this runs. A null field shows as an empty TextView,
        // since setText treats null as empty text.
        View profile_frag = inflater.inflate(R.layout.fragment_profile, container, false);

        ((TextView) profile_frag.findViewById(R.id.profile_name)).setText(MainScreen.retailerData.getUsername());
        ((TextView) profile_frag.findViewById(R.id.profile_mobile)).setText(MainScreen.retailerData.getMobileNumber());
        ((TextView) profile_frag.findViewById(R.id.profile_email)).setText(MainScreen.retailerData.getEmailId());

        return profile_frag;
    }
}
