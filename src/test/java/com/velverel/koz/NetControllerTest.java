/*
 * Drives NetController's static API on one slot with host localhost. Through the calls that
 * GameSide records from the shadowed onSFSResponse, it checks which events reach the game, in what
 * order and in what JSON. It also tests conversion between the game's triple-format strings and
 * SFS objects in both directions. To test login-error and connection-lost handling, it fires raw
 * events straight into the slot's controller, reached by reflection.
 */
package com.velverel.koz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velverel.GameSide;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import sfs2x.client.core.BaseEvent;

public class NetControllerTest extends GameSide {

	/**
	 * 3 appears in each recorded line as the instance index.
	 */
	private static final int SLOT = 3;

	@Override
	public void stopGame() {
		// Destroys the slot before the base class tears the activity down, so no controller
		// outlives the test.
		NetController.destroyInstance(SLOT);
		super.stopGame();
	}

	/**
	 * Connects, runs the queued callbacks and then clears calls, so a test sees only the events it
	 * triggers.
	 */
	private static void connect() {
		NetController.doConnect(SLOT, "localhost", 9933, 0, "zone");
		idle();
		calls.clear();
	}

	private static NetController controller() throws Exception {
		// Reads the private per-slot array, so events can be dispatched straight to the
		// controller.
		Field field = NetController.class.getDeclaredField("sInstances");
		field.setAccessible(true);
		return ((NetController[]) field.get(null))[SLOT];
	}

	/**
	 * Builds an event with at most one argument. A null key gives an empty argument map.
	 */
	private static BaseEvent event(String type, String key, Object value) {
		Map<String, Object> args = new HashMap<String, Object>();
		if (key != null) {
			args.put(key, value);
		}
		return new BaseEvent(type, args);
	}

	@Test
	public void connectLoginSendAndDisconnectReachTheGame() {
		NetController.doConnect(SLOT, "localhost", 9933, 8080, "zone");
		// The data is one triple, key lv, type 1 (int), value 5, and it comes back as {"lv":5}.
		NetController.doLogin(SLOT, "player", "secret", "zone", "[\"lv\",1,5]");
		// Type 3 is a string and type 6 an array, so the params arrive as
		// {"item":"sword","ids":[4,5,6]}.
		NetController.doSend(SLOT, "buy", "[\"item\",3,\"sword\", \"ids\",6,[4,5,6]]");
		assertTrue(NetController.isConnected(SLOT));
		NetController.doDisconnect(SLOT);
		// Callbacks reach the game only when the main looper runs, so all four lines appear after
		// this idle.
		idle();

		assertEquals(Arrays.asList(
				"sfs 3 connection {\"type\":\"connection\",\"success\":true}",
				"sfs 3 login {\"type\":\"login\",\"cmd\":\"login\",\"params\":{\"lv\":5}}",
				"sfs 3 extensionResponse {\"type\":\"extension\",\"cmd\":\"buy\",\"params\":{\"item\":\"sword\",\"ids\":[4,5,6]}}",
				"sfs 3 connectionLost {\"type\":\"connection_lost\",\"reason\":\"manual\"}"), calls);
		assertFalse(NetController.isConnected(SLOT));
	}

	@Test
	public void aSlotNeverConnectedOrDestroyedDoesNothing() {
		// Before any connect, login, send and disconnect on the slot record nothing.
		NetController.doLogin(SLOT, "player", "secret", "zone", null);
		NetController.doSend(SLOT, "buy", null);
		NetController.doDisconnect(SLOT);
		assertFalse(NetController.isConnected(SLOT));

		connect();
		// Destroying a connected slot records one manual connectionLost, and the send after it
		// records nothing.
		NetController.destroyInstance(SLOT);
		NetController.doSend(SLOT, "buy", null);
		idle();
		assertEquals(Collections.singletonList(
				"sfs 3 connectionLost {\"type\":\"connection_lost\",\"reason\":\"manual\"}"), calls);
		assertFalse(NetController.isConnected(SLOT));
	}

