/*
 * Fetches a remote ad config on a background thread and keeps one boolean from it in the "xdrum"
 * shared preferences. FetchConfig runs a blocking GET through requestGet and parses the JSON body.
 * When that body's code field is 200, it stores the "direct_down_app" value through
 * SetEnableDirectDownloadTTAD and sets HouseAdRequested. GetEnableDirectDownloadTTAD reads the
 * flag back.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseAd {
    private static final String HOST = "http://api.example:3001/";
    // 广告配置
    private static final String REQUEST_AD_URL = HOST + "getAdV2";
    // 广告点击计数
    private static final String CLICK_AD_URL = HOST + "clickAd";
    // 广告曝光计数
    private static final String IMPRESSION_AD_URL = HOST + "showAd";

    // 广告数据字段
    private static final String KEY_CODE = "code";
    private static final String KEY_DESCRIPTION = "des";
    private static final String KEY_PACKAGE_NAME = "package";
    private static final String KEY_TYPE = "type";
    // 小图标，url地址
    private static final String KEY_ICON_URL = "icon";
    // 标题
    private static final String KEY_TITLE = "title";
    // 功能图
    private static final String KEY_FEATURE_URL = "feature";
    // 商品链接
    private static final String KEY_TARGET_URL = "target";
    private static final String KEY_NATIVE_AD_ORDER = "nad_order";
    private static final String KEY_SP_AD_ORDER = "sp_order";

    private static final String KEY_ENABLE_CMCC = "cmcc";
    /**
     * Gives false until a successful fetch has stored a value.
     */
    public static boolean GetEnableDirectDownloadTTAD(Context activity) {
        return activity.getSharedPreferences("xdrum", Context.MODE_PRIVATE).getBoolean(KEY_DIRECT_DOWNLOAD_TT_APP_AD, false);
    }
    public static void SetEnableDirectDownloadTTAD(Context activity, boolean enable) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a Get
        // right after this sees the new value.
        SharedPreferences.Editor editor = activity.getSharedPreferences("xdrum", Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_DIRECT_DOWNLOAD_TT_APP_AD, enable);
        editor.apply();
    }
    /**
     * The same key names both the JSON field and the preference entry, so the response value is
     * copied across unchanged.
     */
    private static final String KEY_DIRECT_DOWNLOAD_TT_APP_AD = "direct_down_app";

    /**
     * Set only after a fetch with code 200, so a failed fetch leaves it false and a later
     * FetchConfig call tries again.
     */
    public static boolean HouseAdRequested = false;

    private static Thread houseThread = null;

    // 请求广告配置，并保存直接下载开关
    public static void FetchConfig(final Activity activity) {
        if (HouseAdRequested) {
            return;
        }

        houseThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // execute() blocks until the response arrives, which is why it runs on this
                    // thread; network errors reach the IOException catch below.
                    Response response =  requestGet(REQUEST_AD_URL);
                    if (response != null && response.code() == 200) {
                        try {
                            if (response.body() != null) {
                                String content = response.body().string();
                                Log.e("HouseAd", content);
                                JSONObject jsonObject = new JSONObject(content);
                                // Both the HTTP status and the JSON code must be 200; a body of
                                // {"code":500} changes nothing.
                                if (jsonObject.optInt(KEY_CODE) == 200) {
                                    // A missing field yields false, which overwrites any true
                                    // stored earlier.
                                    boolean enabled = jsonObject.optBoolean(KEY_DIRECT_DOWNLOAD_TT_APP_AD, false);
                                    HouseAd.SetEnableDirectDownloadTTAD(activity, enabled);
                                    HouseAd.HouseAdRequested = true;
                                }
                            }
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    } else if (response != null) {
                        response.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success and on error, so the field is null once the thread ends.
                    HouseAd.houseThread = null;
                }
            }
        });
        houseThread.start();
    }

    private static Response requestGet(String url) throws IOException {
        // A new client is built on each call.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        return client.newCall(request).execute();
    }

}
