/*
 * Holds a request's URL, method and parameters and turns what ApiClient reports into
 * ResultCallback calls. A reply is JSON whose "err" field decides between success and failure, and
 * a successful reply may carry a renewed token that is saved afterwards. Transport failures and
 * rejected replies share onError with different codes.
 */
package com.renravio.launcher.network;

import android.text.TextUtils;

import com.renravio.launcher.util.PrefsManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {

    private ResultCallback callback;
    private String url;
    /**
     * resetMethod restores this default.
     */
    private String method = "get";
    private Map<String, String> params;

    public ApiRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void deliverError(int err, String msg, String url, Map<String, String> params) {
        // Transport errors arrive with the HTTP status, or -1 when there was no response.
        if (callback != null) {
            callback.onError(err,msg);
        }
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void deliverResponse(String response) {
        if (callback != null) {
            try {
                JSONObject json = new JSONObject(response);
                // A missing "err" reads as 0 and counts as success; {"err":3,"errmsg":"x"} gives
                // onError(3, "x").
                int err = json.optInt("err");
                if (err == 0) {
                    // onSuccess runs before the renewed token is stored, so code inside the
                    // callback still sees the old token.
                    callback.onSuccess(response);
                    String token = json.optString("renew_token", "");
                    if (!TextUtils.isEmpty(token)) {
                        PrefsManager.getInstance().saveToken( token);
                    }
                } else {
                    String errMsg = json.optString("errmsg");
                    callback.onError(err,errMsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // -2 marks a body that is not JSON, apart from the -1 used when no HTTP response
                // arrived.
                callback.onError(-2,"请求异常...");
            }
        }
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void resetMethod() {
        this.method = "get";
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Later deliveries then do nothing, e.g. when the caller is gone while the request is still in
     * flight.
     */
    public void clearCallback(){
        callback=null;
    }
}
