/*
 * Checks that the settings SSGPushBase.initialize stores reach posted notifications, and that the
 * pause flag and the foreground rule stop posting. setUp resets static state through TestGame and
 * sets the package's versionName to 2.4, which initialize reads and stores.
 */
package com.daldemex.ssgpush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSGPushBaseTest
{
	Application app;
	NotificationManager nm;

	@Before
	public void setUp() throws Exception
	{
		app = TestGame.setUp();
		nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// This has to be set before each test calls initialize, because initialize copies the
		// version into the preferences at that moment.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.4";
	}

	/**
	 * The other test classes share this config too. The large and small icons differ, so a test
	 * can tell which one became the small icon.
	 */
	static SSGPushConfig config()
	{
		SSGPushConfig cfg = new SSGPushConfig();
		cfg.largeIconResId = android.R.drawable.sym_def_app_icon;
		cfg.smallIconResId = kr.co.sysavan.babysharkup.googlemarket.resources.R.drawable.app_small_icon;
		cfg.smallIconCircleColor = 0xff3366cc;
		return cfg;
	}

	@Test
	public void initializeSettingsReachTheNotification()
	{
		SSGPushBase.initialize(app, config());
		SSGPushMsgHandler.handleMessage(app, SSGPushExtInfo.create(app, "m1", "Title", "Text", "{}"), 7, null, "push");

		Notification n = shadowOf(nm).getNotification(7);
		// The configured small icon, not the large one, becomes the notification's small icon, and
		// the colour is used as given.
		assertEquals(R.drawable.app_small_icon, n.getSmallIcon().getResId());
		assertEquals(0xff3366cc, n.color);
		assertEquals(app.getString(R.string.ssgpush_default_notification_channel_id), n.getChannelId());
		// The channel the notification uses exists because initialize created it.
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		assertEquals("2.4", SSGPushPref.getPref(app, SSGPushPref.PREF_APPVERSION));
	}

	@Test
	public void pausedPushesPostNothingUntilResumed()
	{
		SSGPushBase.initialize(app, config());
		// The pause flag lives in preferences, so it holds across calls until it is set back to
		// false.
		SSGPushBase.setPushNotiPaused(app, true);
		SSGPushMsgHandler.handleMessage(app, SSGPushExtInfo.create(app, "m1", "Title", "Text", "{}"), 1, null, "push");
		assertEquals(0, shadowOf(nm).size());

		SSGPushBase.setPushNotiPaused(app, false);
		SSGPushMsgHandler.handleMessage(app, SSGPushExtInfo.create(app, "m2", "Title", "Text", "{}"), 1, null, "push");
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void foregroundShowsPushOnlyWhenAllowed()
	{
		SSGPushBase.initialize(app, config());
		// Starting the launcher activity puts the app in the foreground, where
		// mShowPushOnForeground being false suppresses the post. TestGame resets that flag to
		// false for each test.
		Robolectric.buildActivity(TestGame.LauncherActivity.class).setup();

		SSGPushMsgHandler.handleMessage(app, SSGPushExtInfo.create(app, "m1", "Title", "Text", "{}"), 1, null, "push");
		assertEquals(0, shadowOf(nm).size());

		SSGPushBase.mShowPushOnForeground = true;
		SSGPushMsgHandler.handleMessage(app, SSGPushExtInfo.create(app, "m2", "Title", "Text", "{}"), 1, null, "push");
		assertEquals(1, shadowOf(nm).size());
	}
}
