/*
 * Reuses the TermsConditions screen, overriding only the toolbar title and the string resource
 * shown as the body.
 */
package com.belvirix.belvirix.Legal;

import com.belvirix.belvirix.R;

public class AboutUsActivity extends TermsConditions {

    @Override
    String getLegalTitle() {
        return "About Us";
    }

    @Override
    int getLegalText() {
        return R.string.about_us;
    }
}
