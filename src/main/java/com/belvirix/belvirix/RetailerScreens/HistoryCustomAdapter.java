/*
 * Turns a list of HistoryModel records into history_single_item rows, inflating one only when no
 * view is passed in for reuse. Each row shows seven labelled fields from the record at its
 * position. The profit line is hidden or shown, and the status text colored, on every bind, so a
 * reused row never keeps the previous record's state. The list is kept by reference and each call
 * reads it at that moment.
 */
package com.belvirix.belvirix.RetailerScreens;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvirix.belvirix.R;
import com.belvirix.belvirix.UtilityData.HistoryModel;

import java.util.List;

public class HistoryCustomAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<HistoryModel> listData;
    public HistoryCustomAdapter(Context context, List<HistoryModel> listData) {
        this.context = context;
        this.listData = listData;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count follows the current list size, and getItemId returns the position, so ids are
        // not stable when items move.
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every field is reset on each call, because a reused view still holds the text of the
        // record it showed last.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.history_single_item, null);
        }
        TextView status_txt, txnid_txt, date_txt, amount_txt, cust_num_txt, paid_for_txt, report_profit;
        status_txt = view.findViewById(R.id.report_status);
        txnid_txt = view.findViewById(R.id.report_txnId);
        date_txt = view.findViewById(R.id.report_date);
        amount_txt = view.findViewById(R.id.report_amount);
        cust_num_txt = view.findViewById(R.id.report_customer_number);
        paid_for_txt = view.findViewById(R.id.report_paid_for);
        report_profit = view.findViewById(R.id.report_profit);

        status_txt.setText("Status : " + listData.get(position).getStatus());
        txnid_txt.setText("TxnID : " +listData.get(position).getTxnid());
        date_txt.setText("Recharge Date : " +listData.get(position).getRechargeDate());
        amount_txt.setText("Amount : " +listData.get(position).getRechargeAmount());
        cust_num_txt.setText("Customer Number : " +listData.get(position).getCust_num());
        paid_for_txt.setText("Paid For : " +listData.get(position).getPay_type());
        report_profit.setText("Profit : "+listData.get(position).getProfit());

        // The profit row is hidden when the profit's string form is "null", and shown again on a
        // reused row that has one.
        if(listData.get(position).getProfit().equals("null"))
            report_profit.setVisibility(View.GONE);
        else
            report_profit.setVisibility(View.VISIBLE);

        // Only an exact, case-sensitive "Success" gets the first color; any other status,
        // "success" included, gets the second.
        if(listData.get(position).getStatus().equals("Success")){
            status_txt.setTextColor(Color.parseColor("#009688"));
        }else{
            status_txt.setTextColor(Color.parseColor("#f44336"));
        }

        return view;
    }
}
