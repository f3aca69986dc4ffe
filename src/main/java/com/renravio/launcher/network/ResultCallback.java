/*
 * Receives a request's outcome: the raw body on success, or an error code with a message.
 */
package com.renravio.launcher.network;

public interface ResultCallback {
    void onSuccess(String response);
    void onError(int err,String error);
}
