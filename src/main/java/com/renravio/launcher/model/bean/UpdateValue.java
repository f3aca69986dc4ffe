/*
 * Reads an update-check reply. parseJson fills updateResponse, whose body holds the version
 * details, along with the err and errmsg fields inherited from BaseResponse. The inherited
 * response field stays null.
 */
package com.renravio.launcher.model.bean;

import com.google.gson.reflect.TypeToken;
import com.renravio.launcher.model.BaseResponse;
import com.renravio.launcher.model.ResponseModel;

import java.io.Serializable;

public class UpdateValue extends ResponseModel {

    public UpdateResponse updateResponse;

    public static class UpdateResponse extends BaseResponse{
        public Update body;
    }

    public static class Update implements Serializable{
        public int score;
        public String url;
        public String updateInfo;
        public int force;
        public int version;
        public String versionName;
    }

    @Override
    public void parseJson(String json){
        this.updateResponse = getResponse(json, new TypeToken<UpdateResponse>() { });
    }

}
