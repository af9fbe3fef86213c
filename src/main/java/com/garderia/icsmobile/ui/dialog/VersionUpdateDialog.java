/*
 * Shows a notice that a newer app version exists. Its OK button only closes the dialog, and no
 * other action is taken.
 */
package com.garderia.icsmobile.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.garderia.icsmobile.R;

/**
 * Tells the user that a newer version of the app exists.
 */
public class VersionUpdateDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.version_update_title)
                .setMessage(R.string.version_update_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
