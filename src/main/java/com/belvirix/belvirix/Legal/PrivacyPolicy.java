/*
 * Reuses the TermsConditions screen, overriding only the toolbar title and the string resource
 * shown as the body.
 */
package com.belvirix.belvirix.Legal;

import com.belvirix.belvirix.R;

public class PrivacyPolicy extends TermsConditions {

    @Override
    String getLegalTitle() {
        return "Privacy Policy";
    }

    @Override
    int getLegalText() {
        return R.string.privacy_policy;
    }
}