	@Test
	public void getSFSObjectReadsTheTripleFormat() {
		// Each entry is key, type, value: 1 int, 2 long, 3 string, 4 bool, 5 object, 6 array. A
		// type 5 value may be a plain JSON object, like o, or a nested triple list, like t.
		ISFSObject obj = NetController.getSFSObject("[\"i\",1,7, \"l\",2,12345678901, \"s\",3,\"x\", \"b\",4,true,"
				+ " \"o\",5,{\"d\":1.5,\"n\":null}, \"t\",5,[\"k\",1,2], \"a\",6,[1,\"z\",3], \"m\",6,[\"p\",[true]]]");

		// Keys keep their input order.
		assertEquals(Arrays.asList("i", "l", "s", "b", "o", "t", "a", "m"), Arrays.asList(obj.getKeys().toArray()));
		assertEquals(7, obj.get("i").getObject());
		assertEquals(12345678901L, obj.get("l").getObject());
		assertEquals("x", obj.get("s").getObject());
		assertEquals(true, obj.get("b").getObject());
		// A plain JSON object keeps its typed values and leaves out nulls.
		ISFSObject plain = (ISFSObject) obj.get("o").getObject();
		assertEquals(SFSDataType.DOUBLE, plain.get("d").getTypeId());
		assertFalse(plain.getKeys().contains("n"));
		assertEquals(2, ((ISFSObject) obj.get("t").getObject()).get("k").getObject());
		// An array led by an int is an int array, later non-numbers become 0.
		assertEquals(SFSDataType.INT_ARRAY, obj.get("a").getTypeId());
		assertEquals(Arrays.asList(1, 0, 3), obj.get("a").getObject());
		// An array led by a non-number, like ["p",[true]], stays a general SFS array.
		assertEquals(SFSDataType.SFS_ARRAY, obj.get("m").getTypeId());
		// Converting back gives plain JSON without type codes, and n stays absent.
		assertEquals("{\"i\":7,\"l\":12345678901,\"s\":\"x\",\"b\":true,\"o\":{\"d\":1.5},\"t\":{\"k\":2},\"a\":[1,0,3],\"m\":[\"p\",[true]]}",
				NetController.getJsonFromSFS(obj));

		// Unparsable or null input gives an empty object rather than an exception.
		assertTrue(NetController.getSFSObject("{not json").getKeys().isEmpty());
		assertTrue(NetController.getSFSObject(null).getKeys().isEmpty());
	}

	@Test
	public void getJsonFromSFSConvertsNestedObjectsAndArrays() {
		// Nested objects, arrays and int arrays all flatten into plain JSON. Byte and long values
		// come out as plain numbers.
		SFSObject inner = SFSObject.newInstance();
		inner.putByte("y", (byte) 2);
		inner.putLong("z", 3L);
		SFSArray list = new SFSArray();
		list.addDouble(0.5);
		list.addSFSObject(inner);
		SFSArray nested = new SFSArray();
		nested.addBool(false);
		list.addSFSArray(nested);
		list.addIntArray(Arrays.asList(1, 2));
		SFSObject obj = SFSObject.newInstance();
		obj.putUtfString("name", "koz");
		obj.putSFSObject("inner", inner);
		obj.putSFSArray("list", list);
		obj.putIntArray("ints", Arrays.asList(4, 5));

		assertEquals("{\"name\":\"koz\",\"inner\":{\"y\":2,\"z\":3},\"list\":[0.5,{\"y\":2,\"z\":3},[false],[1,2]],\"ints\":[4,5]}",
				NetController.getJsonFromSFS(obj));
	}

	@Test
	public void loginErrorKeepsTheConnectionOnlyForCodes4To6() throws Exception {
		connect();
		// Error 5 lies within 4 to 6, so the connection stays.
		controller().dispatch(event("loginError", "errorMessage", "5"));
		assertTrue(NetController.isConnected(SLOT));
		// Error 9 lies outside that range, so the slot disconnects. Its manual connectionLost is
		// recorded before this loginError line.
		controller().dispatch(event("loginError", "errorMessage", "9"));
		assertFalse(NetController.isConnected(SLOT));
		idle();

		assertEquals(Arrays.asList(
				"sfs 3 loginError {\"type\":\"login_error\",\"cmd\":\"login\",\"params\":{\"errorMessage\":\"5\"}}",
				"sfs 3 connectionLost {\"type\":\"connection_lost\",\"reason\":\"manual\"}",
				"sfs 3 loginError {\"type\":\"login_error\",\"cmd\":\"login\",\"params\":{\"errorMessage\":\"9\"}}"), calls);
	}

	@Test
	public void loginWithoutDataIsALoginError() throws Exception {
		connect();
		// A login event with no data is recorded under the event name login_error, unlike the
		// loginError events above, with errorMessage loginFail.
		controller().dispatch(event("login", null, null));
		idle();

		assertEquals(Collections.singletonList(
				"sfs 3 login_error {\"type\":\"login_error\",\"cmd\":\"login\",\"params\":{\"errorMessage\":\"loginFail\"}}"), calls);
	}

	@Test
	public void onlyAManualConnectionLostReleasesTheClient() throws Exception {
		connect();
		// A reason other than manual, here idle, leaves the slot reported as connected.
		controller().dispatch(event("connectionLost", "reason", "idle"));
		assertTrue(NetController.isConnected(SLOT));
		controller().dispatch(event("connectionLost", "reason", "manual"));
		assertFalse(NetController.isConnected(SLOT));
	}
}
