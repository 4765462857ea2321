package com.daldemex.ssgpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The game's side in the tests: its launcher activity (the library declares none), and the
 * library's static state as a new process has it.
 */
public class TestGame
{
	public static class LauncherActivity extends Activity {}

	public static Application setUp() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ComponentName launcher = new ComponentName(app, LauncherActivity.class);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);

		SSGPushBase.mShowPushOnForeground = false;
		Field observer = SSGActivityLifeCycleObserver.class.getDeclaredField("gSharedCallback");
		observer.setAccessible(true);
		observer.set(null, null);
		return app;
	}
}
