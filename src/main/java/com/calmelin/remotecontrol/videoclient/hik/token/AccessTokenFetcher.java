package com.calmelin.remotecontrol.videoclient.hik.token;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Gets a camera cloud access token for an account (the phone number) from the token service: a
 * form POST of appKey, appSecret and phone, answered with
 * {"code":"200","data":{"accessToken":"..."}}.
 */
public class AccessTokenFetcher {
    private final Context mContext;
    private final String mAppKey;
    private final String mAppSecret;

    public AccessTokenFetcher(Context context, String appKey, String appSecret) {
        mContext = context;
        mAppKey = appKey;
        mAppSecret = appSecret;
    }

    /**
     * Returns the token, or null when the service refuses or can't be reached. The request runs
     * on its own thread and is joined, since callers are on the UI thread.
     */
    public String fetchToken(final String account) {
        final String[] token = new String[1];
        Thread th = new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(mContext.getSharedPreferences("ServerSetting", Context.MODE_PRIVATE)
                        .getString("TokenUrl", "https://open.camera-vendor.example/api/lapp/token/get")).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String form = "appKey=" + URLEncoder.encode(mAppKey, "UTF-8") + "&appSecret="
                        + URLEncoder.encode(mAppSecret, "UTF-8") + "&phone=" + URLEncoder.encode(account, "UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(form.getBytes("UTF-8"));
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream is = conn.getInputStream()) {
                    byte[] buf = new byte[1024];
                    for (int n; (n = is.read(buf)) > 0; ) body.write(buf, 0, n);
                }
                JSONObject reply = new JSONObject(body.toString("UTF-8"));
                if ("200".equals(reply.optString("code"))) {
                    token[0] = reply.getJSONObject("data").getString("accessToken");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
        th.start();
        try {
            th.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return token[0];
    }
}
