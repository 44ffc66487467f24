/*
 * Bridges game-side commands to the TalkingData game analytics SDK. The constructor reads the app
 * and channel ids from resources through the main activity held by PluginUtils, so that activity
 * must already be set when the plugin is built. The Create lifecycle event starts the SDK once,
 * and Resume and Pause pass session timing on to it. sendCommand with cfunc 3 routes a ctype
 * string either to a custom event or to account setup. Account state lives in mAccount, which the
 * first setUserInfos call creates and later calls reuse.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.VelverelActivity;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.dallelix.victory.R;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginTalkingData implements InterfacePlugin
{
	/**
	 * Guards PluginTalkingDataInit so that repeated Create events call TalkingDataGA.init at most
	 * once.
	 */
	private boolean inited = false;
	/**
	 * Created by the first setUserInfos call; later calls only update the level on this same
	 * account.
	 */
	private TDGAAccount mAccount = null;
	private int curRequestCode = -1;//当前回调ID
	private Activity mContext;
	private String appId;
	private String channelId;
	private final static String TAG_TALKING_DATA = "PluginTalkingData";
	
	public PluginTalkingData()
	{
		// Needs PluginUtils.onCreate to have stored the activity first; if it has not, mContext is
		// null and the resource lookups below throw.
		mContext =  PluginUtils.getInstance().getMainActivity();
		
		appId = mContext.getResources().getString(R.string.talking_data_app_id);
		channelId = mContext.getResources().getString(R.string.talking_data_channel_id);
	}
	
	@Override
	public int getPluginFunc() {
		return 8;
	}
	
	@Override
	public void setDebugMode(boolean debugmode){	
	}
	@Override
	public void changeConfigs(JSONObject pInfo) {		
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle pdata) {
		switch (lifeCycle)
		{
			case Create:
				PluginTalkingDataInit();
				MoYuLog.i("PluginTalkingDataInit");
				break;
	        case Resume:
	        	TalkingDataGA.onResume(mContext);
	        	MoYuLog.i("TCAgent.onResume(mContext);");
	        	break;
	        case Pause:
	        	TalkingDataGA.onPause(mContext);
	        	MoYuLog.i("TCAgent.onPause(mContext);");
	        	break;
			default:
				break;
		}		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	@Override
	public String getPluginInfo() {
		return TAG_TALKING_DATA;
	}
	
	public void PluginTalkingDataInit()
	{
		if (!inited)
		{
			inited = true;
			TalkingDataGA.init(mContext, appId, channelId);
		}
		
	}

	@Override
	public void sendCommand(int ccode, int cfunc, JSONObject jInfo) {
		// Only cfunc 3 is handled here; every other value is ignored.
		if(cfunc == 3)
		{
			// A missing ctype or params key throws JSONException, which is printed, and the
			// command is dropped.
			try {
				String ctype = jInfo.getString("ctype");
				String[] sdkTypes = {"register","userinfo"};											
				// Yields -1 for any ctype not in the array, so a custom name goes to onEvent,
				// while "userinfo" yields 1.
				int interfaceIndex = StaticUtil.indexOfObject(sdkTypes,ctype); 
				JSONObject params = jInfo.getJSONObject("params");
		    	if(interfaceIndex == -1) {
		    		onEvent(params, ctype);
		    	} else if(interfaceIndex == 1) {	//设置用户信息
	    			setUserInfos(params);
		    	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setUserInfos(JSONObject params)
	{
		// The opt getters don't throw on absent keys, so a partial params object still reaches the
		// SDK with default values.
		String uid = params.optString("uid");
		String sid = params.optString("sid");
		String accountType = params.optString("ltype");
		int level = params.optInt("level");
		
		// Server and account type are set only when the account is first created; a later call
		// with another uid does not replace it.
		if (null == mAccount)
		{
			mAccount = TDGAAccount.setAccount(uid);
			mAccount.setGameServer(sid);
			
			// An ltype that matches no case leaves the account type unset.
			switch(accountType)
			{
				case "facebook":
					mAccount.setAccountType(TDGAAccount.AccountType.TYPE1);
					break;
				case "gamecenter":
					mAccount.setAccountType(TDGAAccount.AccountType.TYPE2);
					break;
				case "Anonymous":
					mAccount.setAccountType(TDGAAccount.AccountType.TYPE3);
					break;
				case "c47":
					mAccount.setAccountType(TDGAAccount.AccountType.TYPE4);
					break;
				case "type4":
					mAccount.setAccountType(TDGAAccount.AccountType.TYPE5);
					break;
				case "type5":
					mAccount.setAccountType(TDGAAccount.AccountType.TYPE6);
					break;
				case "type7":
					mAccount.setAccountType(TDGAAccount.AccountType.TYPE7);
					break;
			}
		}

		
		// Runs on every call, so the level is the only field that stays current after the first
		// call.
		mAccount.setLevel(level);
	}
	
	public void onReward(JSONObject params)
	{
		double virtualCurrencyAmount;
		String reason;
		try {
			// If either key is missing, the exception is thrown before the SDK call, so no reward
			// is reported.
			virtualCurrencyAmount = params.getDouble("number");
			reason = params.getString("reason");
			TDGAVirtualCurrency.onReward(virtualCurrencyAmount, reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// onPurchase : a purchase event.
	public void onPurchase(JSONObject params)
	{
		// All three keys are required; a missing one skips the purchase report entirely.
		try {
			String item = params.getString("item");
			int itemNumber = params.getInt("itemNumber");
			double priceInVirtualCurrency = params.getDouble("itemPrice");
			TDGAItem.onPurchase(item, itemNumber, priceInVirtualCurrency);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onUse(JSONObject params)
	{
		try {
			String item = params.getString("item");
			int itemNumber = params.getInt("itemNumber");
			TDGAItem.onUse(item, itemNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onGameTask(JSONObject params)
	{
		try {
			String taskType = params.getString("taskType");
			// Unknown taskType values match no case and report nothing; "Failed" also needs cause,
			// and without it the report is skipped.
			switch(taskType)
			{
			// 接受任务
			case "Begin":
				TDGAMission.onBegin(params.optString("missionId"));
				break;
			case "Completed":
				TDGAMission.onCompleted(params.optString("missionId"));
				break;
			case "Failed":
				TDGAMission.onFailed(params.optString("missionId"), params.getString("cause"));
				break;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies every params entry into a map for the SDK; if a JSONException stops the copy partway,
	 * the partial map is still sent.
	 */
	public void onEvent(JSONObject params, String ctype)
	{
		Map<String, Object> map = null;
		try
		{
			map = new HashMap<String, Object>();
			@SuppressWarnings("unchecked")
			Iterator<String> iterator = params.keys();
			while(iterator.hasNext()) {
			    String key = iterator.next();
			    Object v = params.get(key);
			    map.put(key, v);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		// The ctype "hideLogo" is handled locally by hiding the splash, so it is never reported as
		// an event.
		if (ctype.equals("hideLogo"))
			VelverelActivity.hideSplash();
		else if (null != ctype)
			TalkingDataGA.onEvent(ctype, map);
	}

}
