package com.garderia.icsmobile;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;

/**
 * OkHttp cookie jar backed by an ICSOnlineCookieStore, so only the load balancer and session
 * cookies are kept and sent back.
 */
public class OnlineCookieManager implements CookieJar {

    private final CookieJar jar = new JavaNetCookieJar(
            new CookieManager(new ICSOnlineCookieStore(), CookiePolicy.ACCEPT_ALL));

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        jar.saveFromResponse(url, cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return jar.loadForRequest(url);
    }
}
