/*
 * Hosts the Cocos2d-x game view and bridges it to Android services through static helpers that act
 * on the single instance kept in `me`. onCreate builds a shared static JSON object of device
 * details, and a background thread later adds the advertising id to it under the class lock that
 * the synchronized getters and setters also use. Lifecycle events, saved state and activity
 * results are forwarded to PluginUtils. Local notifications are kept as a time-ordered list in
 * SharedPreferences with an alarm for the earliest one, and dialog button clicks are relayed to
 * native code on the GL thread through onClick.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VelverelActivity extends Cocos2dxActivity implements android.content.DialogInterface.OnClickListener{
	/**
	 * Holds the first created instance only, and is cleared in onDestroy; most static helpers do
	 * nothing while it is null.
	 */
	private static VelverelActivity me = null;
	private static int notifyNum = 0;
	private static int deleteNum = 0;
    private static String mDeviceId = null;

	//设备信息
	private static JSONObject mDeviceInfo = new JSONObject();
	private static final String[] NORMAL_PHONE = { "com.android.email", "com.android.email.activity.MessageCompose" };
	private static final String[] MIUI_PHONE = { "com.android.email", "com.kingsoft.mail.compose.ComposeActivity" };
	@SuppressLint("InlinedApi")
	private static final String[] SAMSUNG_PHONE = { "com.samsung.android.email.provider","com.samsung.android.email.composer.activity.MessageCompose" };

	/**
	 * Splash overlay added in onCreate; it stays in the view tree and is only hidden by
	 * hideSplash.
	 */
	private static ImageView sSplashBgImageView = null;


    /**
     * Assigns `me` before showSplash, which reads it, and stores deviceId before the other fields
     * so that key exists even if a later put fails.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
		// A second instance created while the first is alive does not replace it, so static
		// helpers keep targeting the first.
		if (me == null) {
			me = this;
		}
		showSplash();

		final String country = Locale.getDefault().getCountry();
		String deviceId = StaticUtil.getDeviceId(this);

		getDeviceInfoMethod(deviceId,country);


		PackageManager pm=this.getApplicationContext().getPackageManager();	//获得PackageManager对象
	    ApplicationInfo ai=this.getApplicationInfo();
	    Log.d("VelverelActivity", "onCreate");
	    try {
			mDeviceInfo.put("platform", "android");
			mDeviceInfo.put("country", country);
			mDeviceInfo.put("language", Locale.getDefault().getLanguage() + "_" + country);
			mDeviceInfo.put("model", Build.MODEL);
			mDeviceInfo.put("version", Build.VERSION.SDK_INT);
			mDeviceInfo.put("name", pm.getApplicationLabel(ai).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs asynchronously, so "adId" can be missing from getDeviceInfo results read soon after
		// start-up.
		getAdId();
		// Same lock as the static synchronized getDeviceInfo and setDeviceInfo, because the ad-id
		// thread writes the object concurrently.
		synchronized (VelverelActivity.class) {
			Log.e("mDeviceInfo", mDeviceInfo.toString());
		}

		// Plugins are created after the device info is filled, so they can read it during their
		// own setup.
		PluginUtils.getInstance().onCreate(this, Cocos2dxGLSurfaceView.getInstance(), savedInstanceState);

		//init image picker
		ImagePicker.getInstance().init(this);
    }
	
    private void getAdId() {

		final Thread thread = new Thread(new Runnable() {
			public void run () {
				try {
					// Blocking lookup, which is why it runs off the UI thread; any failure is only
					// printed and "adId" stays unset.
					AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(me);
					String adId = adInfo.getId();
					adInfo.isLimitAdTrackingEnabled();
					synchronized (VelverelActivity.class) {
						mDeviceInfo.put("adId", adId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();

    }
    
	/**
	 * Falls back to a generated UUID when StaticUtil returns null, so "deviceId" is never stored
	 * as null here.
	 */
	private void getDeviceInfoMethod(String deviceId,String country){
		if (deviceId == null) {
			deviceId = StaticUtil.getUUID(this);
		}
		mDeviceId = deviceId;

		Log.e("VelverelActivity", "onCreate");
		try {
			mDeviceInfo.put("deviceId", mDeviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.e("mDeviceInfo", mDeviceInfo.toString());
	}
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static String getDeviceId_2() {
		return mDeviceId;
	}

	
	/**
	 * Static synchronized locks VelverelActivity.class, the same monitor the ad-id thread takes.
	 */
	public static synchronized String getDeviceInfo() {
		Log.e("VelverelActivity", "getDeviceInfo");
		return mDeviceInfo.toString();
	}

	//set a device info entry from java
	public static synchronized void setDeviceInfo(String name, String value) {
		try {
			// Replaces any existing key, including fields set in onCreate such as "model" or
			// "country".
			mDeviceInfo.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.e("setDeviceInfo", mDeviceInfo.toString());
	}
	
    /**
     * Clearing `me` first makes the guarded static helpers no-ops once destruction starts.
     */
    protected void onDestroy(){
    	me = null;
		super.onDestroy();
		//plugin lifecycle callback
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Destroy, null);
    }
    
    /**
     * Each lifecycle override calls super first and then passes the matching event to the plugins.
     */
    protected void onResume(){
    	super.onResume();
    	//plugin lifecycle callback
    	PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Resume, null);
    }
    
    protected void onPause(){
    	super.onPause();
    	//plugin lifecycle callback
    	PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Pause, null);
    }
    
    protected void onStop(){
    	super.onStop();
		//plugin lifecycle callback
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Stop, null);
    }
    
    protected void onStart(){
    	super.onStart();
		//plugin lifecycle callback
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Start, null);
    }
	
    protected void onNewIntent (Intent intent){
    	super.onNewIntent(intent);
    }


    /**
     * Plugins receive the outState bundle so they can add their own saved data.
     */
    protected void onSaveInstanceState(Bundle outState){

        super.onSaveInstanceState(outState);
        //plugin lifecycle callback
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Save, outState);
	}

	/**
	 * Supplies the GL view subclass used by the base activity instead of the default surface view.
	 */
	public Cocos2dxGLSurfaceView onCreateView() {

		return new LuaGLSurfaceView(this);
	}

	/**
	 * Plugins get the result first and super sees it only when no plugin consumed it; ImagePicker
	 * receives every result regardless.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(!PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data)){
			super.onActivityResult(requestCode, resultCode, data);
		}
		ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
	}


    /**
     * Adds a full-screen, centred logo over the existing content; it must run after `me` is set.
     */
    @SuppressWarnings("deprecation")
	private static void showSplash() {
    	sSplashBgImageView = new ImageView(me);
    	sSplashBgImageView.setImageResource(R.drawable.logo);
    	sSplashBgImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	me.addContentView(sSplashBgImageView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 
    																		 WindowManager.LayoutParams.MATCH_PARENT));
    }
    
    public static void hideSplash() {
    	me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	// The null check covers a call made before showSplash has created the view.
		    	if (sSplashBgImageView != null) {
		    		sSplashBgImageView.setVisibility(View.GONE);
		    	}
			}
    	});
    }
    
    public static void openURL(final String url) {
    	if (me != null && !url.equals("notification")) {
			final PackageManager pm = me.getPackageManager();
			Intent i = new Intent("android.intent.action.VIEW");
			
			if (url.contains("https://www.facebook.com/profile.php?id=")) {
				String pageUri = "fb://page/" + Uri.parse(url).getQueryParameter("id");
				i.setData(Uri.parse(pageUri));
				List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
				if (resolveInfoList.size() == 0) {
					i.setData(Uri.parse(url));
				}
			}else {
				i.setData(Uri.parse(url));
			}
			// With no handler, the URL is copied to the clipboard and a non-cancellable dialog is
			// shown; its Ok button reaches onClick as BUTTON_POSITIVE.
			final List<ResolveInfo> handlers = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			if (handlers != null && handlers.size() != 0) {
				me.startActivity(i);
			}else {
				final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(me);
				//pasteboard
				pasteBoardString(url);
				alertBuilder.setTitle("");
				alertBuilder.setMessage("This link was succesfully copied into your pasteboard!");
				alertBuilder.setPositiveButton("Ok", me);
				me.runOnUiThread(new Runnable() {
					public void run () {
						AlertDialog alert = alertBuilder.create();
						alert.setCancelable(false);
						alert.setCanceledOnTouchOutside(false);
						alert.show();
					}
				});
			}
			
    	}
    }
    
    /**
     * Clipboard access is posted to the UI thread; API 11 and up use the content ClipboardManager,
     * and older versions use the text one.
     */
    public static void pasteBoardString(final String content) {
		if (me != null) {
			me.runOnUiThread(new Runnable() {
	            @SuppressWarnings("deprecation")
				public void run() {
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	                    final ClipData cd = ClipData.newPlainText("label", content);
	                    final android.content.ClipboardManager clipboard = (android.content.ClipboardManager) me.getSystemService(Context.CLIPBOARD_SERVICE);
	                    clipboard.setPrimaryClip(cd);
	                } else {
	                    final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) me.getSystemService(Context.CLIPBOARD_SERVICE);
	                    clipboard.setText(content);
	                }
				}});
		}
    }
    
	/**
	 * The receiver is put into a mailto URI and a chooser titled by the selectEmail string lets
	 * the user pick the mail app.
	 */
	public static void sendEmail(final String receiver, final String title, final String content){
		if (me != null) {
			Intent mailIntent = new Intent(
					android.content.Intent.ACTION_SENDTO);
			mailIntent.setData(Uri.parse("mailto:" + receiver));
			mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
			mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
			me.startActivity(Intent.createChooser(mailIntent, me.getResources().getString(R.string.selectEmail)));
		}
	}
    
    public static String getDeviceBrand() {
    	Log.e("--获取手机厂商--:", Build.BRAND);
    	return Build.BRAND;
    }
  
    /**
     * `content` is plain text, or a JSON object starting with "{" whose "content" key gives the
     * text and optional "title", "subject", "sound" and "badge" keys. `delay` is in seconds, e.g.
     * 60 gives now plus 60000 ms.
     */
    public static void postNotification(int delay, String content) {
    	if (me != null) {
	    	SharedPreferences sp = me.getSharedPreferences("local_notification.xml", Activity.MODE_PRIVATE);
			int n = sp.getInt("n", 0);
	        String title = null;
	        String subject = null;
			String sound = null;
			String message = content;
			boolean badge = true;
	        // If parsing fails partway, fields read before the error are kept and the message
	        // stays the raw string.
	        if (content.startsWith("{")) {
				try {
					JSONObject data = new JSONObject(content);
					if (data.has("badge")){
						badge = data.getBoolean("badge");
					}
					if (data.has("title")) {
						title = data.getString("title");
					}
					if (data.has("subject")) {
						subject = data.getString("subject");
					}
					if (data.has("sound")) {
						sound = data.getString("sound");
					}
					message = data.getString("content");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
			long time = System.currentTimeMillis() + delay * 1000L;
			int i = 0;
			// Records "n0".."n{n-1}" are ordered latest first; `i` becomes the index of the first
			// record earlier than the new time. A missing or short record aborts without storing
			// anything.
			for(; i < n; ++i) {
				String t = sp.getString("n" + i, null);
				if (t == null || t.length() < 10) return;
				long tt = Long.parseLong(t.split("\t")[0]);
				if (tt < time) break;
			}
			Editor editor = sp.edit();
			// Shifts records down one slot from the end to `i`. Reads go to committed values, so
			// pending edits don't interfere. Example: times [300,200,100] with new 150 gives i=2
			// and [300,200,150,100].
			for (int j = n; j > i; --j) {
				editor.putString("n" + j, sp.getString("n" + (j-1), null));
			}
			// Tab-separated record of time, message, sound, title, subject and badge; optional
			// fields become empty strings.
			String finalContent = time + "\t"+ message + "\t" + ((sound == null) ? "" : sound) + "\t" + ((title == null) ? "":title) + "\t" + ((subject == null) ? "" : subject) + "\t" + (badge ? "true" :"false");
			editor.putString("n" + i, finalContent);
			editor.putInt("n", n + 1);
			editor.putString("localClass", me.getClass().getName());
			editor.commit();
			
			// Only a new earliest entry (i == n) reschedules the alarm; later entries leave the
			// current alarm in place.
			if (i == n) {
				AlarmManager am = (AlarmManager) me.getSystemService(Context.ALARM_SERVICE);
		    	Intent intent = new Intent(me, LocalNotificationReceiver.class);
		    	intent.setAction("lib.action.notify");
		    	intent.putExtra("content", message);
		    	intent.putExtra("when", time);
		    	intent.putExtra("class", me.getClass().getName());
				intent.putExtra("num", 1);
				if(sound != null)
					intent.putExtra("sound", sound);
				if(title != null)
					intent.putExtra("title", title);
				if (subject != null){
					intent.putExtra("subject", subject);
				}
				// Fixed request code and action make this the same PendingIntent as in
				// clearLocalNotification. FLAG_UPDATE_CURRENT refreshes its extras, and cancel
				// then set replaces any pending alarm.
				PendingIntent p = PendingIntent.getBroadcast(me, 177311, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    	am.cancel(p);    	
		    	am.set(AlarmManager.RTC_WAKEUP, time, p);
			}
    	}
    }

	/**
	 * Intent matching ignores extras, so this PendingIntent matches the one built in
	 * postNotification and cancels its alarm.
	 */
	public static void clearLocalNotification() {
		if (me != null) {
			AlarmManager am = (AlarmManager) me.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(me, LocalNotificationReceiver.class);
			intent.setAction("lib.action.notify");
			PendingIntent p = PendingIntent.getBroadcast(me, 177311, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(p);
			//清除通知栏上的通知
			NotificationManager mNotificationManager = (NotificationManager) me.getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes every notification this app is currently showing, not just local ones.
			mNotificationManager.cancelAll();
			//清除所有消息
			SharedPreferences sp = me.getSharedPreferences("local_notification.xml", Activity.MODE_PRIVATE);
			int n = sp.getInt("n", 0);
			Editor editor = sp.edit();
			// Removes each stored record and then the count, leaving the list empty for the next
			// postNotification.
			for (int j = 0; j < n; ++j) {
				editor.remove("n" + j);
			}
			editor.remove("n");
			editor.commit();
		}
	}

	public static void showLocalRate() {
	}
	
    /**
     * keep adds the flag that holds the screen on, and !keep clears it.
     */
    public static void keepAwaken(final boolean keep){
	    if (me != null) {
	    	// Window flag changes are posted to the UI thread so the helper can be called from any
	    	// thread.
	    	me.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (keep) {
						me.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} else {
						me.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
	        });
	    }
	}
    
    public static void shakeTime(final int millis) {
    	if (me != null) {
    		me.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Vibrator vibrator = (Vibrator) me.getSystemService(Context.VIBRATOR_SERVICE);
			    	// `millis` is widened to long for the vibrate duration.
			    	vibrator.vibrate(millis);
				}
	        });
    	}
    }
    
    /**
     * Returns 0 with no activity or no active network, 1 for mobile, 2 for Wi-Fi and 3 for any
     * other network type.
     */
    public static int checkNetworkState() {
    	if (me == null) return 0;
    	ConnectivityManager conn = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = conn.getActiveNetworkInfo();
    	if (networkInfo != null) {
    		int ntype = networkInfo.getType();
    		if (ntype == ConnectivityManager.TYPE_MOBILE) {
    			return 1;
    		}else if (ntype == ConnectivityManager.TYPE_WIFI) {
    			return 2;
    		}else{
    			return 3;
    		}
    	}else{
    		return 0;
    	}
    }

    public static void showAlert(String title, String content, int button1, String button1Str, int button2, String button2Str) {
    	if (me != null) {
    		// The view is constructed and not kept here; nothing happens while `me` is null.
    		new CSAlertView(me, title, content, button1, button1Str, button2, button2Str);
    	}
    }


    public static void showWebView(final String title, final String url, final String closeUrl){
		// Unlike most helpers this one does not check `me` before posting the web view dialog to
		// the UI thread.
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new CSWebView(me, title, url, closeUrl).show();
			}
		});
	}

	/**
	 * Expects "title", a "buttons" array with at least one entry, and either a "list" of items or
	 * a "msg". Example: {"title":"T","msg":"M","buttons":["Yes","No"]} gives positive and negative
	 * buttons. A missing required key throws, so no dialog appears.
	 */
	public static void showAlertJson(String json) {
		if (me != null) {
			try {
				final JSONObject jsonObj = new JSONObject(json);
				String title = jsonObj.getString("title");
				JSONArray buttons = jsonObj.getJSONArray("buttons");
				final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(me);
				alertBuilder.setTitle(title);
				if (jsonObj.has("list")) {
					JSONArray selects = jsonObj.getJSONArray("list");
					int listLength = selects.length();
					String[] selectArray = new String[listLength];
					for (int i = 0; i < listLength; i++) {
						selectArray[i] = selects.getString(i);
					}
					// Item taps reach onClick with their index from 0, while buttons report the
					// negative DialogInterface constants, so both share one callback.
					alertBuilder.setItems(selectArray, me);
				} else {
					String msg = jsonObj.getString("msg");
					alertBuilder.setMessage(msg);
				}
				alertBuilder.setPositiveButton(buttons.getString(0), me);
				// Up to three buttons map to positive, negative and neutral; extra entries are
				// ignored.
				if (buttons.length() > 1) {
					alertBuilder.setNegativeButton(buttons.getString(1), me);
				}
				if (buttons.length() > 2) {
					alertBuilder.setNeutralButton(buttons.getString(2), me);
				}
				me.runOnUiThread(new Runnable() {
					public void run () {
						AlertDialog alert = alertBuilder.create();
						alert.setCancelable(false);
						alert.setCanceledOnTouchOutside(false);
						alert.show();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    

	public native static void alertCallback(int index);
	public native static void sendEvent(int eventType, int eventValue, String eventData);
	
	//callback when click alertView's button
    public void onClick(DialogInterface dialog, final int which) {
		// The click is queued onto the Cocos2d-x GL thread so the native alertCallback runs there
		// rather than on the UI thread.
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				alertCallback(which);
			}
		});
	}
    
    /**
     * Exposes the inherited hideVirtualButton to callers outside the class hierarchy.
     */
    public void hideVirtualButtonPublic() {
    	hideVirtualButton();
    }

}
