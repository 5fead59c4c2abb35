// Stand-in for the Umeng social SDK (LinkedIn module), written for this project's build (not the vendor's code).
package com.umeng.socialize.linkin.listeners;

import org.json.JSONObject;

public class ApiResponse {
    private final JSONObject mData;

    public ApiResponse(JSONObject data) {
        mData = data;
    }

    public JSONObject getResponseDataAsJson() {
        return mData;
    }
}
