/*
 * Lets the user pick one lock by typing its description, and opens only after a login step
 * succeeds. The constructor hands LoginHandler to a LoginDialog; an arg1 of 0 posts show() to the
 * main thread, which builds a non-cancelable dialog with an auto-complete box. Every edit calls
 * updateList, which queries Network_Interface on a new thread and posts the reply back to the main
 * thread. That reply refills the adapter and checks whether the typed text names a returned lock
 * exactly. The positive button stays disabled until such a match is stored in selectedLock, and
 * pressing it dismisses the dialog and opens a RequestScheduleDialog for that lock.
 */
package com.elranix.glamble;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elranix.glamble.Glam.MinimalLock;
import com.elranix.glamble.Network.Network_Interface;

import java.util.ArrayList;
import java.util.List;

public class FindLockDialog {
    private static final String TAG = FindLockDialog.class.getSimpleName();
    /**
     * Set only by an applied updateList reply when the typed text equals a returned lock's
     * description, and reset to null at the start of every applied reply.
     */
    private MinimalLock selectedLock = null;
    private ProgressBar progressBar;
    private AlertDialog alertDialog;
    private AutoSuggestAdapter adapter;
    private Context mContext;
    private Button positiveButton = null;
    /**
     * Written by updateList and read by its posted reply, both on the main thread.
     */
    private String lastFilter = null;
    /**
     * Carries work from the query thread and from LoginHandler onto the UI thread, where the views
     * and the adapter are touched.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built without a Looper, so it runs on the looper of the thread that constructs this object.
     * arg1 carries a login result: the three negative codes are only logged, 0 shows the dialog,
     * and any other value is ignored.
     */
    private final Handler LoginHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.arg1)
            {
                case -3:
                    Log.e(TAG, "LOGIN_ERR_CANCELLED");
                    break;

                case -2:
                    Log.e(TAG, "LOGIN_ERR_SERVICE");
                    break;

                case -1:
                    Log.e(TAG, "LOGIN_ERR_CREDENTIALS");
                    break;

                case 0:
                    // show() builds views, so it is posted to the main thread whatever thread this
                    // handler runs on.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            FindLockDialog.this.show();
                        }
                    });
                    break;
            }
            // Returning false lets Handler.handleMessage run afterwards as well.
            return false;
        }
    });


    /**
     * Shows nothing itself; the lock dialog appears only after a 0 result reaches LoginHandler, so
     * a failed or cancelled login leaves no lock dialog.
     */
    FindLockDialog(Context ctx)
    {
        mContext = ctx;
        new LoginDialog(ctx, LoginHandler);

    }


    private void show()
    {
        View form = LayoutInflater.from(mContext).inflate(R.layout.dialog_find_lock, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(form);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.findLockDialog_PosButton, null);
        builder.setNegativeButton(R.string.findLockDialog_NegButton, null);

        progressBar = form.findViewById(R.id.dialog_findLock_search_progressbar);
        adapter = new AutoSuggestAdapter(mContext, android.R.layout.simple_list_item_1, new ArrayList<MinimalLock>());
        AutoCompleteTextView autoTextView = form.findViewById(R.id.dialog_findLock_autoTextView);
        // A threshold of 1 makes suggestions drop down after the first typed character.
        autoTextView.setThreshold(1);
        autoTextView.setAdapter(adapter);
        autoTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, including when picking a suggestion writes its description
                // into the box, which starts a fresh query for that exact text.
                updateList(editable.toString());
            }
        });


        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                // Buttons are overridden here so the dialog only closes once a lock is selected
                positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Starts disabled; only an updateList reply with an exact match enables it.
                positiveButton.setEnabled(false);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(selectedLock != null) {
                            alertDialog.dismiss();
                            // The dismiss comes first, and the schedule dialog is posted so it
                            // opens after this click handler returns.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new RequestScheduleDialog(selectedLock).show(mContext);
                                }
                            });
                        }
                    }
                });

                Button b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Relies on positiveButton having been set in onShow. Text changes can only come after the
     * dialog is shown. Each call starts its own background query, and only the reply to the
     * latest one is applied.
     */
    private void updateList(String filter)
    {
        // Recorded before the thread starts so that the reply check compares against the newest
        // text.
        lastFilter = filter;
        progressBar.setVisibility(View.VISIBLE);
        // A match for the previous text no longer applies, so the button waits for this query's
        // reply.
        positiveButton.setEnabled(false);

        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Blocking network call made off the main thread; a null result is handled as no
                // locks.
                final MinimalLock[] list = Network_Interface.getInstance().getAutoCompleteLocks(filter);
                // Example: typing "ab" quickly starts queries for "a" and then "ab". If the "a"
                // reply lands last, lastFilter is "ab", so that reply is discarded, and the
                // progress bar stays visible until the "ab" reply is applied.
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // An older query's reply arriving late is dropped
                        if (!filter.equals(lastFilter)) return;
                        adapter.clear();
                        selectedLock = null;

                        // With a null result the adapter stays empty and the button stays
                        // disabled.
                        if(list != null)
                            for (MinimalLock L : list) {
                                adapter.add(L);
                                // The match is exact and case-sensitive; when several descriptions
                                // are equal, the last one in the list is kept.
                                if(filter.equals(L.getDescription())) {
                                    selectedLock = L;
                                    positiveButton.setEnabled(true);
                                }
                            }

                        adapter.notifyDataSetChanged();

                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        t.start();

    }


    /**
     * Replaces ArrayAdapter's own filtering with nameFilter, which matches on description text;
     * items is the list passed to the constructor.
     */
    private class AutoSuggestAdapter extends ArrayAdapter<MinimalLock> {
        private List<MinimalLock> items, suggestions;
        private int resource;
        private Context context;

        AutoSuggestAdapter(Context context, int resource, ArrayList<MinimalLock> objects) {
            super(context, resource, 0, objects);

            this.context = context;
            this.resource = resource;
            this.items = objects;
            suggestions = new ArrayList<>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(resource, parent, false);
            }

            MinimalLock L = items.get(position);
            // simple_list_item_1 inflates to a TextView, so the check passes for the layout used
            // here.
            if (L != null && view instanceof TextView) {
                ((TextView) view).setText(L.getDescription());
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            return nameFilter;
        }

        Filter nameFilter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((MinimalLock) resultValue).getDescription();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint returns empty results with a count of 0, which publishResults
                // handles like no matches.
                if (constraint != null) {
                    suggestions.clear();
                    for (MinimalLock lock : items) {
                        // Case-insensitive substring match: "gate" matches "North Gate 2".
                        if(lock.getDescription().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            suggestions.add(lock);
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                    return filterResults;
                } else {
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List<MinimalLock> filterList = (ArrayList<MinimalLock>) results.values;
                // With zero matches the adapter keeps its current contents; otherwise they are
                // replaced by the matches.
                if (results != null && results.count > 0) {
                    clear();
                    for (MinimalLock L : filterList) {
                        add(L);
                        notifyDataSetChanged();
                    }
                }
            }
        };
    }
}
