/*
 * Shows the visits held in ICSInformation and keeps them current with ICS Online. onCreate sends
 * the user to login when no information came with the intent. Otherwise it builds an ICSOnline
 * carrying the visitor's credentials, shows the stored visits and fetches the schedule again only
 * when the reload flag was set. Joining a row opens the network test for that visit. A successful
 * cancel reloads the schedule, and every reload replaces info's visits and rebuilds the list
 * adapter.
 */
package com.garderia.icsmobile.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.garderia.icsmobile.ICSInformation;
import com.garderia.icsmobile.ICSOnline;
import com.garderia.icsmobile.R;
import com.garderia.icsmobile.VersionCheck;
import com.garderia.icsmobile.VideoVisit;
import com.garderia.icsmobile.ui.adapter.VisitInfoAdapter;
import com.garderia.icsmobile.ui.dialog.AgencySelectDialog;
import com.garderia.icsmobile.ui.dialog.NetworkTestDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the visitor's scheduled visits; a visit can be joined or cancelled from its row, and a
 * facility's connection tested.
 */
public class HomeScreenActivity extends AppCompatActivity implements VisitInfoAdapter.Listener {

    public static final String ICS_INFO = "ICSInfo";
    public static final String RELOAD = "Reload";

    private ICSInformation info;
    private ICSOnline icsOnline;
    private RecyclerView visitList;

    /**
     * With reload, the schedule is fetched again from ICS Online when the screen opens.
     */
    public static Intent newInstance(Context context, ICSInformation info, boolean reload) {
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra(ICS_INFO, info);
        intent.putExtra(RELOAD, reload);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        info = getIntent().getParcelableExtra(ICS_INFO);
        // Without a logged in visitor there is no home to show: log in first.
        if (info == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_home);
        setTitle(R.string.title_home);

        // This one ICSOnline is shared by the adapter rows, loadSchedule and the cancel call, each
        // using the visitor's stored username and password.
        icsOnline = new ICSOnline(this);
        icsOnline.setUsername(info.getUser().getUsername());
        icsOnline.setPassword(info.getUser().getPassword());

        visitList = findViewById(R.id.home_visits);
        visitList.setLayoutManager(new LinearLayoutManager(this));
        showVisits();

        findViewById(R.id.home_test_connection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AgencySelectDialog(HomeScreenActivity.this, info).show();
            }
        });

        VersionCheck.check(this);

        // LoginActivity passes false because it has just loaded the schedule; after a visit ends,
        // true is passed to refresh it.
        if (getIntent().getBooleanExtra(RELOAD, false)) {
            loadSchedule();
        }
    }

    /**
     * A new adapter is built rather than updating the old one, so the list always reflects the
     * list currently held in info.
     */
    private void showVisits() {
        visitList.setAdapter(new VisitInfoAdapter(this, this, info.getVisits(), icsOnline));
    }

    private void loadSchedule() {
        icsOnline.getVisitSchedule(new ICSOnline.ICSOnlineListener() {
            @Override
            public void onSuccess(String json) {
                try {
                    // info is updated only when the whole reply parses, so a malformed reply keeps
                    // the old visits and only shows the load-failed toast.
                    info.setVisits(visits(json));
                    showVisits();
                } catch (JSONException e) {
                    onError();
                }
            }

            @Override
            public void onError() {
                Toast.makeText(HomeScreenActivity.this, R.string.home_load_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The visits of a visitor-schedule reply.
     */
    static ArrayList<VideoVisit> visits(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        ArrayList<VideoVisit> visits = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            visits.add(VideoVisit.fromJson(array.getJSONObject(i)));
        }
        return visits;
    }

    @Override
    public void onJoinVisit(VideoVisit visit) {
        NetworkTestDialog.newInstance(info, visit).show(getSupportFragmentManager(), null);
    }

    @Override
    public void onCancelVisit(JSONObject cancel) {
        // The listener comes first and the cancel body second, matching cancelVisit's parameter
        // order.
        icsOnline.cancelVisit(new ICSOnline.ICSOnlineListener() {
            @Override
            public void onSuccess(String json) {
                Toast.makeText(HomeScreenActivity.this, R.string.home_cancelled, Toast.LENGTH_SHORT).show();
                // After a successful cancel the schedule is fetched again so the cancelled visit
                // leaves the list.
                loadSchedule();
            }

            @Override
            public void onError() {
                Toast.makeText(HomeScreenActivity.this, R.string.home_cancel_failed, Toast.LENGTH_LONG).show();
            }
        }, cancel);
    }
}
