/*
 * Checks how PluginUtils routes activity results and lifecycle events, holds plugin results while
 * the activity is paused, and caches and unloads plugins. It also checks how ImagePicker returns a
 * picked image. A Recorder plugin writes down each thing it receives, so the order of deliveries
 * can be compared.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velverel.GameSide;
import com.velverel.lib.ImagePicker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PluginUtilsTest extends GameSide {

	/**
	 * A slash-separated class name with $ for the nested class, the form that loadPlugin and
	 * registerLifeCycle take here.
	 */
	private static final String RECORDER = "com/velverel/plugin/PluginUtilsTest$Recorder";

	/** A plugin that writes down what PluginUtils hands it. */
	public static class Recorder implements InterfacePlugin {
		/**
		 * Results are recorded as "result <code>" and lifecycle events by their enum name, in
		 * arrival order; nothing else is recorded.
		 */
		final List<String> seen = new ArrayList<String>();

		public void setDebugMode(boolean debugMode) {}
		public int getPluginFunc() { return 0; }
		public String getPluginInfo() { return "Recorder"; }
		public void changeConfigs(JSONObject configs) {}
		public void sendCommand(int requestCode, int cmd, JSONObject jsonObj) {}
		public void onActivityResult(int requestCode, int resultCode, Intent data) { seen.add("result " + requestCode); }
		public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle pdata) { seen.add(lifeCycle.name()); }
	}

	/**
	 * A registered request code is delivered once to its plugin; the second result with that code
	 * goes to the lifecycle plugin instead, which had already seen Create from onCreate.
	 */
	@Test
	public void aRegisteredRequestCodeGoesToItsPluginOnceOthersToEveryLifecyclePlugin() {
		PluginUtils utils = PluginUtils.getInstance();
		utils.registerLifeCycle(RECORDER);
		utils.onCreate(activity, Cocos2dxGLSurfaceView.getInstance(), null);
		Recorder lifecycle = (Recorder) utils.getPluginByName(RECORDER);
		Recorder waiting = new Recorder();
		// Asking again for a code that is already taken returns the next free one, code + 1.
		int code = utils.registerRequestCode(waiting, 4100);
		assertEquals(code + 1, utils.registerRequestCode(waiting, code));

		activity.onActivityResult(code, Activity.RESULT_OK, null);
		activity.onActivityResult(code, Activity.RESULT_OK, null);

		assertEquals(Collections.singletonList("result " + code), waiting.seen);
		assertEquals(Arrays.asList("Create", "result " + code), lifecycle.seen);
	}

	@Test
	public void resultsWaitWhilePausedAndReachTheGameOnResume() {
		// While paused, a posted result is held back even after idle(), and resuming delivers it.
		controller.pause();
		PluginUtils.onPluginResultAsync(5, 0, "{}");
		idle();
		assertTrue(calls.isEmpty());

		controller.resume();
		idle();
		assertEquals(Collections.singletonList("plugin 5 0 {}"), calls);
	}

	@Test
	public void unloadPluginDestroysALoadedPluginButKeepsLifecyclePlugins() {
		// loadPlugin returns the same instance until unloadPlugin, which sends Destroy and drops
		// it, so the next load makes a new instance.
		Recorder loaded = (Recorder) PluginUtils.loadPlugin(RECORDER);
		assertSame(loaded, PluginUtils.loadPlugin(RECORDER));
		PluginUtils.unloadPlugin(loaded);
		assertEquals(Collections.singletonList("Destroy"), loaded.seen);
		assertNotSame(loaded, PluginUtils.loadPlugin(RECORDER));

		// The Facebook plugin survives unloadPlugin and stays cached.
		InterfacePlugin facebook = PluginUtils.loadPlugin("com/velverel/plugin/PluginFacebook");
		PluginUtils.unloadPlugin(facebook);
		assertSame(facebook, PluginUtils.loadPlugin("com/velverel/plugin/PluginFacebook"));
	}

	@Test
	public void imagePickerCopiesThePickedImageOrReportsACancel() throws Exception {
		// Picking starts ACTION_PICK for a result; an OK result with a file URI is copied to a new
		// path reported with 0, and a cancel reports 2 with null data.
		ImagePicker.pickImage(7);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picked = new File(activity.getCacheDir(), "photo.png");
		Files.write(picked.toPath(), new byte[] {1, 2, 3});

		activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		activity.onActivityResult(pick.requestCode, Activity.RESULT_CANCELED, null);
		idle();

		assertEquals(2, calls.size());
		String path = calls.get(0).substring("plugin 7 0 ".length());
		// The reported path differs from the source but the bytes match, so the image was copied.
		assertFalse(path.equals(picked.getAbsolutePath()));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
		assertEquals("plugin 7 2 null", calls.get(1));
	}
}
