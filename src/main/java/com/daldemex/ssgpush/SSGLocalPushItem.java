/*
 * Value object for one scheduled local notification. It converts to and from JSON, and the fire
 * time is written as GMT text in yyyyMMddHHmmss form using the shared formatter. SSGLocalPushBase
 * stores this JSON and rebuilds items from it.
 */
package com.daldemex.ssgpush;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class SSGLocalPushItem {

	public static final String TAG = "SSGLocalPushItem";
	public static final String DateFormatPattern = "yyyyMMddHHmmss";
	/**
	 * The 14-digit year-first text, e.g. yyyyMMddHHmmss, sorts in time order as plain strings.
	 * SimpleDateFormat is not thread-safe, so every use of this shared one locks it.
	 */
	public static final SimpleDateFormat DateFormat = new SimpleDateFormat(DateFormatPattern, Locale.US);

	/**
	 * Serves both as the storage key and as the alarm request code.
	 */
	public int reqcode = 0;
	public Calendar firetime = null;
	public String	 msg = "";
	public String data = "";
	public String pictureUri = "";
	public String title = "";
	public boolean silentMode = false;
	/**
	 * Only the JSON constructor sets this; the other constructors leave it 0.
	 */
	public int noti_id = 0;
	
	public SSGLocalPushItem(int reqcode, Calendar firetime, String msg, String data, boolean silentMode, String title)
	{
		// Format and parse both run in GMT, so an 18:00 fire time at UTC+9 is stored with hour 09
		// and parsed back to the same instant.
		synchronized (DateFormat) { DateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); }
		this.reqcode = reqcode;
		this.firetime = firetime;
		this.msg = msg;
		this.data = data;
		this.silentMode = silentMode;
		this.title = title;
	}
	
	public SSGLocalPushItem(int reqcode, Calendar firetime, String msg, String data, boolean silentMode)
	{
		this(reqcode, firetime, msg, data, silentMode, ""); 
	}

	public SSGLocalPushItem(int reqcode, Calendar firetime, String msg, String data, String pictureUri, boolean silentMode)
	{
		// Passes a null title, unlike the five-argument form, which uses "".
		this(reqcode, firetime, msg, data, pictureUri, silentMode, null); 
	}
		
	public SSGLocalPushItem(int reqcode, Calendar firetime, String msg, String data, String pictureUri, boolean silentMode, String title)
	{
		this(reqcode, firetime, msg, data, silentMode, title);  
		this.pictureUri = pictureUri;
	}
	
	public SSGLocalPushItem(JSONObject jo)
	{
		// A failure stops reading partway and keeps the defaults for later fields. A missing
		// firetime leaves it at the current time; a missing reqcode leaves every field at its
		// default, with firetime null.
		try {
			synchronized (DateFormat) { DateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); }
			reqcode = jo.getInt("reqcode");
			firetime = Calendar.getInstance();
			synchronized (DateFormat) { firetime.setTime(DateFormat.parse(jo.getString("firetime"))); }
			msg = jo.optString("msg", "");
			data = jo.optString("data", "");	
			pictureUri = jo.optString("picturepath", "");
			silentMode = jo.optBoolean("silentmode", false);
			noti_id = jo.optInt("noti_id", 0);
			// A missing title gives null rather than "".
			title = jo.optString("title", null);			
		}
		catch(Exception ex) {			
		}		
	}
	
	static public String picUriFromAsset(String assetFilePath)
	{
		String path = assetFilePath;
		if(path.startsWith("/")) {
			path = path.substring(1);
		}
	
		return "file:///android_asset/"+path;
	}
	
	static public String picUriFromFile(File file)
	{
		return file.toURI().toString();
	}
	
	public JSONObject toJsonObject()
	{
		JSONObject jo = new JSONObject();
		try {
			jo.put("reqcode", reqcode);
			// A null firetime throws here, and the catch leaves msg through title unwritten.
			synchronized (DateFormat) { jo.put("firetime", DateFormat.format(firetime.getTime())); }
			jo.put("msg", msg);
			jo.put("data", data);	
			jo.put("picturepath", pictureUri);
			jo.put("silentmode", silentMode);
			jo.put("noti_id", noti_id);
			// In org.json, putting a null title removes the key, and reading it back gives null.
			jo.put("title", title);			
		}
		catch(Exception ex) {			
		}
		
		return jo;		
	}
}
