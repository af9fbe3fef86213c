/*
 * Runs the login as a chain of ICS Online calls, each started from the success callback of the one
 * before it: check, login, profile, agencies, one account lookup per agency, then the visit
 * schedule. Every link is a Step, so a failed call or an unreadable reply re-enables the button
 * and shows an error. The account lookups are counted down in accountsPending, and the schedule is
 * requested only when that count reaches zero. Credentials are saved and the home screen opened
 * only at the end of a fully successful chain.
 */
package com.garderia.icsmobile.ui.activity;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garderia.icsmobile.Agency;
import com.garderia.icsmobile.ICSInformation;
import com.garderia.icsmobile.ICSOnline;
import com.garderia.icsmobile.ICSOnlineUser;
import com.garderia.icsmobile.R;
import com.garderia.icsmobile.utils.SharedPrefsFile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: logs the visitor in to ICS Online, loads the profile, the agencies with the
 * user's accounts at them and the visit schedule, and opens the home screen with them.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText username;
    private EditText password;
    private Button loginButton;
    private TextView message;

    private ICSOnline icsOnline;
    private ICSInformation info;
    private ICSOnlineUser user;
    private ArrayList<Agency> agencies;
    /**
     * The number of account lookups still outstanding, set to the agency count before any lookup
     * is sent.
     */
    private int accountsPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        username = findViewById(R.id.login_username);
        password = findViewById(R.id.login_password);
        loginButton = findViewById(R.id.login_button);
        message = findViewById(R.id.login_message);

        SharedPrefsFile prefs = new SharedPrefsFile(this);
        username.setText(prefs.getUsername());
        password.setText(prefs.getPassword());

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        final String name = username.getText().toString();
        final String pass = password.getText().toString();
        // Empty fields are refused before any network call, so no request is sent without
        // credentials.
        if (name.isEmpty() || pass.isEmpty()) {
            message.setText(R.string.login_empty);
            return;
        }
        // The button stays disabled for the whole chain and is enabled again only by fail.
        loginButton.setEnabled(false);
        message.setText(R.string.login_in_progress);

        icsOnline = new ICSOnline(this);
        info = new ICSInformation();
        icsOnline.check(new Step() {
            @Override
            void next(String json) {
                // Only this step uses login_failed; every other step reports home_load_failed
                // through the default constructor.
                icsOnline.login(new Step(R.string.login_failed) {
                    @Override
                    void next(String json) {
                        icsOnline.getProfile(new Step() {
                            @Override
                            void next(String json) throws JSONException {
                                onProfile(json, name, pass);
                            }
                        });
                    }
                }, name, pass);
            }
        });
    }

    private void onProfile(String json, String name, String pass) throws JSONException {
        // A null user from the profile reply stops the chain with the load-failed message.
        user = ICSOnlineUser.fromJSON(new JSONObject(json));
        if (user == null) {
            fail(R.string.home_load_failed);
            return;
        }
        // The typed credentials are kept on the user, so the home screen can build its own
        // ICSOnline from them and loadSchedule can save them.
        user.setUsername(name);
        user.setPassword(pass);
        info.setUser(user);
        icsOnline.getAgencies(new Step() {
            @Override
            void next(String json) throws JSONException {
                onAgencies(new JSONArray(json));
            }
        });
    }

    private void onAgencies(JSONArray array) throws JSONException {
        agencies = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            agencies.add(Agency.fromJson(array.getJSONObject(i)));
        }
        info.setAgencies(agencies);
        // With three agencies the count starts at 3 and the third answer brings it to 0. With
        // none, the loop below does nothing, so the schedule must be started here.
        accountsPending = agencies.size();
        if (accountsPending == 0) {
            loadSchedule();
        }
        for (final Agency agency : agencies) {
            icsOnline.getAccount(new Step() {
                @Override
                void next(String json) throws JSONException {
                    // A missing accounts array and an empty one both leave hasAccount false.
                    JSONArray accounts = new JSONObject(json).optJSONArray("accounts");
                    agency.setHasAccount(accounts != null && accounts.length() > 0);
                    // If any lookup fails, fail() runs and the count never reaches zero, so this
                    // login attempt never loads the schedule.
                    if (--accountsPending == 0) {
                        loadSchedule();
                    }
                }
            }, user, agency);
        }
    }

    private void loadSchedule() {
        // Reached only after every account lookup has answered, so the agencies attached to the
        // user carry their final hasAccount values.
        user.addAgencies(agencies);
        icsOnline.getVisitSchedule(new Step() {
            @Override
            void next(String json) throws JSONException {
                info.setVisits(HomeScreenActivity.visits(json));
                // Credentials are saved only after the whole chain succeeded, so a failed attempt
                // never overwrites the saved ones.
                new SharedPrefsFile(LoginActivity.this).saveCredentials(user.getUsername(), user.getPassword());
                // Reload is false because the schedule was just loaded into info.
                startActivity(HomeScreenActivity.newInstance(LoginActivity.this, info, false));
                finish();
            }
        });
    }

    private void fail(@StringRes int resId) {
        loginButton.setEnabled(true);
        message.setText(resId);
    }

    /**
     * One step of the login chain: a failure of the call or of reading its reply stops the chain
     * with the step's error.
     */
    private abstract class Step implements ICSOnline.ICSOnlineListener {
        private final int error;

        Step() {
            this(R.string.home_load_failed);
        }

        Step(@StringRes int error) {
            this.error = error;
        }

        abstract void next(String json) throws JSONException;

        @Override
        public void onSuccess(String json) {
            try {
                next(json);
            } catch (JSONException e) {
                fail(error);
            }
        }

        @Override
        public void onError() {
            fail(error);
        }
    }
}
