/*
 * Sends form POST requests through one shared OkHttp client with 30 second connect and read
 * timeouts. asynPost copies every key of the request params into a form body and enqueues the
 * call. On OkHttp's background thread, it then hands the body text and headers to the callback's
 * parseResponse, or passes the IOException to onFailure.
 */
package com.bradaria.motupai.base;

import com.bradaria.motupai.mode.request.OkRequestParams;
import com.bradaria.motupai.mode.response.ResponseCallBack;
import com.bradaria.motupai.utils.LogUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * @ClassName: OkHttpClientManager
 * @Description: OkHttp 请求；回调在请求线程执行，界面操作由调用方自行切到主线程
 */
public class OkHttpClientManager {

    private static OkHttpClientManager mInstance;
    private final OkHttpClient mOkHttpClient;

    private OkHttpClientManager() {
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Synchronized so that concurrent first calls create only one client.
     */
    public static synchronized OkHttpClientManager getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpClientManager();
        }
        return mInstance;
    }

    /**
     * 表单 POST；成功时交给 parseResponse，网络错误时 onFailure
     */
    public <T> void asynPost(String url, OkRequestParams params, final ResponseCallBack<T> callBack) {
        FormBody.Builder builder = new FormBody.Builder();
        for (String key : params.getKeys()) {
            builder.add(key, params.get(key));
        }
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.d("--asynPost failure::" + e.getMessage());
                callBack.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read into a string; the status code is only logged, so
                // parseResponse receives error bodies too.
                String body = response.body().string();
                LogUtil.d("--asynPost response::" + response.code() + "," + body);
                callBack.parseResponse(body, response.headers(), false);
            }
        });
    }
}
