/*
 * Builds and shows a non-cancelable alert on the UI thread from the constructor. It has a positive
 * button and, only when its label is non-empty, a negative one. Each click posts that button's id
 * to the GL thread, where VelverelActivity.alertCallback receives it.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's alert: one or two buttons, each reporting its own id to the game when clicked.
 */
public class CSAlertView {

	public CSAlertView(final Activity activity, final String title, final String content,
			final int button1, final String button1Str, final int button2, final String button2Str) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(title);
				builder.setMessage(content);
				builder.setCancelable(false);
				builder.setPositiveButton(button1Str, reporter(activity, button1));
				// A null or empty second label gives a one-button alert, and button2 is then never
				// reported.
				if (button2Str != null && !button2Str.isEmpty()) {
					builder.setNegativeButton(button2Str, reporter(activity, button2));
				}
				builder.show();
			}
		});
	}

	/**
	 * The activity must be a Cocos2dxActivity, because the click casts it to post on the GL
	 * thread.
	 */
	private static DialogInterface.OnClickListener reporter(final Activity activity, final int buttonId) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Cocos2dxActivity) activity).runOnGLThread(new Runnable() {
					@Override
					public void run() {
						VelverelActivity.alertCallback(buttonId);
					}
				});
			}
		};
	}
}
