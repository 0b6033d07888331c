/*
 * Keeps a single headless fragment that wraps the WeChat open API for a Unity activity and starts
 * payments. GetInstanceByAndroid must run first: it creates the instance, initialises the API with
 * the app id and attaches the fragment to the activity. WeChatPayReq then records where Unity
 * wants the result in static fields of WXPayEntryActivity and sends the signed pay request; WeChat
 * answers later through that activity, not through this class.
 */
package com.brarofen.calfpaylibrary.wx;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.bytedance.applog.tracker.Tracker;
import com.brarofen.vr.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxPayManager extends Fragment {
private Activity unityActivity;
	public static WxPayManager Instance;
	public static String APP_ID;

	private PayReq req;
	private IWXAPI wxAPI;


	private static final String TAG = "WxPayManager";

	private Context unityContext;

	public WxPayManager()
	{
		req = new PayReq();
		wxAPI = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it the reused request and API object, across configuration
		// changes.
		setRetainInstance(true);


	}


	public void WechatInit(String appId)
	{
		APP_ID = appId;
		WXPayEntryActivity.wxAPPID = appId;
		// Creates and registers the API only once; a second call updates both app id fields but
		// keeps the first API object.
		if (wxAPI == null) {
			// Reads the activity through the static Instance, so this works only after
			// GetInstanceByAndroid has assigned it.
			wxAPI = WXAPIFactory.createWXAPI(Instance.unityActivity.getBaseContext(), appId);
			wxAPI.registerApp(appId);
		}
	}

	/**
	 * Requires WechatInit to have run, since wxAPI is null until then.
	 */
	public boolean IsWechatInstalled()
	{
		return wxAPI.isWXAppInstalled();
	}

	public void WeChatPayReq(String appid,String partnerid,String prepayid,
							 String packagevalue,String noncestr,
							 String timestamp, String sign,
							 String gameobjectname, String callbackfuncname)
	{
		// Unity object and method that receive the payment result
		WXPayEntryActivity.GameObjectName = gameobjectname;
		WXPayEntryActivity.CallBackFuncName = callbackfuncname;
		// The same PayReq object is refilled on each call, so every field is overwritten before
		// sending.
		req.appId = appid;
		req.partnerId = partnerid;
		req.prepayId = prepayid;
		req.packageValue = packagevalue;
		req.nonceStr = noncestr;
		req.timeStamp = timestamp;
		req.sign = sign;
		wxAPI.sendReq(req);

	}

	public static WxPayManager GetInstanceByAndroid(Activity unityActivity, Context context, String appId) {


		// Later calls return the existing instance and ignore their arguments, including a
		// different app id.
		if (Instance == null) {
			Instance = new WxPayManager();
			Instance.unityActivity = unityActivity;
			Instance.unityContext = context;
			Instance.WechatInit(appId);
			// The commit is asynchronous, so the fragment is not yet attached when WechatInit runs
			// above; that is why it uses the stored activity rather than the fragment's own.
			unityActivity.getFragmentManager().beginTransaction().add(Instance, TAG).commit();
		}
		return Instance;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Tracker.onHiddenChanged(this, hidden);
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onPause() {
		Tracker.onPause(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		Tracker.onResume(this);
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		Tracker.setUserVisibleHint(this, isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
	}

}
