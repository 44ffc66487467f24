/*
 * Runs the expansion-file plugin against a main file in the app's OBB folder and a downloader
 * service built by Robolectric. The tests cover a complete file, a short file that starts a
 * download, the check after a completed download, the progress display and the alarm restart.
 * Before each test the main file is deleted, and the dialog's bind request is wired to the built
 * service's binder so the dialog talks to it in-process. Results reach calls as "plugin id code
 * data": code 0 carries the file path and code 4 has null data.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velverel.GameSide;
import com.velverel.gpobb.GpAlarmReceiver;
import com.velverel.gpobb.GpDownloaderService;
import com.velverel.lib.GpObbDialog;
import com.dallelix.victory.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PluginApkObbTest extends GameSide {

	private File mainFile;
	private GpDownloaderService service;

	@Before
	public void bindTheDownloader() {
		// Deleted both before and after each test, so no test sees a file another test wrote.
		mainFile = new File(activity.getObbDir(), "main.2.com.dallelix.victory.obb");
		mainFile.delete();
		// What the system does when the dialog binds: hand it the service's binder.
		service = Robolectric.buildService(GpDownloaderService.class).create().get();
		Intent bind = new Intent(activity, GpDownloaderService.class);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(activity, GpDownloaderService.class), service.onBind(bind));
	}

	@After
	public void deleteTheMainFile() {
		mainFile.delete();
	}

	/**
	 * Writes that many zero bytes; callers pass either the expected size from obb_main_size or a
	 * short length.
	 */
	private void writeMainFile(int size) throws Exception {
		Files.write(mainFile.toPath(), new byte[size]);
	}

	/**
	 * Loads the plugin, sends command 0 under the given request id and runs the posted work; the
	 * newest dialog is then cast to GpObbDialog.
	 */
	private GpObbDialog askForTheFile(int id) {
		PluginUtils.loadPlugin("com/velverel/plugin/PluginApkObb").sendCommand(id, 0, null);
		idle();
		return (GpObbDialog) ShadowDialog.getLatestDialog();
	}

	/** The intent that started the downloader (binding the dialog counts as a start here too). */
	private Intent startedDownloader() {
		// A downloader start request is recognised by its pending-intent extra, and the intent
		// must also target GpDownloaderService.
		for (Intent intent : shadowOf(activity.getApplication()).getAllStartedServices()) {
			if (intent.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT)) {
				assertEquals(GpDownloaderService.class.getName(), intent.getComponent().getClassName());
				return intent;
			}
		}
		throw new AssertionError("the downloader was not started");
	}

	/**
	 * Reads the dialog's private mState by reflection to see the last downloader state it
	 * received.
	 */
	private static int state(GpObbDialog dialog) throws Exception {
		Field field = GpObbDialog.class.getDeclaredField("mState");
		field.setAccessible(true);
		return field.getInt(dialog);
	}

	/**
	 * A file of the full expected size is reported at once with code 0 and its absolute path, with
	 * no other entry in calls.
	 */
	@Test
	public void aCompleteMainFileIsReadyAtOnce() throws Exception {
		writeMainFile(activity.getResources().getInteger(R.integer.obb_main_size));
		askForTheFile(51);
		assertEquals(Collections.singletonList("plugin 51 0 " + mainFile.getAbsolutePath()), calls);
	}

	@Test
	public void aShortFileOpensTheDownloadWhichTheLicenceRefuses() throws Exception {
		// Ten bytes is short of the expected size, so the dialog opens and a downloader start is
		// sent while the state is still STATE_IDLE.
		writeMainFile(10);
		GpObbDialog dialog = askForTheFile(52);
		assertTrue(dialog.isShowing());
		Intent started = startedDownloader();
		assertEquals(IDownloaderClient.STATE_IDLE, state(dialog));

		// Running that start command under Robolectric ends in STATE_FAILED_UNLICENSED, which
		// reaches the dialog as a state change.
		service.onStartCommand(started, 0, 1);
		idle();
		assertEquals(IDownloaderClient.STATE_FAILED_UNLICENSED, state(dialog));
		// The refused download closes the dialog, and the alert's button leaves the game.
		assertFalse(dialog.isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Collections.singletonList("plugin 52 4 null"), calls);
	}

	@Test
	public void aCompletedDownloadIsCheckedBeforeTheGameGoesOn() throws Exception {
		GpObbDialog dialog = askForTheFile(53);
		writeMainFile(activity.getResources().getInteger(R.integer.obb_main_size));
		dialog.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		idleUntil(() -> !calls.isEmpty());
		assertEquals(Collections.singletonList("plugin 53 0 " + mainFile.getAbsolutePath()), calls);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aDamagedDownloadAlertsAndQuits() throws Exception {
		GpObbDialog dialog = askForTheFile(54);
		dialog.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.obb_file_damaged), shadowOf(alert).getMessage().toString());

		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Collections.singletonList("plugin 54 4 null"), calls);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void progressSetsTheBarAndTheFraction() {
		GpObbDialog dialog = askForTheFile(55);
		// With a total of 3 MiB and 1 MiB done, the bar counts in 256-byte units, giving 3<<12
		// (12288) and 1<<12 (4096), and the text shows MB with two decimals.
		dialog.onDownloadProgress(new DownloadProgressInfo(3L << 20, 1L << 20));
		ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.progressBar);
		assertEquals(3 << 12, bar.getMax());
		assertEquals(1 << 12, bar.getProgress());
		assertEquals("1.00MB / 3.00MB", ((TextView) dialog.findViewById(R.id.progressAsFraction)).getText().toString());
	}

	@Test
	public void theAlarmRestartsTheDownload() {
		// The receiver alone, given an empty intent, sends a downloader start request.
		new GpAlarmReceiver().onReceive(activity, new Intent());
		startedDownloader();
	}
}
