/*
 * Sends blocking HTTP requests for the account code and reports each outcome to an HttpCallback,
 * as a response string or as an error code with a message. get puts the caller's params plus the
 * device id and app id into the query string. post puts only those two ids in the query and writes
 * the caller's params as a URL-encoded body. Both check connectivity first, open a connection with
 * short timeouts, sort the status by its hundreds digit and then disconnect. post also reads the
 * JSON err field, so a 2xx reply can still fail, and parse turns a reply's body.accountInfo into a
 * UserInfo.
 */
package com.dordano.accountsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dordano.accountsdk.aidl.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app id and context that every request reuses; neither changes after construction.
 */
public class HttpRequest {

    private String mAppId;
    private Context mContext;

    public HttpRequest(String appid, Context context) {
        mAppId = appid;
        mContext = context;
    }

    /**
     * Adds dt and appid into the caller's own map before encoding, so the map passed to get is
     * changed and any caller keys with those names are overwritten.
     */
    private String buildGetUrl(String url, HashMap<String, String> params) {
        params.put("dt", String.valueOf(getDeviceId()));
        params.put("appid", mAppId);
        StringBuilder builder = new StringBuilder(url).append("?").append(buildParams(params));
        return builder.toString();
    }

    /**
     * Joins entries as key=value pairs separated by &, URL-encoding only the values as UTF-8 while
     * keys go in as given. Order follows the map's key iteration, so a HashMap gives no fixed
     * order; for {a: "x y"} the result is a=x+y.
     */
    private String buildParams(Map<String, String> params) {
        StringBuffer sb = new StringBuffer();
        try {
            Object[] array = params.keySet().toArray();
            for (int i = 0; i < array.length; i++) {
                String key = String.valueOf(array[i]);
                String value = params.get(key);
                value = URLEncoder.encode(value, "UTF-8");
                if (i != 0) {
                    sb.append("&");
                }
                sb.append(key).append("=").append(value);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("buildParams", sb.toString());

        return sb.toString();
    }

    /**
     * Only the device id and app id go in the query here; the caller's params travel in the body
     * that setEntity writes.
     */
    private String buildPostUrl(String url) {
        StringBuilder builder = new StringBuilder(url).append("?").append("dt=").append(getDeviceId()).append("&appid=").append(mAppId);
        return builder.toString();
    }

    /**
     * The connect timeout is 2 seconds and the read timeout 3, so a slow server ends in an
     * IOException that get and post report as a server error. Nothing is sent here; the request
     * goes out when the body is written or the response code is asked for.
     */
    private HttpURLConnection buildUrlConnection(boolean isPost, String url) throws IOException {
        URL requestUrl = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
        urlConnection.setConnectTimeout(2000);
        urlConnection.setReadTimeout(3 * 1000);
        urlConnection.setRequestProperty("Charset", "UTF-8");
        urlConnection.setDoInput(true);
        if (isPost) {
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        }
        return urlConnection;
    }

    /**
     * Turns each byte into two uppercase hex digits, masking with 0xFF so negative bytes read as 0
     * to 255: byte -1 gives FF, and byte 10 gives a, which is padded to 0A.
     */
    private String byte2hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String str = Integer.toHexString(bytes[i] & 0xFF);
            if (str.length() == 1)
                builder.append("0");
            builder.append(str.toUpperCase());
        }
        return builder.toString();
    }

    /**
     * Copies the whole body in 1 KB chunks until read reports the end of the stream, then turns
     * the collected bytes into one string.
     */
    private String dealResponse(HttpURLConnection urlConnection) throws IOException {
        InputStream is = urlConnection.getInputStream();
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        int len = 0;
        while ((len = is.read(buffer)) > 0) {
            bais.write(buffer, 0, len);
        }
        String response = bais.toString();
        bais.close();
        return response;
    }

