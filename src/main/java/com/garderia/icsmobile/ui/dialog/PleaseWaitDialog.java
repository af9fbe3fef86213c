/*
 * Shows the seconds left until a visit starts and closes itself when the countdown ends. The visit
 * arrives through the fragment arguments, and its start delay sets both the first message and the
 * timer length. The timer is built in onCreateDialog, started in onStart and cancelled in onStop,
 * so a restarted dialog counts the full delay again. The dialog cannot be cancelled by the user.
 */
package com.garderia.icsmobile.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.garderia.icsmobile.R;
import com.garderia.icsmobile.VideoVisit;

import java.util.concurrent.TimeUnit;

/**
 * Counts the visit's start delay down and dismisses itself when it reaches zero.
 */
public class PleaseWaitDialog extends DialogFragment {

    private static final String VISIT = "VISIT";

    private CountDownTimer countdown;

    public static PleaseWaitDialog newInstance(VideoVisit visit) {
        PleaseWaitDialog dialog = new PleaseWaitDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(VISIT, visit);
        dialog.setArguments(bundle);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        VideoVisit visit = getArguments().getParcelable(VISIT);
        // A delay of 0 makes a zero-length timer, which finishes at once and dismisses the dialog.
        final int delay = visit.getStartDelay();
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.please_wait_title)
                .setMessage(getString(R.string.please_wait_message, delay))
                .create();
        countdown = new CountDownTimer(TimeUnit.SECONDS.toMillis(delay), TimeUnit.SECONDS.toMillis(1)) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 999 ms rounds up to whole seconds: 4500 ms left shows 5 rather than 4,
                // and 1 ms shows 1.
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished + 999);
                dialog.setMessage(getString(R.string.please_wait_message, seconds));
            }

            @Override
            public void onFinish() {
                // Allows state loss because the finish can fire after the activity has saved its
                // state, where a plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        };
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        countdown.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        countdown.cancel();
    }
}
