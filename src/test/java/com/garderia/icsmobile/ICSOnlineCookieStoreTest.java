/*
 * Checks which cookies ICSOnlineCookieStore keeps when several arrive for the same host.
 */
package com.garderia.icsmobile;

import static org.junit.Assert.assertArrayEquals;

import java.net.HttpCookie;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ICSOnlineCookieStoreTest {

    private static HttpCookie cookie(String name, String value) {
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setDomain("online.example");
        cookie.setPath("/");
        return cookie;
    }

    @Test
    public void keepsOnlyTheFirstLoadBalancerCookieAndTheNewestSession() {
        ICSOnlineCookieStore store = new ICSOnlineCookieStore();
        URI uri = URI.create("https://online.example/");
        store.add(uri, cookie("BARRACUDA_LB_COOKIE_ICS", "node1"));
        store.add(uri, cookie("laravel_session", "first"));
        store.add(uri, cookie("XSRF-TOKEN", "dropped"));
        store.add(uri, cookie("laravel_session", "second"));
        store.add(uri, cookie("barracuda_lb_cookie_other", "node2"));
        // Five cookies are added but two remain. The second load balancer cookie is rejected even
        // though its name differs only in case, the XSRF token is dropped, and the session holds
        // its newest value.
        assertArrayEquals(new String[] {"BARRACUDA_LB_COOKIE_ICS=node1", "laravel_session=second"}, store.getCookieArray());
    }
}
