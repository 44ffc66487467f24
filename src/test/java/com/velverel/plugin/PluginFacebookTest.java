/*
 * Runs the Facebook plugin against the SDK's LoginManager and AccessToken, answering the login and
 * share screens it starts by feeding results back through the activity's onActivityResult. Command
 * 4 covers login, profile, logout and friends, command 1 covers sharing and command 3 covers app
 * events. Each test checks the ordered "plugin id code data" entries in calls, where 0 is success,
 * 2 is a cancel or refusal and 4 is an error that carries its message. Setup logs out so that no
 * token carries over between tests.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.velverel.GameSide;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class PluginFacebookTest extends GameSide {

	private InterfacePlugin facebook;

	@Before
	public void loadFacebook() {
		LoginManager.getInstance().logOut();
		facebook = PluginUtils.loadPlugin("com/velverel/plugin/PluginFacebook");
	}

	/**
	 * A null json string becomes a null JSONObject, and work the plugin posts runs before the
	 * method returns.
	 */
	private void send(int id, int cmd, String json) throws Exception {
		facebook.sendCommand(id, cmd, json == null ? null : new JSONObject(json));
		idle();
	}

	/** The screen that a login or share opened; the share's thread opens it a little later. */
	private ShadowActivity.IntentForResult screen() throws InterruptedException {
		idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * Uses the screen's own request code, so the result is routed back to the plugin that opened
	 * it.
	 */
	private void answer(ShadowActivity.IntentForResult screen, int resultCode, Intent data) {
		activity.onActivityResult(screen.requestCode, resultCode, data);
		idle();
	}

	@Test
	public void loginReportsTheProfileOrACancel() throws Exception {
		// With no token, login opens a screen asking for public_profile and email, and the user id
		// in the result is reported as the profile {"id":"42"}.
		send(21, 4, null);
		ShadowActivity.IntentForResult login = screen();
		assertEquals(Arrays.asList("public_profile", "email"),
				login.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
		answer(login, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "42"));
		// The token holds the permissions: the cached profile is reported once, under this id.
		send(20, 4, null);

		LoginManager.getInstance().logOut();
		// After logout the same command, even with an empty JSON, opens login again, and a
		// cancelled screen reports 2 with null data.
		send(22, 4, "{}");
		answer(screen(), Activity.RESULT_CANCELED, null);

		assertEquals(Arrays.asList("plugin 21 0 {\"id\":\"42\"}", "plugin 20 0 {\"id\":\"42\"}", "plugin 22 2 null"), calls);
	}

	@Test
	public void aCommandWhileOneIsPendingIsRefused() throws Exception {
		// The first login is still waiting for its screen when the second arrives, so only the
		// second is answered, with 2.
		send(23, 4, null);
		send(24, 4, null);
		assertEquals(Collections.singletonList("plugin 24 2 null"), calls);
	}

	@Test
	public void logoutClearsTheTokenAndFriendsLogInFirst() throws Exception {
		// The token is set directly, so logout has one to clear and reports 0 with null data.
		AccessToken.setCurrentAccessToken(new AccessToken("42", Arrays.asList("public_profile", "email")));
		send(25, 4, "{\"logout\":true}");
		assertNull(AccessToken.getCurrentAccessToken());

		// After logout, friends require a login first; once that screen returns, the list is
		// reported, here as an empty array.
		send(26, 4, "{\"getFriends\":true}");
		answer(screen(), Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "42"));

		assertEquals(Arrays.asList("plugin 25 0 null", "plugin 26 0 []"), calls);
	}

	@Test
	public void graphErrorsEndTheLoginAndTheFriendsRequest() throws Exception {
		// The expected text is the exception's toString, that is its class name followed by its
		// message.
		String error = "com.facebook.FacebookException: An active access token must be used";
		AccessToken.setCurrentAccessToken(new AccessToken("42", Arrays.asList("public_profile", "email")));
		// Sent with no idle() before the logout, so both happen before any queued work runs and
		// the answer becomes a code 4 error.
		facebook.sendCommand(31, 4, null);
		// A logout before the Graph answers makes the answer an error.
		LoginManager.getInstance().logOut();
		idle();
		AccessToken.setCurrentAccessToken(new AccessToken("42", Arrays.asList("public_profile", "email")));
		// The friends request takes the same path and fails the same way.
		facebook.sendCommand(32, 4, new JSONObject("{\"getFriends\":true}"));
		LoginManager.getInstance().logOut();
		idle();
		assertEquals(Arrays.asList("plugin 31 4 " + error, "plugin 32 4 " + error), calls);
	}

	/**
	 * Calls the newest dialog's cancel listener directly, as cancelling that dialog would.
	 */
	private void cancelTheSpinner() {
		Dialog spinner = ShadowDialog.getLatestDialog();
		shadowOf(spinner).getOnCancelListener().onCancel(spinner);
	}

	@Test
	public void aProfileLookupThatTheSpinnerCancelledIsDropped() throws Exception {
		AccessToken.setCurrentAccessToken(new AccessToken("42", Arrays.asList("public_profile", "email")));
		facebook.sendCommand(33, 4, null);
		cancelTheSpinner();
		send(34, 4, null);

		// A share first looks up the profile behind a spinner; cancelling that spinner ends the
		// share with 2, and no share screen opens.
		facebook.sendCommand(35, 1, new JSONObject("{\"url\":\"https://game.test/invite\"}"));
		// Run only the share's lookup start, which its thread hands to the main thread.
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).runOneTask();
		cancelTheSpinner();
		send(36, 4, null);

		// Neither cancelled command started a screen.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList("plugin 33 2 null", "plugin 34 0 {\"id\":\"42\"}", "plugin 35 2 null",
				"plugin 36 0 {\"id\":\"42\"}"), calls);
	}

	@Test
	public void shareOfAUrlEndsWithItsResultOrWithoutData() throws Exception {
		// This token holds only public_profile.
		AccessToken.setCurrentAccessToken(new AccessToken("42", Collections.singletonList("public_profile")));
		send(27, 1, "{\"url\":\"https://game.test/invite\"}");
		ShadowActivity.IntentForResult share = screen();
		// The share screen carries ACTION_SHARE with the URL as its data; a post id in the result
		// gives 0 with null data, and a cancel gives 2.
		assertEquals(ShareDialog.ACTION_SHARE, share.intent.getAction());
		assertEquals("https://game.test/invite", share.intent.getDataString());
		answer(share, Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "post1"));

		send(28, 1, "{\"url\":\"https://game.test/invite\"}");
		answer(screen(), Activity.RESULT_CANCELED, null);

		assertEquals(Arrays.asList("plugin 27 0 null", "plugin 28 2 null"), calls);
	}

	/**
	 * Clears the log, sends command 3, takes the plugin's 0 report back off calls and returns the
	 * AppEventsLogger messages, so each assertion sees only that one call's events.
	 */
	private List<String> appEvents(String ctype, String params) throws Exception {
		ShadowLog.reset();
		send(30, 3, "{\"ctype\":\"" + ctype + "\",\"params\":" + params + "}");
		assertEquals("plugin 30 0 null", calls.remove(calls.size() - 1));
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEventsLogger")) {
			events.add(item.msg);
		}
		return events;
	}

	@Test
	public void appEventsAreLoggedUnderTheirNames() throws Exception {
		assertEquals(Collections.singletonList("event fb_mobile_initiated_checkout {fb_content_id=gem}"),
				appEvents("prebuy", "{\"itemId\":\"gem\"}"));
		assertEquals(Arrays.asList("purchase 0.99 USD {fb_content_id=gem}",
				"event fb_mobile_add_payment_info {fb_content_id=gem, fb_success=1}"),
				appEvents("overbuy", "{\"success\":1,\"itemId\":\"gem\",\"price\":0.99,\"currency\":\"USD\"}"));
		assertEquals(Collections.singletonList("event fb_mobile_add_payment_info {fb_success=0}"),
				appEvents("overbuy", "{\"success\":0,\"itemId\":\"gem\"}"));
		assertTrue(appEvents("overbuy", "{\"success\":1,\"itemId\":\"gem\",\"price\":0.99}").isEmpty());
		assertEquals(Collections.singletonList("event fb_custom_loginloading {lv=2}"), appEvents("login", "{\"lv\":2}"));
		assertEquals(Collections.singletonList("event fb_custom_3dayretention {day=3}"), appEvents("dayretention", "{\"day\":3}"));
		assertEquals(Collections.singletonList("event fb_custom_5Kgoldnumber {gold=5}"), appEvents("goldnums", "{\"gold\":\"5\"}"));
		assertTrue(appEvents("register", "{\"pf\":\"fb\"}").isEmpty());
		assertEquals(Collections.singletonList("event levelup {lv=2}"), appEvents("levelup", "{\"lv\":2}"));
	}
}
