/*
 * Runs a staged, non-cancelable network check before a video visit and ends by showing either a
 * continue button or a close button. The run starts when the view is created: the proxy address is
 * validated, then a Nice is built whose STUN listener hands off to a chain of asynchronous VProxy
 * requests (version, receive for upload, send for download, echo for latency, then remoteLog).
 * Each stage starts the next only from its success callback, and all stages record into one shared
 * NetworkResults. The progress bar moves through quarter bands: STUN to 25, upload 25–50, download
 * 50–75 and latency 75–100. Every error path ends in failTest, and continuing launches
 * EchoActivity with the same VProxy once camera and microphone permissions are held.
 */
package com.garderia.icsmobile.ui.dialog;

import android.Manifest;
import android.animation.Animator;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garderia.icsmobile.ICSInformation;
import com.garderia.icsmobile.NetworkResults;
import com.garderia.icsmobile.NetworkTester;
import com.garderia.icsmobile.Nice;
import com.garderia.icsmobile.R;
import com.garderia.icsmobile.StunListener;
import com.garderia.icsmobile.VProxy;
import com.garderia.icsmobile.VProxyListener;
import com.garderia.icsmobile.VideoVisit;
import com.garderia.icsmobile.ui.activity.EchoActivity;
import com.garderia.icsmobile.ui.view.SmoothProgressBar;
import com.garderia.icsmobile.utils.PermissionGuard;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;

public class NetworkTestDialog extends DialogFragment {
    private static final String TAG = "NetworkTest";

    /**
     * Keys under which newInstance stores the two parcelables; onCreateView reads them back with
     * the same keys, so both places must stay in step.
     */
    private static final String ARG_INFO = "info";
    private static final String ARG_VISIT = "visit";

    // Creates the dialog with the facility information and visit passed as arguments
    public static NetworkTestDialog newInstance(ICSInformation info, VideoVisit visit) {
        NetworkTestDialog fragment = new NetworkTestDialog();

        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_INFO, info);
        bundle.putParcelable(ARG_VISIT, visit);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Instance fields
    private NetworkResults results;
    /**
     * Created in startTest only when the proxy address passes validation, so it stays null after a
     * no-URL failure; onPause checks for that. The download and latency stages read it without a
     * check because they run only after STUN completes.
     */
    private Nice nice;
    /**
     * Created in onStunDone; the continue button that hands it to EchoActivity is shown only on
     * full success, by which time it is set.
     */
    private VProxy vproxy;
    private TextView label;
    private SmoothProgressBar progressBar;
    private ProgressBar progressSpinner;
    private ICSInformation info;
    private VideoVisit visit;
    private String vproxyUrl;
    /**
     * Filled by the STUN listener's onStunIpAddress and passed to the VProxy constructor in
     * onStunDone; it stays null if STUN completes without reporting an address.
     */
    private String clientIp;
    private NetworkTester networkTester;
    private PermissionGuard permissionGuard;
    private Runnable onCancelRunnable;
    private Button continueButton;
    private Button closeButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The arguments exist only when the dialog was built through newInstance; a fragment
        // created another way would fail here.
        info  = getArguments().getParcelable(ARG_INFO);
        visit = getArguments().getParcelable(ARG_VISIT);

        final View root = inflater.inflate(R.layout.dialog_network_test, container, false);
        // With cancel disabled, back presses and outside touches do nothing, so the dialog closes
        // only through the close button, a successful continue or onPause.
        setCancelable(false);

        label = root.findViewById(R.id.label);
        progressBar = root.findViewById(R.id.progress_bar);
        progressSpinner = root.findViewById(R.id.progress_spinner);

