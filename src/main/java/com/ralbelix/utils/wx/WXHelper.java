/*
 * Wraps WeChat login through the WeChat OpenSDK as a singleton. Init stores the app credentials,
 * registers the app id with WeChat, and listens for WeChat's refresh broadcast so it can
 * re-register. Login sends an authorization request. getAccessToken exchanges the returned code
 * for a token and openid over HTTP, then chains straight into getUserInfo, whose reply is only
 * logged. A loading indicator is shown before each request and hidden in its callbacks. Init must
 * run first, because api, AppId and AppSecret are only set there.
 */
package com.ralbelix.utils.wx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ralbelix.utils.helper.Helper;
import com.ralbelix.utils.mopub.AdManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WXHelper {
    public String AppId;
    public String AppSecret;
    public String ApiHost = "https://api.weixin.qq.com";
    public String code;

    public static WXHelper getInstance() {
        return ourInstance;
    }

    private WXHelper() {
    }

    private static final WXHelper ourInstance = new WXHelper();

    /**
     * Stays null until Init runs with a non-empty AppId; IsWxInstalled checks for this, so Login
     * shows a toast instead of failing.
     */
    private IWXAPI api;

    public void Init(Context context, String appId, String appSecret) {
        AppId = appId;
        AppSecret = appSecret;

        regToWx(context);
    }

    private void regToWx(final Context context) {
        if (AppId == null || AppId.isEmpty()) {
            Helper.logToast(context, "AppId 未设置正确");
        } else {

            api = WXAPIFactory.createWXAPI(context, AppId, true);
            api.registerApp(AppId);

            registerMessageReceiver(context);
        }
    }

    /**
     * Every call registers a new receiver on the given context. Each receiver re-registers AppId
     * whenever WeChat broadcasts its refresh action.
     */
    private void registerMessageReceiver(final Context context) {
        BroadcastReceiver msgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                api.registerApp(AppId);
            }
        };

        context.registerReceiver(msgReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    public boolean IsWxInstalled() {
        return api != null && api.isWXAppInstalled();
    }

    public void Login(Context context) {

        if (IsWxInstalled()) {
            SendAuth.Req req = new SendAuth.Req();
            // The userinfo scope asks for profile permission, which the later userinfo request
            // depends on. The state value sent is a fixed string.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            api.sendReq(req);
        } else {
            Helper.logToast(context, "微信未安装");

        }

    }

    /**
     * The code parameter shadows the public field, which this method leaves unchanged. AppId,
     * AppSecret and code are appended as given.
     */
    public void getAccessToken(final String code) {

//        https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code

        Helper.ShowLoading(AdManager.GetContext(), "获取Token");


        StringBuffer sb = new StringBuffer();
        sb.append(ApiHost + "/sns/oauth2/access_token");
        sb.append("?appid=");
        sb.append(AppId);
        sb.append("&secret=");
        sb.append(AppSecret);
        sb.append("&code=");
        sb.append(code);
        sb.append("&grant_type=authorization_code");

        Log.d("urlurl", "https://api.weixin.qq.com/sns/oauth2/access_token");

        final OkHttpClient client = new OkHttpClient();// 创建OkHttpClient对象
        Request request = new Request.Builder() // 表示请求
                .url(sb.toString())        // 设置url
                .get()
                .build();
        Call call = client.newCall(request);    // 创建call对象
        // OkHttp runs these callbacks on a worker thread, not the main thread. The loading
        // indicator is hidden on both failure and response.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("fan12", "onFailure: ");
                Helper.HideLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {


                // The body can be read only once. A reply without access_token or openid throws
                // JSONException, which is printed, so getUserInfo is not called and the chain
                // stops there.
                final String jsonStr = response.body().string();
                Log.d("fan12", "onResponse: " + response.code());

                Helper.HideLoading();


                try {
                    JSONObject jo = new JSONObject(jsonStr);
                    String token = jo.getString("access_token");
                    String openid = jo.getString("openid");
                    getUserInfo(token, openid);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the token and openid from getAccessToken; the profile JSON is logged but not parsed or
     * stored.
     */
    public void getUserInfo(String token, String openid) {

        Helper.ShowLoading(AdManager.GetContext(), "获取用户信息");

        //        https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID

        StringBuffer sb = new StringBuffer();
        sb.append(ApiHost + "/sns/userinfo");
        sb.append("?access_token=");
        sb.append(token);
        sb.append("&openid=");
        sb.append(openid);

        final OkHttpClient client = new OkHttpClient();// 创建OkHttpClient对象
        Request request = new Request.Builder() // 表示请求
                .url(sb.toString())        // 设置url
                .get()
                .build();
        Call call = client.newCall(request);    // 创建call对象
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("fan12", "onFailure: ");
                Helper.HideLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {


                final String jsonStr = response.body().string();
                Log.d("fan123", "onResponse: " + jsonStr);
                Helper.HideLoading();
            }
        });
    }
}
