/*
 * Sends commands to the TalkingData plugin and reads back what it logged under the TalkingDataGA
 * tag. The tests cover the account setup, events, hiding the splash and the Firebase token in the
 * device info. Only function 3 with a params object produces any log entry.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.velverel.GameSide;
import com.velverel.lib.VelverelActivity;
import com.dallelix.victory.FCMInstanceService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class PluginTalkingDataTest extends GameSide {

	/**
	 * Resets the log, sends the command with request id 1 and returns only this call's messages.
	 */
	private List<String> send(int cfunc, String json) throws Exception {
		ShadowLog.reset();
		PluginUtils.loadPlugin("com/velverel/plugin/PluginTalkingData").sendCommand(1, cfunc, new JSONObject(json));
		idle();
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TalkingDataGA")) {
			logged.add(item.msg);
		}
		return logged;
	}

	/**
	 * The first userinfo sets account, server, type (facebook becomes TYPE1) and level; a later
	 * one with other ids only updates the level, still under u1.
	 */
	@Test
	public void theAccountIsMadeOnceAndTheLevelFollowsTheLatest() throws Exception {
		assertEquals(Arrays.asList("setAccount u1", "setGameServer u1 s1", "setAccountType u1 TYPE1", "setLevel u1 3"),
				send(3, "{\"ctype\":\"userinfo\",\"params\":{\"uid\":\"u1\",\"sid\":\"s1\",\"ltype\":\"facebook\",\"level\":3}}"));
		assertEquals(Arrays.asList("setLevel u1 7"),
				send(3, "{\"ctype\":\"userinfo\",\"params\":{\"uid\":\"u2\",\"sid\":\"s2\",\"ltype\":\"c47\",\"level\":7}}"));
	}

	@Test
	public void eventsAreSentAndHideLogoHidesTheSplash() throws Exception {
		assertEquals(Arrays.asList("onEvent levelup {lv=2}"), send(3, "{\"ctype\":\"levelup\",\"params\":{\"lv\":2}}"));

		// The splash is the second child of the content frame, and it stays visible until
		// hideLogo, which logs nothing.
		View splash = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertTrue(send(3, "{\"ctype\":\"hideLogo\",\"params\":{}}").isEmpty());
		assertEquals(View.GONE, splash.getVisibility());
	}

	@Test
	public void commandsWithoutParamsOrOtherFunctionsDoNothing() throws Exception {
		// Neither a missing params object nor function 2 logs anything or reports back to the
		// game.
		assertTrue(send(3, "{\"ctype\":\"levelup\"}").isEmpty());
		assertTrue(send(2, "{\"ctype\":\"levelup\",\"params\":{\"lv\":2}}").isEmpty());
		assertTrue(calls.isEmpty());
	}

	@Test
	public void aNewFirebaseTokenGoesIntoTheDeviceInfo() throws Exception {
		// Starting the instance-ID service with the token event is enough for getDeviceInfo to
		// return the new token as fireBaseToken.
		Robolectric.buildService(FCMInstanceService.class, new Intent(FirebaseInstanceIdService.INSTANCE_ID_EVENT))
				.create().startCommand(0, 1);

		String token = FirebaseInstanceId.getInstance().getToken();
		assertNotNull(token);
		assertEquals(token, new JSONObject(VelverelActivity.getDeviceInfo()).getString("fireBaseToken"));
	}
}
