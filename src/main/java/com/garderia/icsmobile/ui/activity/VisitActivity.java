/*
 * Runs the screen for one video visit. It takes its VProxy, VideoVisit and ICSInformation from the
 * launching intent or from saved state, and on each resume it registers two local broadcast
 * receivers: one for long-poll events, which arrive as listener callbacks, and one for heartbeats.
 * It then starts port negotiation through the visit. When the visit reports new ports they are
 * sent to VProxy, and a VideoFragment is created together with a repeating stream check. The first
 * heartbeat starts a periodic health check, which logs in again when heartbeats stop arriving. The
 * relogin flag is set on every pause and sends the next resume to RulesActivity; visit end, visit
 * stop, a missing visit or a dead camera each open another screen in a cleared task.
 */
package com.garderia.icsmobile.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.garderia.icsmobile.ICSInformation;
import com.garderia.icsmobile.LongPollReceiver;
import com.garderia.icsmobile.R;
import com.garderia.icsmobile.VProxy;
import com.garderia.icsmobile.VProxyError;
import com.garderia.icsmobile.VProxyListener;
import com.garderia.icsmobile.VProxyService;
import com.garderia.icsmobile.VideoVisit;
import com.garderia.icsmobile.ui.dialog.EndVisitDialog;
import com.garderia.icsmobile.ui.dialog.PleaseWaitDialog;
import com.garderia.icsmobile.ui.fragment.VideoFragment;
import com.garderia.icsmobile.ui.fragment.VisitInfoFragment;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives long-poll events through LongPollReceiver.Listener and video pipeline events through
 * VideoFragment.Listener, and turns both into changes to the visit, the fragments and the timers.
 */
public class VisitActivity extends AppCompatActivity implements LongPollReceiver.Listener, VideoFragment.Listener {

    private static final String TAG = "VisitActivity";

    /**
     * Seconds to wait for the remote stream before STUNning
     */
    private static final int STREAM_TIMEOUT = 30;

    /**
     * Key for the VProxy, used in both the launching intent and the saved-state bundle.
     */
    public static final String VPROXY = "VProxy";

    public static final String VIDEO_VISIT = "VIDEO_VISIT";

    /**
     * Read as a boolean extra, so it is false when absent. It is passed on to
     * VideoFragment.newInstance.
     */
    public static final String TEST_CAM = "test_cam";

    private static final String VIDEO_FRAG = "Video";

    private static final String PLEASE_WAIT_FRAG = "PleaseWait";

    private static final String VISIT_INFO_FRAG = "VisitInfo";

    /**
     * Key for the relogin flag. newInstance never puts it, so a fresh launch reads false.
     */
    private static final String NEED_RELOGIN = "NEED_RELOGIN";

    private static final String ICS_INFO = "ICS_INFO";

    private VProxy vproxy;

    private VideoVisit visit;

    private ICSInformation info;

    private VisitInfoFragment visitInfoFragment;

    private boolean testWithCam;

    /**
     * Set to true on every pause. The next onResume then forwards to RulesActivity and returns
     * before anything is registered.
     */
    private boolean relogin;

    private LongPollReceiver longPollReceiver;

    private Stethoscope stethoscope;

    private Timer healthChecker;

    /**
     * Wall-clock milliseconds of the last heartbeat, compared by VProxyHealthCheck on the timer
     * thread.
     */
    private long lastHeartbeat;

    /**
     * When true, the next heartbeat creates and schedules healthChecker. It is reset to true
     * whenever the checker is cancelled for renegotiation.
     */
    private boolean firstHeartbeat;

    /**
     * Written by the stream callbacks and read by StreamCheck on the streamChecker thread.
     */
    private boolean isReceiving;

    private AlertDialog messageOverlay;

    private Timer streamChecker;

    /**
     * Set by the health check before a new login. The next visit_info restarts negotiation even
     * when the ports are unchanged, then clears it.
     */
    private boolean lostConnection;

    private PleaseWaitDialog pleaseWait;

    private VideoFragment videoFragment;

    @BindString(R.string.visit_verification_pending)
    String verificationPending;

    @BindString(R.string.visit_verified_and_waiting)
    String verifiedWaiting;

    @BindString(R.string.visit_waiting_for_participant)
    String waitingParticipant;

    @BindString(R.string.visit_ended)
    String visitEnded;

    @BindView(R.id.button_end)
    Button endVisit;

