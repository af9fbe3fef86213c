/*
 * Stores a username, a password, an EULA flag and a guid as keys of one private preferences file.
 * Each method fetches that file from the context again. Writes use apply(), which updates the
 * in-memory copy at once and writes to disk in the background, so a read right after a save
 * already sees the new value. Missing string keys read as null and the EULA flag as false.
 */
package com.garderia.icsmobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper class for the shared preferences file.
 */

public class SharedPrefsFile {
    /**
     * Every method opens this file name, so changing it would leave earlier saved values unread.
     */
    private static final String SHARED_PREFS_FILE = "VisitorPreferences";
    private static final String SHARED_PREFS_KEY_USERNAME = "username";
    private static final String SHARED_PREFS_KEY_PASSWORD = "password";
    private static final String SHARED_PREFS_KEY_EULA_ACCEPTED = "eula_accepted";
    private static final String SHARED_PREFS_KEY_GUID = "guid";

    private Context context;

    public SharedPrefsFile(Context context) {
        this.context = context;
    }

    public void saveCredentials(String username, String password) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREFS_KEY_USERNAME, username);
        editor.putString(SHARED_PREFS_KEY_PASSWORD, password);
        // apply() returns before the disk write finishes and reports no failure.
        editor.apply();
    }

    public String getUsername() {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        // Null until saveCredentials runs, and again after clearCredentials.
        return prefs.getString(SHARED_PREFS_KEY_USERNAME, null);
    }

    public String getPassword() {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_PREFS_KEY_PASSWORD, null);
    }

    public void clearCredentials() {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the two credential keys are removed; the EULA flag and the guid remain.
        editor.remove(SHARED_PREFS_KEY_USERNAME);
        editor.remove(SHARED_PREFS_KEY_PASSWORD);
        editor.apply();
    }

    public void saveEulaAccepted() {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Nothing in this class sets the flag back to false.
        editor.putBoolean(SHARED_PREFS_KEY_EULA_ACCEPTED, true);
        editor.apply();
    }

    public boolean isEulaAccepted() {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        return prefs.getBoolean(SHARED_PREFS_KEY_EULA_ACCEPTED, false);
    }

    public void saveGuid(String guid) {
        // The private helper opens the same file the other methods use.
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREFS_KEY_GUID, guid);
        editor.apply();
    }

    public String getGuid() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(SHARED_PREFS_KEY_GUID, null);
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
    }
}
