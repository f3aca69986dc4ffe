package com.dordano.accountsdk;

/**
 * The outcome of one HttpRequest: the reply's text, or an error code and message.
 */
public interface HttpCallback {
    void success(String content);

    /**
     * Called instead of success. The tests expect -1 when no usable reply arrives.
     */
    void failed(int errorCode, String errorMsg);
}