    /**
     * MD5 yields 16 bytes, so byte2hex returns a 32-character uppercase hex string.
     */
    private String encryptMD5(String content) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ignore) {

        }
        digest.update(content.getBytes());
        return byte2hex(digest.digest());
    }

    /**
     * This telephony device id is what buildGetUrl and buildPostUrl send as dt.
     */
    private String getDeviceId() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        return deviceId;
    }

    /**
     * True only when an active network exists and reports itself both connected and available;
     * otherwise get and post fail at once with code -1.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.isAvailable();
    }

    /**
     * Reads body.accountInfo. When that object is absent, the returned UserInfo keeps its default
     * field values, and malformed JSON is logged and still returns an unfilled UserInfo. Fields
     * missing inside accountInfo come back from the opt getters as empty strings or 0.
     */
    public static UserInfo parse(String response) {
        UserInfo userInfo = new UserInfo();
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject info = jsonObject.optJSONObject("body").optJSONObject("accountInfo");
            if (info != null) {
                userInfo.avatarAccess = info.optString("avatarAccess");
                userInfo.sex = info.optString("sex");
                userInfo.phone = info.optString("phone");
                userInfo.id = info.optLong("id");
                userInfo.nick = info.optString("nick");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userInfo;
    }

    /**
     * Writes the params in the same key=value& form that buildParams makes, which matches the
     * form-urlencoded Content-Type set in buildUrlConnection.
     */
    private void setEntity(HttpURLConnection urlConnection, Map<String, String> params) throws IOException {
        String jsonString = buildParams(params);
        byte[] jsonBytes = jsonString.getBytes();
        urlConnection.getOutputStream().write(jsonBytes);
    }

    /**
     * Blocks the calling thread until the reply is read or a timeout fires, so it has to run off
     * the Android main thread. A 2xx reply goes to success as raw text, without any look at its
     * content.
     */
    public void get(String url, HashMap<String, String> params, HttpCallback requestListener) {
        if (!isNetworkAvailable()) {
            requestListener.failed(-1, "网络未连接，请检查网络设置...");
            return;
        }
        String requestUrl = buildGetUrl(url, params);
        try {
            HttpURLConnection urlConnection = buildUrlConnection(false, requestUrl);
            if (urlConnection != null) {
                int resultCode = urlConnection.getResponseCode();

                // Dividing by 100 keeps only the status class: 200 and 204 both give 2, and 404
                // gives 4. Every failure path reports code -1, so callers can tell failures apart
                // only by the message.
                if (2 == (resultCode / 100)) {
                    requestListener.success(dealResponse(urlConnection));
                } else if (3 == (resultCode / 100)) {
                    requestListener.failed(-1, "服务器异常，请稍后再试...");
                } else if (4 == (resultCode / 100)) {
                    requestListener.failed(-1, "访问地址不存在...");
                } else if (5 == (resultCode / 100)) {
                    requestListener.failed(-1, "服务器异常，请稍后再试...");
                } else {
                    requestListener.failed(-1, "服务器异常，请稍后再试...");
                }
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            requestListener.failed(-1, "服务器异常，请稍后再试...");
            e.printStackTrace();
        }
    }

    /**
     * Follows the same flow as get, except that the params go in the body and a 2xx reply must
     * also be a JSON object whose err is 0.
     */
    public void post(String url, Map<String, String> params, HttpCallback requestListener) {
        if (!isNetworkAvailable()) {
            requestListener.failed(-1, "网络未连接，请检查网络设置...");
            return;
        }
        String requestUrl = buildPostUrl(url);
        Log.d("HttpRequest", requestUrl);
        try {
            HttpURLConnection urlConnection = buildUrlConnection(true, requestUrl);
            if (urlConnection != null) {
                // The body has to be written before getResponseCode, because that call sends the
                // request and output can no longer be added after it.
                setEntity(urlConnection, params);
                int resultCode = urlConnection.getResponseCode();
                if (2 == (resultCode / 100)) {
                    String response = dealResponse(urlConnection);
                    Log.d("HttpRequest", requestUrl + "  " + response);
                    JSONObject jsonObject = new JSONObject(response);
                    // optInt gives 0 when err is missing, so a JSON reply without err counts as
                    // success. Any other value, for example err 3, becomes failed(3, errmsg) with
                    // the server's message.
                    int errcode = jsonObject.optInt("err");
                    if (errcode == 0) {
                        requestListener.success(response);
                    } else {
                        String errmsg = jsonObject.optString("errmsg");
                        requestListener.failed(errcode, errmsg);
                    }
                } else if (3 == (resultCode / 100)) {
                    requestListener.failed(-1, "服务器异常，请稍后再试...");
                } else if (4 == (resultCode / 100)) {
                    requestListener.failed(-1, "访问地址不存在...");
                } else if (5 == (resultCode / 100)) {
                    requestListener.failed(-1, "服务器异常，请稍后再试...");
                } else {
                    requestListener.failed(-1, "服务器异常，请稍后再试...");
                }
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            requestListener.failed(-1, "服务器异常，请稍后再试...");
            e.printStackTrace();
        } catch (JSONException e) {
            requestListener.failed(-1, "服务器异常，请稍后再试...");
            e.printStackTrace();
        }
    }
}
