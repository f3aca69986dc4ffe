/*
 * Base for reply models: parseJson fills the fields from the server's JSON, and subclasses
 * override it to read their own reply type.
 */
package com.renravio.launcher.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ResponseModel {
    public BaseResponse response;

    public <T> T getResponse(String json, TypeToken<T> tt) {
        // A new Gson is made for each call; the TypeToken keeps generic types such as List<T>
        // known at run time.
        Gson gson = new Gson();
        return gson.fromJson(json, tt.getType());
    }

    public <T> List<T> getListResponse(String json, TypeToken<List<T>> tt) {
        Gson gson = new Gson();
        return gson.fromJson(json, tt.getType());
    }
    
    public void parseJson(String json){
        this.response = getResponse(json, new TypeToken<BaseResponse>() { });
    }

}
