/*
 * Turns game commands into WeChat SDK requests: 4 builds an auth request, 1 a web-page or image
 * share, and 2 a payment from fields supplied by the game. One request may be pending at a time,
 * tracked by curRequestCode, which finishRequest clears after reporting. A request that cannot be
 * built or sent ends at once with status 4. Otherwise WeChat's answer comes back later through
 * handleIntent to onResp. The API object and app id are made only on the Create life-cycle event,
 * so any command sent before that ends with status 4.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.helper.MoYuLog;
import com.dallelix.victory.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat login (cmd 4), share (cmd 1) and pay (cmd 2). WeChat answers through WXEntryActivity and
 * WXPayEntryActivity, which hand the response to onResp.
 */
public class PluginWechat implements InterfacePlugin {
	/**
	 * Static, so a setting made through one instance is seen by every instance.
	 */
	protected static boolean bDebug = false;
	@Override
	public void setDebugMode(boolean bMode) {
		bDebug = bMode;
	}

	private int curRequestCode = -1;
	private Activity mContext = PluginUtils.getInstance().getMainActivity();
	private IWXAPI api = null;
	private String appId = null;

	@Override
	public int getPluginFunc() {
		// 22 is 2 + 4 + 16, the bits for commands 1, 2 and 4.
		return 22;
	}

	@Override
	public String getPluginInfo() {
		return "Brief:Android Wechat Plugin; PluginVersion:0.1; Platform:Android";
	}

	@Override
	public void changeConfigs(JSONObject jsonObj) {
	}

	@Override
	public void sendCommand(int nID, int cmd, JSONObject jsonObj) {
		// One request at a time, as in PluginFacebook: a command while one is pending ends at once
		// with status 2.
		if (curRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(nID, 2, null);
			return;
		}
		MoYuLog.i("PluginWechat sendCommand " + cmd);

		// Marked pending before the request is built, so every path below must end through
		// finishRequest now or through onResp later.
		curRequestCode = nID;
		BaseReq req = null;
		try {
			if (cmd == 4) {
				SendAuth.Req auth = new SendAuth.Req();
				auth.scope = "snsapi_userinfo";
				req = auth;
			} else if (cmd == 1) {
				WXMediaMessage msg = new WXMediaMessage();
				// A url makes a web-page share. Without one, image is required, and a missing
				// image throws JSONException, which leaves req null and ends the request with
				// status 4.
				if (jsonObj.has("url")) {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = jsonObj.getString("url");
					msg.mediaObject = webpage;
				} else {
					WXImageObject image = new WXImageObject();
					image.setImagePath(jsonObj.getString("image"));
					msg.mediaObject = image;
				}
				// A missing title or desc stays null.
				msg.title = jsonObj.optString("title", null);
				msg.description = jsonObj.optString("desc", null);
				SendMessageToWX.Req share = new SendMessageToWX.Req();
				share.message = msg;
				// timeline true sends to the timeline scene. If it is absent or false, the session
				// scene is used.
				share.scene = jsonObj.optBoolean("timeline") ? SendMessageToWX.Req.WXSceneTimeline
						: SendMessageToWX.Req.WXSceneSession;
				req = share;
			} else if (cmd == 2) {
				PayReq pay = new PayReq();
				// appId comes from resources at init, not from the command. Every other pay field
				// must be present, or getString throws and the request fails with status 4.
				pay.appId = appId;
				pay.partnerId = jsonObj.getString("partnerId");
				pay.prepayId = jsonObj.getString("prepayId");
				pay.nonceStr = jsonObj.getString("nonceStr");
				pay.timeStamp = jsonObj.getString("timeStamp");
				pay.packageValue = jsonObj.getString("package");
				pay.sign = jsonObj.getString("sign");
				req = pay;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Without WeChat (or with a request it cannot take) sendReq returns false, and the request
		// ends at once.
		if (req == null || api == null || !api.sendReq(req)) {
			finishRequest(4, "WeChat request not sent");
		}
	}

	/**
	 * Reports first and then frees the slot, so the next command is accepted.
	 */
	private void finishRequest(int status, String json) {
		PluginUtils.onPluginResultAsync(curRequestCode, status, json);
		curRequestCode = -1;
	}

	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		// Returns false before init, and then no handler runs.
		return api != null && api.handleIntent(intent, handler);
	}

	/**
	 * WeChat's answer ends the pending request. A payment counts as paid only when WeChat says
	 * ERR_OK.
	 */
	public void onResp(BaseResp resp) {
		// An answer that arrives with nothing pending is dropped.
		if (curRequestCode < 0) {
			return;
		}
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			String json = null;
			// Only a login answer carries data, the auth code as {"code": ...}. Successful share
			// and pay answers report null.
			if (resp instanceof SendAuth.Resp) {
				try {
					json = new JSONObject().put("code", ((SendAuth.Resp) resp).code).toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			finishRequest(0, json);
		} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
			// Status 2 means the user cancelled. Any other error reports 4 with WeChat's error
			// text.
			finishRequest(2, null);
		} else {
			finishRequest(4, resp.errStr);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lcType, Bundle s) {
		switch (lcType) {
		case Create:
			PluginWechatInit();
			break;
		default:
			break;
		}
	}

	private void PluginWechatInit() {
		MoYuLog.i("PluginWechatInit()");
		appId = mContext.getResources().getString(R.string.wechat_app_id);
		// The true argument asks the SDK to check the app's signature.
		api = WXAPIFactory.createWXAPI(mContext, appId, true);
		api.registerApp(appId);
	}
}
