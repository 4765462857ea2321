package com.daldemex.ssgpush;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The library's start and its settings: a game calls initialize once, then the push handlers read
 * what it stored.
 */
public class SSGPushBase
{
	public static final String TAG = "SSGPushBase";

	static final Handler gMainHandler = new Handler(Looper.getMainLooper());

	/** When false, nothing is posted while an activity of the app is in the foreground. */
	public static boolean mShowPushOnForeground = false;

	public static void initialize(Context ctx, SSGPushConfig cfg)
	{
		SSGPushPref.setPrefInt(ctx, SSGPushPref.PREF_NOTICENTER_ICON, cfg.largeIconResId);
		SSGPushPref.setPrefInt(ctx, SSGPushPref.PREF_NOTICENTER_SMALL_ICON, cfg.smallIconResId);
		SSGPushPref.setPrefInt(ctx, SSGPushPref.PREF_NOTICENTER_ICON_CIRCLE_COLOR, cfg.smallIconCircleColor);
		SSGPushPref.setPref(ctx, SSGPushPref.PREF_TARGETINTENT, cfg.targetIntentClassName);
		SSGPushPref.setPrefBool(ctx, SSGPushPref.PREF_NOTICENTER_USE_LARGE_AND_SMALL_ICON, cfg.useLargeAndSmallIconBoth);
		SSGPushPref.setPrefBool(ctx, SSGPushPref.PREF_BADGE_ENABLED, cfg.badgeEnabled);

		// the minimum version check reads it
		try
		{
			String versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			SSGPushPref.setPref(ctx, SSGPushPref.PREF_APPVERSION, versionName);
		}
		catch(Exception e)
		{
			Log.e(TAG, "", e);
		}

		// SSGPushMsgHandler posts to this channel, which must exist on API 26 and later
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(ctx.getString(R.string.ssgpush_default_notification_channel_id),
					ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT);
			((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}

		SSGActivityLifeCycleObserver.initialize((Application)ctx.getApplicationContext());
	}

	public static boolean isPushNotiPaused(Context ctx)
	{
		return SSGPushPref.getPrefBool(ctx, SSGPushPref.PREF_PAUSE_PUSH, false);
	}

	public static void setPushNotiPaused(Context ctx, boolean paused)
	{
		SSGPushPref.setPrefBool(ctx, SSGPushPref.PREF_PAUSE_PUSH, paused);
	}

	static String getIntentClass(Context ctx)
	{
		return SSGPushPref.getPref(ctx, SSGPushPref.PREF_TARGETINTENT);
	}

	static boolean getUseLargeAndSmallIconBoth(Context ctx)
	{
		return SSGPushPref.getPrefBool(ctx, SSGPushPref.PREF_NOTICENTER_USE_LARGE_AND_SMALL_ICON, false);
	}

	/**
	 * Sends the launchers' badge broadcast when badges are enabled. Throws when the app has no
	 * launcher activity.
	 */
	public static void setBadgeCount(Context ctx, int count)
	{
		if(!SSGPushPref.getPrefBool(ctx, SSGPushPref.PREF_BADGE_ENABLED, false))
			return;

		Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", ctx.getPackageName());
		intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
		ctx.sendBroadcast(intent);
	}
}
