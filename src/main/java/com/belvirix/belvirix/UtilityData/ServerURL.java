/*
 * Fixed endpoint addresses for the remote API, grouped by service path: authentication, utility
 * services, query support, recharges and history.
 */
package com.belvirix.belvirix.UtilityData;

public class ServerURL {
    /**
     * These are compile-time constants, so other classes inline their values, and any class that
     * uses one must be recompiled after a change.
     */
    public static final String LOGIN_URL = "https://paymentsportal.example/API/Authintication/BasicAuthintication";

    public static final String CHANGE_PASSWORD_URL = "https://paymentsportal.example/API/UtilityServcies/ResetPassword";

    public static final String SUBMIT_QUERY_URL = "https://paymentsportal.example/API/QuerySupport/SubmitQuery";

    public static final String GET_PROVIDERS_URL = "https://paymentsportal.example/API/Recharges/GetProviders";

    public static final String  GET_ACCOUNT_BALANCE = "https://paymentsportal.example/API/UtilityServcies/GetUserAmount";

    public static final String GET_HISTORY = "https://paymentsportal.example/API/History/GetHistory";

    public static final String RECHARGE_PAY_URL = "https://paymentsportal.example/API/Recharges/RechargeORPay";
}
