/*
 * Renders each TransactionClass as a list row with a bold description, an optional job card
 * number, start and end times formatted from epoch seconds, and a description colour that sorts
 * the transaction by comparing those times with the current time. getCount and getView both read
 * the same mValues list. The list handed to the constructor has to keep at least as many entries
 * as the last reported count, because getView indexes it by position.
 */
package com.elranix.glamble;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows are drawn from mValues, not from the ArrayAdapter's own item list, which this constructor
 * leaves empty; the row count is mValues' size.
 */
class TransactionAdapter extends ArrayAdapter<String> {

    private final Context mContext;
    private final ArrayList<TransactionClass> mValues;

    TransactionAdapter(Context appContext, ArrayList<TransactionClass> pValues) {
        super(appContext, R.layout.listitem_transaction);
        this.mContext = appContext;
        this.mValues = pValues;
    }

    @Override
    public int getCount() {
        return mValues.size();
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        // A new row is inflated on every call and convertView is never reused, so each row starts
        // with the layout's default visibility and colour. That is why the job card view only ever
        // needs hiding.
        View row=inflater.inflate(R.layout.listitem_transaction, parent, false);
        TextView desc = (TextView) row.findViewById(R.id.textView_transactionRow_Desc);
        TextView jobCard = (TextView) row.findViewById(R.id.textView_transactionRow_JobC);
        TextView from = (TextView) row.findViewById(R.id.textView_transactionRow_From);
        TextView to = (TextView) row.findViewById(R.id.textView_transactionRow_To);

        desc.setText(mValues.get(position).getLock_Desc());
        desc.setTypeface(null, Typeface.BOLD);

        if(mValues.get(position).getJob_Card() == null || mValues.get(position).getJob_Card().trim().equals("")){
            jobCard.setVisibility(View.GONE);
        }else{
            jobCard.setText("#: " + mValues.get(position).getJob_Card());
        }

        if(mValues.get(position).getTrans_Start() != 0){
            // Times are held in seconds, since the colour checks below compare them with the
            // current milliseconds divided by 1000. Multiplying by 1000 gives Date its
            // milliseconds, so 1700000000 becomes 1700000000000. A zero time leaves the text view
            // as the layout set it.
            Date From = new Date(mValues.get(position).getTrans_Start() * 1000);
            from.setText(formatter.format(From));
        }
        if(mValues.get(position).getTrans_End() != 0){
            Date To = new Date(mValues.get(position).getTrans_End() * 1000);
            to.setText(formatter.format(To));
        }
        // Active Transaction:
        if(mValues.get(position).getTrans_Start() < (new java.util.Date().getTime() / 1000) && mValues.get(position).getTrans_End() > (new java.util.Date().getTime() / 1000)){
            // Active means the start is in the past and the end is in the future. A start of 0
            // with a future end also lands here, because 0 is below the current time.
            desc.setTextColor(Color.GREEN);
        }

        // Completed Transactions:
        else if(mValues.get(position).getTrans_Start() < (new java.util.Date().getTime() / 1000) && mValues.get(position).getTrans_End() != 0 && mValues.get(position).getTrans_End() < (new java.util.Date().getTime() / 1000)){
            // Completed needs a non-zero end; without that check a zero end would always look
            // past.
            desc.setTextColor(Color.RED);
        }

        // Upcomming transaction;
        else if(mValues.get(position).getTrans_Start() > (new java.util.Date().getTime() / 1000)){
            // Upcoming means the start is still in the future, whatever the end is.
            desc.setTextColor(Color.YELLOW);
        }

        // Reservations:
        else if(mValues.get(position).getTrans_Start() == 0 && mValues.get(position).getTrans_End() == 0){
            // Reached only when no earlier case matched. Both times zero marks a reservation,
            // which is coloured green like an active transaction.
            desc.setTextColor(Color.GREEN);
        }

        return row;
    }
}
