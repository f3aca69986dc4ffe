/*
 * Reads an upload-key reply: parseJson fills uploadKeyResponse, whose body holds the key and
 * token, and leaves the inherited response field unset.
 */
package com.renravio.launcher.model.bean;

import com.google.gson.reflect.TypeToken;
import com.renravio.launcher.model.ResponseModel;

public class UploadKeyValue extends ResponseModel {

    public UploadKeyResponse uploadKeyResponse;

    /**
     * Has no err or errmsg fields, so Gson skips those parts of the reply.
     */
    public static class UploadKeyResponse {
        public UploadKey body;
    }

    @Override
    public void parseJson(String json){
        this.uploadKeyResponse = getResponse(json, new TypeToken<UploadKeyResponse>() { });
    }

}
