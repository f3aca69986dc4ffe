/*
 * Receives one request's outcome: either the parsed model, or an error code and message.
 */
package com.renravio.launcher.model;

public interface ResultListener<V extends ResponseModel> {
    void onSuccess(V response);

    void onFailure(int errorCode, String e);

}
