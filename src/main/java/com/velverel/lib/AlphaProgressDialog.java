package com.velverel.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * A loading spinner: an indeterminate progress dialog on a translucent background.
 */
public class AlphaProgressDialog extends ProgressDialog {

	public AlphaProgressDialog(Activity activity) {
		super(activity);
		setIndeterminate(true);
		// With a transparent window background, only the spinner shows over the game.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
