/*
 * Schedules one-shot local notifications with AlarmManager and keeps each item as JSON in a
 * private SharedPreferences file, keyed by its request code. When an alarm fires, this receiver
 * gets the request code back as the intent action. It reloads the stored item, passes it to
 * SSGPushMsgHandler as a "localpush" message, and then deletes the entry. register, unregister and
 * listing share one lock, so preference and alarm changes from those calls do not interleave.
 */
package com.daldemex.ssgpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SSGLocalPushBase extends BroadcastReceiver {

	public static final String PrefName = "localpushdb";
	public static final String INTENT_EXTRA_DATA_KEY = "localpushinfo";
	public static final String TAG = "SSGLocalPushBase";
	
	/**
	 * Held by the public register, unregister and list methods; onReceive and the db helpers do
	 * not take it themselves.
	 */
	final static Object gSync = new Object();
	
	static void addToDb(Context ctx, SSGLocalPushItem item)
	{
		if(item==null)
			return;
		
		SharedPreferences pref = ctx.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
		try {
			SharedPreferences.Editor editor = pref.edit();
			// The key is the request code as decimal text, for example 42 becomes "42", so storing
			// the same code again replaces the earlier item.
			editor.putString(""+item.reqcode, item.toJsonObject().toString());	
			editor.commit();
		}
		catch(Exception ex) {		
		}
	}
	
	static void removeFromDb(Context ctx, int reqcode) {
		SharedPreferences pref = ctx.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
		try {
			SharedPreferences.Editor editor = pref.edit();
			editor.remove(""+reqcode);
			editor.commit();
		}
		catch(Exception ex) {		
		}		
	}
	
	static SSGLocalPushItem getFromDb(Context ctx, int reqcode)
	{
		SSGLocalPushItem item = null;
		SharedPreferences pref = ctx.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
				
		String s = pref.getString(""+reqcode, null);
		if(s!=null) 
		{
			try {
				JSONObject jo = new JSONObject(s);
				
				item = new SSGLocalPushItem(jo);
			}
			catch(Exception ex) {
				item = null;
				// Text that is not valid JSON is deleted so later lookups do not parse it again.
				// The item constructor swallows its own field errors, so partly valid JSON still
				// yields an item with default fields.
				removeFromDb(ctx, reqcode); //remove invalid item
			}
		}
		return item;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The action holds the request code set at registration; a non-numeric action leaves -1,
		// which matches a stored item only if one was registered under -1.
		int reqcode = -1;
		try {
			reqcode = Integer.parseInt(action);
		}
		catch(Exception ex) {
		}
		
		SSGLocalPushItem item = getFromDb(context, reqcode);
		if(item!=null) 
		{			
			Log.i(TAG, "onReceive "+item.toJsonObject().toString());
			SSGPushExtInfo info = convertLocalPushItemToSSGPushExtInfo(context, item);
			Bundle bundle = new Bundle();
			bundle.putString(INTENT_EXTRA_DATA_KEY, item.toJsonObject().toString());
			// The bundle carries the same item JSON under the key used for the scheduling intent's
			// extra.
			SSGPushMsgHandler.handleMessage(context, info, item.noti_id, bundle, "localpush");
		}
		else {
			Log.i(TAG, "onReceive item = null");
		}
		// Removed whether or not the item was found, since each alarm fires once.
		removeFromDb(context, reqcode); //remove fired item
	}
	
	private static SSGPushExtInfo convertLocalPushItemToSSGPushExtInfo(Context ctx, SSGLocalPushItem item)
	{
		JSONObject data = new JSONObject();
		try {
			if(!TextUtils.isEmpty(item.pictureUri)) 
			{
				String pictureUri = item.pictureUri;
				// An absolute path becomes a file URI, for example "/sdcard/a.png" becomes
				// "file:/sdcard/a.png"; asset or other URIs pass through unchanged.
				if(pictureUri.startsWith("/")) { //a file path
					pictureUri = new File(pictureUri).toURI().toString();
				}
				
				data.put("img_url", pictureUri);	
			}							
		} catch (JSONException e) {
		}
		
		// The data JSON is either {} or holds only img_url.
		return SSGPushExtInfo.create(ctx, "", item.title, item.msg, data.toString());
	}
	
	public static ArrayList<SSGLocalPushItem> getRegisteredLocalPushes(Context ctx)
	{
		ArrayList<SSGLocalPushItem> rlst = new ArrayList<SSGLocalPushItem>();
		
		synchronized(gSync)
		{					
			SharedPreferences pref = ctx.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
			Map<String, ?> vals = pref.getAll();
			for(Map.Entry<String, ?> entry : vals.entrySet())
			{
				String id = entry.getKey();
				try {
					// A non-string value fails the cast and is skipped, as is unparsable JSON; the
					// result order follows the preference map, which is unordered.
					String itemjson = (String)vals.get(id);
					SSGLocalPushItem item = new SSGLocalPushItem(new JSONObject(itemjson));
					rlst.add(item);
				}
				catch(Exception ex) {
				}
			}
			
		}
		
		return rlst;
	}
	
	public static void registerLocalPush(Context ctx, SSGLocalPushItem item) 
	{		
		synchronized(gSync)
		{
			Intent intent = new Intent(ctx, SSGLocalPushBase.class);
			intent.putExtra(INTENT_EXTRA_DATA_KEY, item.toJsonObject().toString());
			// The action and the PendingIntent request code both carry reqcode, so onReceive can
			// find the entry and a later call with the same code matches the same PendingIntent.
			// Because onReceive reads the item from preferences rather than from this extra, the
			// stored copy is what gets delivered.
			intent.setAction(""+item.reqcode);        
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, item.reqcode, intent, PendingIntent.FLAG_IMMUTABLE);
	        
	        // Stored before the alarm is set, so the entry already exists when the alarm fires.
	        addToDb(ctx, item);
	        
	        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
        	{
	            alarmManager.set(AlarmManager.RTC_WAKEUP, item.firetime.getTimeInMillis(), pendingIntent);
         	}			
        	else
        	{
        		// From API 23 on, setAndAllowWhileIdle lets the alarm also fire while the device
        		// is in idle mode.
        		alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.firetime.getTimeInMillis(), pendingIntent);
        	}
		}
	}
	
	public static void registerLocalPush(Context ctx, int reqcode, Calendar firetime, String msgbody, String data)
	{
		// Defaults to a non-silent notification.
		registerLocalPush(ctx, reqcode, firetime, msgbody, data, false);
	}
	
	public static void registerLocalPush(Context ctx, int reqcode, Calendar firetime, String msgbody, String data, boolean silentMode)
	{
		SSGLocalPushItem item = new SSGLocalPushItem(reqcode, firetime, msgbody, data, silentMode);
		registerLocalPush(ctx, item);
	}
		
	public static void unregisterLocalPush(Context ctx, int reqcode)
	{
		synchronized(gSync)
		{
			// Only a code with a stored entry is cancelled; an unknown code does nothing.
			SSGLocalPushItem regItem = getFromDb(ctx, reqcode);
			if(regItem!=null) 
			{		
				// The intent is rebuilt with the same class, action and request code so it matches
				// the scheduled one; extras take no part in PendingIntent matching.
				Intent intent = new Intent(ctx, SSGLocalPushBase.class);
				intent.setAction(""+reqcode);        
				PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, reqcode, intent, PendingIntent.FLAG_IMMUTABLE);
				
				AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
				removeFromDb(ctx, reqcode);
			}
		}	
	}
}
