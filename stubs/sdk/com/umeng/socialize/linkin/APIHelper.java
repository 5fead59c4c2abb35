// Stand-in for the Umeng social SDK (LinkedIn module), written for this project's build (not the vendor's code).
// No service is called: the profile request answers from the "umeng.identity" property (see
// com.umeng.socialize.utils.StandInIdentity) and fails when it is unset; a post is answered done.
package com.umeng.socialize.linkin;

import android.content.Context;

import com.umeng.socialize.linkin.errors.LIApiError;
import com.umeng.socialize.linkin.listeners.ApiListener;
import com.umeng.socialize.linkin.listeners.ApiResponse;
import com.umeng.socialize.utils.StandInIdentity;

import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {
    private static APIHelper sInstance;

    public static synchronized APIHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new APIHelper();
        }
        return sInstance;
    }

    public void getRequest(Context context, String url, ApiListener listener) {
        String[] identity = StandInIdentity.get();
        if (identity == null) {
            listener.onApiError(new LIApiError("no identity", null));
            return;
        }
        JSONObject profile = new JSONObject();
        try {
            profile.put("id", identity[0]);
            profile.put("formattedName", identity[1]);
            profile.put("pictureUrl", identity[2]);
        } catch (JSONException e) {
            listener.onApiError(new LIApiError(e.getMessage(), null));
            return;
        }
        listener.onApiSuccess(new ApiResponse(profile));
    }

    public void postRequest(Context context, String url, JSONObject body, ApiListener listener) {
        listener.onApiSuccess(new ApiResponse(new JSONObject()));
    }
}
