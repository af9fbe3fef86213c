/*
 * Callbacks for VProxy results: parsed JSON, server return code, or bare failure.
 */
package com.garderia.icsmobile;

import org.json.JSONObject;

public interface VProxyListener {
    void onVProxySuccess(JSONObject json);
    void onVProxyError(int rc);
    void onVProxyError();
}
