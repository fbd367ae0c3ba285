/*
 * Static fields hold one recharge request for the whole process, so each write replaces the value
 * every reader sees.
 */
package com.belvirix.belvirix.UtilityData;

public class RechargeData {
    public static String userId;
    public static String providerId;
    public static String providerFor, customerNumber, accountNumber = "", coopanCode = "";
    public static String requestToken, rechargeFor;
    public static String rechargeAmount, STV = "0";
}
