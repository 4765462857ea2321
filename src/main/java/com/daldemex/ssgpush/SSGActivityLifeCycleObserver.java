/*
 * Tracks whether any activity of the app is currently visible, and which activity class was
 * resumed most recently. It does this by registering one shared lifecycle callback with the
 * Application. initialize must run first. Until then, and on platforms below API 14 or with a null
 * app, the queries return false and null.
 */
package com.daldemex.ssgpush;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.WeakHashMap;

public class SSGActivityLifeCycleObserver 
{
	private static class SharedActivityLifeCycleCallback implements Application.ActivityLifecycleCallbacks
	{
		/**
		 * Keys are the live activities between start or resume and stop; the weak keys let a
		 * destroyed activity drop out without an explicit removal.
		 */
		WeakHashMap<Activity, Void> startedActivity = new WeakHashMap<Activity, Void>();
		Class<? extends Activity> lastResumedActivityClass = null;
		
		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			// Adding on resume as well covers an activity whose start came before the callback was
			// registered.
			startedActivity.put(activity, null);
			lastResumedActivityClass = activity.getClass();
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			startedActivity.put(activity, null);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// Stopping removes the activity, so the map is empty once every started activity has
			// been stopped.
			startedActivity.remove(activity);
		}
	}

	private static SharedActivityLifeCycleCallback gSharedCallback = null;
	
	public static void initialize(Application app)
	{
		// The null check makes repeat calls no-ops, so the callback is registered at most once.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH && app!=null && gSharedCallback ==null)
		{
			gSharedCallback = new SharedActivityLifeCycleCallback();
			app.registerActivityLifecycleCallbacks(gSharedCallback);
		}
	}
	
	public static boolean isActivityRunningOnForeground()
	{
		if(gSharedCallback !=null) {
			// True while at least one activity has started or resumed without yet stopping.
			return !gSharedCallback.startedActivity.isEmpty();
		}
		return false;
	}
	
	public static Class<? extends Activity> getLastResumedActivityClass()
	{
		if(gSharedCallback!=null) {
			return gSharedCallback.lastResumedActivityClass;
		}
		return null;
	}
}
