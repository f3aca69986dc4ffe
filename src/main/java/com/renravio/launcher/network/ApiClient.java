/*
 * Sends HTTP requests described by ApiRequest through one shared Volley queue and routes each
 * outcome back to that request. request chooses GET or POST from the request's method string. Both
 * paths build a query URL with buildUrl, which URL-encodes the given values, adds device and app
 * fields, a timestamp and a lowercase signature, and joins everything as key=value pairs. For POST
 * the caller's parameters travel as the form body, and the URL carries only the common fields and
 * the signature. SuccessHandler and ErrorHandler hand the raw body, or a status code with a
 * user-facing message, back to the request.
 */
package com.renravio.launcher.network;

import android.content.pm.PackageManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renravio.launcher.util.DeviceInfo;
import com.renravio.launcher.util.SignUtil;
import com.dordano.StarApp;
import com.dordano.accountsdk.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ApiClient {

    private static final String TAG = ApiClient.class.getSimpleName();
    /**
     * Created once in the private constructor from the application context, so every request in
     * the process shares one queue and its worker threads.
     */
    private RequestQueue requestQueue;
    private static ApiClient instance;

    private ApiClient() {
        requestQueue = Volley.newRequestQueue(StarApp.getAppContext());
    }

    /**
     * Lazy singleton with a second null check under the lock, so two threads that both saw null do
     * not each build a queue.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Lets the header overrides below return an empty map when the request has no parameters.
     */
    private Map<String, String> defaultMap(Map<String, String> params) {
        return params == null ? new ArrayMap<String, String>() : params;
    }

    private void sendGet(final ApiRequest request) {
        // The request's own map is passed, so buildUrl encodes its values in place and adds the
        // common fields and signature to it; the header override below returns that same rewritten
        // map.
        String url = buildUrl(request.getUrl(), request.getParams(), false);
        LogUtils.d(TAG, "get request url : " + url);
        StringRequest stringRequest = new StringRequest(url, new SuccessHandler(request), new ErrorHandler(request, url, null)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return defaultMap(request.getParams());
            }
        };
        stringRequest.setShouldCache(true);
        requestQueue.add(stringRequest);
    }

    private void sendPost(final ApiRequest request) {
        final Map<String, String> params = request.getParams();
        // A copy goes to buildUrl because buildUrl encodes values in place; the original stays
        // unencoded for getParams, since Volley form-encodes the body itself.
        String url = buildUrl(request.getUrl(), params != null ? new HashMap<String, String>(params) : null, true);
        LogUtils.d(TAG, "post request url : " + url);
        LogUtils.d(TAG, "body : " + (params != null ? params.toString() : ""));
        // The unencoded body map goes to ErrorHandler so a failure is reported with what was sent.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new SuccessHandler(request), new ErrorHandler(request, url, params)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return defaultMap(request.getParams());
            }

            @Override
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    public String buildUrl(String url, Map<String, String> params, boolean sign) {
        return buildUrl(url, params, sign, true);
    }

    public String buildUrl(String url, Map<String, String> params, boolean sign, boolean token) {
        // A null map becomes empty, so the URL still carries the common fields and signature.
        if (params == null) {
            params = new ArrayMap<String, String>();
        }
        // Values are only replaced under keys that already exist, so writing to the map during the
        // key-set loop does not disturb it; null values become empty strings before encoding.
        Set<String> keySet = params.keySet();
        try {
            for (String key : keySet) {
                if (params.get(key) == null) {
                    params.put(key, "");
                }
                params.put(key, URLEncoder.encode(params.get(key), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // When signing, the URL gets a fresh map holding only the common fields and "sig", and the
        // encoded request values are passed in just to enter the signature; otherwise the fields
        // and "sig" are added to params and everything goes into the URL.
        if (sign) {
            Map<String, String> signParams = new HashMap<String, String>();
            addCommonParams(signParams, params);
            params = signParams;
        } else {
            addCommonParams(params, null);
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(url).append("?");
        Object[] keyObjects = params.keySet().toArray();
        for (int i = 0; i < keyObjects.length; i++) {
            String key = String.valueOf(keyObjects[i]);
            String value = params.get(key);
            if (i != 0) {
                buffer.append("&");
            }
            buffer.append(key).append("=").append(value);
        }
        return buffer.toString();
    }

    /**
     * Adds a fixed set of app and device fields plus a millisecond timestamp "t", then signs them
     * together with writeParams and stores the result under "sig".
     */
    public void addCommonParams(Map<String, String> params, Map<String, String> writeParams) {
        if (params != null) {
            try {
                // If the package lookup fails, "version" is left out and the signature is built
                // without it.
                params.put("version", DeviceInfo.getAppVersionName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            params.put("lc", DeviceInfo.getChannel());
            // The model only has spaces stripped, while manufacturer, MAC and subscriber id are
            // URL-encoded below; channel, device id and OS version are stored as returned.
            params.put("ua", DeviceInfo.getDeviceModel().replace(" ", ""));
            params.put("dt", DeviceInfo.getDeviceId());
            params.put("sys", "android_" + DeviceInfo.getOsVersion());
            try {
                params.put("mnf", URLEncoder.encode(DeviceInfo.getManufacturer(), "UTF-8"));
                params.put("mac", URLEncoder.encode(DeviceInfo.getMacAddress(), "UTF-8"));
                params.put("imsi", URLEncoder.encode(DeviceInfo.getSubscriberId(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Set last before signing so the timestamp enters the signature, which therefore
            // changes from one millisecond to the next.
            params.put("t", Long.toString(System.currentTimeMillis()));
            String sig = generateSign(params, writeParams);

            // Locale.CHINESE fixes the lowercasing rules, so the result does not depend on the
            // device's default locale.
            params.put("sig", sig.toLowerCase(Locale.CHINESE));
        }
    }

    /**
     * Concatenates all values sorted by key (skipping "file" and "sig") and signs the result.
     */
    public String generateSign(Map<String, String> params, Map<String, String> extParams) {
        String retval = null;
        // addCommonParams always passes a non-null map, so this null return is not reached from
        // there.
        if (params == null)
            return retval;
        StringBuffer buffer = new StringBuffer();
        Map<String, String> pm = new ArrayMap<String, String>();
        // extParams are copied first and params second, so on a shared key the value from params
        // wins.
        if (extParams != null) {
            Object[] objs = extParams.keySet().toArray();
            for (Object obj : objs) {
                pm.put(String.valueOf(obj), extParams.get(obj));
            }
        }
        if (params != null) {
            Object[] objs = params.keySet().toArray();
            for (Object obj : objs) {
                pm.put(String.valueOf(obj), params.get(obj));
            }
        }
        // Keys sort in String natural order, which is case-sensitive, and only values are joined,
        // with no separator; e.g. {"t":"5","a":"x","sig":"old"} sorts to a, sig, t and gives "x5".
        Object[] objs = pm.keySet().toArray();
        if (objs != null) {
            Arrays.sort(objs);
        }
        for (Object obj : objs) {
            String t = String.valueOf(obj);
            if (t.equals("file") || t.equals("sig")) {
                continue;
            }
            buffer.append(pm.get(obj));
        }
        String forSign = buffer.toString();
        LogUtils.d(TAG, "sign:" + forSign);
        // Signs the joined values with a constant key string; the caller lowercases the result.
        retval = SignUtil.sign(forSign, "SIGN_KEY_PLACEHOLDER");
        return retval;
    }

    /**
     * Runs on Volley's delivery thread, the main thread for a queue built by
     * Volley.newRequestQueue, and leaves parsing of the body to the request.
     */
    private class SuccessHandler implements Response.Listener<String> {
        private ApiRequest request;

        public SuccessHandler(ApiRequest request) {
            this.request = request;
        }

        @Override
        public void onResponse(String response) {
            LogUtils.d(TAG, "response : " + response + " url:" + request.getUrl());
            request.deliverResponse(response);
        }
    }

    private class ErrorHandler implements Response.ErrorListener {

        private ApiRequest request;
        private String url;
        private Map<String, String> params;

        public ErrorHandler(ApiRequest request, String url, Map<String, String> params) {
            this.request = request;
            this.url = url;
            this.params = params;
        }

        /**
         * NoConnectionError is checked before NetworkError because Volley makes it a subclass of
         * NetworkError, and it would otherwise get the generic network message. Other types, such
         * as AuthFailureError, keep Volley's message, or get the generic network message when that
         * is empty.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            LogUtils.e(TAG, error.getMessage(), error);
            String msg = error.getMessage();
            if (error instanceof ServerError) {
                msg = "系统走神了，请稍后重试";
            } else if (error instanceof TimeoutError) {
                msg = "请求超时，请稍后重试";
            } else if (error instanceof NoConnectionError) {
                msg = "网络状态不好，请稍后重试";
            } else if (error instanceof NetworkError) {
                msg = "网络异常，请稍后重试";
            } else if (error instanceof ParseError) {
                msg = "系统错误，请稍后重试";
            } else if (TextUtils.isEmpty(msg)) {
                msg = "网络异常，请稍后重试";
            }

            // The status is -1 when no HTTP response arrived, e.g. on a timeout or with no
            // connection.
            request.deliverError(error.networkResponse != null ? error.networkResponse.statusCode : -1, msg, url, params);
        }
    }

    /**
     * Only the exact lowercase "get" selects GET; any other value, including null or "GET", is
     * sent as POST.
     */
    public void request(ApiRequest request) {
        String method = request.getMethod();
        if ("get".equals(method)) {
            ApiClient.getInstance().sendGet(request);
        } else {
            ApiClient.getInstance().sendPost(request);
        }
    }


}