    @BindView(R.id.visit_toggle_cam)
    FloatingActionButton toggleCam;

    @BindView(R.id.video_progress)
    ProgressBar videoProgress;

    @BindView(R.id.waiting_to_start_view)
    View waitingToStartView;

    @BindView(R.id.visit_activity_root)
    View rootView;

    private Animation fabReveal;
    private Animation fabDisappear;

    private Snackbar waitingParticipantSnackbar;

    /**
     * Builds the launch intent. TEST_CAM and NEED_RELOGIN are not put here, so both read as false
     * in onCreate.
     */
    public static Intent newInstance(Context context, VProxy vProxy, VideoVisit visit,
                                     ICSInformation info) {
        Intent i = new Intent(context, VisitActivity.class);
        i.putExtra(VPROXY, vProxy);
        i.putExtra(VIDEO_VISIT, visit);
        i.putExtra(ICS_INFO, info);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit);
        ButterKnife.bind(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Get appropriate extras for arguments
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            vproxy = extras.getParcelable(VPROXY);
            visit = extras.getParcelable(VIDEO_VISIT);
            testWithCam = extras.getBoolean(TEST_CAM);
            relogin = extras.getBoolean(NEED_RELOGIN);
            info = extras.getParcelable(ICS_INFO);
        } else {
            Log.e(TAG, "Bundle was null or empty");
        }
        // Saved state is read after the extras, so after a recreation its values replace those
        // from the intent.
        if (savedInstanceState != null) {
            vproxy = savedInstanceState.getParcelable(VPROXY);
            visit = savedInstanceState.getParcelable(VIDEO_VISIT);
            testWithCam = savedInstanceState.getBoolean(TEST_CAM);
            relogin = savedInstanceState.getBoolean(NEED_RELOGIN);
            info = savedInstanceState.getParcelable(ICS_INFO);
        }
        // Stays disabled until the pipeline reports it is initialized or a camera switch
        // completes.
        toggleCam.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (relogin) {
            startActivity(RulesActivity.newInstance(this, vproxy, visit, info));
            return;
        }

        vproxy.setActivity(this);

        // Reset before the receivers are registered, so the first heartbeat of this resume starts
        // a new health checker.
        firstHeartbeat = true;
        lastHeartbeat = System.currentTimeMillis();

        // onNewPorts sends the visit's fresh receiving ports to VProxy. onVisitStart runs when the
        // idle timer expires and starts a new negotiation.
        visit.setListener(new VideoVisit.VideoListener() {
            @Override
            public void onNewPorts() {
                Log.i(TAG, "visit has new receiving ports, sending to VProxy");
                vproxy.sendPorts(new VProxyListener() {
                    @Override
                    public void onVProxySuccess(JSONObject response) {
                        // In progress or verifying the visitor: the old video fragment and stream
                        // checker are replaced, and the health checker is cancelled and re-armed
                        // through firstHeartbeat.
                        if (visit.isInProgress() || visit.getVerifyVisitor()) {
                            Log.i(TAG, "renegotiated ports, updating fragment");
                            // The reply may land after the screen has stopped and saved its state
                            if (videoFragment != null) {
                                getSupportFragmentManager().beginTransaction()
                                        .remove(videoFragment).commitAllowingStateLoss();
                            }
                            if (streamChecker != null) {
                                // cancel the stream checker so it doesn't fire while we're
                                // renegotiating
                                streamChecker.cancel();
                            }
                            makeVideoFragments();
                            Log.i(TAG, "resetting stethoscope");
                            // A cancelled Timer cannot be rescheduled, so Stethoscope builds a new
                            // one once the next heartbeat sees firstHeartbeat set.
                            if (healthChecker != null) {
                                healthChecker.cancel();
                            }
                            firstHeartbeat = true;
                            lastHeartbeat = System.currentTimeMillis();
                            Log.i(TAG, "connection with VProxy established");
                        } else {
                            // Stays -1 when the reply lacks an integer return_code. It is only
                            // logged.
                            int code = -1;
                            try {
                                code = response.getInt("return_code");
                            } catch (JSONException e) {
                                Log.w(TAG, "failed to get return code", e);
                            }
                            Log.d(TAG, "Send ports result code is " + code);
                            if (visit.isInProgress()) {
                                makeVideoFragments();
                                visit.stopIdleTimer();
                                visitInfoFragment.startTimer();
                                waitingToStartView.setVisibility(View.GONE);
                                if (pleaseWait.getDialog() != null &&
                                        pleaseWait.getDialog().isShowing()) {
                                    pleaseWait.dismiss();
                                }
                            }
                        }
                    }

                    @Override
                    public void onVProxyError() {
                        Log.e(TAG, "Failed to get response in visit from SEND PORTS");
                    }

                    @Override
                    public void onVProxyError(int code) {
                        // Codes other than NO_VISIT_FOUND are ignored here.
                        if (code == VProxyError.NO_VISIT_FOUND) {
                            handleNoVisitFound();
                        }
                    }
                }, visit);
            }

            @Override
            public void onVisitStart() {
                Log.i(TAG, "visit's idle timer is up; getting fresh ports");
                visit.startNice(vproxy.getUrl());
            }
        });

