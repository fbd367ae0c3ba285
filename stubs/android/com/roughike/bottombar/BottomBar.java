/*
 * Stand-in for the BottomBar library's bar (com.roughike.bottombar), which no registry here
 * serves: only the members the app calls. Its tabs are the child views the layout puts in it.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {

    private OnTabSelectListener listener;
    private View selectedTab;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Reports the selected tab at once (the first one until another is tapped), then every tab
     * tapped.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View tab) {
                    selectTab(tab);
                }
            });
        }
        selectTab(selectedTab != null ? selectedTab : getChildAt(0));
    }

    private void selectTab(View tab) {
        if (selectedTab != null) {
            selectedTab.setSelected(false);
        }
        selectedTab = tab;
        tab.setSelected(true);
        // A tap on the tab already selected is reported here again; the BottomBar library sends it
        // to the reselect listener instead.
        listener.onTabSelected(tab.getId());
    }
}
