/*
 * Lets the user choose a start and end date and time for a lock, then posts that window as a
 * request and reports the server's answer in a second dialog. `show` inflates the layout and wires
 * the four edit fields to date and time pickers. Each click sets `selectStartEnd` before its
 * picker opens, and the two shared listeners use that flag to write into either the start or the
 * end calendar. Setting the start also moves the end to the same day, one hour later. The network
 * call runs on a worker thread, and all UI work returns to the main looper through `mainHandler`.
 */
package com.elranix.glamble;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elranix.glamble.Glam.MinimalLock;
import com.elranix.glamble.Network.Network_Interface;
import com.elranix.glamble.Network.Rest_Interface;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consists a the view for requesting schedule dialog
 */
class RequestScheduleDialog {

    /**
     * Supplies the description shown as the title and the lock id sent in the request.
     */
    private MinimalLock mLock;
    /**
     * Assigned only in `show`. Until then it is null, and `isShowing` reports false.
     */
    private AlertDialog alertDialog;
    /**
     * The two calendars hold the chosen window. The pickers write into them, `endTimeOK` compares
     * them, and the positive button converts them to seconds.
     */
    private Calendar startCalender = Calendar.getInstance();
    private Calendar endCalender = Calendar.getInstance();
    /**
     * These stay null until `show` finds them in the layout, so the update methods check for null
     * before writing text.
     */
    private EditText startDateEditText, startTimeEditText, endDateEditText, endTimeEditText;
    /**
     * The flag records which side the open picker edits. It is reset to SELECT_UNKNOWN after every
     * pick, so a callback arriving with no side chosen changes nothing.
     */
    private final int SELECT_UNKNOWN = 0;
    private final int SELECT_START = 1;
    private final int SELECT_END = 2;
    private int selectStartEnd = SELECT_UNKNOWN;
    /**
     * Bound to the main looper so the worker thread can dismiss and show dialogs on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    RequestScheduleDialog(final MinimalLock minimalLock) {
        mLock = minimalLock;
    }

    /**
     * The check is strict, so an end equal to the start fails as well.
     */
    private boolean endTimeOK() {
        return endCalender.getTimeInMillis() > startCalender.getTimeInMillis();
    }

    /**
     * Moving the start date also moves the end date to the same day while keeping the end time.
     * Calendar months are zero-based, so month 0, day 5 is shown as "/01/05".
     */
    private void updateStartDate(int year, int month, int day) {
        startCalender.set(year, month, day);
        updateEndDate(year, month, day);
        String txt = String.format(Locale.US, "%04d/%02d/%02d", year, month + 1, day);
        if (startDateEditText != null)
            startDateEditText.setText(txt);
    }

    /**
     * Setting the start time places the end one hour later, wrapping at 24. For example, start
     * 23:30 gives end 00:30 on the unchanged end date, so the end falls before the start and fails
     * `endTimeOK` until the user moves the end date forward.
     */
    private void updateStartTime(int hour, int minute) {
        startCalender.set(Calendar.HOUR_OF_DAY, hour);
        startCalender.set(Calendar.MINUTE, minute);
        // Seconds are zeroed so that picked values compare by hour and minute rather than by
        // whatever second the calendar was created at.
        startCalender.set(Calendar.SECOND, 0);
        updateEndTime((hour + 1) % 24, minute);
        String txt = String.format(Locale.US, "%02d:%02d", hour, minute);
        if (startTimeEditText != null)
            startTimeEditText.setText(txt);
    }

    private void updateEndDate(int year, int month, int day) {
        endCalender.set(year, month, day);
        String txt = String.format(Locale.US, "%04d/%02d/%02d", year, month + 1, day);
        if (endDateEditText != null)
            endDateEditText.setText(txt);
    }

    private void updateEndTime(int hour, int minute) {
        endCalender.set(Calendar.HOUR_OF_DAY, hour);
        endCalender.set(Calendar.MINUTE, minute);
        endCalender.set(Calendar.SECOND, 0);
        String txt = String.format(Locale.US, "%02d:%02d", hour, minute);
        if (endTimeEditText != null)
            endTimeEditText.setText(txt);
    }

