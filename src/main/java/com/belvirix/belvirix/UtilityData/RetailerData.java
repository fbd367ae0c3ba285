/*
 * Plain mutable holder of five strings for the logged-in retailer, with a getter and setter per
 * field and no checks. Every field is null until it is set.
 */
package com.belvirix.belvirix.UtilityData;

/**
 * The logged-in retailer, as MainScreen reads it from the stored preferences.
 */
public class RetailerData {
    /**
     * The fields are package-private, so other classes in UtilityData can read or write them
     * directly, without going through the setters.
     */
    String mobileNumber, emailId, username, requestToken, userId;

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRequestToken() {
        return requestToken;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
