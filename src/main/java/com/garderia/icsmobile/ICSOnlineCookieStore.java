/*
 * Wraps the default in-memory CookieStore of a fresh java.net.CookieManager and filters what gets
 * added: only the load balancer cookie and the session cookie are stored, and every other cookie
 * is dropped silently. Reads and removals pass straight through to the wrapped store.
 * getCookieArray turns the stored cookies into "name=value" strings for callers that work outside
 * java.net.
 */
package com.garderia.icsmobile;

import android.util.Log;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

public class ICSOnlineCookieStore implements CookieStore {

    private static final String TAG = "ICSOnlineCookieStore";
    private static final String LB_COOKIE = "BARRACUDA_LB_COOKIE";
    private static final String SESSION_COOKIE = "laravel_session";
    private CookieStore mStore;

    public ICSOnlineCookieStore() {
        CookieManager manager = new CookieManager();
        mStore = manager.getCookieStore();
    }

    @Override
    public void add(URI uri, HttpCookie httpCookie) {
        // only the load balancer and session cookies are kept
        if (httpCookie.getName().toUpperCase().contains(LB_COOKIE) || httpCookie.getName().equals(SESSION_COOKIE)) {
            if (httpCookie.getName().equals(SESSION_COOKIE)) {
                Log.d(TAG, "updating " + SESSION_COOKIE);
                // Removing the stored copy before adding lets the newest session value replace the
                // old one.
                remove(URI.create(httpCookie.getDomain()), httpCookie);
            }
            // Only the first load balancer cookie is kept; later ones, even with new values, are
            // ignored until removeAll clears the store.
            if (containsCookie(LB_COOKIE) && httpCookie.getName().toUpperCase().contains(LB_COOKIE)) {
                // a load balancer cookie is already stored
                return;
            }
            Log.d(TAG, "adding to store: " + httpCookie.getName());
            mStore.add(URI.create(httpCookie.getDomain()), httpCookie);
        }
    }

    public String[] getCookieArray() {
        // Each entry is "name=value" in the order getCookies returns, e.g. "laravel_session=abc";
        // an empty store gives an empty array.
        String[] cookieArray = new String[mStore.getCookies().size()];

        for (int i = 0; i < mStore.getCookies().size(); i++) {
            HttpCookie cookie = mStore.getCookies().get(i);
            String cookieString = cookie.getName() + "=" + cookie.getValue();
            Log.d(TAG, "adding entry to array: " + cookie.getName());
            cookieArray[i] =cookieString;
        }
        return cookieArray;
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return mStore.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return mStore.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return mStore.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie httpCookie) {
        return mStore.remove(uri, httpCookie);
    }

    @Override
    public boolean removeAll() {
        return mStore.removeAll();
    }


    /**
     * The stored name is uppercased before the substring test, so cookieName must be passed in
     * uppercase to match.
     */
    private boolean containsCookie(String cookieName) {

        List<HttpCookie> cookies = mStore.getCookies();
        for (HttpCookie cookie : cookies) {
            if (cookie.getName().toUpperCase().contains(cookieName)) {
                return true;
            }
        }
        return false;
    }
}
