/*
 * Walks through a game's use of local pushes under Robolectric, printing to standard out instead
 * of asserting. It sets up the launcher and the library settings, writes a PNG to use as a
 * picture, registers two pushes, lists them, cancels one, then fires the remaining alarm and
 * prints what was posted. The steps share state through the push registry read by
 * getRegisteredLocalPushes, the alarm manager shadow and the notification manager shadow.
 */
package com.daldemex.ssgpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The library's example: a game's use of local pushes, run under Robolectric, the Android host
 * here. mvn -q test -Dtest=LocalPushExample
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPushExample
{
	@Test
	public void run() throws Exception
	{
		// the game's start: its launcher activity, then the library's settings
		Application app = TestGame.setUp();
		// Both icon ids name the same drawable, and the blue colour is what initialize stores for
		// the circle behind the small icon.
		SSGPushConfig cfg = new SSGPushConfig();
		cfg.largeIconResId = kr.co.sysavan.babysharkup.googlemarket.resources.R.drawable.app_small_icon;
		cfg.smallIconResId = kr.co.sysavan.babysharkup.googlemarket.resources.R.drawable.app_small_icon;
		cfg.smallIconCircleColor = Color.BLUE;
		SSGPushBase.initialize(app, cfg);

		// The picture is a blank 64x32 PNG in the app's files dir, and picUriFromFile turns that
		// File into a file: URI for the item.
		File picture = new File(app.getFilesDir(), "energy.png");
		try (FileOutputStream out = new FileOutputStream(picture))
		{
			Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.MINUTE, 30);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Push 1 uses the full item form with a picture URI, silent mode off and a title. Push 2
		// uses the short form with only a message and a data string.
		SSGLocalPushBase.registerLocalPush(app, new SSGLocalPushItem(1, soon, "Your energy is full", "energy",
				SSGLocalPushItem.picUriFromFile(picture), false, "Energy"));
		SSGLocalPushBase.registerLocalPush(app, 2, tomorrow, "Your daily reward is waiting", "reward");

		System.out.println("scheduled:");
		for(SSGLocalPushItem item : SSGLocalPushBase.getRegisteredLocalPushes(app))
			System.out.println("  " + item.toJsonObject());

		// Cancelling 2 leaves only push 1, so the alarm fired below is push 1's.
		SSGLocalPushBase.unregisterLocalPush(app, 2);
		System.out.println("after cancelling 2, still scheduled:");
		for(SSGLocalPushItem item : SSGLocalPushBase.getRegisteredLocalPushes(app))
			System.out.println("  " + item.toJsonObject());

		// Android fires the alarm: its PendingIntent is sent to SSGLocalPushBase
		ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		// Sending the PendingIntent only queues the broadcast. Idling the main looper delivers it,
		// so the notification is posted before the loop below reads it.
		alarms.getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();

		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		for(Notification n : shadowOf(nm).getAllNotifications())
		{
			System.out.println("posted: title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ", text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ ", style=" + n.extras.getString(Notification.EXTRA_TEMPLATE)
					+ ", picture=" + (n.extras.get(Notification.EXTRA_PICTURE) != null ? "yes" : "none")
					+ ", channel=" + n.getChannelId());
			System.out.println("  tap intent extras: " + shadowOf(n.contentIntent).getSavedIntent().getExtras());
		}
		// A fired push leaves the registry, as SSGLocalPushTest checks, so this prints 0.
		System.out.println("still scheduled after firing: " + SSGLocalPushBase.getRegisteredLocalPushes(app).size());
	}
}
