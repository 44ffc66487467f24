/*
 * Drives the static entry points the game calls on the activity and the edit box under
 * Robolectric, then checks the dialogs, started intents, alarms, notifications, window flags and
 * clipboard they leave, along with the strings recorded in calls. Many calls post work to the main
 * looper, so most checks follow an idle() that runs that queued work first. The order of entries
 * in calls is the order in which those callbacks ran, which is why several tests compare whole
 * lists.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.dallelix.victory.R;
import com.velverel.GameSide;

import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.lib.ResizeLayout;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class VelverelActivityTest extends GameSide {

	/**
	 * Runs the queued main-thread work first, so an alert that a call posted to the looper is
	 * already showing when the newest one is read.
	 */
	private static AlertDialog latestAlert() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The first alert is closed with its negative button, and the second, given an empty negative
	 * label, shows no negative button at all; each button reports the id passed beside its label,
	 * so the expected order is 12 then 11.
	 */
	@Test
	public void showAlertReportsTheClickedButtonsId() {
		VelverelActivity.showAlert("Title", "Content", 11, "Yes", 12, "No");
		AlertDialog alert = latestAlert();
		// Not cancelable, so Back or a touch outside does not close it and the game hears back
		// only through a button.
		assertFalse(shadowOf(alert).isCancelable());
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		VelverelActivity.showAlert("Title", "Content", 11, "Yes", 12, "");
		AlertDialog single = latestAlert();
		assertEquals(View.GONE, single.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		single.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drained so the second click's report is in calls before the list is compared.
		idle();

		assertEquals(Arrays.asList("alert 12", "alert 11"), calls);
	}

	/**
	 * Button clicks here report Android's button constant, BUTTON_NEUTRAL (-3), while a list item
	 * reports its index, so the expected list is "alert -3" followed by "alert 1".
	 */
	@Test
	public void showAlertJsonShowsAMessageOrAListWithUpToThreeButtons() {
		VelverelActivity.showAlertJson("{\"title\":\"T\",\"msg\":\"M\",\"buttons\":[\"A\",\"B\",\"C\",\"D\"]}");
		AlertDialog message = latestAlert();
		assertEquals("M", shadowOf(message).getMessage().toString());
		message.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		VelverelActivity.showAlertJson("{\"title\":\"T\",\"list\":[\"x\",\"y\"],\"buttons\":[\"OK\"]}");
		AlertDialog list = latestAlert();
		// With a single button label, the negative slot stays hidden.
		assertEquals(View.GONE, list.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		shadowOf(list).clickOnItem(1);

		// With no buttons array, no new alert appears: the newest alert is still the list dialog.
		VelverelActivity.showAlertJson("{\"title\":\"T\",\"msg\":\"M\"}");
		assertSame(list, latestAlert());
		idle();
		assertEquals(Arrays.asList("alert " + DialogInterface.BUTTON_NEUTRAL, "alert 1"), calls);
	}

	/**
	 * The web client lets ordinary links load in place (false), but for the close URL, even with a
	 * query string added, it takes over loading (true) and dismisses the dialog.
	 */
	@Test
	public void showWebViewLoadsTheUrlAndClosesAtTheCloseUrl() {
		VelverelActivity.showWebView("Help", "https://game.test/help", "https://game.test/close");
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The web view is the first child of the dialog's content frame.
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://game.test/help", shadowOf(web).getLastLoadedUrl());

		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://game.test/page2"));
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://game.test/close?ok=1"));
		assertFalse(dialog.isShowing());
	}

	/**
	 * Registers a fake viewer that resolves a VIEW intent for exactly this URI, so openURL finds a
	 * handler for it and for no other URI.
	 */
	private void appOpens(String uri) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "app.opens";
		info.activityInfo.name = "Viewer";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	@Test
	public void openURLStartsAViewerOrCopiesTheLink() {
		appOpens("https://game.test/news");
		VelverelActivity.openURL("https://game.test/news");
		assertEquals("https://game.test/news", shadowOf(activity).getNextStartedActivity().getDataString());

		appOpens("fb://page/123");
		VelverelActivity.openURL("https://www.facebook.com/profile.php?id=123");
		assertEquals("fb://page/123", shadowOf(activity).getNextStartedActivity().getDataString());

		VelverelActivity.openURL("https://nothing.test/opens");
		AlertDialog alert = latestAlert();
		assertTrue(alert.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("https://nothing.test/opens", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/**
	 * The SENDTO mail intent travels inside a chooser as EXTRA_INTENT, the chooser is titled with
	 * the selectEmail string, and the address becomes a mailto: URI.
	 */
	@Test
	public void sendEmailOffersAChooserAroundAMailtoIntent() {
		VelverelActivity.sendEmail("help@game.test", "Subject", "Body");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);

		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.selectEmail), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:help@game.test", mail.getDataString());
		assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/**
	 * The queue lives in the local_notification.xml preferences: key n holds the count and n0, n1,
	 * ... hold tab-separated entries ordered with the longest delay first, so only the soonest
	 * entry needs an alarm.
	 */
	@Test
	public void notificationsAreQueuedShownInTurnAndCleared() {
		// Cleared first so the count and alarms below start from zero.
		VelverelActivity.clearLocalNotification();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences queue = activity.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);

		VelverelActivity.postNotification(100, "first");
		// A JSON payload sets title, subject and content separately, while a plain string is
		// stored as the content field.
		VelverelActivity.postNotification(50, "{\"title\":\"T\",\"subject\":\"S\",\"content\":\"soon\"}");
		VelverelActivity.postNotification(200, "last");

		// Three entries: n0 is last (delay 200) and n2 is soon (delay 50).
		assertEquals(3, queue.getInt("n", 0));
		assertTrue(queue.getString("n0", "").contains("\tlast\t"));
		assertTrue(queue.getString("n2", "").contains("\tsoon\t"));
		// Only one alarm is armed, and it carries the soonest entry.
		assertEquals(1, alarms.getScheduledAlarms().size());
		Intent armed = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("soon", armed.getStringExtra("content"));

		// Firing the receiver by hand shows notification 1 with the JSON's title, text and
		// subtext, removes that entry, leaving a count of 2, and arms the next entry, "first",
		// with num 2.
		new LocalNotificationReceiver().onReceive(activity, armed);
		Notification shown = shadowOf(notifications).getNotification(1);
		assertEquals("T", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("soon", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("S", shown.extras.getString(Notification.EXTRA_SUB_TEXT));
		assertEquals(2, queue.getInt("n", 0));
		Intent next = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("first", next.getStringExtra("content"));
		assertEquals(2, next.getIntExtra("num", 0));

		// Clearing cancels the alarm, removes shown notifications and deletes both the count and
		// the entries.
		VelverelActivity.clearLocalNotification();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertFalse(queue.contains("n") || queue.contains("n0"));
	}

	@Test
	public void keepAwakenShakeTimeAndNetworkState() {
		// Each flag check follows idle() so that work posted to the main thread has run.
		VelverelActivity.keepAwaken(true);
		idle();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		VelverelActivity.keepAwaken(false);
		idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		VelverelActivity.shakeTime(300);
		idle();
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// checkNetworkState is read directly, without idle(), and maps no active network to 0,
		// mobile to 1 and Wi-Fi to 2.
		ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(conn).setActiveNetworkInfo(null);
		assertEquals(0, VelverelActivity.checkNetworkState());
		shadowOf(conn).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
		assertEquals(1, VelverelActivity.checkNetworkState());
		shadowOf(conn).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
		assertEquals(2, VelverelActivity.checkNetworkState());
	}

	/**
	 * Builds a connected, available NetworkInfo of the given type with subtype 0.
	 */
	private static NetworkInfo network(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
	}

	@Test
	public void nativeEditboxReportsEditsTrimsAndRestoresOnCancel() {
		// The ResizeLayout is the first child of the content frame, and the edit bar is appended
		// to it, so the child count taken before creation indexes the new bar.
		ResizeLayout frame = (ResizeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		int before = frame.getChildCount();
		NativeEditbox.createEditbox(0, "name", "OK", "Back", 6, 5, 1, 10, 300);
		idle();
		View bar = frame.getChildAt(before);
		EditText edit = (EditText) bar.findViewById(R.id.editbox);
		// The new field takes focus at once, which is also when editBegin is recorded.
		assertTrue(edit.hasFocus());
		// Text set by the game is reported as a change too, and cancel later restores this text.
		NativeEditbox.setText(0, "start");
		idle();

		edit.setText("hello");
		idle();
		// Over-long input is cut back: four CJK characters keep three, and nine letters followed
		// by an emoji keep only the nine letters, so the surrogate pair is dropped whole.
		edit.setText("你好世界");
		idle();
		assertEquals("你好世", edit.getText().toString());
		edit.setText("abcdefghi\uD83D\uDE00");
		idle();
		assertEquals("abcdefghi", edit.getText().toString());
		((Button) bar.findViewById(R.id.cancel)).performClick();
		idle();
		assertEquals("start", edit.getText().toString());
		// Every change, including each trimmed value and the restore, reports editChanged with box
		// id 0; only the first six entries are compared.
		assertEquals(Arrays.asList("editBegin 0", "editChanged 0 start", "editChanged 0 hello",
				"editChanged 0 你好世", "editChanged 0 abcdefghi", "editChanged 0 start"), calls.subList(0, 6));

		// After creating box 1, the frame holds exactly one child more than before box 0, and
		// destroying box 1 returns it to the starting count.
		NativeEditbox.createEditbox(1, "", "OK", "Back", 6, 5, 1, 10, 300);
		idle();
		assertEquals(before + 1, frame.getChildCount());
		NativeEditbox.destroyEditbox(1);
		idle();
		assertEquals(before, frame.getChildCount());
	}
}
