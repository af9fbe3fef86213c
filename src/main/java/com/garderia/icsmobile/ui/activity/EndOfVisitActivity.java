/*
 * Ends a visit and decides where to go next from whether a logged-in visitor is known. With
 * ICSInformation, the button and the back key both open a fresh home screen that reloads the
 * schedule. Without it, both close every activity of the app's task. The reason line is filled
 * only when a non-empty reason was passed.
 */
package com.garderia.icsmobile.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garderia.icsmobile.ICSInformation;
import com.garderia.icsmobile.R;

/**
 * Says that the visit ended, and why when the facility gave a reason. Its button goes home, or
 * closes the app when it was opened from a browser link and there is no home.
 */
public class EndOfVisitActivity extends AppCompatActivity {

    public static final String ICS_INFO = "ICSInfo";
    public static final String REASON = "Reason";

    private ICSInformation info;

    public static Intent newInstance(Context context, ICSInformation info) {
        Intent intent = new Intent(context, EndOfVisitActivity.class);
        intent.putExtra(ICS_INFO, info);
        return intent;
    }

    /**
     * Chains onto the two-argument form, so the intent carries both the information and the
     * reason.
     */
    public static Intent newInstance(Context context, ICSInformation info, String reason) {
        return newInstance(context, info).putExtra(REASON, reason);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_of_visit);
        info = getIntent().getParcelableExtra(ICS_INFO);

        String reason = getIntent().getStringExtra(REASON);
        // An empty reason counts as no reason, so the layout's default text stays.
        if (reason != null && !reason.isEmpty()) {
            ((TextView) findViewById(R.id.end_of_visit_reason)).setText(getString(R.string.visit_end_reason, reason));
        }

        Button button = findViewById(R.id.end_of_visit_button);
        // Null information means there is no home to return to, so the button is relabelled to
        // close instead.
        if (info == null) {
            button.setText(R.string.end_of_visit_close);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the button through onBackPressed so that the button and the back key
                // always do the same thing.
                onBackPressed();
            }
        });
    }

    /**
     * Overridden so back never simply pops to the visit screens below this one.
     */
    @Override
    public void onBackPressed() {
        if (info == null) {
            ActivityCompat.finishAffinity(this);
        } else {
            // Reload is true because the visit that just ended may have changed the schedule held
            // in info.
            Intent home = HomeScreenActivity.newInstance(this, info, true);
            // NEW_TASK together with CLEAR_TASK discards the finished visit's activities, so back
            // from home cannot return to them.
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(home);
        }
    }
}
