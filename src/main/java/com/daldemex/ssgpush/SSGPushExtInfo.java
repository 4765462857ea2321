package com.daldemex.ssgpush;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * One message to show. The data JSON's keys are the field names; the icons and their colour come
 * from the settings that SSGPushBase.initialize stored.
 */
public class SSGPushExtInfo
{
	public String msg_id = "";
	public String title = "";
	public String msg = "";
	public String ticker = "";
	public String img_url = "";
	public String minimumAppVersion = "";
	/** yyyyMMddHHmmss, or a shorter prefix of it such as yyyyMMdd. */
	public String expiredDate = "";
	/** Comma-separated country codes. */
	public String includeCountries = "";
	public String excludeCountries = "";
	public boolean is_html = false;
	public int badge_cnt = 0;
	public int largeIconResId = 0;
	public int smallIconResId = 0;
	public int smallIconCircleColor = 0;

	/**
	 * A missing key leaves its field empty or zero; data that doesn't parse still gives the message.
	 */
	public static SSGPushExtInfo create(Context ctx, String msgId, String title, String msg, String data)
	{
		SSGPushExtInfo info = new SSGPushExtInfo();
		info.msg_id = msgId;
		info.title = title;
		info.msg = msg;
		info.largeIconResId = SSGPushPref.getPrefInt(ctx, SSGPushPref.PREF_NOTICENTER_ICON, 0);
		info.smallIconResId = SSGPushPref.getPrefInt(ctx, SSGPushPref.PREF_NOTICENTER_SMALL_ICON, 0);
		info.smallIconCircleColor = SSGPushPref.getPrefInt(ctx, SSGPushPref.PREF_NOTICENTER_ICON_CIRCLE_COLOR, 0);

		try
		{
			JSONObject jo = new JSONObject(data);
			info.ticker = jo.optString("ticker", "");
			info.img_url = jo.optString("img_url", "");
			info.minimumAppVersion = jo.optString("minimumAppVersion", "");
			info.expiredDate = jo.optString("expiredDate", "");
			info.includeCountries = jo.optString("includeCountries", "");
			info.excludeCountries = jo.optString("excludeCountries", "");
			info.is_html = jo.optBoolean("is_html", false);
			info.badge_cnt = jo.optInt("badge_cnt", 0);
		}
		catch(Exception e)
		{
			Log.e(SSGPushBase.TAG, "", e);
		}
		return info;
	}
}
