/*
 * Turns an app-link URI into a VideoVisit. Its proxy address is the link's host and its protocol
 * is https. Its confirmation code is the second path segment.
 */
package com.garderia.icsmobile.utils;

import android.net.Uri;
import android.util.Log;

import com.garderia.icsmobile.VideoVisit;
import com.garderia.icsmobile.VisitInfo;

import java.util.List;

public class BrowserIntentParser {
    private static final String TAG = "BrowserIntentParser";

    public static VideoVisit makeVisit(Uri appLinkData) {
        Log.i(TAG, appLinkData.toString());

        VideoVisit ret = new VideoVisit();
        String host = appLinkData.getHost();
        List<String> paths = appLinkData.getPathSegments();

        ret.setVisitInfo(new VisitInfo());
        // The confirmation code is the second path segment
        if (paths.size() < 2) {
            ret.getVisitInfo().setDummy(true);
        } else {
            ret.getVisitInfo().setConfirmationCode(paths.get(1));
        }
        // This is set in both branches; Uri.getHost() returns null for a URI without a host.
        ret.getVisitInfo().setVProxyAddress(host);
        ret.getVisitInfo().setVProxyProtocol("https");

        return ret;
    }
}
