/*
 * Covers the filters SSGPushMsgHandler applies and the notification it builds. The filters are
 * duplicate ids, minimum version, expiry and country lists; the notification covers tap target,
 * badge, HTML text, and a remote picture served by a local HTTP server. JSON-to-Bundle conversion
 * and the activity observer are checked as well. setUp resets static state, sets versionName 2.4
 * and initializes with the cfg field, which some tests change and then store with a second
 * initialize. Most tests go through shown, which clears every notification first, so a count of
 * one means that call posted.
 */
package com.daldemex.ssgpush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SSGPushMsgHandlerTest
{
	/**
	 * A second activity, not the launcher, used as a configured tap target and to drive the
	 * observer.
	 */
	public static class OtherActivity extends Activity {}

	Application app;
	NotificationManager nm;
	/**
	 * JUnit builds a new instance for each test, so each test gets its own config to change.
	 */
	SSGPushConfig cfg = SSGPushBaseTest.config();

	@Before
	public void setUp() throws Exception
	{
		app = TestGame.setUp();
		nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.4";
		SSGPushBase.initialize(app, cfg);
	}

	/** Posts a message with notification id 1 and tells whether one was posted. */
	boolean shown(String msgId, String data)
	{
		// Clearing first makes the count reflect only this call.
		nm.cancelAll();
		SSGPushMsgHandler.handleMessage(app, SSGPushExtInfo.create(app, msgId, "Title", "Text", data), 1, null, "push");
		return shadowOf(nm).size() == 1;
	}

	@Test
	public void messageBecomesNotificationThatOpensTheLauncher()
	{
		// The short form, with no notification id or extras, still posts, and the message appears
		// as big text.
		SSGPushMsgHandler.handleMessage(app, SSGPushExtInfo.create(app, "m1", "Sale", "Gems half price", "{}"), "payload");

		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals(1, all.size());
		Notification n = all.get(0);
		assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Gems half price", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TestGame.LauncherActivity.class.getName(), tap.getComponent().getClassName());
		// Showing a message takes a wake lock that is still held afterwards.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// each shown message keeps its own tap intent
		Bundle first = new Bundle(), second = new Bundle();
		first.putString("k", "1");
		second.putString("k", "2");
		SSGPushMsgHandler.handleMessage(app, SSGPushExtInfo.create(app, "m2", "A", "a", "{}"), 2, first, "payload");
		SSGPushMsgHandler.handleMessage(app, SSGPushExtInfo.create(app, "m3", "B", "b", "{}"), 3, second, "payload");
		// Different notification ids keep separate PendingIntents: posting id 3 neither cancels id
		// 2's nor overwrites its extras.
		PendingIntent older = shadowOf(nm).getNotification(2).contentIntent;
		assertFalse(shadowOf(older).isCanceled());
		assertEquals("1", shadowOf(older).getSavedIntent().getStringExtra("k"));
	}

	@Test
	public void sameMessageIdIsShownOnce()
	{
		assertTrue(shown("Msg-7", "{}"));
		// Ids compare without regard to case, so msg-7 counts as the already shown Msg-7.
		assertFalse(shown("msg-7", "{}"));
		assertTrue(shown("msg-8", "{}"));
	}

	@Test
	public void minimumVersionIsComparedWithTheStoredVersion()
	{
		// The stored version 2.4 is below 2.5, so that message is dropped, while a minimum equal
		// to 2.4 is shown.
		assertFalse(shown("a", "{\"minimumAppVersion\":\"2.5\"}"));
		assertTrue(shown("b", "{\"minimumAppVersion\":\"2.4\"}"));
	}

	@Test
	public void expiredDateIsPaddedToMidnight()
	{
		// A date-only expiry counts as the start of that day in the default zone, so today's date
		// has already passed and tomorrow's has not.
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		long now = System.currentTimeMillis();
		assertFalse(shown("a", "{\"expiredDate\":\"" + day.format(new Date(now)) + "\"}"));
		assertTrue(shown("b", "{\"expiredDate\":\"" + day.format(new Date(now + 86400000L)) + "\"}"));
	}

	@Test
	public void includeListWinsOverExcludeList()
	{
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.KOREA);
		try
		{
			// The country comes from the default locale, KR here, and matching ignores case and
			// the spaces after commas. An include list decides alone when present, so KR in the
			// include list wins over kr in the exclude list. Without an include list, an excluded
			// KR is dropped and any other country passes.
			assertTrue(shown("a", "{\"includeCountries\":\"us, KR\",\"excludeCountries\":\"kr\"}"));
			assertFalse(shown("b", "{\"includeCountries\":\"us\"}"));
			assertFalse(shown("c", "{\"excludeCountries\":\"jp, kr\"}"));
			assertTrue(shown("d", "{\"excludeCountries\":\"jp\"}"));
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	public void tapOpensTheConfiguredClassElseTheLauncher()
	{
		Bundle extras = new Bundle();
		extras.putString("k", "v");
		// initialize stores the target, so a config change needs a second initialize. The extras
		// Bundle travels on the tap intent.
		cfg.targetIntentClassName = OtherActivity.class.getName();
		SSGPushBase.initialize(app, cfg);
		SSGPushMsgHandler.handleMessage(app, SSGPushExtInfo.create(app, "a", "T", "M", "{}"), 1, extras, "push");
		Intent tap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(OtherActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("v", tap.getStringExtra("k"));

		// A class name that can't be loaded falls back to the launcher activity.
		cfg.targetIntentClassName = "no.such.Activity";
		SSGPushBase.initialize(app, cfg);
		SSGPushMsgHandler.handleMessage(app, SSGPushExtInfo.create(app, "b", "T", "M", "{}"), 1, extras, "push");
		tap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(TestGame.LauncherActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void badgeIsSentOnlyWhenEnabled()
	{
		assertTrue(shown("a", "{\"badge_cnt\":3}"));
		// With badges off, badge_cnt in the data sends no broadcast at all.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		cfg.badgeEnabled = true;
		SSGPushBase.initialize(app, cfg);
		assertTrue(shown("b", "{\"badge_cnt\":3}"));
		Intent badge = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(3, badge.getIntExtra("badge_count", 0));
		assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
		// The class extra names the launcher activity, which setBadgeCount takes from
		// getLaunchIntentForPackage.
		assertEquals(TestGame.LauncherActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
	}

	@Test
	public void htmlMessageIsShownAsStyledText()
	{
		// With is_html set, the message is parsed as HTML: the tags leave the text, and <b>
		// becomes one StyleSpan.
		SSGPushMsgHandler.handleMessage(app, SSGPushExtInfo.create(app, "b", "T", "<b>Hi</b> there", "{\"is_html\":true}"), 2, null, "push");
		CharSequence text = shadowOf(nm).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT);
		assertEquals("Hi there", text.toString());
		assertEquals(1, ((Spanned)text).getSpans(0, text.length(), StyleSpan.class).length);
	}

	@Test
	public void remotePictureIsFetchedOnceIntoTheCacheFile() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		AtomicInteger requests = new AtomicInteger();
		// Port 0 picks a free loopback port. The handler counts requests so the test can show the
		// picture is downloaded only once.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream out = exchange.getResponseBody()) { out.write(png.toByteArray()); }
		});
		server.start();
		try
		{
			String data = "{\"img_url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png\"}";
			assertTrue(shown("a", data));
			assertNotNull(shadowOf(nm).getNotification(1).extras.get(Notification.EXTRA_PICTURE));
			// The second message with the same URL is served from an ssgpush_*.png file in the
			// cache dir, so the request count stays at 1.
			assertTrue(shown("b", data));
			assertNotNull(shadowOf(nm).getNotification(1).extras.get(Notification.EXTRA_PICTURE));
			assertEquals(1, requests.get());
			File[] cached = app.getCacheDir().listFiles((dir, name) -> name.startsWith("ssgpush_") && name.endsWith(".png"));
			assertEquals(1, cached.length);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void jsonTextBecomesBundle()
	{
		// Numbers keep their Java type (int, long, double), a boolean comes back as the string
		// "true", and a nested object becomes a nested Bundle. Text that doesn't parse gives an
		// empty Bundle.
		Bundle b = SSGPushMsgHandler.convertJsonStringToBundle("{\"i\":1,\"l\":12345678901,\"d\":1.5,\"t\":true,\"o\":{\"s\":\"x\"}}");
		assertEquals(1, b.get("i"));
		assertEquals(12345678901L, b.get("l"));
		assertEquals(1.5, b.get("d"));
		assertEquals("true", b.get("t"));
		assertEquals("x", b.getBundle("o").getString("s"));
		assertTrue(SSGPushMsgHandler.convertJsonStringToBundle("{not json").isEmpty());
	}

	@Test
	public void observerTracksStartedActivitiesAndLastResumedClass()
	{
		// setup drives the activity to resumed. The observer sees this because
		// SSGPushBase.initialize registered it with the application.
		ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class).setup();
		assertTrue(SSGActivityLifeCycleObserver.isActivityRunningOnForeground());
		assertEquals(OtherActivity.class, SSGActivityLifeCycleObserver.getLastResumedActivityClass());

		// After stop no activity is started, so the app is not in the foreground, yet the last
		// resumed class is kept.
		other.pause().stop();
		assertFalse(SSGActivityLifeCycleObserver.isActivityRunningOnForeground());
		assertEquals(OtherActivity.class, SSGActivityLifeCycleObserver.getLastResumedActivityClass());
	}
}
