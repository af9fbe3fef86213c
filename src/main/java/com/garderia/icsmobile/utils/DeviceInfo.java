package com.garderia.icsmobile.utils;

import android.os.Build;

import com.garderia.icsmobile.BuildConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Describes the device and the app to the video proxy.
 */
public class DeviceInfo {

    /**
     * "&name=value" pairs, URL-encoded, to append to a query string.
     */
    public static String urlEncode() {
        return "&device=" + encode(Build.MANUFACTURER + " " + Build.MODEL)
                + "&os=" + encode("Android " + Build.VERSION.RELEASE)
                + "&app_version=" + encode(BuildConfig.VERSION_NAME);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
