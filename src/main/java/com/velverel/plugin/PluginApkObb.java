/*
 * Answers every game command by checking that each expansion file from getXapks exists at its
 * expected size. If all are there, the request ends at once with status 0 and the main file's
 * path. Otherwise it opens GpObbDialog on the UI thread, starts the download and hands the dialog
 * three callbacks: continue reports the path, the damaged-file message leads to quit, and quit
 * reports status 4 and finishes the activity. All three report to curRequestCode, which each
 * command sets.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.GpObbDialog;
import com.dallelix.victory.BuildConfig;
import com.dallelix.victory.R;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;

import org.json.JSONObject;

/**
 * Tells the game whether its expansion file is ready, and when it is not, opens GpObbDialog to
 * download it.
 */
public class PluginApkObb implements InterfacePlugin
{
	/**
	 * Set by the constructor, so getInstance returns the most recently built plugin, or null
	 * before any exists.
	 */
	private static PluginApkObb sInstance = null;
	private static final String TAG_APK_OBB = "PluginApkObb";

	/**
	 * One expansion file: whether it is the main file, the version code used in its name, and the
	 * byte size checked on disk.
	 */
	public static class XAPKFile
	{
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize)
		{
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	/**
	 * Read once, when the plugin object is created.
	 */
	private Activity mContext = PluginUtils.getInstance().getMainActivity();
	private int curRequestCode = -1;

	private Runnable continueGame = new Runnable() {
		@Override
		public void run() {
			PluginUtils.onPluginResultAsync(curRequestCode, 0, getMainFilePath());
		}
	};

	private Runnable quitGame = new Runnable() {
		@Override
		public void run() {
			// Status 4 goes to the game before the activity finishes.
			PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
			mContext.finish();
		}
	};

	/**
	 * A non-cancelable message whose OK button runs quitGame. GpObbDialog receives it as its
	 * second callback.
	 */
	private Runnable showDialog = new Runnable() {
		@Override
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(R.string.obb_file_damaged);
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					quitGame.run();
				}
			});
			builder.show();
		}
	};

	public PluginApkObb()
	{
		sInstance = this;
	}

	public static PluginApkObb getInstance()
	{
		return sInstance;
	}

	/**
	 * The game's one main expansion file, at this build's version code.
	 */
	public static XAPKFile[] getXapks()
	{
		Activity activity = PluginUtils.getInstance().getMainActivity();
		// The size comes from the obb_main_size integer resource and the version from
		// BuildConfig.VERSION_CODE.
		return new XAPKFile[] {
				new XAPKFile(true, BuildConfig.VERSION_CODE, activity.getResources().getInteger(R.integer.obb_main_size))
		};
	}

	public boolean fileIsOk()
	{
		for (XAPKFile xf : getXapks())
		{
			String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
			// The false flag tells doesFileExist not to delete a file whose size does not match.
			if (!Helpers.doesFileExist(mContext, fileName, xf.mFileSize, false))
			{
				return false;
			}
		}
		return true;
	}

	private String getMainFilePath()
	{
		// The file sits in the app's OBB folder, named from the first entry's version.
		String fileName = Helpers.getExpansionAPKFileName(mContext, true, getXapks()[0].mFileVersion);
		return new File(mContext.getObbDir(), fileName).getAbsolutePath();
	}

	/**
	 * It takes no numbered command of its own: any command asks whether the expansion file is
	 * ready.
	 */
	@Override
	public int getPluginFunc()
	{
		// 0 sets no command bits under the one-bit-per-command rule.
		return 0;
	}

	@Override
	public void setDebugMode(boolean debugMode)
	{
	}

	@Override
	public String getPluginInfo()
	{
		return TAG_APK_OBB;
	}

	@Override
	public void changeConfigs(JSONObject configs)
	{
	}

	@Override
	public void sendCommand(int nID, int cmd, JSONObject jsonObj)
	{
		// Kept so the callbacks, which may run much later, report to this request.
		curRequestCode = nID;
		// The check runs on the caller's thread. Only the dialog moves to the UI thread.
		if (fileIsOk())
		{
			continueGame.run();
			return;
		}
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GpObbDialog dialog = new GpObbDialog(mContext, continueGame, showDialog, quitGame);
				dialog.show();
				// The dialog is shown first, and then its download starts.
				dialog.realStartDownload();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle pdata)
	{
	}
}
