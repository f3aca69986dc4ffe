/*
 * Runs one API request and turns its reply into a parsed model for a listener. execute or
 * startRequest attaches this object as the request's callback and hands the request to ApiClient
 * when the network is up; otherwise it reports failure -101 at once. On a reply, onSuccess has the
 * model parse the JSON, calls the onParsed hook, then reports success, or failure -2, to the
 * listener. onError calls the onPrepare hook and reports the error. Both paths clear the request's
 * callback afterwards.
 */
package com.renravio.launcher.model;

import com.renravio.launcher.network.ApiClient;
import com.renravio.launcher.network.ApiRequest;
import com.renravio.launcher.network.ResultCallback;
import com.renravio.launcher.util.NetworkUtils;
import com.dordano.accountsdk.util.LogUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkModel<V extends ResponseModel> implements ResultCallback {
    //队列最多3个任务，满时丢弃最早的任务
    private static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(5, 10, 500L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(3), new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Receives the final outcome; when it is null, results are dropped.
     */
    protected ResultListener<V> listener;

    private ApiRequest connection;

    private V model;

    private boolean inProgress = false;

    public NetworkModel(V model) {
        this.model = model;
    }

    //当connection不为空时，才发起请求
    public void execute() {
        // Does nothing until setConnection or an earlier startRequest has supplied a request.
        if (connection != null) {
            startRequest(connection);
        }

    }

    //失败时，主动调用请求回调中的连接失败回调
    @Override
    public void onError(int errorCode, String errMsg) {
        LogUtils.d("Model", "onFailInNet errorCode:" + errorCode + "  errmsg:" + errMsg);
        onPrepare();
        // Detaches this object from the request, so the request keeps no reference to it after the
        // failure.
        connection.clearCallback();
        if (listener != null) {
            listener.onFailure(errorCode, errMsg);
        }
    }

    public void onParsed(V model) {
    }

    public void setListener(ResultListener<V> listener) {
        this.listener = listener;
    }

    public void setConnection(ApiRequest connection) {
        this.connection = connection;
    }

    //成功时，主动调用请求回调中的成功回调
    @Override
    public void onSuccess(String response) {
        //json是服务器返回的请求成功的json数据
        boolean parsed = true;
        LogUtils.d("Model", "onSuccessInNet...");
        inProgress = true;
        try {
            if (model != null)
                model.parseJson(response);
            //将解析得到的对象model交给onParsed处理
            onParsed(model);
        } catch (Exception e) {
            // A parse error, or an exception thrown from onParsed, turns the outcome into failure
            // -2 instead of success.
            parsed = false;
            e.printStackTrace();
            LogUtils.e("Model", e.getMessage());
        } finally {
            if (listener != null) {
                if (parsed) {
                    listener.onSuccess(model);
                } else {
                    listener.onFailure(-2, "json\u89e3\u6790\u5f02\u5e38...");
                }
            }
            // Runs in finally, so the callback is cleared whether parsing worked or not.
            connection.clearCallback();
        }
    }

    public void onPrepare() {
    }

    protected void startRequest(ApiRequest req) {
        if (req != null) {
            inProgress = false;
            this.connection = req;
            connection.setCallback(this);

            //checkNetworkState
            if (NetworkUtils.getInstance().isNetworkAvailable()) {
                ApiClient.getInstance().request(connection);
            } else {
                // Reported on the caller's thread, before any request is sent.
                onError(-101, "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u4f60\u7684\u7f51\u7edc\u8fde\u63a5");
            }

        }
    }

    //清空当前回调
    public void clearListener() {
        listener = null;
    }
}
