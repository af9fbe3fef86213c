/*
 * Shows a visit's inmate details, agency, a countdown of its remaining time and a live clock in
 * the facility's time zone. onCreate reads the visit from the arguments and starts the
 * CountDownTimer only if the visit is in progress. Each tick splits the remaining time with Clock,
 * rewrites the text and recolours it in the last three minutes. onCreateView fills the static text
 * and starts a java.util.Timer whose task posts a clock update to the UI thread each second,
 * cancelled again in onDestroyView. updateTimer rebuilds the countdown from the current visit, so
 * setVisit comes first.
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garderia.icsmobile.R;
import com.garderia.icsmobile.VideoVisit;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class VisitInfoFragment extends Fragment {
    private static final String TAG = "VisitInfoFragment";
    private static final String VISIT_INFO = "VISIT_INFO";
    private VideoVisit visit;
    private CountDownTimer visitTimer;
    private Timer timer;

    @BindView(R.id.visit_time_remaining) TextView timeRemaining;
    @BindView(R.id.visit_inmate_details) TextView inmateDetails;
    @BindView(R.id.visit_agency_name) TextView agencyName;
    @BindView(R.id.visit_facility_time) TextView facilityTime;
    /**
     * Format strings: timeRemainingMinutes takes minutes and seconds, timeRemainingHour takes
     * hours, minutes and seconds, and inmateDetailsTemplate takes name and id.
     */
    String inmateDetailsTemplate;
    String timeRemainingHour;
    String timeRemainingMinutes;
    /**
     * Text colours for the last minute and for the last three minutes.
     */
    int timeRemaining1Color;
    int timeRemaining3Color;

    public static VisitInfoFragment newInstance(VideoVisit visit) {
        VisitInfoFragment fragment = new VisitInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(VISIT_INFO, visit);
        fragment.setArguments(bundle);
        return fragment;
    }

    public VisitInfoFragment() {}

    private void setTimeText(long hours, long minutes, long seconds) {
        // The hour-free template is used whenever no full hour remains; a NullPointerException,
        // such as from a view not yet bound, is swallowed so that update just shows nothing.
        try {
            if (hours <= 0) {
                timeRemaining.setText(String.format(Locale.getDefault(), timeRemainingMinutes, minutes, seconds));
            } else {
                timeRemaining.setText(String.format(Locale.getDefault(), timeRemainingHour, hours, minutes, seconds));
            }
        } catch (NullPointerException e) {
        }
    }

    private CountDownTimer makeTimer() {
        // Counts down the visit's full duration in seconds, starting from the moment start is
        // called.
        return new CountDownTimer(TimeUnit.SECONDS.toMillis(visit.getDuration()), TimeUnit.SECONDS.toMillis(1)) {
            @Override
            public void onTick(long millisUntilFinished) {
                Clock clock = new Clock(millisUntilFinished);
                setTimeText(clock.getHours(), clock.getMinutes(), clock.getSeconds());
                if (clock.getHours() <= 0) {
                    // Colour rule within the last hour: at most 60 seconds uses the one-minute
                    // colour and at most 180 the three-minute colour, so 2 min 30 s gives 150 and
                    // the second. The colour is set only when it differs.
                    long remaining = (clock.getMinutes() * 60) + clock.getSeconds();
                    if (remaining <= TimeUnit.MINUTES.toSeconds(1)) {
                        if (timeRemaining.getCurrentTextColor() != timeRemaining1Color)
                            timeRemaining.setTextColor(timeRemaining1Color);
                    } else if (remaining <= TimeUnit.MINUTES.toSeconds(3)) {
                        if (timeRemaining.getCurrentTextColor() != timeRemaining3Color)
                            timeRemaining.setTextColor(timeRemaining3Color);
                    }
                }
            }

            @Override
            public void onFinish() {
                setTimeText(0, 0, 0);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            visit = getArguments().getParcelable(VISIT_INFO);
        }
        visitTimer = makeTimer();
        // A visit not in progress gets a built but unstarted timer; startTimer or updateTimer can
        // start it later.
        if (visit.isInProgress()) {
            Log.i(TAG, "visit in progress, starting timer");
            visitTimer.start();
        } else {
            Log.i(TAG, "visit not in progress, not starting timer");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visit_info, container, false);
        ButterKnife.bind(this, view);

        // Before the first tick the full duration is shown, so 3,600 s appears as 1 h 0 min 0 s.
        Clock clock = new Clock(TimeUnit.SECONDS.toMillis(visit.getDuration()));
        setTimeText(clock.getHours(), clock.getMinutes(), clock.getSeconds());
        inmateDetails.setText(String.format(inmateDetailsTemplate, visit.getVisitInfo().getInmateName(), visit.getVisitInfo().getInmateId()));
        agencyName.setText(visit.getVisitInfo().getAgencyName());
        Log.d(TAG, "Agency time zone is " + visit.getVisitInfo().getFacilityTimeZone());

        timer = new Timer();

        DateFormat sdf = SimpleDateFormat.getDateTimeInstance();

        // The date-time format uses the device locale but the facility's time zone.
        sdf.setTimeZone(TimeZone.getTimeZone(visit.getVisitInfo().getFacilityTimeZone()));

        final Runnable timeUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                facilityTime.setText(sdf.format(new Date()));
            }
        };

        // The TimerTask runs on the Timer's own thread, so it posts the update through
        // facilityTime to change the text on the UI thread; the first run is immediate, then one
        // follows every 1000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                facilityTime.post(timeUpdateRunnable);
            }
        }, 0, 1000);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The clock belongs to the view; a new view starts its own.
        timer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown outlives the view and is stopped only here.
        visitTimer.cancel();
    }

    public void startTimer() {
        visitTimer.start();
    }

    public void setVisit(VideoVisit visit) {
        this.visit = visit;
    }

    /**
     * Cancels the old countdown and starts a fresh one from the visit's full duration, so a visit
     * replaced through setVisit gets its new length.
     */
    public void updateTimer() {
        visitTimer.cancel();
        visitTimer = makeTimer();
        if (visit.isInProgress()) {
            Log.i(TAG, "visit in progress, starting timer");
            visitTimer.start();
        }
    }

    private class Clock {
        private long hours;
        private long minutes;
        private long seconds;

        /**
         * Splits a millisecond count into whole hours plus the leftover minutes and seconds:
         * 3,725,000 ms gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s.
         */
        public Clock(long millisUntilFinished) {
            hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
            minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
            seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
        }
        public long getHours() {
            return hours;
        }
        public long getMinutes() {
            return minutes;
        }
        public long getSeconds() {
            return seconds;
        }
    }
}
