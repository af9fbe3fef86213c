/*
 * Confirms that the user wants to end the visit. Confirming runs the runnable set through
 * setSuccessRunnable, or simply closes the dialog when none was set. The "never mind" button and a
 * normal cancel just dismiss it without any action. The runnable lives in a field rather than the
 * arguments, so it must be set again after the fragment is recreated.
 */
package com.garderia.icsmobile.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.garderia.icsmobile.R;

/**
 * Asks whether to end the visit; confirming runs the success runnable.
 */
public class EndVisitDialog extends DialogFragment {

    private Runnable successRunnable;

    public void setSuccessRunnable(Runnable successRunnable) {
        this.successRunnable = successRunnable;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.end_visit_title)
                .setMessage(R.string.end_visit_message)
                .setPositiveButton(R.string.visit_end, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                })
                .setNegativeButton(R.string.never_mind, null)
                .create();
    }
}