        continueButton = root.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClick();
            }
        });

        closeButton = root.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClick();
            }
        });

        // The guard covers camera and microphone; it is used only by onNextClick, before
        // EchoActivity starts.
        permissionGuard = new PermissionGuard(getActivity(), root, new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        });

        /**
         * Actual network test logic
         */
        vproxyUrl = visit.getVisitInfo().getVProxyAddress();
        // Created before startTest so onPause can always call cancel on it, even when the address
        // check fails and no test runs.
        networkTester = new NetworkTester(vproxyUrl);

        // The test starts inside onCreateView, after every view field above has been assigned,
        // because the first stage already updates the bar, spinner and label.
        startTest();

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops the tester, releases the native side of Nice and closes the
        // dialog. Starting EchoActivity from the continue button also pauses the host, so that
        // path closes the dialog too.
        networkTester.cancel();
        if (nice != null) {
            nice.nativeFinalize();
        }
        dismiss();
    }

    /**
     * Optional; when unset, the close button only dismisses.
     */
    public void setOnCancelRunnable(Runnable onCancelRunnable) {
        this.onCancelRunnable = onCancelRunnable;
    }

    // When the continue button is clicked, make sure we have all the appropriate permissions and
    // then launch EchoActivity
    private void onNextClick() {
        // EchoActivity receives this vproxy and the same visit whose agency id, name and time zone
        // were filled from the VERSION response.
        permissionGuard.requirePermissions(new Runnable() {
            @Override
            public void run() {
                startActivity(EchoActivity.newInstance(getActivity(), vproxy, visit, info));
            }
        });
    }

    // Kill the dialog and run any cancelation callback we've optionally defined
    private void onCloseClick() {
        // Dismisses first, then runs the callback. The callback is optional and only set through
        // setOnCancelRunnable.
        dismiss();
        if (onCancelRunnable != null) {
            onCancelRunnable.run();
        }
    }

    /**
     * UI methods
     */

    // Make one of the buttons visible (and the spinner disappear)
    private void showButton(final boolean isPositive) {
        // The bar is filled to 100 on both outcomes, so a failure mid-upload also shows a full
        // bar.
        progressBar.incSmoothProgressImmediately(100);

        final Button toHide;
        final Button toShow;

        // Exactly one of the two buttons ends up visible: true shows continue and hides close,
        // false does the reverse.
        if (isPositive) {
            toHide = closeButton;
            toShow = continueButton;
        } else {
            toHide = continueButton;
            toShow  = closeButton;
        }

        toHide.setVisibility(View.INVISIBLE);

        progressSpinner.setVisibility(View.INVISIBLE);
        // The reveal plays only when the button was hidden. A second failTest in the same run,
        // such as a latency failure followed by a failed final check, therefore swaps only the
        // label.
        if (toShow.getVisibility() != View.VISIBLE) {
            toShow.setVisibility(View.VISIBLE);
            // Circular reveal needs API 21 and an attached view; otherwise the button simply
            // appears. For a 200 by 80 button the reveal is centered at (100, 40) and grows from
            // radius 0 to 100.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (ViewCompat.isAttachedToWindow(toShow)) {
                    Animator transition = ViewAnimationUtils.createCircularReveal(toShow,
                      toShow.getWidth() / 2, toShow.getHeight() / 2, 0, toShow.getWidth() / 2);
                    transition.start();
                }
            }
        }
    }

    // Resets the progress bar, hides both buttons and shows the spinner while a test runs
    private void showSpinner() {
        // Puts the bar back to 0 and shows only the spinner, the state every run begins in.
        progressBar.incSmoothProgressImmediately(0);
        continueButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }

    // Written this way because this function may be called from one of the "non" UI threads
    private void setLabel(@StringRes final int resId) {
        // Posting queues the text change on the label's message queue, so labels appear in the
        // order setLabel was called even when the calls come from different threads.
        label.post(new Runnable() {
            @Override
            public void run() {
                label.setText(resId);
            }
        });
    }

    /**
     * Test operations
     */
    private void startTest() {
        // A fresh NetworkResults per run keeps counts from an earlier run out of the pass checks
        // and the remote log.
        results = new NetworkResults();
        showSpinner();
        setLabel(R.string.network_stun_title);

        if (vproxyUrl != null) {
            // Matching uses the lowercased address and must cover the whole string. A null address
            // and a non-matching address both end with the no-URL label, and nothing further runs
            // because no Nice is created.
            Matcher m = Patterns.WEB_URL.matcher(vproxyUrl.toLowerCase());
            if (m.matches()) {
                // From here on the run is driven by ConcreteStunListener callbacks, and
                // onStunComplete calls onStunDone.
                nice = new Nice(new ConcreteStunListener(), vproxyUrl);
            } else {
                failTest(R.string.network_test_fail_no_url);
            }
        } else {
            failTest(R.string.network_test_fail_no_url);
        }
    }

    private void onStunDone() {
        // The VProxy is built with the client IP learned from STUN and the visit's protocol before
        // any request is sent.
        vproxy = new VProxy(getActivity(), vproxyUrl, clientIp);
        vproxy.setProtocol(visit.getVisitInfo().getVproxyProtocol());
        // The version request must succeed before the upload test; on success the agency details
        // are copied into the visit info.
        vproxy.version(new VProxyListener() {
            @Override
            public void onVProxySuccess(JSONObject response) {
                try {
                    // The setters are chained after each getString, so a missing agency_id leaves
                    // all three unset, while a missing time_zone leaves the id and name already
                    // set. A parse error is only logged and the upload test still runs.
                    visit.getVisitInfo()
                            .setAgencyId(response.getString("agency_id"))
                            .setAgencyName(response.getString("agency_name"))
                            .setFacilityTimeZone(response.getString("time_zone"));
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse JSON", e);
                }
                runUploadTest();
            }

            @Override
            public void onVProxyError(int code) {
                // The code-carrying error form delegates to the no-argument form so both share the
                // log line and failure label; every listener below follows the same pattern.
                onVProxyError();
            }

            @Override
            public void onVProxyError() {
                Log.e(TAG, "Failed to get response in onStunDone from VERSION");
                failTest(R.string.network_test_fail_get_version);
            }
        });
    }

    private void runUploadTest() {
        setLabel(R.string.network_upload_title);
        // The receive request must succeed before the client uploads; the upload then targets the
        // port the proxy reports through getUploadPort.
        vproxy.receive(new VProxyListener() {
            @Override
            public void onVProxySuccess(JSONObject response) {
                Log.d(TAG, "Stun is complete, starting upload test on port " + vproxy.getUploadPort());

                networkTester.startUploadTest(new NetworkTester.UploadListener() {
                    @Override
                    public void uploadDone() {
                        vproxy.stop(new VProxyListener() {
                            @Override
                            public void onVProxySuccess(JSONObject response) {
                                Log.d(TAG, "VProxy received " + vproxy.getVProxyReceived());
                                Log.d(TAG, "VProxy sent " + vproxy.getVProxySent());
                                // Both the uploaded amount and the proxy-received count come from
                                // the proxy's own counter after STOP, not from the client side.
                                results.setKbUploaded(Integer.valueOf(vproxy.getVProxyReceived()));
                                results.setVproxyReceived(Integer.valueOf(vproxy.getVProxyReceived()));
                                progressBar.incSmoothProgressImmediately(50);
                                // A passing upload starts the download stage; otherwise the run
                                // ends here, and the toast is shown only while the fragment is
                                // still attached, since getActivity returns null after detach.
                                if (results.uploadPass()) {
                                    runDownloadTest();
                                } else {
                                    failTest(R.string.network_test_fail_upload);
                                    FragmentActivity activity = getActivity();
                                    if (activity != null) {
                                        Toast.makeText(activity, "Upload test failed, uploaded "
                                                + results.getKbUploaded() + " kb", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onVProxyError(int code) {
                                onVProxyError();
                            }

                            @Override
                            public void onVProxyError() {
                                Log.e(TAG, "Failed to get response in upload test from STOP for RECEIVE");
                                failTest(R.string.network_test_fail_upload);
                            }
                        });
                    }
                }, new NetworkTester.ProgressUpdater() {
                    @Override
                    public void updateProgressAsync(double percent) {
                        // Maps a 0–1 fraction into the 25–50 band; for example 0.4 gives 0.4 × 25
                        // + 25 = 35, and the cast truncates 0.99 from 49.75 to 49.
                        progressBar.incSmoothProgress((int)(percent * 25 + 25));
                    }
                }, vproxy.getUploadPort());
            }

            @Override
            public void onVProxyError(int code) {
                onVProxyError();
            }

            @Override
            public void onVProxyError() {
                Log.e(TAG, "Failed to get response in upload test from RECEIVE");
                failTest(R.string.network_test_fail_upload);
            }
        });
    }

    private void runDownloadTest() {
        setLabel(R.string.network_download_title);
        // The send request carries the STUN-discovered port, and the download then reads through
        // the Nice socket descriptor from getPortFd.
        vproxy.send(new VProxyListener() {
            @Override
            public void onVProxySuccess(JSONObject response) {
                Log.d(TAG, "Download port is " + nice.getStunnedPort());

                networkTester.startDownloadTest(new NetworkTester.DownloadListener() {
                    @Override
                    public void downloadDone(int bytesReceived) {
                        // Integer division rounds down, so 5000 bytes are recorded as 4 kb.
                        results.setKbDownloaded(bytesReceived / 1024);

                        vproxy.stop(new VProxyListener() {
                            @Override
                            public void onVProxySuccess(JSONObject response) {
                                Log.d(TAG, "VProxy received " + vproxy.getVProxyReceived());
                                Log.d(TAG, "VProxy sent " + vproxy.getVProxySent());
                                // Only the proxy-sent count is taken from the proxy here; the
                                // downloaded amount was already set from the client's byte count.
                                results.setVproxySent(Integer.valueOf(vproxy.getVProxySent()));
                                progressBar.incSmoothProgressImmediately(75);

                                if (results.downloadPass()) {
                                    runLatencyTest();
                                } else {
                                    failTest(R.string.network_test_fail_download);
                                    FragmentActivity activity = getActivity();
                                    if (activity != null) {
                                        Toast.makeText(activity, "Download test failed, downloaded "
                                                + results.getKbDownloaded() + " kb", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onVProxyError(int code) {
                                onVProxyError();
                            }

                            @Override
                            public void onVProxyError() {
                                Log.e(TAG, "Failed to get response in download test from STOP for SEND");
                                failTest(R.string.network_test_fail_download);
                            }
                        });
                    }
                }, new NetworkTester.ProgressUpdater() {
                    @Override
                    public void updateProgressAsync(double percent) {
                        // Maps a 0–1 fraction into the 50–75 band; 0.5 gives 62.
                        progressBar.incSmoothProgress((int)(percent * 25 + 50));
                    }
                }, nice.getPortFd());
            }

            @Override
            public void onVProxyError(int code) {
                onVProxyError();
            }

            @Override
            public void onVProxyError() {
                Log.e(TAG, "Failed to get response in download test from SEND");
                failTest(R.string.network_test_fail_download);
            }
        }, nice.getStunnedPort());
    }

    private void runLatencyTest() {
        setLabel(R.string.network_latency_title);
        vproxy.echo(new VProxyListener() {
            @Override
            public void onVProxySuccess(JSONObject response) {
                // The echo port is a string and is parsed with Integer.parseInt below, which
                // throws NumberFormatException if the proxy reports a non-numeric value.
                Log.d(TAG, "Latency test port is " + vproxy.getEchoAudioPort());

                networkTester.startLatencyTest(new NetworkTester.LatencyListener() {
                    @Override
                    public void latencyDone(long latencyMs) {
                        // Recorded before STOP so the value is in the results when the remote log
                        // query string is built.
                        results.setLatencyMs(latencyMs);

                        vproxy.stop(new VProxyListener() {
                            @Override
                            public void onVProxySuccess(JSONObject response) {
                                Log.d(TAG, "VProxy received " + vproxy.getVProxyReceived());
                                Log.d(TAG, "VProxy sent " + vproxy.getVProxySent());
                                progressBar.incSmoothProgressImmediately(100);

                                // The remote log is sent before the latency check, so results are
                                // reported whatever the latency was. A latency failure shows the
                                // close button at once, and the later remoteLog success runs
                                // results.success() again and may replace the label.
                                onAllTestsDone();

                                if (!results.latencyPass()) {
                                    failTest(R.string.network_test_fail_latency);
                                    FragmentActivity activity = getActivity();
                                    if (activity != null) {
                                        Toast.makeText(activity, "Latency test failed, latency was "
                                                + results.getLatencyMs() + " ms", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onVProxyError(int code) {
                                onVProxyError();
                            }

                            @Override
                            public void onVProxyError() {
                                Log.e(TAG, "Failed to get response in latency test from STOP for ECHO");
                                failTest(R.string.network_test_fail_latency);
                            }
                        });
                    }
                }, new NetworkTester.ProgressUpdater() {
                    @Override
                    public void updateProgressAsync(double percent) {
                        // Maps a 0–1 fraction into the final 75–100 band; 0.2 gives 80.
                        progressBar.incSmoothProgress((int)(percent * 25 + 75));
                    }
                }, Integer.parseInt(vproxy.getEchoAudioPort()), nice.getPortFd());
            }

            @Override
            public void onVProxyError(int code) {
                onVProxyError();
            }

            @Override
            public void onVProxyError() {
                Log.e(TAG, "Failed to get response in latency test from ECHO");
                failTest(R.string.network_test_fail_latency);
            }
        }, nice.getStunnedPort(), 0);
    }

    private void onAllTestsDone() {
        // The final outcome is decided only after the proxy accepts the log. A remoteLog error
        // shows the get-log failure even when every stage passed.
        vproxy.remoteLog(new VProxyListener() {
            @Override
            public void onVProxySuccess(JSONObject response) {
                if (results.success()) {
                    Log.i(TAG, "Network tests successful");
                    // Success is the only path that reveals the continue button and so allows
                    // EchoActivity to start.
                    showButton(true);
                    setLabel(R.string.network_test_pass);
                } else {
                    Log.i(TAG, "Network tests failed " + results.failureReason());
                    failTest(R.string.network_test_fail);
                }
            }

            @Override
            public void onVProxyError(int code) {
                onVProxyError();
            }

            @Override
            public void onVProxyError() {
                Log.e(TAG, "Failed to get response in REMOTE_LOG");
                failTest(R.string.network_test_fail_get_log);
            }
        }, results.toQueryString(nice.getStunnedIp()));
    }

    /**
     * This does not stop any request in flight; each caller makes it the last step of its branch,
     * so no later stage is started after a failure.
     */
    private void failTest(@StringRes int resId) {
        showButton(false);
        setLabel(resId);
    }

    /**
     * Nice listener implementation
     */
    private class ConcreteStunListener implements StunListener {
        /**
         * The STUN callbacks step the bar through 5, 10, 15 and 20, and onStunComplete sets it to
         * 25, where the upload band begins.
         */
        @Override
        public void onAgentCreated() {
            progressBar.incSmoothProgress(5);
        }

        @Override
        public void onStunIpAddress(Nice nice, String ip) {
            progressBar.incSmoothProgress(10);
            // Kept for the VProxy constructor in onStunDone.
            clientIp = ip;
        }

        @Override
        public void onStunPort(Nice nice, int port) {
            // The port and descriptor reported here are not stored; later stages read them from
            // Nice through getStunnedPort and getPortFd.
            progressBar.incSmoothProgress(15);
        }

        @Override
        public void onStunPortFd(Nice nice, int fd) {
            progressBar.incSmoothProgress(20);
        }

        @Override
        public void onStunComplete(Nice nice) {
            // The bar is set to 25 with no animation so the upload band starts from a known
            // position whatever the earlier steps reached.
            progressBar.incSmoothProgressImmediately(25);
            onStunDone();
        }
    }

}
