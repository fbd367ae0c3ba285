/*
 * Holds one history entry as seven strings set in the constructor and read through getters, with
 * no setters.
 */
package com.belvirix.belvirix.UtilityData;

public class HistoryModel {
    String rechargeAmount, txnid, profit, rechargeDate, cust_num, status, pay_type;

    /**
     * Arguments run in a different order from the field declaration, so callers must pass status
     * first and profit last; none are checked, so any may be null.
     */
    public HistoryModel(String status, String rechargeDate, String rechargeAmount, String cust_num, String txnid, String pay_type, String profit) {
        this.status = status;
        this.rechargeDate = rechargeDate;
        this.rechargeAmount = rechargeAmount;
        this.cust_num = cust_num;
        this.txnid = txnid;
        this.pay_type = pay_type;
        this.profit = profit;
    }

    public String getStatus() {
        return status;
    }

    public String getRechargeDate() {
        return rechargeDate;
    }

    public String getRechargeAmount() {
        return rechargeAmount;
    }

    public String getCust_num() {
        return cust_num;
    }

    public String getTxnid() {
        return txnid;
    }

    public String getPay_type() {
        return pay_type;
    }

    public String getProfit() {
        return profit;
    }
}
