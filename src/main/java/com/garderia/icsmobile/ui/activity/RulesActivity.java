/*
 * Drives the step between joining a visit and opening it, working from broadcasts that
 * VProxyService sends. Each onStart registers a LongPollReceiver for those broadcasts and logs in
 * to the video proxy with the visit's confirmation code; onStop unregisters it. The visit_info
 * callback fills the VideoVisit and its VisitInfo, then asks the proxy for the rules, and the
 * accept button opens VisitActivity with the filled visit. Errors show a blocking dialog that
 * stops the service and goes home. A visit_stop message goes straight to the end-of-visit screen.
 */
package com.garderia.icsmobile.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garderia.icsmobile.ICSInformation;
import com.garderia.icsmobile.LongPollReceiver;
import com.garderia.icsmobile.R;
import com.garderia.icsmobile.VProxy;
import com.garderia.icsmobile.VProxyListener;
import com.garderia.icsmobile.VProxyService;
import com.garderia.icsmobile.VideoVisit;
import com.garderia.icsmobile.utils.HtmlCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in to the visit on the video proxy, fills the visit from the proxy's visit_info and shows
 * the visit rules; accepting them opens the visit.
 */
public class RulesActivity extends AppCompatActivity implements LongPollReceiver.Listener {

    private static final String TAG = "RulesActivity";

    public static final String VPROXY = "VProxy";
    public static final String VISIT = "Visit";
    public static final String ICS_INFO = "ICSInfo";

    private VProxy vproxy;
    private VideoVisit visit;
    private ICSInformation info;
    private LongPollReceiver longPollReceiver;
    private TextView rulesText;
    private Button accept;

    public static Intent newInstance(Context context, VProxy vproxy, VideoVisit visit, ICSInformation info) {
        Intent intent = new Intent(context, RulesActivity.class);
        intent.putExtra(VPROXY, vproxy);
        intent.putExtra(VISIT, visit);
        intent.putExtra(ICS_INFO, info);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);
        vproxy = getIntent().getParcelableExtra(VPROXY);
        visit = getIntent().getParcelableExtra(VISIT);
        info = getIntent().getParcelableExtra(ICS_INFO);

        rulesText = findViewById(R.id.rules_text);
        accept = findViewById(R.id.rules_accept);
        // The listener is set now, but the button is enabled here only once the rules have been
        // shown.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(VisitActivity.newInstance(RulesActivity.this, vproxy, visit, info));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Points the proxy at this activity before logging in, so the replies that follow are
        // handled for the screen in front.
        vproxy.setActivity(this);
        longPollReceiver = new LongPollReceiver();
        longPollReceiver.setListener(this);
        // Registered on the local broadcast manager, so only broadcasts sent inside this app reach
        // the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(longPollReceiver,
                new IntentFilter(VProxyService.LONG_POLL));
        // A fresh poll each time: a paused visit comes back here to log in again.
        vproxy.login(visit.getVisitInfo().getConfirmationCode(), true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; each start creates a new receiver, so the one
        // registered there must be the one removed here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(longPollReceiver);
    }

    @Override
    public void onVisitInfo(JSONObject visitInfo) {
        try {
            // Every field read with get is required, and one missing field aborts the whole fill
            // through the catch below.
            int startDelay = visitInfo.getInt(VProxyService.VISIT_DELAY);
            // inProgress follows the delay: 30 gives false, while 0 or -5 give true.
            visit.setCsn(visitInfo.getInt(VProxyService.VISIT_CSN))
                    .setAudioSend(visitInfo.getString(VProxyService.VISIT_AUDIO_HOST))
                    .setVideoSend(visitInfo.getString(VProxyService.VISIT_VIDEO_HOST))
                    .setDuration(visitInfo.getInt(VProxyService.VISIT_DURATION))
                    .setStartDelay(startDelay)
                    .setInProgress(startDelay <= 0)
                    .setVerifyVisitor(visitInfo.optBoolean(VProxyService.VISIT_VERIFICATION));
            visit.getVisitInfo()
                    .setAgencyName(visitInfo.getString(VProxyService.VISIT_AGENCY_NAME))
                    .setAgencyId(visitInfo.getString(VProxyService.VISIT_AGENCY_ID))
                    .setInmate(visitInfo.getString(VProxyService.VISIT_INMATE))
                    .setInmateId(visitInfo.getString(VProxyService.VISIT_INMATE_ID));
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse visit_info", e);
            showError(getString(R.string.rules_error));
            return;
        }

        vproxy.getRules(new VProxyListener() {
            @Override
            public void onVProxySuccess(JSONObject json) {
                rulesText.setText(HtmlCompat.fromHtml(json.optString("rules")));
                accept.setEnabled(true);
            }

            @Override
            public void onVProxyError(int rc) {
                onVProxyError();
            }

            @Override
            public void onVProxyError() {
                showError(getString(R.string.rules_error));
            }
        }, visit);
    }

    @Override
    public void onError(JSONObject error) {
        // Uses the proxy's own return_text when present, otherwise the generic rules error.
        showError(error.optString("return_text", getString(R.string.rules_error)));
    }

    @Override
    public void onVisitStop(JSONObject stop) {
        // The service is stopped before the end screen opens, which also clears this task.
        stopService(new Intent(this, VProxyService.class));
        // optString gives an empty string when no reason came, and EndOfVisitActivity treats that
        // as no reason.
        Intent end = EndOfVisitActivity.newInstance(this, info, stop.optString(VProxyService.VISIT_END_REASON));
        end.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(end);
    }

    /**
     * Overlays and visit_start messages arriving before the visit screen opens are only logged and
     * otherwise ignored.
     */
    @Override
    public void onTextOverlay(JSONObject overlay) {
        Log.i(TAG, "overlay before the visit opened: " + overlay);
    }

    @Override
    public void onVisitStart(JSONObject start) {
        Log.i(TAG, "visit_start before the visit opened: " + start);
    }

    @Override
    public void onVerifyStop() {
        visit.setAlreadyVerified(true);
    }

    private void showError(String text) {
        // The text also replaces the rules area, so it stays visible behind the dialog.
        rulesText.setText(text);
        new AlertDialog.Builder(this)
                .setTitle(R.string.rules_error)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goHome();
                    }
                })
                .show();
    }

    private void goHome() {
        // The proxy service is stopped first on both paths.
        stopService(new Intent(this, VProxyService.class));
        if (info == null) {
            ActivityCompat.finishAffinity(this);
        } else {
            // Unlike EndOfVisitActivity, home opens without reloading the schedule here.
            Intent home = HomeScreenActivity.newInstance(this, info, false);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(home);
        }
    }
}
