/*
 * Binds five visits on fixed dates through VisitInfoAdapter, one row at a time, and checks each
 * row against a one-line summary of its date header, join button, on-site label and month divider.
 * It also checks the time and name text that every row shows.
 */
package com.garderia.icsmobile.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garderia.icsmobile.ICSOnline;
import com.garderia.icsmobile.R;
import com.garderia.icsmobile.VideoVisit;
import com.garderia.icsmobile.VisitInfo;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class VisitInfoAdapterTest {

    private static VideoVisit visit(String day, boolean offsite) {
        // Only the day and the offsite flag differ between visits; all start at noon UTC with the
        // same times and inmate, so every row's time and name are the same.
        return new VideoVisit().setVisitInfo(new VisitInfo()
                .setStartDate(day + "T12:00:00+0000").setStartTimeFormat("12:00 PM").setEndTimeFormat("12:30 PM")
                .setInmate("John Doe").setInmateId("A-1").setAgencyName("North County Jail").setIsOffsite(offsite));
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // Hidden views count as empty text, so a row with no header gives just the two joining
        // spaces, as the third row expects.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void headersShowOnlyWhereTheDateChanges() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArrayList<VideoVisit> visits = new ArrayList<>();
        visits.add(visit("2026-01-30", true));
        visits.add(visit("2026-01-31", false));
        visits.add(visit("2026-01-31", true));
        visits.add(visit("2026-02-02", true));
        visits.add(visit("2026-02-05", true));
        // The callbacks stay empty because nothing is clicked.
        VisitInfoAdapter adapter = new VisitInfoAdapter(activity, new VisitInfoAdapter.Listener() {
            @Override
            public void onJoinVisit(VideoVisit visit) {
            }

            @Override
            public void onCancelVisit(JSONObject cancel) {
            }
        }, visits, new ICSOnline(activity));
        // The RecyclerView, with a layout manager, is the parent the rows are created in.
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(activity));

        String[] expected = {
                "January Fri 30 join", // the joinable visit: full header
                "January Sat 31 on-site", // right after it: full header again
                "  ", // same day: no header
                "February Mon 2 divider", // new month: header and divider
                " Thu 5", // new day: day only
        };
        for (int i = 0; i < visits.size(); i++) {
            // The view type is asked for per position, so the first row can get the layout with a
            // join button, which the other rows' layouts lack.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            // The divider counts only when the month is shown; for the fourth row, February, Mon,
            // 2 and a visible divider give "February Mon 2 divider".
            String shown = text(row, R.id.month) + " " + text(row, R.id.day_of_week) + " " + text(row, R.id.day_of_month)
                    + (row.findViewById(R.id.join_button) != null ? " join" : "")
                    + (row.findViewById(R.id.on_site).getVisibility() == View.VISIBLE ? " on-site" : "")
                    + (text(row, R.id.month).isEmpty() || row.findViewById(R.id.month_divider).getVisibility() != View.VISIBLE ? "" : " divider");
            assertEquals("row " + i, expected[i], shown);
            assertEquals("12:00 PM – 12:30 PM", text(row, R.id.time));
            assertEquals("John Doe (A-1)", text(row, R.id.name));
        }
        // the rows' can-cancel calls finish before the next test
        new Device().shutDown();
    }
}
