/*
 * A dialog shown during a countdown that displays the seconds left, adds 10 or 60 seconds, or
 * starts a quick workout when the number or hint text is tapped, all through MainActivity. While
 * resumed, it listens for UpdateCountdownTimer broadcasts: a TimerRemaining of -1 dismisses it,
 * and any other value replaces the shown number. At each resume it dismisses itself if AppState no
 * longer reports a running countdown. The timerRunning flag becomes true only when a stop attempt
 * fails, and onDismiss and onPause then retry the stop.
 */
package it.brivira.rungpstracker;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class TimeoutDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "it.brivira.rungpstracker.j";
    private TimerTickReceiver tickReceiver = null;
    /**
     * Set to true only through !stopCountDownTimer() returning true, meaning that MainActivity
     * could not stop the countdown.
     */
    private boolean timerRunning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timerRunning = false;

    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();
        // registra receiver per gli aggiornamenti del countdown
        IntentFilter ifFilter = new IntentFilter("it.brivira.rungpstracker.UpdateCountdownTimer");
        tickReceiver = new TimerTickReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tickReceiver, ifFilter);
        // The flag is reset on every resume, so a stop that failed before a pause is not retried
        // after it.
        timerRunning = false;

        // The check comes after registering the receiver, so a countdown that ended while the
        // dialog was paused, and whose -1 broadcast was therefore missed, still closes the dialog.
        if (! AppState.getInstance().isCountdownRunning()) {
            Log.d(LOG_TAG, "timer non piu' attivo, dismetto dialog");
            dismissDialog();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause");
        if (timerRunning) {
            // Retries a failed stop before the receiver is removed, and keeps the flag true if it
            // fails again.
            timerRunning = !stopCountDownTimer();
        }
        if (tickReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tickReceiver);
            tickReceiver = null;
        }

    }

    /**
     * Returns MainActivity's result. It returns false when the host is not a MainActivity or the
     * call throws, and that false leaves timerRunning set to true.
     */
    private boolean stopCountDownTimer() {
        try {
            Log.d(LOG_TAG, "provo a stoppare countDownTimer");
            return ((MainActivity)getActivity()).stopCountDownTimer();
        } catch (Exception e) {
            Log.w(LOG_TAG, "impossibile stoppare countDownTimer: " + e.getMessage());
        }
        return false;
    }

    // su cancel dialog
    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d(LOG_TAG, "on cancel, fermo timeout dialog");
        // A cancel, such as a back press or a touch outside, always asks MainActivity to stop the
        // countdown.
        timerRunning = !stopCountDownTimer();
        super.onCancel(dialog);
    }

    // su dismiss dialog
    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(LOG_TAG, "dialog dismesso");
        // stoppa timer
        if (timerRunning) {
            // The framework also calls onDismiss after a cancel, so the stop is retried here only
            // when the earlier attempt failed.
            timerRunning = !stopCountDownTimer();
        }
        super.onDismiss(dialog);
    }


    // helper methods

    private void onQuickStartClick() {
        Log.d(LOG_TAG, "quick start click");
        // start quick workout... call main activity
        try {
            // chiama in main activity per far partire un workout "rapido"
            ((MainActivity)getActivity()).startQuickWorkout();
            // fatto... termina dialog
            dismissDialog();
        } catch (Exception e) {
            Log.w(LOG_TAG, "eccezione handle fast start click " + e.getMessage());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateDialog");
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent, because the AlertDialog supplies the container through setView.
        // Until the first tick arrives, the number shows the default "15".
        final View view = inflater.inflate(R.layout.dialog_timeout, null);


        // keep the screen on
        view.setKeepScreenOn(true);


        // find text views and buttons
        TextView timeoutText = (TextView)view.findViewById(R.id.textViewTimeoutText);
        TextView touchtoText = (TextView)view.findViewById(R.id.textViewTouchToStart);

        Button buttonAddTime = (Button)view.findViewById(R.id.button_add_time);
        Button buttonAddTime60 = (Button)view.findViewById(R.id.button_add_time60);

        // timeout di default
        timeoutText.setText("15");

        // click function
        touchtoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onQuickStartClick();
            }
        });

        // Tapping either the hint text or the number starts a quick workout.
        timeoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onQuickStartClick();
            }
        });

        // add 10 seconds button
        buttonAddTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "button add time click");
                // The amount is given in milliseconds: 10000L adds 10 seconds, and the button
                // below adds 60000L, or 60 seconds.
                try {
                    // aggiungi tempo
                    ((MainActivity)getActivity()).addCountdownTime(10000L);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "eccezione handle add time click " + e.getMessage());
                }
            }
        });

        // add 60 seconds button
        buttonAddTime60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "button add time 60 click");
                try {
                    // aggiungi tempo
                    ((MainActivity)getActivity()).addCountdownTime(60000L);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "eccezione handle add time click " + e.getMessage());
                }
            }
        });

        builder.setView(view);

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();

        // hide title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature is called before the dialog is shown, which is still early enough
        // for window features to take effect.
        return dialog;
    }

    /**
     * Any exception, including one from getDialog() returning null when the dialog no longer
     * exists, is caught and logged.
     */
    private void dismissDialog() {
        try {
            getDialog().dismiss();
        } catch (Exception e) {
            Log.w(LOG_TAG, "eccezione dismiss dialog: " + e.getMessage());
        }
    }

    // classe per gestire aggiornamento countdownTimer
    private class TimerTickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle b = intent.getExtras();

                // getExtras() returns null for an intent without extras; the resulting exception
                // is caught below, and the tick is skipped.
                if (b.containsKey("TimerRemaining")) {
                    int tr = b.getInt("TimerRemaining");
                    Log.d(LOG_TAG, "tick update receiver, action: " + tr);
                    // se -1 dismetti messaggio
                    if (tr == -1) {
                        // dismetti dialog
                        Log.d(LOG_TAG, "dismetto dialog, tempo rimanente -1");
                        dismissDialog();
                    } else {
                        // altrimenti aggiorna tempo
                        Dialog dialog = getDialog();
                        // The TextView is looked up on the dialog at each tick. If the dialog or
                        // view is missing, the exception is logged and the display keeps its last
                        // value.
                        TextView textViewTimer = (TextView)dialog.findViewById(R.id.textViewTimeoutText);
                        textViewTimer.setText(String.valueOf(tr));
                    }
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "eccezione aggiornamento tick: " + e.getMessage());
            }

        }
    }



}
