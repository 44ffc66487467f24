package com.velverel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velverel.GameSide;
import com.dallelix.victory.R;
import com.velverel.lib.LuaGLSurfaceView;
import com.velverel.lib.StaticUtil;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import org.cocos2dx.lib.ResizeLayout;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Starts the game as Android would and prints what came up: the device info, the plugins that
 * PluginUtils loaded and the views in the content. Run alone: mvn -B -q test -Dtest=KozActivityStartTest
 */
public class KozActivityStartTest extends GameSide {

	@Test
	public void startsTheGame() throws Exception {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		JSONObject deviceInfo = new JSONObject(VelverelActivity.getDeviceInfo());
		Map<String, InterfacePlugin> plugins = loadedPlugins();

		System.out.println("device info: " + deviceInfo.toString(2));
		// Sorted so the printed list has the same order on every run.
		System.out.println("plugins loaded: " + new TreeSet<String>(plugins.keySet()));
		System.out.println("content views:");
		for (int i = 0; i < content.getChildCount(); i++) {
			View child = content.getChildAt(i);
			System.out.println("  " + child.getClass().getName() + (child.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
			if (child instanceof ViewGroup) {
				for (int j = 0; j < ((ViewGroup) child).getChildCount(); j++) {
					System.out.println("    " + ((ViewGroup) child).getChildAt(j).getClass().getName());
				}
			}
		}

		// The engine's frame with the game's surface, then the splash over it.
		ResizeLayout frame = (ResizeLayout) content.getChildAt(0);
		assertTrue(frame.getChildAt(0) instanceof LuaGLSurfaceView);
		assertTrue(content.getChildAt(1) instanceof ImageView);
		assertEquals(View.VISIBLE, content.getChildAt(1).getVisibility());
		// Keys are class paths with slashes. Exactly these four plugins load; adding or removing
		// one changes this set.
		assertEquals(new TreeSet<String>(Arrays.asList("com/velverel/plugin/PluginApkObb",
				"com/velverel/plugin/PluginFacebook", "com/velverel/plugin/PluginTalkingData",
				"com/velverel/plugin/PluginWechat")), new TreeSet<String>(plugins.keySet()));
		assertEquals("android", deviceInfo.getString("platform"));
		// This device has no ANDROID_ID, so the id is the UUID kept for the install.
		assertNull(StaticUtil.getDeviceId(activity));
		// getUUID returns the value already kept for this install, so the two must be equal.
		assertEquals(StaticUtil.getUUID(activity), deviceInfo.getString("deviceId"));
		assertEquals(activity.getString(R.string.app_name), deviceInfo.getString("name"));
	}

	@SuppressWarnings("unchecked")
	static Map<String, InterfacePlugin> loadedPlugins() throws Exception {
		// Read by reflection; renaming the private field in PluginUtils breaks this at run time.
		Field field = PluginUtils.class.getDeclaredField("loadedPlugins");
		field.setAccessible(true);
		return (Map<String, InterfacePlugin>) field.get(PluginUtils.getInstance());
	}
}
