/*
 * Receives WeChat's answer to a request sent through the open API and passes the result back to
 * Unity. Each creation or new intent hands the intent to an API built from the static wxAPPID,
 * which calls onResp. onResp shows a toast, sends "status:<errCode>" to the GameObjectName and
 * CallBackFuncName set by WxPayManager.WeChatPayReq, and closes the activity.
 */
package com.brarofen.vr.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.bytedance.applog.tracker.Tracker;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public static String GameObjectName;
    public static String CallBackFuncName;

    /**
     * Set by WxPayManager.WechatInit to the same id its own API uses.
     */
    public static String wxAPPID = "YOUR_WECHAT_APP_ID";

    private IWXAPI api;

    private static final String TAG = "WXPayEntryActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, wxAPPID);
        api.handleIntent(getIntent(), this);

	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent so later getIntent calls see it, since this activity may
        // already be running when WeChat answers again.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Not Implement
    }

    @Override
    public void onResp(BaseResp resp) {
        OutputLog("onPayFinish, errCode = " + resp.errCode);
        // Any error other than a user cancel gets this toast, so a failed pay response shows it
        // and then the pay-specific failure toast below.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK && resp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL) {
            showToast(this, "微信支付失败, errCode：" + resp.errCode);
        }

        // 微信回调
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                showToast(this, "微信支付成功");
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                showToast(this, "用户取消支付");
            } else {
                // 其他不同支付失败返回信息
                showToast(this, "支付失败，其他异常情形");
            }
        }
        // Sent for every response type, e.g. "status:0" for a successful payment and "status:-2"
        // for a cancel.
        UnityPlayer.UnitySendMessage(GameObjectName, CallBackFuncName, "status:"+ resp.errCode);
        finish();
    }

    public static void OutputLog(String msg)
    {
        Log.d(TAG, msg);
    }

    private void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        OutputLog(message);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches go to the analytics tracker before normal dispatch, as the lifecycle calls do in
        // WxPayManager.
        Tracker.dispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
