/*
 * Stand-in for the Calligrapher font library (me.anwarshahriar.calligrapher), which no registry
 * here serves: only the members the app calls, written from those calls.
 */
package me.anwarshahriar.calligrapher;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Calligrapher {

    public Calligrapher(Activity activity) {
    }

    /**
     * Sets the font at assetPath on every TextView (buttons and fields included) in the activity's
     * content; with includeActionBar, on the whole window, so the action bar's title too.
     */
    public void setFont(Activity activity, String assetPath, boolean includeActionBar) {
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), assetPath);
        View root = activity.getWindow().getDecorView();
        applyFont(includeActionBar ? root : root.findViewById(android.R.id.content), typeface);
    }

    private void applyFont(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i), typeface);
            }
        }
    }
}
