/*
 * Wraps a remote JSON web API for an Android activity. Each public call builds an OkHttp request
 * and sends it asynchronously, checks the HTTP status and that the body parses as JSON, then hands
 * the raw body text to an ICSOnlineListener on the UI thread. check fetches a CSRF token, which
 * createRequest then attaches to every later request; login posts the credentials and stamps the
 * login time. The data calls go through checkCookieExpiration, which runs check and then login
 * again once three minutes have passed since the last successful login, and only then issues the
 * real request. The token, credentials, timestamp and a volatile flag are shared across threads;
 * the flag makes other callers wait while a refresh is in progress.
 */
package com.garderia.icsmobile;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper around the ICS Online RESTful API
 */
public class ICSOnline {

    /**
     * Base log tag; each method appends its own suffix, such as ":check" or ":balance", so log
     * lines can be filtered per call.
     */
    private final static String TAG = "ICSOnline";
    private static final String USER_AGENT = "ICSVisitor/1.0";

    private static final String LOGIN_URL = "https://online.example/public-api/auth/login";
    private static final String CHECK_URL = "https://online.example/public-api/auth/check";
    private static final String AGENCY_URL = "https://online.example/api/agencies";
    /**
     * getAccount appends the agency id, a slash and the account number to this prefix, so it must
     * keep its trailing slash.
     */
    private static final String ACCOUNT_URL = "https://online.example/api/visitor-account/get_accounts/";
    private static final String PREPAID_COLLECT_URL = "https://online.example/api/prepaid-collect";
    private static final String PROFILE_URL = "https://online.example/api/profile";
    /**
     * getBalance appends the account number and "/balance", so account "42" yields a path ending
     * in prepaid-collect/42/balance.
     */
    private static final String BALANCE_URL = "https://online.example/api/prepaid-collect/";
    private static final String VISIT_SCHEDULE_URL = "https://online.example/api/visitor-schedule";
    private static final String CANCEL_URL = "https://online.example/api/visitor-schedule/cancel/visit";
    private static final String KEY_URL = "https://online.example/auth/generateOneTimeKey";
    /**
     * The two brace placeholders are literal text that canCancel replaces with String.replace;
     * they are not URL templates resolved by OkHttp.
     */
    private static final String CAN_CANCEL_URL = "https://online.example/api/visitor-schedule/can_cancel_visit/agency_id/{agency_id}/visit_id/{visit_id}";


    private static final String HEADER_AGENT = "User-Agent";
    /**
     * Header that carries the token stored by check; createRequest adds it only once a token
     * exists.
     */
    private static final String HEADER_CSRF = "X-CSRF-Token";

    /**
     * Content type for the two POST bodies, which are built by login and cancelVisit.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Used only to pretty-print parsed responses in debug logs; the listener still receives the
     * unformatted body.
     */
    private static int JSON_INDENT = 2;

    /**
     * Used only to post listener callbacks onto its UI thread.
     */
    private Activity activity;
    /**
     * One client is shared by every call, so its cookie jar carries the session from login into
     * all later requests.
     */
    private final OkHttpClient okHttpClient;
    /**
     * Null until the first successful check. It is written on an OkHttp callback thread and read
     * whenever a request is built.
     */
    private String csrfToken;
    /**
     * Kept so that checkCookieExpiration can log in again without asking the caller; login and the
     * setters both overwrite it.
     */
    private String username;
    private String password;
    /**
     * Epoch milliseconds of the last successful login. It is volatile because login writes it on a
     * network thread and the background task reads it.
     */
    private volatile long lastCookieUpdate;
    /**
     * True while a check-then-login refresh is running; other checkCookieExpiration tasks poll it
     * and wait until it is cleared.
     */
    private volatile boolean updatingCookieLock;

