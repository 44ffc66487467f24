/*
 * Handles WeChat payment callbacks in the same way as the login entry activity: the Wechat plugin
 * is looked up by name and given the intent, and the activity closes on a missing plugin, an error
 * or a false result. Unlike the login entry activity, onResp acts only on pay-type responses. Only
 * for those does it forward the response to the plugin and close; any other response type is
 * logged and left open.
 */
package com.dallelix.victory.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velverel.game.KozActivity;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.PluginWechat;
import com.velverel.plugin.helper.MoYuLog;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private PluginWechat plugin = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			plugin = (PluginWechat)PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWechat");
			if(plugin == null){
				finish();
			}else{
				boolean value = plugin.handleIntent(getIntent(), this);
				// A false result means the plugin did not take the intent, so the activity closes
				// at once.
				if(value == false)finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
    }

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// This is needed so that getIntent on the next lines sees the newly delivered intent.
		setIntent(intent);
		PluginWechat tempWechatPlugin = (PluginWechat)PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWechat");
		if(tempWechatPlugin == null){
			finish();
		}else{
			tempWechatPlugin.handleIntent(getIntent(), this);
			finish();
		}

	}

	public void onReq(BaseReq baseReq) {
		Log.e("PluginWechat", "onReq");
		try {
			Intent intent = new Intent(this, KozActivity.class);
			// Failures to launch the game are ignored so that the activity still finishes.
			startActivity(intent);
		} catch (Exception e) {
		}
		finish();
	}

	public void onResp(BaseResp resp) {
        Log.d("PluginWechat", "onPayFinish, errCode = " + resp.errCode);
		// Only a COMMAND_PAY_BY_WX response is forwarded and closes the activity. Any other type
		// returns with the activity still open.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {

			MoYuLog.i("支付回调");


			Log.e("PluginWechat", "onResp");
			PluginWechat tempWechatPlugin = (PluginWechat)PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWechat");
			if(tempWechatPlugin != null){
				tempWechatPlugin.onResp(resp);
			}
			finish();
		}
	}
}
