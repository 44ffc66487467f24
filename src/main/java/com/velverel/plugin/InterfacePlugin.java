package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * A plugin that PluginUtils loads by class name, hands the activity's life cycle and results to,
 * and that reports back to the game through PluginUtils.onPluginResultAsync.
 */
public interface InterfacePlugin
{
	enum ActivityLifeCycle
	{
		Create, Start, Resume, Pause, Stop, Save, Destroy
	}

	/**
	 * Turns the plugin's debug mode on or off.
	 */
	void setDebugMode(boolean debugMode);

	/**
	 * The commands the plugin takes, one bit per command number: command n is bit 1 << n.
	 */
	int getPluginFunc();

	String getPluginInfo();

	void changeConfigs(JSONObject configs);

	/**
	 * requestCode is the id the plugin reports its result under; cmd is the command number.
	 */
	void sendCommand(int requestCode, int cmd, JSONObject jsonObj);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle pdata);
}
