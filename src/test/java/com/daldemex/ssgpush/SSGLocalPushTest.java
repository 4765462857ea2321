/*
 * Checks the local-push registry and its alarms under Robolectric. Registering stores an entry
 * keyed by reqcode in the SSGLocalPushBase.PrefName preferences and sets an RTC_WAKEUP alarm. A
 * repeated reqcode replaces the earlier entry, unregistering removes both the entry and its alarm,
 * and a fired alarm posts the item and drops it. Each test starts from setUp, which resets the
 * library's static state through TestGame and initializes with the shared config from
 * SSGPushBaseTest. Other tests cover an entry that isn't JSON, a picture that can't be read, the
 * GMT firetime in the item's JSON, and the picture URI helpers.
 */
package com.daldemex.ssgpush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SSGLocalPushTest
{
	Application app;
	ShadowAlarmManager alarms;
	NotificationManager nm;

	@Before
	public void setUp() throws Exception
	{
		app = TestGame.setUp();
		SSGPushBase.initialize(app, SSGPushBaseTest.config());
		alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Milliseconds are zeroed because the firetime text is kept only to the second
	 * (yyyyMMddHHmmss). An exact comparison after a JSON round trip therefore holds only for whole
	 * seconds: 12:00:07.431 would come back as 12:00:07.000.
	 */
	static Calendar inMinutes(int minutes)
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.MINUTE, minutes);
		return c;
	}

	/** Fires the next alarm as Android does: its PendingIntent is sent and the broadcast delivered. */
	void fireNextAlarm() throws Exception
	{
		// The operation is the PendingIntent that registration gave the alarm. Sending it queues
		// the broadcast, and idling the main looper delivers it to SSGLocalPushBase.
		alarms.getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
	}

	File writePng(String name) throws Exception
	{
		File file = new File(app.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// A 4x4 bitmap is enough for the picture to decode into EXTRA_PICTURE.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void registerStoresTheItemAndSetsAnAlarm()
	{
		Calendar fire = inMinutes(5);
		SSGLocalPushBase.registerLocalPush(app, 11, fire, "Come back", "{\"k\":1}");

		SharedPreferences db = app.getSharedPreferences(SSGLocalPushBase.PrefName, Context.MODE_PRIVATE);
		// The entry's key is the reqcode as text, and its value holds the message.
		assertTrue(db.getString("11", "").contains("Come back"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The alarm triggers at exactly the firetime's milliseconds.
		assertEquals(fire.getTimeInMillis(), alarm.triggerAtTime);
	}

	@Test
	public void theSameReqcodeReplacesTheEarlierItem()
	{
		// Two registrations with reqcode 11 leave one entry, holding the later message, and one
		// alarm, so a reqcode identifies a push.
		SSGLocalPushBase.registerLocalPush(app, 11, inMinutes(5), "first", "", true);
		SSGLocalPushBase.registerLocalPush(app, 11, inMinutes(9), "second", "", true);

		ArrayList<SSGLocalPushItem> items = SSGLocalPushBase.getRegisteredLocalPushes(app);
		assertEquals(1, items.size());
		assertEquals("second", items.get(0).msg);
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void listReturnsEveryRegisteredPush()
	{
		SSGLocalPushBase.registerLocalPush(app, 1, inMinutes(5), "one", "");
		SSGLocalPushBase.registerLocalPush(app, 2, inMinutes(6), "two", "");

		ArrayList<SSGLocalPushItem> items = SSGLocalPushBase.getRegisteredLocalPushes(app);
		assertEquals(2, items.size());
		// The test does not fix the list's order. Summing the reqcodes (1 + 2 = 3) checks that
		// both are present in either order.
		assertEquals(3, items.get(0).reqcode + items.get(1).reqcode);
	}

	@Test
	public void entryThatIsNotJsonIsDroppedOnRead() throws Exception
	{
		// A hand-written entry that isn't JSON, plus a broadcast whose action is its key "5",
		// stands for an alarm firing on a corrupt item. Nothing is posted and the entry is
		// deleted.
		app.getSharedPreferences(SSGLocalPushBase.PrefName, Context.MODE_PRIVATE).edit().putString("5", "not json").commit();
		app.sendBroadcast(new android.content.Intent(app, SSGLocalPushBase.class).setAction("5"));
		ShadowLooper.idleMainLooper();

		assertEquals(0, shadowOf(nm).size());
		assertFalse(app.getSharedPreferences(SSGLocalPushBase.PrefName, Context.MODE_PRIVATE).contains("5"));
	}

	@Test
	public void unregisterCancelsTheAlarmAndRemovesTheEntry()
	{
		SSGLocalPushBase.registerLocalPush(app, 1, inMinutes(5), "one", "");
		SSGLocalPushBase.registerLocalPush(app, 2, inMinutes(6), "two", "");

		SSGLocalPushBase.unregisterLocalPush(app, 1);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(2, SSGLocalPushBase.getRegisteredLocalPushes(app).get(0).reqcode);

		// an unknown reqcode leaves the others
		SSGLocalPushBase.unregisterLocalPush(app, 99);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(1, SSGLocalPushBase.getRegisteredLocalPushes(app).size());
	}

	@Test
	public void firedAlarmPostsTheItemAsBigPicture() throws Exception
	{
		File png = writePng("pic.png");
		// The arguments are reqcode 3, firetime, message, data, picture, silent flag false and
		// title. A plain absolute path works here as the picture, not only a file: URI.
		SSGLocalPushItem item = new SSGLocalPushItem(3, inMinutes(1), "Your energy is full", "", png.getAbsolutePath(), false, "Energy");
		SSGLocalPushBase.registerLocalPush(app, item);

		fireNextAlarm();

		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Energy", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your energy is full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
		// The tap intent carries the item's JSON under INTENT_EXTRA_DATA_KEY, and reqcode 3 is
		// read back from it.
		String json = shadowOf(n.contentIntent).getSavedIntent().getStringExtra(SSGLocalPushBase.INTENT_EXTRA_DATA_KEY);
		assertEquals(3, new JSONObject(json).getInt("reqcode"));
		// Firing removes the item from the registry.
		assertTrue(SSGLocalPushBase.getRegisteredLocalPushes(app).isEmpty());
	}

	@Test
	public void pictureThatCannotBeReadGivesThePlainNotification() throws Exception
	{
		// A missing picture file still gives a notification with the title, but with no picture
		// and no style template, so it is not a big-picture notification.
		SSGLocalPushItem item = new SSGLocalPushItem(3, inMinutes(1), "text", "", "/no/such/file.png", false, "title");
		SSGLocalPushBase.registerLocalPush(app, item);

		fireNextAlarm();

		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("title", n.extras.getString(Notification.EXTRA_TITLE));
		assertNull(n.extras.get(Notification.EXTRA_PICTURE));
		assertNull(n.extras.get(Notification.EXTRA_TEMPLATE));
	}

	@Test
	public void itemJsonRoundTripKeepsFiretimeInGmt() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		// Seoul is ahead of GMT, so a firetime written in local time would differ from the GMT
		// text by the zone offset. The finally block restores the default so that other tests keep
		// their zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		try
		{
			Calendar fire = inMinutes(30);
			JSONObject jo = new SSGLocalPushItem(8, fire, "msg", "data", "file:/p.png", true, "title").toJsonObject();

			SimpleDateFormat gmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			assertEquals(gmt.format(fire.getTime()), jo.getString("firetime"));
			SSGLocalPushItem back = new SSGLocalPushItem(jo);
			assertEquals(fire.getTimeInMillis(), back.firetime.getTimeInMillis());
			assertEquals("file:/p.png", back.pictureUri);
			assertTrue(back.silentMode);
			assertEquals("title", back.title);
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void pictureUris()
	{
		assertEquals("file:///android_asset/img/a.png", SSGLocalPushItem.picUriFromAsset("/img/a.png"));
		assertEquals("file:/tmp/a.png", SSGLocalPushItem.picUriFromFile(new File("/tmp/a.png")));
	}
}
