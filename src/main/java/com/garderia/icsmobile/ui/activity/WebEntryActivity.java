/*
 * Opened with a data URI: it shows its layout, builds a visit from that URI, runs a version check
 * and shows a network test dialog for the visit. Cancelling that dialog, or pressing back,
 * finishes this activity and every activity below it that shares its affinity, not just this
 * screen.
 */
package com.garderia.icsmobile.ui.activity;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.garderia.icsmobile.R;
import com.garderia.icsmobile.VersionCheck;
import com.garderia.icsmobile.ui.dialog.NetworkTestDialog;
import com.garderia.icsmobile.utils.BrowserIntentParser;

public class WebEntryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_entry);

        // Captured so the Runnable below can reach the activity; inside the anonymous class, this
        // refers to the Runnable.
        final AppCompatActivity activity = this;

        NetworkTestDialog networkTestDialog = NetworkTestDialog
                .newInstance(null, BrowserIntentParser.makeVisit(getIntent().getData()));

        networkTestDialog.setOnCancelRunnable(new Runnable() {
            @Override
            public void run() {
                ActivityCompat.finishAffinity(activity);
            }
        });

        VersionCheck.check(this);

        networkTestDialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity runs after the default back handling, so the activities beneath this one
        // are closed as well instead of being revealed.
        ActivityCompat.finishAffinity(this);
    }
}
