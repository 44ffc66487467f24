/*
 * Exercises the WeChat plugin with a dynamic proxy placed in its IWXAPI field, so requests can be
 * captured and answers fed back. Command 4 is login, 1 is share and 2 is pay, and results reach
 * calls as "plugin id code data": 0 for success, 2 for a cancel or refusal, and 4 for a failure
 * with its message. The two entry activities are built by Robolectric to check how they pass
 * answers on.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velverel.GameSide;
import com.dallelix.victory.wxapi.WXEntryActivity;
import com.dallelix.victory.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PluginWechatTest extends GameSide {

	/**
	 * Pay fields for command 2; only prepayId, package and sign are checked below.
	 */
	private static final String PAY = "{\"partnerId\":\"p\",\"prepayId\":\"pre\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}";

	private PluginWechat wechat;
	private final List<BaseReq> sent = new ArrayList<BaseReq>();
	private BaseResp wechatAnswer;

	@Before
	public void loadWechat() {
		wechat = (PluginWechat) PluginUtils.loadPlugin("com/velverel/plugin/PluginWechat");
	}

	/** Plays WeChat: takes every request, and hands its answer to whoever handles its intent. */
	private void installWechat() throws Exception {
		// sendReq records the request and returns true from List.add, handleIntent passes the
		// preset wechatAnswer to the handler, and any other method returns false if it returns
		// boolean and null otherwise.
		IWXAPI api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
				(proxy, method, args) -> {
					if (method.getName().equals("sendReq")) {
						return sent.add((BaseReq) args[0]);
					} else if (method.getName().equals("handleIntent")) {
						((IWXAPIEventHandler) args[1]).onResp(wechatAnswer);
						return true;
					}
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		// Replaces the plugin's private api field, so this must run after loadWechat and before
		// the first request.
		Field field = PluginWechat.class.getDeclaredField("api");
		field.setAccessible(true);
		field.set(wechat, api);
	}

	private void send(int id, int cmd, String json) throws Exception {
		wechat.sendCommand(id, cmd, json == null ? null : new JSONObject(json));
		idle();
	}

	@Test
	public void withoutWechatLoginShareAndPayEndAtOnce() throws Exception {
		send(41, 4, null);
		send(42, 1, "{\"url\":\"https://game.test\"}");
		send(43, 2, PAY);
		assertEquals(Arrays.asList("plugin 41 4 WeChat request not sent", "plugin 42 4 WeChat request not sent",
				"plugin 43 4 WeChat request not sent"), calls);
	}

	@Test
	public void requestsCarryTheGamesFieldsAndOneRunsAtATime() throws Exception {
		installWechat();
		// The share is still pending when login 45 arrives, so login is refused with 2 ahead of
		// the share's own 0.
		send(44, 1, "{\"url\":\"https://game.test\",\"title\":\"Join\",\"timeline\":true}");
		send(45, 4, null);
		wechat.onResp(new SendMessageToWX.Resp());
		send(46, 2, PAY);
		wechatAnswer = new PayResp();
		// A failed payment reports 4 with the errStr as its data.
		wechatAnswer.errCode = BaseResp.ErrCode.ERR_COMM;
		wechatAnswer.errStr = "declined";
		wechat.onResp(wechatAnswer);
		idle();

		assertEquals(Arrays.asList("plugin 45 2 null", "plugin 44 0 null", "plugin 46 4 declined"), calls);
		SendMessageToWX.Req share = (SendMessageToWX.Req) sent.get(0);
		assertEquals("https://game.test", ((WXWebpageObject) share.message.mediaObject).webpageUrl);
		assertEquals("Join", share.message.title);
		// timeline true selects the timeline scene.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, share.scene);
		PayReq pay = (PayReq) sent.get(1);
		assertEquals(Arrays.asList("pre", "Sign=WXPay", "s"), Arrays.asList(pay.prepayId, pay.packageValue, pay.sign));
	}

	@Test
	public void wxEntryActivityHandsTheLoginCodeOnAndFinishes() throws Exception {
		installWechat();
		send(47, 4, null);
		assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		resp.code = "c0de";
		wechatAnswer = resp;

		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
		idle();
		assertEquals(Collections.singletonList("plugin 47 0 {\"code\":\"c0de\"}"), calls);
		assertTrue(entry.isFinishing());
	}

	@Test
	public void wxPayEntryActivityPassesOnlyPayments() throws Exception {
		installWechat();
		send(48, 2, PAY);
		wechatAnswer = new SendAuth.Resp();
		WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
		PayResp canceled = new PayResp();
		canceled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		entry.onResp(canceled);
		idle();
		assertEquals(Collections.singletonList("plugin 48 2 null"), calls);
	}
}
