/*
 * Sets up the main game activity: it first tears down network slot 0 through
 * NetController.destroyInstance, then registers six plugin classes by path with PluginUtils for
 * lifecycle handling, and only after all of that runs the base onCreate.
 */
package com.velverel.game;

import android.os.Bundle;

import com.velverel.koz.NetController;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

public class KozActivity extends VelverelActivity {

    protected void onCreate(Bundle savedInstanceState) {
        NetController.destroyInstance(0);

        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginTalkingData");
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginFacebook");
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginWechat");
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginFirebase");
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginGoogleAnalytics");
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginApkObb");

        super.onCreate(savedInstanceState);
    }
}