        stethoscope = new Stethoscope();
        longPollReceiver = new LongPollReceiver();
        longPollReceiver.setListener(this);
        // Both receivers are registered on every resume and unregistered in onStop, so events
        // arrive only while the screen is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(longPollReceiver,
                new IntentFilter(VProxyService.LONG_POLL));
        LocalBroadcastManager.getInstance(this).registerReceiver(stethoscope,
                new IntentFilter(VProxyService.HEARTBEAT));

        // Three starting cases. In progress: negotiate at once. Verifying but not started:
        // negotiate and also run the idle timer. Neither: show the waiting view and the
        // please-wait dialog, and let the idle timer or visit_info move things on.
        if (visit.isInProgress() || visit.getVerifyVisitor()) {
            visit.startNice(vproxy.getUrl());
            if (!visit.isInProgress()) {
                visit.startIdleTimer();
            }
        } else {
            Log.i(TAG, "visit hasn't started yet; waiting for visit_info");
            waitingToStartView.setVisibility(View.VISIBLE);
            visit.startIdleTimer();
            pleaseWait = PleaseWaitDialog.newInstance(visit);
            pleaseWait.show(getSupportFragmentManager(), PLEASE_WAIT_FRAG);
        }

        // Added on every resume and removed on every pause, so only one instance is attached at a
        // time.
        visitInfoFragment = VisitInfoFragment.newInstance(visit);
        getSupportFragmentManager().beginTransaction().add(R.id.visit_info,
                visitInfoFragment, VISIT_INFO_FRAG).commit();

        fabReveal = AnimationUtils.loadAnimation(this, R.anim.fab_reveal);
        fabDisappear = AnimationUtils.loadAnimation(this, R.anim.fab_disappear);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(VPROXY, vproxy);
        outState.putParcelable(VIDEO_VISIT, visit);
        outState.putBoolean(TEST_CAM, testWithCam);
        outState.putBoolean(NEED_RELOGIN, relogin);
        outState.putParcelable(ICS_INFO, info);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes a return from the background go through RulesActivity instead of resuming the
        // visit directly.
        relogin = true;
        // Negotiation stops on every pause. onResume starts it again only through the path that
        // goes through RulesActivity.
        visit.stopNice();

        if (visitInfoFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(visitInfoFragment).commit();
        }
        if (visit.isInProgress()) {
            Log.d(TAG, "killing pipeline");
            // isAdded guards against removing a fragment whose transaction never ran, for example
            // one added with state loss.
            if (videoFragment != null && videoFragment.isAdded()) {
                videoFragment.killPipeline();
                getSupportFragmentManager().beginTransaction().remove(videoFragment).commit();
            }
        } else {
            visit.stopIdleTimer();
        }

    }

    /**
     * Cancels both timers and detaches both receivers. makeVideoFragments and Stethoscope each
     * build new Timer objects, because cancelled ones cannot be reused.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "canceled timer");
        if (healthChecker != null) {
            healthChecker.cancel();
        }
        if (streamChecker != null) {
            streamChecker.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(longPollReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stethoscope);
        Log.d(TAG, "removed broadcast listeners");
    }

    /**
     * Chooses the status text. Verifying and not yet verified gives verificationPending; verified
     * and in progress gives waitingParticipant; verified and not started gives verifiedWaiting; no
     * verification gives waitingParticipant. Any earlier snackbar is dismissed first, so at most
     * one is kept in the field.
     */
    private void makeAndShowSnackbar() {
        if (waitingParticipantSnackbar != null) {
            waitingParticipantSnackbar.dismiss();
            waitingParticipantSnackbar = null;
        }
        String statusText;
        if (visit.getVerifyVisitor()) {
            if (!visit.getAlreadyVerified()) {
                statusText = verificationPending;
            } else {
                if (visit.getAlreadyVerified() && visit.isInProgress()) {
                    statusText = waitingParticipant;
                } else {
                    statusText = verifiedWaiting;
                }
            }
        } else {
            statusText = waitingParticipant;
        }
        // LENGTH_INDEFINITE keeps it on screen until a detected stream, the visit start or the
        // next call dismisses it.
        waitingParticipantSnackbar = Snackbar.make(rootView, statusText, Snackbar.LENGTH_INDEFINITE);
        waitingParticipantSnackbar.show();
    }

    /**
     * Called each time new ports are accepted. The caller has already cancelled the old
     * streamChecker and removed the old fragment.
     */
    private void makeVideoFragments() {
        makeAndShowSnackbar();
        streamChecker = new Timer();
        Log.e(TAG, "adding stream checker");
        // Delay and period are both STREAM_TIMEOUT, 30 s or 30000 ms. The first check runs 30 s
        // after the fragment is added and then every 30 s.
        streamChecker.scheduleAtFixedRate(new StreamCheck(), TimeUnit.SECONDS.toMillis(STREAM_TIMEOUT),
                TimeUnit.SECONDS.toMillis(STREAM_TIMEOUT));
        videoFragment = VideoFragment.newInstance(visit, testWithCam);
        // State loss is allowed because this runs from a network reply, which can arrive after
        // onSaveInstanceState.
        getSupportFragmentManager().beginTransaction().add(R.id.visit_view, videoFragment, VIDEO_FRAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        sendVisitEnd();
    }

    /**
     * Asks for confirmation first. On confirm, visitEnd is sent and the end screen starts at once,
     * without waiting for the reply.
     */
    public void sendVisitEnd() {
        Log.d(TAG, "end visit clicked");
        EndVisitDialog dialog = new EndVisitDialog();
        // Kept as a named reference because inside the Runnable, this is the Runnable and not the
        // activity.
        VisitActivity activity = this;
        dialog.setSuccessRunnable(new Runnable() {
            @Override
            public void run() {
                vproxy.visitEnd(new VProxyListener() {
                    @Override
                    public void onVProxySuccess(JSONObject response) {
                        Log.i(TAG, "visit ended");
                    }

                    @Override
                    public void onVProxyError() {
                        Log.e(TAG, "Failed to get response in visit from END");
                    }

                    @Override
                    public void onVProxyError(int code) {
                        if (code == VProxyError.NO_VISIT_FOUND) {
                            handleNoVisitFound();
                        }
                    }
                }, visit);
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(longPollReceiver);
                Intent i = EndOfVisitActivity.newInstance(activity, info);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * The button stays disabled until onCameraSwitched enables it again, which blocks a second
     * request while one is in flight.
     */
    public void toggleCam() {
        Log.d(TAG, "Camera change requested");
        setToggleCamEnabled(false);
        if (videoFragment != null) {
            videoFragment.toggleCam();
        }
    }

    /**
     * Applies a visit_info message to the visit. The receiver is evaluated before each argument,
     * so if duration is missing, csn and both hosts are already set when the JSONException is
     * caught.
     */
    @Override
    public void onVisitInfo(JSONObject response) {
        try {
            String videoSend = response.getString("video_host");
            String audioSend = response.getString("audio_host");
            Log.i(TAG, "VProxy issued new ports, audio is " + audioSend
                    + ", video is " + videoSend);
            visit.setCsn(response.getInt("csn")).setAudioSend(audioSend).setVideoSend(videoSend)
                    .setDuration(response.getInt("duration")).setStartDelay(response.getInt("start_delay"));
            // Passes the updated visit to the info fragment so that its timer shows the new
            // duration.
            visitInfoFragment.setVisit(visit);
            visitInfoFragment.updateTimer();

            // Ports are reset when the video or the audio port differs. Without a video fragment
            // yet, the one made later takes its ports from the visit.
            if (visit.isInProgress() && videoFragment != null &&
                    (!videoFragment.getHostVideoPort().equals(visit.getVideoPort())
                    || !videoFragment.getHostAudioPort().equals(visit.getAudioPort()))) {
                Log.i(TAG, "resetting ports");
                videoFragment.setHostAudioPort(visit.getAudioPort());
                videoFragment.setHostVideoPort(visit.getVideoPort());
                visit.startNice(vproxy.getUrl());
            } else {
                Log.d(TAG, "sending ports are the same, not resetting");
                // After a health-check login, VProxy sends visit_info again. Negotiation restarts
                // here even when the ports match.
                if (lostConnection) {
                    visit.startNice(vproxy.getUrl());
                    lostConnection = false;
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "unable to parse JSON", e);
        }
    }

    /**
     * Empty text dismisses an open overlay. Any other text opens a new non-cancelable dialog, and
     * the field keeps only the newest one.
     */
    @Override
    public void onTextOverlay(JSONObject response) {
        try {
            String text = response.getString("text");
            Log.i(TAG, "received message overlay " + text);
            if (text.equals("") && messageOverlay != null) {
                messageOverlay.dismiss();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(VisitActivity.this);
                builder.setMessage(text);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, null);
                messageOverlay = builder.show();
            }
            // The text reaches the video fragment, when there is one, including empty text.
            if (videoFragment != null) {
                videoFragment.makeOverlay(text);
            }
        } catch (JSONException e) {
            Log.w(TAG, "unable to parse JSON", e);
        }
    }

    /**
     * If seconds is missing, the duration stays as it was, but the visit is still marked in
     * progress and its idle timer stopped.
     */
    @Override
    public void onVisitStart(JSONObject response) {
        Log.i(TAG, "received visit_start, updating duration");
        try {
            visit.setDuration(response.getInt("seconds"));
            Log.i(TAG, "new duration is " + visit.getDuration());
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse JSON", e);
        }
        visit.stopIdleTimer();
        visit.setInProgress(true);
        visitInfoFragment.setVisit(visit);
        visitInfoFragment.updateTimer();
        if (visit.isInProgress()) {
            visitInfoFragment.startTimer();
        }
        // The participant has started, so the waiting message is removed.
        if (waitingParticipantSnackbar != null && waitingParticipantSnackbar.isShown()) {
            waitingParticipantSnackbar.dismiss();
            waitingParticipantSnackbar = null;
        }
    }

    /**
     * Tears down the pipeline, timers, receivers and the VProxyService, then opens the end screen
     * with the reason. If reason is missing, the exception skips the whole teardown and the end
     * screen opens without a reason.
     */
    @Override
    public void onVisitStop(final JSONObject response) {
        Intent i;
        try {
            String reason = response.getString("reason");
            if (videoFragment != null) {
                videoFragment.killPipeline();
            }
            setToggleCamEnabled(false);
            endVisit.setEnabled(false);
            Log.d(TAG, "canceled timer");
            if (healthChecker != null) {
                healthChecker.cancel();
            }
            if (streamChecker != null) {
                streamChecker.cancel();
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(longPollReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stethoscope);
            Log.d(TAG, "removed broadcast listeners");
            stopService(new Intent(this, VProxyService.class));
            i = EndOfVisitActivity.newInstance(this, info, reason);
        } catch (JSONException e) {
            Log.e(TAG, "unable to parse JSON", e);
            i = EndOfVisitActivity.newInstance(this, info);
        }
        // Clearing the task keeps the back button from returning to this visit.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Marks the visitor verified. The snackbar is rebuilt, so its text moves from
     * verificationPending to one of the waiting messages.
     */
    @Override
    public void onVerifyStop() {
        visit.setAlreadyVerified(true);
        makeAndShowSnackbar();
    }

    @Override
    public void onError(JSONObject response) {
        Log.e(TAG, "error on long poll connection");
        try {
            // toString(2) pretty-prints with an indent of two spaces.
            Log.e(TAG, "response is " + response.toString(2));
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse JSON!");
        }
    }

    /**
     * Clearing isReceiving here and setting it in onStreamInactive decides whether StreamCheck
     * restarts negotiation.
     */
    @Override
    public void onStreamDetected() {
        isReceiving = true;
        Log.d(TAG, "stream detected");
        if (waitingParticipantSnackbar != null) {
            waitingParticipantSnackbar.dismiss();
            waitingParticipantSnackbar = null;
        }
    }

    @Override
    public void onStreamInactive() {
        isReceiving = false;
        Log.i(TAG, "no stream");
        // Only shown when none is up, so repeated inactive reports keep the same snackbar.
        if (waitingParticipantSnackbar == null) {
            makeAndShowSnackbar();
        }
    }

    @Override
    public void onCameraDead() {
        Log.e(TAG, "native code reported a dead camera, panic!");
        // Falls back to the home screen. The third argument is passed as false.
        Intent i = HomeScreenActivity.newInstance(this, info, false);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    public void onCameraSwitched() {
        Log.i(TAG, "done switching camera");
        // Views must be changed on the UI thread, so the button update is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setToggleCamEnabled(true);
            }
        });
    }

    @Override
    public void onGStreamerInitialized() {
        // Posting through a view runs the UI changes on the main thread.
        videoProgress.post(new Runnable() {
            @Override
            public void run() {
                waitingToStartView.setVisibility(View.GONE);
                videoProgress.setVisibility(View.GONE);
                setToggleCamEnabled(true);
            }
        });
    }

    /**
     * Runs on the streamChecker thread every STREAM_TIMEOUT seconds. While no stream has been
     * reported, it starts a new negotiation on each run.
     */
    private class StreamCheck extends TimerTask {

        @Override
        public void run() {
            if (isReceiving) {
                Log.d(TAG, "receiving stream, nothing to do");
            } else {
                Log.i(TAG, "no stream received, starting STUN");
                visit.startNice(vproxy.getUrl());
            }
        }
    }

    /**
     * Heartbeats come from VProxyService as local broadcasts. Each one refreshes lastHeartbeat,
     * and the first one after a reset also starts the health checker.
     */
    private class Stethoscope extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (firstHeartbeat) {
                firstHeartbeat = false;
                Log.i(TAG, "received fist heartbeat, starting timer");
                healthChecker = new Timer();
                // Zero delay and a 5 s period, so the first check runs immediately and the rest
                // every 5000 ms.
                healthChecker.scheduleAtFixedRate(new VProxyHealthCheck(), 0,
                        TimeUnit.SECONDS.toMillis(5));
            }
            Log.d(TAG, "received heartbeat");
            lastHeartbeat = System.currentTimeMillis();
        }
    }

    /**
     * Treats a gap longer than three heartbeat intervals as a lost connection, marks
     * lostConnection and logs in again with the visit's confirmation code.
     */
    private class VProxyHealthCheck extends TimerTask {

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
           // Each timestamp is truncated to seconds before subtracting, so the result can be one
           // more than the elapsed whole seconds. For example, 10.9 s and 11.0 s give 1.
           long lastHeartbeatS = TimeUnit.MILLISECONDS.toSeconds(currentTime) -
                   TimeUnit.MILLISECONDS.toSeconds(lastHeartbeat);
            Log.i(TAG, "last heartbeat was " + lastHeartbeatS + " seconds ago");
            if (lastHeartbeatS > VProxyService.HEARTBEAT_INTERVAL * 3) {
                Log.w(TAG, "lost connection to VProxy!");
                // TODO: we really should block socket traffic so we don't do this twice
                // attempt to log in again
                Log.i(TAG, "logging into visit");
                lostConnection = true;
                vproxy.login(visit.getVisitInfo().getConfirmationCode());

            }
        }
    }

    /**
     * When enabled, the icon shows the camera that a tap switches to: rear while the front camera
     * is active, front otherwise. Both states play an animation.
     */
    private void setToggleCamEnabled(boolean enabled) {
        toggleCam.setEnabled(enabled);
        if (enabled) {
            if (videoFragment.isFrontCam()) {
                toggleCam.setImageResource(R.drawable.ic_camera_rear_black_24dp);
            } else {
                toggleCam.setImageResource(R.drawable.ic_camera_front_black_24dp);
            }
            toggleCam.setVisibility(View.VISIBLE);
            toggleCam.startAnimation(fabReveal);
        } else {
            toggleCam.setVisibility(View.INVISIBLE);
            toggleCam.startAnimation(fabDisappear);
        }
    }

    /**
     * Opens the end screen without a reason in a cleared task. It is used when VProxy answers
     * NO_VISIT_FOUND to sending ports or to ending the visit.
     */
    private void handleNoVisitFound() {
        Log.e(TAG, "vproxy sent no_visit_found, ending visit immediately!");
        Intent i = EndOfVisitActivity.newInstance(this, info);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
