/*
 * Tests the WeChat pay bridge between Unity and the Android screens on a device without WeChat.
 * WxPayManager takes Unity's pay call, stores the Unity object and method to answer, and sends a
 * PayReq. WXPayEntryActivity receives WeChat's response intent, shows toasts and forwards the
 * result code to Unity. Responses are built with the WeChat SDK's own sender, so the intent
 * arrives in the form the SDK's handler parses, and Unity messages are read back from the log
 * under UnityPlayer.TAG.
 */
package com.brarofen.vr.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.brarofen.calfpaylibrary.wx.WxPayManager;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeChatPayTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Instance, GameObjectName and CallBackFuncName are static and outlive a test, so each
        // test starts with no manager and the default Unity target.
        WxPayManager.Instance = null;
        WXPayEntryActivity.GameObjectName = "PayBridge";
        WXPayEntryActivity.CallBackFuncName = "OnPayResult";
    }

    /** The response intent that WeChat sends back, built with the SDK's own classes. */
    private Intent responseFromWeChat(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=" + WXPayEntryActivity.wxAPPID;
        args.bundle = bundle;
        // send starts the target activity; Robolectric records the intent instead of launching it,
        // and the next line takes that intent back.
        assertTrue(MMessageActV2.send(app, args));
        return shadowOf(app).getNextStartedActivity();
    }

    private static PayResp pay(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = "wx-prepay";
        return resp;
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void payRequestStoresUnitysTargetAndIsRefusedWithoutWeChat() {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        WxPayManager manager = WxPayManager.GetInstanceByAndroid(unity, unity, "wx-app");
        // Fragment adds are committed later, so the pending transactions are run before the
        // manager is looked up by its tag.
        unity.getFragmentManager().executePendingTransactions();

        assertSame(manager, unity.getFragmentManager().findFragmentByTag("WxPayManager"));
        // A second call with another app id returns the same fragment, and wxAPPID keeps the first
        // id.
        assertSame(manager, WxPayManager.GetInstanceByAndroid(unity, unity, "wx-other"));
        // The result screen builds its own API handle for the app id that Unity registered.
        assertEquals("wx-app", WXPayEntryActivity.wxAPPID);
        assertFalse(manager.IsWechatInstalled());

        manager.WeChatPayReq("wx-app", "partner", "prepay", "Sign=WXPay", "nonce", "1700000000", "sign",
                "Shop", "OnPaid");
        assertEquals("Shop", WXPayEntryActivity.GameObjectName);
        assertEquals("OnPaid", WXPayEntryActivity.CallBackFuncName);
        PayReq req = ReflectionHelpers.getField(manager, "req");
        // checkArgs is the SDK's own check of the required pay fields.
        assertTrue(req.checkArgs());
        assertEquals("prepay", req.prepayId);
        assertEquals("sign", req.sign);
        // The SDK took the request and refused it: WeChat is not on this device.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(item -> item.msg.startsWith("sendReq failed")));
        // No screen is started, so nothing would reach the result activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void paidResultToastsTellsUnityAndCloses() {
        ActivityController<WXPayEntryActivity> screen =
                Robolectric.buildActivity(WXPayEntryActivity.class, responseFromWeChat(pay(0))).create();

        // Code 0 shows one toast, sends status:0 to the default target set in setUp, and finishes
        // the screen.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("微信支付成功"));
        assertEquals(List.of("PayBridge.OnPayResult: status:0"), unityMessages());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void eachOtherResultHasItsToastsAndReachesUnity() {
        ActivityController<WXPayEntryActivity> screen =
                Robolectric.buildActivity(WXPayEntryActivity.class, responseFromWeChat(pay(-2))).create();
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("用户取消支付"));

        // newIntent feeds the running screen the next response; code -1 shows two toasts, which
        // takes the count from 1 to 3.
        screen.newIntent(responseFromWeChat(pay(-1)));
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("微信支付失败, errCode：-1"));
        assertTrue(ShadowToast.showedToast("支付失败，其他异常情形"));

        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = 0;
        // A share response is not a payment: it adds no toast, yet its code 0 still reaches Unity.
        screen.newIntent(responseFromWeChat(share));
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(List.of("PayBridge.OnPayResult: status:-2", "PayBridge.OnPayResult: status:-1",
                "PayBridge.OnPayResult: status:0"), unityMessages());
    }
}
