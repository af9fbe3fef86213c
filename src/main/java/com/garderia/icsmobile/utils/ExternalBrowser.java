/*
 * Builds ACTION_VIEW intents for a URI string and starts them only when some installed activity
 * can handle them. Otherwise it shows a long snackbar on the given view.
 */
package com.garderia.icsmobile.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.garderia.icsmobile.R;

/**
 * Provides intents and utilities for opening pages in the user's external browser
 */

public class ExternalBrowser {
    public static Intent newInstance(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uri.parse does not validate the string, so a malformed URI only shows up when no app
        // resolves it.
        intent.setData(Uri.parse(uri));
        return intent;
    }

    public static void launchBrowser(Intent intent, Activity activity, View root) {
        // Starting an intent that nothing resolves would throw ActivityNotFoundException; the null
        // check turns that case into a message.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Snackbar.make(root, R.string.overview_error_no_browser, Snackbar.LENGTH_LONG).show();
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * The result comes back to activity.onActivityResult under requestCode.
     */
    public static void launchBrowser(Intent intent, Activity activity, View root, int requestCode) {
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Snackbar.make(root, R.string.overview_error_no_browser, Snackbar.LENGTH_LONG).show();
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
