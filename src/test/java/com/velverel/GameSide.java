package com.velverel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velverel.game.KozActivity;
import com.velverel.koz.NetController;
import com.velverel.lib.NativeEditbox;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the game's native side for every test: the native callbacks are shadowed and each call
 * that reaches the game is recorded as one line. Each test runs on a started KozActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameSide {
	/**
	 * Shared by all shadows and tests in call order; cleared before each test.
	 */
	public static final List<String> calls = new ArrayList<String>();

	protected ActivityController<KozActivity> controller;
	protected KozActivity activity;

	@Before
	public void startGame() {
		calls.clear();
		// setup() creates, starts and resumes the activity, so plugins receive their Create event
		// before the test body runs.
		controller = Robolectric.buildActivity(KozActivity.class).setup();
		activity = controller.get();
		// Runs what startup posted, so the test starts from a settled state.
		idle();
	}

	@After
	public void stopGame() {
		// Pause, stop and destroy reach the plugins as life-cycle events before the next test.
		controller.pause().stop().destroy();
		idle();
	}

	/** Runs what is queued on the main thread, which also stands for the GL thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main thread run until the condition holds, for work that finishes off it. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Waits up to 200 rounds of 10 ms, about 2 seconds, before failing.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	static void record(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			// Parts are joined with single spaces and null prints as "null": record("plugin", 5,
			// 0, null) gives "plugin 5 0 null".
			sb.append(sb.length() == 0 ? "" : " ").append(part);
		}
		calls.add(sb.toString());
	}

	@Implements(PluginUtils.class)
	public static class ShadowPluginUtils {
		@Implementation
		protected static void onPluginResult(int requestCode, int resultCode, String jsonDetails) {
			record("plugin", requestCode, resultCode, jsonDetails);
		}
	}

	@Implements(NetController.class)
	public static class ShadowNetController {
		@Implementation
		protected static void onSFSResponse(int instanceIdx, String eventType, String resp) {
			record("sfs", instanceIdx, eventType, resp);
		}
	}

	@Implements(VelverelActivity.class)
	public static class ShadowVelverelActivity extends ShadowActivity {
		@Implementation
		protected static void alertCallback(int index) {
			record("alert", index);
		}
	}

	@Implements(NativeEditbox.class)
	public static class ShadowNativeEditbox {
		@Implementation
		protected static void editBoxEditingChanged(int idx, String text) {
			record("editChanged", idx, text);
		}

		@Implementation
		protected static void editBoxEditingDidBegin(int idx) {
			record("editBegin", idx);
		}

		@Implementation
		protected static void editBoxEditingDidEnd(int idx, String text) {
			record("editEnd", idx, text);
		}
	}
}
