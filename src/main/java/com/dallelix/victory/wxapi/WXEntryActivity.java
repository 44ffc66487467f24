/*
 * Receives WeChat SDK callbacks for the game. Each entry point looks up the Wechat plugin by name
 * through PluginUtils and hands it the intent, passing this activity along. The activity closes
 * itself when there is no plugin, when handling throws or returns false, and after each new intent
 * or forwarded request or response. onReq opens KozActivity, and onResp passes the response on to
 * the plugin.
 */
package com.dallelix.victory.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velverel.game.KozActivity;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.PluginWechat;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private PluginWechat plugin = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			plugin = (PluginWechat)PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWechat");
			if(plugin == null){
				finish();
			}else{
				boolean value = plugin.handleIntent(getIntent(), this);
				// A false result means the plugin did not accept the intent, so the activity
				// closes instead of waiting for a callback.
				if(value == false)finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The plugin field stays null if lookup failed or threw in onCreate, so this check avoids
		// a crash.
		if (plugin != null) {
			plugin.handleIntent(data, this);
		}
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes the getIntent call below return this new intent instead of the one from
		// onCreate.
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
			// Any exception from starting the game activity is swallowed so that finish still
			// runs.
			startActivity(intent);
		} catch (Exception e) {
		}
		finish();
	}

	public void onResp(BaseResp baseResp) {
		Log.e("PluginWechat", "onResp");
		PluginWechat tempWechatPlugin = (PluginWechat)PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWechat");
		if(tempWechatPlugin != null){
			tempWechatPlugin.onResp(baseResp);
		}
		finish();
	}
}