    private DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // Only picks for the end are validated, and the error is always placed on the end time
            // field, even when the end date caused it.
            switch (selectStartEnd) {
                case SELECT_START:
                    updateStartDate(year, month, dayOfMonth);
                    break;
                case SELECT_END:
                    updateEndDate(year, month, dayOfMonth);
                    if (!endTimeOK()) {
                        endTimeEditText.setError("End less than start");
                    } else {
                        endTimeEditText.setError(null);
                    }
                    break;
            }
            selectStartEnd = SELECT_UNKNOWN;
        }
    };

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int min) {
            // This mirrors the date listener. A start time pick cascades into the end time through
            // `updateStartTime` without any validation.
            switch (selectStartEnd) {
                case SELECT_START:
                    updateStartTime(hour, min);
                    break;
                case SELECT_END:
                    updateEndTime(hour, min);
                    if (!endTimeOK()) {
                        endTimeEditText.setError("End less than start");
                    } else {
                        endTimeEditText.setError(null);
                    }
                    break;
            }
            selectStartEnd = SELECT_UNKNOWN;
        }
    };

    /**
     * This must run on the UI thread, since it inflates views and shows the dialog. It can be
     * called again, and each call rebinds the edit text fields and the `alertDialog` field.
     */
    void show(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.dialog_request_schedule, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);

        TextView lockDescTextView = v.findViewById(R.id.dialog_request_textView_title);
        lockDescTextView.setText(mLock.getDescription());

        startDateEditText = v.findViewById(R.id.dialog_request_editText_startDate);
        startTimeEditText = v.findViewById(R.id.dialog_request_editText_startTime);
        startDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the currently chosen start date, and the month is passed
                // through zero-based.
                DatePickerDialog dialog = new DatePickerDialog(context, listener,
                        startCalender.get(Calendar.YEAR),
                        startCalender.get(Calendar.MONTH),
                        startCalender.get(Calendar.DAY_OF_MONTH));
                // The flag is set before the picker is shown so that the shared listener knows
                // which calendar to update.
                selectStartEnd = SELECT_START;
                dialog.show();
            }
        });
        startTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog dialog = new TimePickerDialog(context,
                        timeSetListener,
                        startCalender.get(Calendar.HOUR_OF_DAY),
                        startCalender.get(Calendar.MINUTE),
                        true);
                selectStartEnd = SELECT_START;
                dialog.show();
            }
        });
        endDateEditText = v.findViewById(R.id.dialog_request_editText_endDate);
        endTimeEditText = v.findViewById(R.id.dialog_request_editText_endTime);
        endDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog dialog = new DatePickerDialog(context, listener,
                        endCalender.get(Calendar.YEAR),
                        endCalender.get(Calendar.MONTH),
                        endCalender.get(Calendar.DAY_OF_MONTH));
                selectStartEnd = SELECT_END;
                dialog.show();
            }
        });
        endTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog dialog = new TimePickerDialog(context,
                        timeSetListener,
                        endCalender.get(Calendar.HOUR_OF_DAY),
                        endCalender.get(Calendar.MINUTE),
                        true);
                selectStartEnd = SELECT_END;
                dialog.show();
            }
        });
        {
            // Initialises the start to the current date and time, after the edit texts are bound
            // so the text appears. The cascades then set the end to the same day, one hour later.
            Calendar calendar = Calendar.getInstance();
            updateStartDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            updateStartTime(calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE));
        }

        // Back presses and outside touches do not close the dialog, so only the two buttons can
        // close it.
        builder.setCancelable(false);
        // The buttons get null listeners here because they only exist after the dialog is shown.
        // Replacing their click handlers in `onShow` also stops the default automatic dismiss, so
        // a failed validation keeps the dialog open.
        builder.setPositiveButton(R.string.loginDialog_PosButton, null);
        builder.setNegativeButton(R.string.loginDialog_NegButton, null);

        final TextView txtJobCard = v.findViewById(R.id.dialog_request_editText_jobCard);
        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A failed validation shows a toast and leaves the dialog open, and no
                        // request is sent.
                        if (!endTimeOK()) {
                            Toast.makeText(context, "End Time less than Start Time", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Milliseconds are converted to whole seconds since the epoch and narrowed
                        // to int for the JSON fields.
                        int startTime = (int) (startCalender.getTimeInMillis() / 1000);
                        int endTime = (int) (endCalender.getTimeInMillis() / 1000);
                        final String lockId = mLock.getLockId();
                        final String jobCard = txtJobCard.getText().toString();
                        try {
                            JSONObject jsonItem = new JSONObject();
                            jsonItem.put("transStart", startTime);
                            jsonItem.put("transEnd", endTime);
                            jsonItem.put("lockId", lockId);
                            // An empty job card is left out of the object entirely rather than
                            // sent as an empty string.
                            if (!jobCard.equals(""))
                                jsonItem.put("jobCard", jobCard);
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(jsonItem);
                            final String jsonOut = jsonArray.toString();

                            // The result dialog is built here, configured on the worker thread,
                            // and shown only through `mainHandler`.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

                            // The post is blocking network I/O, so it runs off the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Network_Interface networkInterface = Network_Interface.getInstance();
                                    Rest_Interface.Response response = networkInterface.postScheduleRequest(jsonOut);

                                    // Only codes 200 through 298 take this branch. A null response
                                    // or any other code falls through to the branches below.
                                    if ((response != null) && (response.getResponseCode() >= 200) && (response.getResponseCode() < 299)) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                alertDialog.dismiss();
                                            }
                                        });

                                        // Set up the dialog box as Success
                                        builder.setTitle("Request Schedule")
                                                .setMessage("Request successful\nPlease wait for NOC to approve the schedule.")
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_input_add);
                                    } else if ((response != null) && (response.getResponseCode() == 401)) {
                                        // On 401 the request dialog is closed and the server's
                                        // response body is shown as the message.
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                alertDialog.dismiss();
                                            }
                                        });

                                        // Show the server's message
                                        builder.setTitle("Request Schedule")
                                                .setMessage(response.getResponseBody())
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                    }
                                                })
                                                .setIcon(android.R.drawable.stat_sys_warning);
                                    } else { // Any other errors
                                        // In this branch the request dialog is not dismissed, so
                                        // the user can change the window and press the positive
                                        // button again.
                                        builder.setTitle("Request Schedule")
                                                .setMessage("Request failed\nPlease try again.")
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_delete);
                                    }

                                    // Every branch ends here, so exactly one result dialog appears
                                    // for each request attempt.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            builder.show();
                                        }
                                    });
                                }
                            }).start();
                        } catch (JSONException je) {
                            // A JSON failure is only logged, so no request is sent and the dialog
                            // stays open.
                            je.printStackTrace();
                        }
                    }
                });
                // Uses the dialog interface passed to `onShow` to cancel, and nothing is sent.
                Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogInterface.cancel();
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Exceptions from the window state are treated as not showing, and so is a dialog that was
     * never created.
     */
    boolean isShowing() {
        if (alertDialog == null)
            return false;
        try {
            return alertDialog.isShowing();
        } catch (Exception e) {
            return false;
        }
    }
}