    public ICSOnline(Activity activity) {
        this.activity = activity;
        // Connect, write and read timeouts all use the same build-time value in milliseconds.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(BuildConfig.icsOnlineTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(BuildConfig.icsOnlineTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(BuildConfig.icsOnlineTimeout, TimeUnit.MILLISECONDS)
                .cookieJar(new OnlineCookieManager())
                .build();

        // Starting at zero makes now minus lastCookieUpdate far larger than three minutes, so the
        // first guarded call always checks in and logs in first.
        lastCookieUpdate = 0;
        updatingCookieLock = false;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }


    /*
        ICS Online Communication Methods
     */

    private void onSuccess(final ICSOnlineListener listener, final String json) {
        // OkHttp runs enqueue callbacks on its own worker threads, so the callback is moved to the
        // activity's UI thread, where listeners can update views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener receives the body as unparsed text and must parse it itself.
                listener.onSuccess(json);
            }
        });
    }

    /**
     * The optional message is written to the error log only; the listener is told that the call
     * failed but gets no detail.
     */
    private void onError(final ICSOnlineListener listener, String log) {
        if (log != null) {
            Log.e(TAG, log);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onError();
            }
        });
    }

    /**
     * Callback contract for every request; both methods are invoked on the UI thread through the
     * helpers above.
     */
    public interface ICSOnlineListener {
        void onSuccess(String json);
        void onError();
    }

    /**
     * Sends a plain GET that does not go through checkCookieExpiration, because that method itself
     * calls this one to refresh the session.
     */
    public void check(final ICSOnlineListener icsOnlineListener) {
        Log.i(TAG + ":check", "Checking in");
        Log.i(TAG + ":check", "request is " + CHECK_URL);

        Request req = createRequest()
                .url(CHECK_URL)
                .build();

        okHttpClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status and a missing body both fall through to the shared error block
                // below.
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String json = body.string();
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // the response carries the CSRF token, so only its arrival is logged
                            Log.d(TAG + ":check", "Response received");
                            // Stored before the listener is notified, so any request the listener
                            // starts already carries the token. If the key is missing, getString
                            // throws and the JSON error path is taken.
                            csrfToken = jsonObject.getString("csrf_token");
                            Log.d(TAG + ":check", "token received");
                        }
                        catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                            onError(icsOnlineListener, null);
                            // The listener has already been told of the error; the IOException is
                            // then raised to OkHttp's callback thread as well.
                            throw new IOException("Invalid JSON: " + json);
                        }

                        onSuccess(icsOnlineListener, json);
                        return;
                    }
                }

                onError(icsOnlineListener, null);
                // The body was never read on this path, so closing the response releases its
                // connection.
                response.close();
                throw new IOException("Unexpected response: " + response);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                onError(icsOnlineListener, null);
            }
        });
    }


    /**
     * The credentials are stored before the request is sent, so a later refresh reuses them even
     * if this login fails.
     */
    public void login(final ICSOnlineListener icsOnlineListener, String username, String password) {
        this.username = username;
        this.password = password;

        Log.i(TAG + ":login", "Logging in");
        Log.i(TAG + ":login", "request is " + LOGIN_URL);

        JSONObject loginJSON = new JSONObject();
        try
        {
            loginJSON.put("login",username);
            loginJSON.put("password",password);
        }
        catch(JSONException e)
        {
            // A build failure is only logged, and the request still goes out with whatever fields
            // were added.
            Log.e(TAG + ":login", "failed to build POST",e);
        }

        // Posts a JSON object with "login" and "password" fields, with the CSRF token header
        // attached when check has already run.
        Request req = createRequest()
                .url(LOGIN_URL)
                .post(RequestBody.create(MEDIA_TYPE_JSON, loginJSON.toString()))
                .build();

        okHttpClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String jsonStr = body.string();
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            Log.d(TAG + ":login", "Response is " + json.toString(JSON_INDENT));

                            // A 2xx status alone is not enough: the body's success flag must also
                            // be true. If the flag is missing, getBoolean throws and the JSON
                            // error path is taken.
                            boolean success = json.getBoolean("success");
                            if (success) {
                                Log.i(TAG + ":login", "Successfully logged in");
                                // The timestamp is set only on success, so after a failed login
                                // the next guarded call sees an old stamp and tries again.
                                lastCookieUpdate = System.currentTimeMillis();
                                onSuccess(icsOnlineListener, jsonStr);
                            }
                            else {
                                onError(icsOnlineListener, "Failed to login");
                            }
                        }
                        catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                            onError(icsOnlineListener, null);
                            throw new IOException("Invalid JSON: " + jsonStr);
                        }

                        // Returning here skips the close-and-throw block; body.string() has
                        // already read and closed the body.
                        return;
                    }
                }

                onError(icsOnlineListener, null);
                response.close();
                throw new IOException("Unexpected response: " + response);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                onError(icsOnlineListener, null);
            }
        });
    }

    /**
     * Expects a JSON array. Parsing here only validates the body and logs it, and the raw text is
     * what reaches the listener.
     */
    public void getAgencies(final ICSOnlineListener icsOnlineListener) {
        checkCookieExpiration(icsOnlineListener, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG + ":agencies", "Getting agencies");
                Log.i(TAG + ":agencies", "request is " + AGENCY_URL);

                Request req = createRequest()
                        .url(AGENCY_URL)
                        .build();

                okHttpClient.newCall(req).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                String json = body.string();

                                try {
                                    JSONArray jsonArray = new JSONArray(json);
                                    Log.d(TAG + ":agencies", "Response is " + jsonArray.toString(JSON_INDENT));
                                }
                                catch (JSONException jsonException) {
                                    jsonException.printStackTrace();
                                    onError(icsOnlineListener, null);
                                    throw new IOException("Invalid JSON: " + json);
                                }

                                Log.i(TAG + ":agencies", "Got agencies response");
                                onSuccess(icsOnlineListener, json);

                                return;
                            }
                        }

                        onError(icsOnlineListener, null);
                        response.close();
                        throw new IOException("Unexpected response: " + response);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        onError(icsOnlineListener, null);
                    }
                });
            }
        });
    }

    /**
     * Same pattern as getAgencies, except that the body must parse as a JSON object rather than an
     * array.
     */
    public void getProfile(final ICSOnlineListener icsOnlineListener) {
        checkCookieExpiration(icsOnlineListener, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG + ":getProfile", "Getting getProfile");
                Log.i(TAG + ":getProfile", "request is " + PROFILE_URL);

                Request req = createRequest()
                        .url(PROFILE_URL)
                        .build();

                okHttpClient.newCall(req).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call,Response response) throws IOException {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                String json = body.string();

                                try {
                                    JSONObject user = new JSONObject(json);
                                    Log.d(TAG + ":getProfile", "Response is " + user.toString(JSON_INDENT));
                                }
                                catch (JSONException jsonException) {
                                    jsonException.printStackTrace();
                                    onError(icsOnlineListener, null);
                                    throw new IOException("Invalid JSON: " + json);
                                }

                                onSuccess(icsOnlineListener, json);

                                return;
                            }
                        }

                        onError(icsOnlineListener, null);
                        response.close();
                        throw new IOException("Unexpected response: " + response);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        onError(icsOnlineListener, null);
                    }
                });
            }
        });
    }

    /**
     * Same pattern as getAgencies; the body must parse as a JSON array.
     */
    public void getPrepaidCollect(final ICSOnlineListener icsOnlineListener) {
        checkCookieExpiration(icsOnlineListener, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG + ":ppd-collect", "Getting prepaid-collect");
                Log.i(TAG + ":ppd-collect", "request is " + PREPAID_COLLECT_URL);

                Request req = createRequest()
                        .url(PREPAID_COLLECT_URL)
                        .build();

                okHttpClient.newCall(req).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call,Response response) throws IOException {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                String json = body.string();

                                try {
                                    JSONArray jsonArray = new JSONArray(json);
                                    Log.d(TAG + ":ppd-collect", "Response is " + jsonArray.toString(JSON_INDENT));
                                }
                                catch (JSONException jsonException) {
                                    jsonException.printStackTrace();
                                    onError(icsOnlineListener, null);
                                    throw new IOException("Invalid JSON: " + json);
                                }

                                onSuccess(icsOnlineListener, json);

                                return;
                            }
                        }

                        onError(icsOnlineListener, null);
                        response.close();
                        throw new IOException("Unexpected response: " + response);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        onError(icsOnlineListener, null);
                    }
                });
            }
        });
    }

    /**
     * The URL is built inside the deferred action, so accountNumber is only read when the action
     * actually runs, after any refresh.
     */
    public void getBalance(final String accountNumber, final ICSOnlineListener icsOnlineListener) {
        checkCookieExpiration(icsOnlineListener, new Runnable() {
            @Override
            public void run() {
                final String url = BALANCE_URL + accountNumber + "/balance";
                Log.i(TAG + ":balance", "Getting balance for " + accountNumber);
                Log.i(TAG + ":balance", "request is " + url);

                Request req = createRequest()
                        .url(url)
                        .build();

                okHttpClient.newCall(req).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call,Response response) throws IOException {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                String json = body.string();

                                try {
                                    JSONObject jsonObject = new JSONObject(json);
                                    Log.d(TAG + ":balance", "Response is " + jsonObject.toString(JSON_INDENT));
                                }
                                catch (JSONException jsonException) {
                                    jsonException.printStackTrace();
                                    onError(icsOnlineListener, null);
                                    throw new IOException("Invalid JSON: " + json);
                                }

                                onSuccess(icsOnlineListener, json);

                                return;
                            }
                        }

                        onError(icsOnlineListener, null);
                        response.close();
                        throw new IOException("Unexpected response: " + response);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        onError(icsOnlineListener, null);
                    }
                });
            }
        });
    }

    /**
     * Same pattern as getAgencies; the schedule body must parse as a JSON array.
     */
    public void getVisitSchedule(final ICSOnlineListener icsOnlineListener) {
        checkCookieExpiration(icsOnlineListener, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG + ":schedule", "Getting Schedule");
                Log.i(TAG + ":schedule", "request is " + VISIT_SCHEDULE_URL);

                Request req = createRequest()
                        .url(VISIT_SCHEDULE_URL)
                        .build();

                okHttpClient.newCall(req).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call,Response response) throws IOException {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                String json = body.string();

                                try {
                                    JSONArray jsonArray = new JSONArray(json);
                                    Log.d(TAG + ":schedule", "Response is " + jsonArray.toString(JSON_INDENT));
                                }
                                catch (JSONException jsonException) {
                                    jsonException.printStackTrace();
                                    onError(icsOnlineListener, null);
                                    throw new IOException("Invalid JSON: " + json);
                                }

                                onSuccess(icsOnlineListener, json);

                                return;
                            }
                        }

                        onError(icsOnlineListener, null);
                        response.close();
                        throw new IOException("Unexpected response: " + response);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        onError(icsOnlineListener, null);
                    }
                });
            }
        });
    }

    /**
     * The path is the agency id followed by the user's account number. For example, agency "A1"
     * and account "42" give a URL ending in get_accounts/A1/42. The body must parse as a JSON
     * object.
     */
    public void getAccount(final ICSOnlineListener icsOnlineListener, final ICSOnlineUser user, final Agency agency) {
        checkCookieExpiration(icsOnlineListener, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG + ":account", "Getting account");
                final String url = ACCOUNT_URL + agency.getAgencyId() + "/" + user.getAccountNumber();
                Log.i(TAG + ":account", "request is " + url);

                Request req = createRequest()
                        .url(url)
                        .build();

                okHttpClient.newCall(req).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call,Response response) throws IOException {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                String json = body.string();

                                try {
                                    JSONObject jsonObject = new JSONObject(json);
                                    Log.d(TAG + ":account", "Response is " + jsonObject.toString(JSON_INDENT));
                                }
                                catch (JSONException jsonException) {
                                    jsonException.printStackTrace();
                                    onError(icsOnlineListener, null);
                                    throw new IOException("Invalid JSON: " + json);
                                }

                                onSuccess(icsOnlineListener, json);

                                return;
                            }
                        }

                        onError(icsOnlineListener, null);
                        response.close();
                        throw new IOException("Unexpected response: " + response);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        onError(icsOnlineListener, null);
                    }
                });
            }
        });
    }

    /**
     * Fills both placeholders in CAN_CANCEL_URL; the numeric visit id goes through String.valueOf.
     * For example, agency "A1" and visit 7 give a path ending in agency_id/A1/visit_id/7. The
     * answer is passed on as raw text for the listener to interpret.
     */
    public void canCancel(final ICSOnlineListener icsOnlineListener, final VisitInfo visitInfo) {
        checkCookieExpiration(icsOnlineListener, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG + ":canCancel", "Checking if can cancel");
                final String url = CAN_CANCEL_URL
                        .replace("{agency_id}", visitInfo.getAgencyId())
                        .replace("{visit_id}", String.valueOf(visitInfo.getVisitId()));
                Log.i(TAG + ":canCancel", "request is " + url);

                Request req = createRequest()
                        .url(url)
                        .build();

                okHttpClient.newCall(req).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                String json = body.string();
                                try {
                                    JSONObject cancelResult = new JSONObject(json);
                                    Log.d(TAG + ":canCancel", "Response is " + cancelResult.toString(JSON_INDENT));
                                }
                                catch (JSONException jsonException) {
                                    jsonException.printStackTrace();
                                    onError(icsOnlineListener, null);
                                    throw new IOException("Invalid JSON: " + json);
                                }

                                onSuccess(icsOnlineListener, json);

                                return;
                            }
                        }

                        onError(icsOnlineListener, null);
                        response.close();
                        throw new IOException("Unexpected response: " + response);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        onError(icsOnlineListener, null);
                    }
                });
            }
        });
    }

    /**
     * Posts the caller's JSON object exactly as given. Success requires both a 2xx status and a
     * return_code of 0 in the reply.
     */
    public void cancelVisit(final ICSOnlineListener icsOnlineListener, final JSONObject cancelInfo) {
        checkCookieExpiration(icsOnlineListener, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG + ":cancelVisit", "trying to cancel visit");
                Log.i(TAG + ":cancelVisit", "request is " + CANCEL_URL);
                Log.i(TAG + ":cancelVisit", "JSON to post is " +cancelInfo);

                Request req = createRequest()
                        .url(CANCEL_URL)
                        .post(RequestBody.create(MEDIA_TYPE_JSON, cancelInfo.toString()))
                        .build();

                okHttpClient.newCall(req).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                String json = body.string();
                                try {
                                    JSONObject cancelResult = new JSONObject(json);
                                    Log.d(TAG + ":cancelVisit", "Response is " + cancelResult.toString(JSON_INDENT));

                                    // Any nonzero code is reported as an error. If the key is
                                    // missing, getInt throws and the JSON error path is taken.
                                    int returnCode = cancelResult.getInt("return_code");
                                    if (returnCode == 0) {
                                        onSuccess(icsOnlineListener, json);
                                    }
                                    else {
                                        Log.e(TAG + ":cancelVisit", "Failed to cancel visit!");
                                        onError(icsOnlineListener, null);
                                    }
                                }
                                catch (JSONException jsonException) {
                                    jsonException.printStackTrace();
                                    onError(icsOnlineListener, null);
                                    throw new IOException("Invalid JSON: " + json);
                                }

                                return;
                            }
                        }

                        onError(icsOnlineListener, null);
                        response.close();
                        throw new IOException("Unexpected response: " + response);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        onError(icsOnlineListener, null);
                    }
                });
            }
        });
    }

    /**
     * Sent as a GET like the data calls. Like cancelVisit, it reports success only when the
     * reply's return_code is 0.
     */
    public void generateOneTimeKey(final ICSOnlineListener icsOnlineListener) {
        checkCookieExpiration(icsOnlineListener, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG + ":genOneTimeKey", "Generating one time key");
                Log.i(TAG + ":genOneTimeKey", "request is " + KEY_URL);

                Request req = createRequest()
                        .url(KEY_URL)
                        .build();

                okHttpClient.newCall(req).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                String json = body.string();
                                try {
                                    JSONObject responseJson = new JSONObject(json);
                                    Log.d(TAG + ":genOneTimeKey", "Response is " + responseJson.toString(JSON_INDENT));

                                    int returnCode = responseJson.getInt("return_code");
                                    if (returnCode == 0) {
                                        onSuccess(icsOnlineListener, json);
                                    }
                                    else {
                                        Log.e(TAG + ":genOneTimeKey", "Failed to get one time key!");
                                        onError(icsOnlineListener, null);
                                    }
                                }
                                catch (JSONException jsonException) {
                                    jsonException.printStackTrace();
                                    onError(icsOnlineListener, null);
                                    throw new IOException("Invalid JSON: " + json);
                                }

                                return;
                            }
                        }

                        onError(icsOnlineListener, null);
                        response.close();
                        throw new IOException("Unexpected response: " + response);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        onError(icsOnlineListener, null);
                    }
                });
            }
        });
    }

    /**
     * Returns a fresh builder each time, so the token is read at build time. Requests built before
     * the first successful check go out without the CSRF header.
     */
    private Request.Builder createRequest() {
        Request.Builder builder = new Request.Builder()
            .header(HEADER_AGENT, USER_AGENT);

        if (csrfToken != null) {
            builder.addHeader(HEADER_CSRF, csrfToken);
        }

        return builder;
    }

    /**
     * Runs onSuccess in the background, first checking in and logging in again
     * when the last login is three minutes old or more.
     */
    private void checkCookieExpiration(final ICSOnlineListener icsOnlineListener, final Runnable onSuccess) {
        // Captured because inside the anonymous classes below, this refers to those classes rather
        // than to the wrapper.
        final ICSOnline icsOnline = this;
        // The wait loop runs on an AsyncTask so it does not block the caller's thread; the
        // requests themselves are still sent asynchronously through OkHttp.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Polls every 10 ms while another task is refreshing the session. An interruption
                // is only printed, and the loop keeps waiting.
                while (updatingCookieLock) {
                    try {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Example: with the last login at 0 ms, a call at 170,000 ms gives 170,000, which
                // is below 180,000, so the action runs directly; a call at 180,000 ms triggers a
                // refresh.
                long now = System.currentTimeMillis();
                if (now - lastCookieUpdate >= TimeUnit.MINUTES.toMillis(3)) {
                    // Set before check is started, so tasks that arrive while the refresh is in
                    // progress wait in the loop above rather than starting a second refresh.
                    updatingCookieLock = true;
                    Log.d(TAG, "Time threshold hit since last request, checking and logging in again");
                    // check must finish first so that its token is stored before login builds its
                    // request.
                    icsOnline.check(new ICSOnlineListener() {
                        @Override
                        public void onSuccess(String checkJson) {
                            icsOnline.login(new ICSOnlineListener() {
                                @Override
                                public void onSuccess(String loginJson) {
                                    // These callbacks arrive on the UI thread through the helpers,
                                    // so the action runs there. That works because the action only
                                    // enqueues an OkHttp call.
                                    updatingCookieLock = false;
                                    onSuccess.run();
                                }

                                @Override
                                public void onError() {
                                    updatingCookieLock = false;
                                    // A failed refresh is reported to the original caller's
                                    // listener, and the wrapped action never runs.
                                    icsOnline.onError(icsOnlineListener, "Failed to login");
                                }
                            }, username, password);
                        }

                        @Override
                        public void onError() {
                            // The flag is also cleared when check fails, so waiting tasks are
                            // released and retry the refresh themselves, because the timestamp is
                            // still old.
                            updatingCookieLock = false;
                            icsOnline.onError(icsOnlineListener, "Failed to check in");
                        }
                    });

                }
                else {
                    // The session is recent enough, so the action runs straight away on the
                    // background thread.
                    onSuccess.run();
                }

                return null;
            }
        }.execute();
    }
}
