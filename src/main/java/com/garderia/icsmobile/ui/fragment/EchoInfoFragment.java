/*
 * Shows the agency name and a sixty-second countdown for an echo test, then tells a listener when
 * it ends. newInstance packs the visit into the arguments, and onCreate reads it back and starts
 * the CountDownTimer at once, so the count runs from fragment creation rather than from when the
 * view appears. onCreateView binds the views and shows the full duration. Each tick rewrites the
 * text through setTimeText, and onFinish shows zero and calls onEchoDone if a listener has been
 * set.
 */
package com.garderia.icsmobile.ui.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.garderia.icsmobile.R;
import com.garderia.icsmobile.VideoVisit;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class EchoInfoFragment extends Fragment {
    private static final String TAG = "EchoInfoFragment";
    private static final String VISIT_INFO = "VISIT_INFO";
    /**
     * Length of the echo countdown in seconds; it is also the value shown before the first tick.
     */
    private static final int ECHO_DURATION = 60;

    private VideoVisit visit;
    private CountDownTimer echoTimer;
    private Listener listener;
    private Unbinder unbinder;
    // Bound by EchoInfoFragment_ViewBinding
    TextView timeRemaining;
    TextView agencyName;
    String timeRemainingSeconds;

    public interface Listener {
        void onEchoDone();
    }

    /**
     * The visit travels as a Parcelable argument so it is restored with the fragment; onCreateView
     * reads its agency name, so a visit is required.
     */
    public static EchoInfoFragment newInstance(VideoVisit visit) {
        EchoInfoFragment fragment = new EchoInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(VISIT_INFO, visit);
        fragment.setArguments(bundle);
        return fragment;
    }

    public EchoInfoFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            visit = getArguments().getParcelable(VISIT_INFO);
        }
        echoTimer = makeTimer();
        // The timer starts here, before any view exists; early ticks fall into the null check in
        // setTimeText.
        startTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_echo_info, container, false);
        unbinder = ButterKnife.bind(this, view);
        agencyName.setText(visit.getVisitInfo().getAgencyName());
        setTimeText(ECHO_DURATION);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    public void setListener(Listener l) {
        listener = l;
    }

    /**
     * CountDownTimer.start restarts from the full sixty seconds, not from where stopTimer left
     * off.
     */
    public void startTimer() {
        echoTimer.start();
    }

    public void stopTimer() {
        echoTimer.cancel();
    }

    private void setTimeText(long seconds) {
        // timeRemainingSeconds is a resource format string that takes one long. It is set by the
        // view binding, so a tick while there is no view shows nothing.
        if (timeRemaining != null) {
            timeRemaining.setText(String.format(Locale.getDefault(), timeRemainingSeconds, seconds));
        }
    }

    private CountDownTimer makeTimer() {
        return new CountDownTimer(TimeUnit.SECONDS.toMillis(ECHO_DURATION), TimeUnit.SECONDS.toMillis(1)) {
            @Override
            public void onTick(long millisUntilFinished) {
                // toSeconds truncates, so 59,400 ms remaining shows as 59.
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                setTimeText(seconds);
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "echo test is over");
                setTimeText(0);
                if (listener != null) {
                    listener.onEchoDone();
                }
            }
        };
    }
}
