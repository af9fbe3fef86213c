/*
 * Lists video visits in a RecyclerView, showing position 0 as a joinable card when that visit is
 * offsite and every other row in the scheduled layout. onBindViewHolder fills the shared scheduled
 * views and decides the date header by comparing each visit's start date with the previous
 * visit's. It then calls checkCanCancel, which asks ICSOnline whether the visit can be cancelled;
 * the JSON reply decides whether the cancel button appears and which rules its dialog presents.
 * Join taps and accepted cancellations are only handed to the Listener.
 */
package com.garderia.icsmobile.ui.adapter;

import android.app.Activity;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.garderia.icsmobile.ICSOnline;
import com.garderia.icsmobile.ICSOnline.ICSOnlineListener;
import com.garderia.icsmobile.R;
import com.garderia.icsmobile.VideoVisit;
import com.garderia.icsmobile.VisitInfo;
import com.garderia.icsmobile.ui.dialog.CancelVisitDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitInfoAdapter extends RecyclerView.Adapter<ViewHolder> {
    /**
     * Implemented by the host, which carries out the join or cancel request itself.
     */
    public interface Listener {
        void onJoinVisit(VideoVisit visit);
        /**
         * cancel holds visit_id, agency_id and the dialog's values object.
         */
        void onCancelVisit(JSONObject cancel);
    }

    /**
     * Negative, so it cannot collide with the non-joinable view types, which are positions and
     * therefore zero or more.
     */
    private static final int JOINABLE_VISIT_VIEW_TYPE = -1;
    private static final String TAG = "VisitInfoAdapter";
    private ArrayList<VideoVisit> visits;
    private Activity activity;
    private Listener listener;
    private ICSOnline icsOnline;

    public VisitInfoAdapter(Activity activity, Listener listener, ArrayList<VideoVisit> visits, ICSOnline icsOnline) {
        this.visits = visits;
        this.activity = activity;
        this.listener = listener;
        this.icsOnline = icsOnline;
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        // Each non-joinable row uses its position as its view type, so RecyclerView only reuses a
        // scheduled holder at that same position.
        return isJoinable(position) ? JOINABLE_VISIT_VIEW_TYPE : position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type other than the joinable one gets the scheduled layout.
        if (viewType == JOINABLE_VISIT_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_joinable_visit, parent, false);
            return new JoinableViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_schedued_visit, parent, false);
            return new ScheduledViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final VideoVisit videoVisit = visits.get(position);
        VisitInfo visitInfo = videoVisit.getVisitInfo();

        // The holder's own type is checked, so the casts below always match the layout that was
        // inflated.
        boolean isJoinable = holder.getItemViewType() == JOINABLE_VISIT_VIEW_TYPE;

        // Valid for both holder kinds, because JoinableViewHolder extends ScheduledViewHolder.
        ScheduledViewHolder scheduledHolder = (ScheduledViewHolder) holder;


        if (isJoinable) {
            JoinableViewHolder joinableHolder = (JoinableViewHolder) holder;
            // Re-set on each bind so the click reports the visit currently at this position.
            joinableHolder.joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onJoinVisit(videoVisit);
                }
            });
        }

        // null for the first row, which then always gets a full date header.
        VisitInfo previous = position > 0 ? visits.get(position - 1).getVisitInfo() : null;

        Calendar date = Calendar.getInstance();
        date.setTime(visitInfo.getStartDate());

        // We should show this date info if this visit occurs in a different month, year, or day
        // than the previous visit, or if we are the joinable visit, or if we are the first visit.
        boolean showMonth = false;
        boolean showMonthDivider = false;
        boolean showDayOfWeek = false;

        // The short-circuit means isJoinable(position - 1) is only reached when position is 1 or
        // more. The row right after a joinable card gets a full header without a divider.
        if (isJoinable || previous == null || isJoinable(position - 1)) {
            showMonth = true;
            showDayOfWeek = true;
            showMonthDivider = false;
        } else {
            Calendar previousDate = Calendar.getInstance();
            previousDate.setTime(previous.getStartDate());

            // Example with no joinable card: visits on Mar 30, Apr 2, Apr 2 and Apr 5 at positions
            // 0 to 3. Row 0 shows month and day; row 1 changes month and shows month, day and
            // divider; row 2 clears both; row 3 shows only the day.
            if (date.get(Calendar.YEAR) != previousDate.get(Calendar.YEAR) ||
                    date.get(Calendar.MONTH) != previousDate.get(Calendar.MONTH)) {
                showMonth = true;
                showDayOfWeek = true;
                showMonthDivider = true;
            } else if (date.get(Calendar.DATE) != previousDate.get(Calendar.DATE)) {
                showDayOfWeek = true;
                showMonthDivider = false;
            }
        }

        if (showMonth) {
            // Gives the full month name in the device's default locale.
            DateFormat monthFormat = new SimpleDateFormat("MMMM");
            String monthText = monthFormat.format(date.getTime());

            scheduledHolder.month.setText(monthText);
            scheduledHolder.month.setVisibility(View.VISIBLE);

            if (showMonthDivider) {
                scheduledHolder.monthDivider.setVisibility(View.VISIBLE);
            } else {
                scheduledHolder.monthDivider.setVisibility(View.GONE);
            }
        } else {
            // Cleared explicitly, because a reused holder would otherwise keep the previous bind's
            // header.
            scheduledHolder.month.setText(null);
            scheduledHolder.month.setVisibility(View.GONE);
            scheduledHolder.monthDivider.setVisibility(View.GONE);
        }

        if (showDayOfWeek) {
            DateFormat dayOfWeekFormat = new SimpleDateFormat("EEE");
            DateFormat dayOfMonthFormat = new SimpleDateFormat("d");

            scheduledHolder.dayOfWeek.setText(dayOfWeekFormat.format(date.getTime()));
            scheduledHolder.dayOfMonth.setText(dayOfMonthFormat.format(date.getTime()));
        } else {
            scheduledHolder.dayOfWeek.setText(null);
            scheduledHolder.dayOfMonth.setText(null);
        }

        // Always update the time
        scheduledHolder.time.setText(String.format(scheduledHolder.timeFormat,
                visitInfo.getStartTimeFormatted(), visitInfo.getEndTimeFormatted()));

        // The format and its arguments come from the holder's binding: inmate name first, then
        // inmate id.
        scheduledHolder.name.setText(String.format(scheduledHolder.nameFormat,
                visitInfo.getInmateName(), visitInfo.getInmateId()));

        scheduledHolder.facilityName.setText(visitInfo.getAgencyName());

        // Show the on-site label for visits that aren't offsite.
        if (!visitInfo.isOffsite()) {
            scheduledHolder.onSite.setVisibility(View.VISIBLE);
        } else {
            scheduledHolder.onSite.setVisibility(View.GONE);
        }

        // Each bind starts a new server request; the button's visibility and click action are only
        // settled when that request answers.
        checkCanCancel(scheduledHolder.cancelButton, visitInfo);
    }

    @Override
    public int getItemCount() {
        return visits.size();
    }

    private boolean isJoinable(int position) {
        // Only the first visit can be joinable, and only when it is offsite.
        return position == 0 && visits.get(position).getVisitInfo().isOffsite();
    }

    static class ScheduledViewHolder extends ViewHolder {
        View monthDivider;
        TextView month;

        TextView dayOfWeek;
        TextView dayOfMonth;

        TextView time;
        TextView name;
        TextView facilityName;
        TextView onSite;

        boolean isTablet;
        String timeFormat;
        String nameFormat;
        /**
         * Not bound by ButterKnife; the constructor picks one of two ids depending on isTablet.
         */
        Button cancelButton;

        ScheduledViewHolder(View itemView) {
            super(itemView);

            // Bind first, so that isTablet is set before picking the cancel button
            ButterKnife.bind(this, itemView);

            // Phone and tablet layouts place the cancel button under different ids, so the id must
            // match the device type.
            if (isTablet) {
                cancelButton = itemView.findViewById(R.id.cancel_button_tablet);
            } else {
                cancelButton = itemView.findViewById(R.id.cancel_button_phone);
            }
        }
    }

    static class JoinableViewHolder extends ScheduledViewHolder {
        /**
         * Bound by the joinable view binding to the join button.
         */
        View joinButton;

        JoinableViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public long getItemId(int position) {
        // Each item's id is its position, so ids stay matched to items only while the list keeps
        // its order.
        return position;
    }

    private void checkCanCancel(final Button cancelVisitButton, final VisitInfo visitInfo) {
        // Asynchronous; any request error hides the button.
        icsOnline.canCancel(new ICSOnlineListener() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "Can cancel response: " + response);
                canCancelResponseSuccessful(cancelVisitButton, visitInfo, response);
            }

            @Override
            public void onError() {
                cancelVisitButton.setVisibility(View.GONE);
            }
        }, visitInfo);
    }

    private void canCancelResponseSuccessful(final Button cancelVisitButton, final VisitInfo visitInfo, String body) {
        try {
            final JSONObject result = new JSONObject(body);
            // A missing return_code reads as -1 and is handled like any other non-zero failure
            // code.
            int responseCode = result.optInt("return_code", -1);

            if (responseCode != 0) {
                Log.e(TAG, "Can cancel response code: " + responseCode + ", message: " + result.optString("return_text"));

                cancelVisitButton.setVisibility(View.GONE);
                return;
            }

            // A missing "cancelable" counts as true, so a successful reply without that flag goes
            // on to read the rules.
            boolean cancelable = result.optBoolean("cancelable", true);

            if (!cancelable) {
                cancelVisitButton.setVisibility(View.GONE);
                return;
            }

            // This throws if "rules" is missing or is not an array. The catch below hides the
            // button, as for any other failed check.
            final JSONArray rules = result.getJSONArray("rules");

            // The dialog is built once per reply and only shown on tap. When its rules are
            // accepted it wraps the visit id, agency id and collected values in one object for the
            // listener.
            final CancelVisitDialog cancelVisitDialog = new CancelVisitDialog(activity, new CancelVisitDialog.RulesAcceptedListener() {
                @Override
                public void onSuccess(JSONObject values) {
                    JSONObject params = new JSONObject();

                    try {
                        params.put("visit_id", visitInfo.getVisitId());
                        params.put("agency_id", visitInfo.getAgencyId());
                        params.put("values", values);

                        Log.i(TAG, " will send " + params);

                        listener.onCancelVisit(params);
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to build cancel JSON", e);
                    }
                }
            }, rules);

            // Only a hidden button is revealed, so a button that is already visible does not
            // replay the animation.
            if (cancelVisitButton.getVisibility() != View.VISIBLE) {
                // A circular reveal needs API 21 or later and an attached view; otherwise the
                // button just appears.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ViewCompat.isAttachedToWindow(cancelVisitButton)) {
                    cancelVisitButton.setVisibility(View.VISIBLE);

                    // The reveal grows from the button's center out to half its width, for example
                    // from (100, 40) to a radius of 100 on a 200×80 button.
                    ViewAnimationUtils.createCircularReveal(cancelVisitButton, cancelVisitButton.getWidth()/2,
                            cancelVisitButton.getHeight()/2, 0, cancelVisitButton.getWidth()/2).start();
                } else {
                    cancelVisitButton.setVisibility(View.VISIBLE);
                }
            }

            // Replaces any earlier click listener, so a tap opens the dialog built from this
            // latest reply.
            cancelVisitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelVisitDialog.show();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            cancelVisitButton.setVisibility(View.GONE);
        }
    }
}
