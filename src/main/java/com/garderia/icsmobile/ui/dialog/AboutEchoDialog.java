/*
 * Explains the camera and microphone test in a dialog that cannot be dismissed by back or an
 * outside touch. Its only button runs the runnable set by setSuccessRunnable, and with none set
 * the button just closes the dialog. The runnable is held in a plain field, not in the arguments,
 * so it must be set again if the fragment is recreated.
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
 * Explains the camera and microphone test; accepting it runs the success runnable.
 */
public class AboutEchoDialog extends DialogFragment {

    private Runnable successRunnable;

    public void setSuccessRunnable(Runnable successRunnable) {
        this.successRunnable = successRunnable;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.about_echo_title)
                .setMessage(R.string.about_echo_message)
                .setPositiveButton(R.string.about_echo_start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                })
                .create();
    }
}
