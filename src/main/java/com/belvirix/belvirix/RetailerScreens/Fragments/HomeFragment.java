/*
 * Inflates fragment_home for a tab and keeps no reference to it. The layout's onClick attributes
 * resolve against the hosting activity, so the fragment needs no listeners of its own.
 */
package com.belvirix.belvirix.RetailerScreens.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvirix.belvirix.R;

/**
 * Home tab of MainScreen: its buttons call MainScreen's android:onClick methods.
 */
public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }
}
