/*
 * Handles alarm broadcasts by posting a local notification built from the intent extras, then arms
 * an alarm for the next queued notification. It acts only when the "class" extra equals the
 * "localClass" value stored in the local_notification.xml preferences, and that class is the
 * activity the notification opens. The queue lives in the same preferences, with a count under "n"
 * and tab-separated entries under "n0", "n1" and so on. Each broadcast lowers the count, removes
 * the entry at the new count and schedules the entry below it. With n=3, for example, "n2" is
 * removed and "n1" is scheduled, then "n1" is removed and "n0" is scheduled, then "n0" is removed
 * and the chain stops.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent) {
        String className = intent.getStringExtra("class");

        SharedPreferences pref = context.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
        String stored = pref.getString("localClass", "");

        // The stored default is an empty string, and a missing "class" extra gives null, which
        // never equals it, so such broadcasts are ignored.
        if (stored.equals(className)) {
            // Used as the notification id; each chained alarm passes num + 1, so successive
            // notifications get distinct ids and don't replace one another.
            int num = intent.getIntExtra("num", 0);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            try {
                long when = intent.getLongExtra("when", System.currentTimeMillis());
                String content = intent.getStringExtra("content");
                String title = intent.getStringExtra("title");
                String subject = intent.getStringExtra("subject");
                String sound = intent.getStringExtra("sound");

                // An unknown class name makes Class.forName throw, which skips posting but still
                // reaches the queue step below.
                Intent notificationIntent = new Intent(context, Class.forName(className));
                // The fixed request code means every notification shares one PendingIntent, which
                // FLAG_UPDATE_CURRENT updates in place.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 177311, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                String appName = null;
                int icon = 0;
                try {
                    // getIdentifier returns 0 when no "notify_icon" mipmap exists, and the
                    // application icon is then used instead.
                    icon = context.getApplicationContext().getResources().getIdentifier("notify_icon", "mipmap", context.getPackageName());

                    PackageManager packageManager = context.getApplicationContext().getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                    appName = (String) packageManager.getApplicationLabel(applicationInfo);
                    if (icon == 0) {
                        icon = applicationInfo.icon;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }

                Notification notification;

                // Notification.Builder only exists from Honeycomb on, so older versions fill in
                // the Notification fields directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    notification = new Notification();
                    notification.tickerText = content;
                    notification.icon = icon;
                    notification.when = when;

                    if (sound == null) {
                        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                    } else {
                        // A sound such as "bell.mp3" becomes the raw resource named "bell". A name
                        // without a dot makes substring throw, and the outer catch then skips the
                        // notification.
                        notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + context.getApplicationContext().getResources().getIdentifier(sound.substring(0, sound.lastIndexOf(".")), "raw", context.getPackageName()));
                        // DEFAULT_SOUND is left out here, because including it would make the
                        // system play the default sound instead of the custom one.
                        notification.defaults = Notification.DEFAULT_VIBRATE;
                    }

                    notification.contentIntent = contentIntent;
                } else {
                    Notification.Builder builder = new Notification.Builder(context);
                    builder.setContentIntent(contentIntent);
                    builder.setSmallIcon(icon);
                    builder.setTicker(content);
                    builder.setWhen(when);

                    if (sound == null) {
                        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                    } else {
                        builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + context.getApplicationContext().getResources().getIdentifier(sound.substring(0, sound.lastIndexOf(".")), "raw", context.getPackageName())));
                        builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    }

                    // Falls back to the application label; if both are null, no title is set.
                    if (title == null) {
                        if (appName != null) {
                            builder.setContentTitle(appName);
                        }
                    } else {
                        builder.setContentTitle(title);
                    }
                    builder.setContentText(content);

                    if (subject != null) {
                        builder.setSubText(subject);
                    }

                    // build() arrived in Jelly Bean, so earlier versions use getNotification.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        notification = builder.getNotification();
                    } else {
                        notification = builder.build();
                    }
                }

                mNotificationManager.notify(num, notification);

                // 如果有多条通知，需要延续到下个通知
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // This block runs whether or not the notification above was posted.
                int notifyNum = pref.getInt("n", 0);
                if (notifyNum > 0) {
                    SharedPreferences.Editor editor = pref.edit();
                    notifyNum--;
                    editor.remove("n" + notifyNum);
                    editor.putInt("n", notifyNum);
                    // commit writes synchronously, so the count and the removal are stored before
                    // the next entry is read.
                    editor.commit();

                    if (notifyNum > 0) {
                        String notify = pref.getString("n" + (notifyNum - 1), null);
                        // Entries that are missing or shorter than 10 characters end the chain
                        // without arming an alarm, though the lowered count stays saved.
                        if (notify == null || notify.length() < 10) {
                            return;
                        }
                        // Each entry has the form time, content, sound, title, subject, separated
                        // by tabs, and the time is epoch milliseconds.
                        String[] items = notify.split("\t");

                        long nextTime = Long.parseLong(items[0]);

                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        Intent newIntent = new Intent(context, LocalNotificationReceiver.class);
                        newIntent.setAction("lib.action.notify");
                        newIntent.putExtra("content", items[1]);
                        newIntent.putExtra("when", nextTime);
                        newIntent.putExtra("class", className);
                        newIntent.putExtra("num", num + 1);
                        if (items.length > 2) {
                            if (!items[2].isEmpty()) {
                                newIntent.putExtra("sound", items[2]);
                            }
                            // split() drops trailing empty fields, so title and subject may be absent
                            if (items.length > 3 && !items[3].isEmpty()) {
                                newIntent.putExtra("title", items[3]);
                            }
                            if (items.length > 4 && !items[4].isEmpty()) {
                                newIntent.putExtra("subject", items[4]);
                            }
                        }

                        // The same request code, component and action make FLAG_UPDATE_CURRENT
                        // reuse one PendingIntent. cancel then clears any alarm already set for
                        // it, so only one chained alarm is pending at a time.
                        PendingIntent p = PendingIntent.getBroadcast(context, 177311, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        am.cancel(p);
                        // RTC_WAKEUP fires at wall-clock nextTime even if the device is asleep.
                        am.set(AlarmManager.RTC_WAKEUP, nextTime, p);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
