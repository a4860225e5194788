/*
 * Tests WXHelper's WeChat sign-in against a local WxApiServer. It covers Init with an empty or a
 * valid app id, Login with and without WeChat installed, and getAccessToken exchanging a code for
 * a token and then for user info. Each test starts a fresh server on a free port and points the
 * helper's ApiHost at it. Because OkHttp answers on its own threads, the dialog and log checks
 * poll the main looper.
 */
package com.ralbelix.utils.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.ralbelix.utils.mopub.AdManager;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import wxapi.WxApiServer;

@RunWith(RobolectricTestRunner.class)
public class WXHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WXHelper wx = WXHelper.getInstance();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; the app id and secret match those passed to Init, so token
        // requests are accepted.
        server = WxApiServer.start(0, "wx_app", "wx_secret");
        wx.ApiHost = "http://127.0.0.1:" + server.getAddress().getPort();
        AdManager.Init(app);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void installWeChat() throws Exception {
        // Reads the SDK's private WX_APP_SIGNATURE by reflection and installs a com.tencent.mm
        // package signed with it, so the package manager reports WeChat installed with the
        // signature the SDK holds.
        Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[] {new Signature((String) f.get(null))};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void initWithoutAppIdToastsAndRegistersNothing() {
        // An empty app id must end in a toast and leave no broadcast receiver registered.
        wx.Init(app, "", "wx_secret");
        assertEquals("AppId 未设置正确", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void initRegistersRefreshReceiverAndLoginWithoutWeChatToasts() {
        wx.Init(app, "wx_app", "wx_secret");
        // A valid Init must register a receiver for the refresh action, yet without the package
        // IsWxInstalled stays false.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")));
        assertFalse(wx.IsWxInstalled());
        wx.Login(app);
        assertEquals("微信未安装", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginSendsAuthRequestToWeChat() throws Exception {
        installWeChat();
        wx.Init(app, "wx_app", "wx_secret");
        assertTrue(wx.IsWxInstalled());
        wx.Login(app);
        // Login must start WeChat's entry activity with the snsapi_userinfo scope.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", sent.getComponent().getClassName());
        assertEquals("snsapi_userinfo", sent.getStringExtra("_wxapi_sendauth_req_scope"));
    }

    @Test
    public void accessTokenLeadsToUserInfoOnceACode() throws Exception {
        wx.Init(app, "wx_app", "wx_secret");
        wx.getAccessToken("code1");
        // The first exchange yields a token and then user info; the log under tag fan123 carries
        // the nickname, which the server builds as "user-" plus the openid's first 8 characters.
        waitForDialogHidden("获取用户信息");
        String info = ShadowLog.getLogsForTag("fan123").get(0).msg;
        assertTrue(info, info.contains("\"nickname\":\"user-"));

        ShadowLog.clear();
        // The server refuses a reused code, so only the token dialog shows and no user info is
        // logged.
        wx.getAccessToken("code1");
        waitForDialogHidden("获取Token");
        assertTrue(ShadowLog.getLogsForTag("fan123").isEmpty());
    }

    @Test
    public void failedConnectionHidesTheDialog() throws Exception {
        wx.Init(app, "wx_app", "wx_secret");
        // With the server stopped the connection fails, and the dialog must still be hidden.
        server.stop(0);
        wx.getAccessToken("code2");
        waitForDialogHidden("获取Token");
    }

    // OkHttp answers on its own threads; the dialog calls come back through the main looper
    private void waitForDialogHidden(String message) throws InterruptedException {
        // Runs the posted show and hide calls for up to 250 × 20 ms; matching on the message keeps
        // a dialog from an earlier step from counting.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && message.equals(shadowOf(dialog).getMessage().toString()) && !dialog.isShowing()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("dialog " + message + " not hidden");
    }
}
