/*
 * Builds a legal-text screen from two package-private hooks that onCreate calls. getLegalTitle
 * gives the toolbar title, and getLegalText gives a string resource id for the body. Subclasses
 * override only these hooks, so they run during onCreate, before any subclass code of its own.
 */
package com.belvirix.belvirix.Legal;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.belvirix.belvirix.R;

import me.anwarshahriar.calligrapher.Calligrapher;

/**
 * Shows one legal text under a Toolbar whose Up finishes. PrivacyPolicy and AboutUsActivity show
 * theirs the same way.
 */
public class TermsConditions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title is set on the Toolbar before setSupportActionBar, so the action bar starts
        // with it.
        toolbar.setTitle(getLegalTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TextView legalText = findViewById(R.id.legal_text);
        // The hook returns a resource id, so this uses the setText(int) overload, which looks up
        // the string itself.
        legalText.setText(getLegalText());
        new Calligrapher(this).setFont(this, "fonts/roboto_light.ttf", true);
    }

    /**
     * Default hooks: the base class shows the terms and conditions text under this title.
     */
    String getLegalTitle() {
        return "Terms and Conditions";
    }

    int getLegalText() {
        return R.string.terms_conditions;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
