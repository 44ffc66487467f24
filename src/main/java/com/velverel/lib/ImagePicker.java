package com.velverel.lib;

import android.app.Activity;
import android.content.Intent;

import com.velverel.plugin.PluginUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the game pick an image from the gallery. The picked image is copied into the app's files
 * folder and its path is reported to the game under the callback id it gave.
 */
public class ImagePicker {

	/**
	 * Results are matched on this code, so no other request from the same activity may use it.
	 */
	public static final int REQUEST_CODE = 7301;
	private static final String COPY_NAME = "picked_image";

	private static ImagePicker sInstance = new ImagePicker();

	private Activity mActivity;
	/**
	 * Only one pick at a time is tracked; a second pickImage before the result replaces the id,
	 * and the first is never answered.
	 */
	private int mCallbackId = -1;

	public static ImagePicker getInstance() {
		return sInstance;
	}

	public void init(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Called by the game.
	 */
	public static void pickImage(int callbackId) {
		sInstance.mCallbackId = callbackId;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		// init must have run first, or mActivity is null and this throws.
		sInstance.mActivity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		// Status 2 for a cancel or an empty result, 4 for a failed copy with the error text, and 0
		// with the copy's path.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			PluginUtils.onPluginResultAsync(mCallbackId, 2, null);
			return;
		}
		// A fixed name, so each pick overwrites the previous copy.
		File copy = new File(mActivity.getFilesDir(), COPY_NAME);
		// A null stream from the resolver throws on read, is caught below and reported as status
		// 4.
		try (InputStream in = mActivity.getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(copy)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException | RuntimeException e) {
			// A copy that fails midway can leave a partial file behind under COPY_NAME.
			PluginUtils.onPluginResultAsync(mCallbackId, 4, e.toString());
			return;
		}
		PluginUtils.onPluginResultAsync(mCallbackId, 0, copy.getAbsolutePath());
	}
}
