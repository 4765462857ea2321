/*
 * Keeps the push library's settings in one private SharedPreferences file under string keys. Every
 * accessor is synchronized on the class. Each setter first reads the stored value, writes only
 * when it differs, and returns whether it wrote; apply() updates the in-memory copy at once and
 * saves to disk in the background. Readers return the caller's default, or "" for strings, when a
 * key is absent.
 */
package com.daldemex.ssgpush;

import android.content.Context;
import android.content.SharedPreferences;

class SSGPushPref
{
    private static final String PREF_NAME = "com.daldemex.ssgpush";

    public static final String PREF_PUSHCLIENT_CLASSNAME = "pushclient_classname";
    public static final String PREF_TARGETINTENT = "target_intent";
    public static final String PREF_BADGE_ENABLED = "badge_enabled";
    public static final String PREF_DIRTY = "dirty";

    public static final String PREF_NOTICENTER_ICON = "noticenter_icon";
    public static final String PREF_NOTICENTER_ICON_CIRCLE_COLOR = "noticenter_circle_color";
	public static final String PREF_NOTICENTER_SMALL_ICON = "noticenter_small_icon";
    public static final String PREF_NOTICENTER_APPNAME = "noticenter_appname";
    public static final String PREF_NOTICENTER_USE_LARGE_AND_SMALL_ICON = "noticenter_use_large_and_small_icon";

    public static final String PREF_DEVICEUID = "device_uid";
    public static final String PREF_DEVICEMODEL = "device_model";
    public static final String PREF_DEVICEVERSION = "device_version";
    public static final String PREF_DEVICENAME = "device_name";
    /**
     * The message handler reads this as a float when checking a message's minimum app version.
     */
    public static final String PREF_APPVERSION = "app_version";
    public static final String PREF_TIMEZONE = "timezone";
    public static final String PREF_COUNTRY = "country";
    public static final String PREF_LANGUGAGE = "langugage";

    public static final String PREF_REGISTER_CNT = "register_cnt2";

    public static final String PREF_APPID = "appid_old_cmsid";

    /**
     * Last handled message id, read and overwritten by the duplicate check in SSGPushMsgHandler.
     */
    public static final String PREF_MSG_ID = "msg_id";

    //fcm_device_token
    public static final String PREF_FCM_DEVICETOKEN = "fcm_device_token";

    //push_onoff
    public static final String PREF_PUSH_ONOFF = "push_onoff";

    public static final String PREF_PAUSE_PUSH = "pause_push";

    /**
     * The default "NOT" + value can never equal value, so a missing key always counts as changed
     * and is written, even when value is "".
     */
    static synchronized boolean setPref (Context context, String key, String value)
    {
        boolean bRet = false;
        SharedPreferences userInfo = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        String checkedString =userInfo.getString(key, "NOT" + value);
        if(checkedString.equals(value) ==  false)
        {
            SharedPreferences.Editor edit = userInfo.edit();
            edit.putString(key, value);
            edit.apply();
            bRet = true;
        }

        return bRet;
    }

    /**
     * Absent keys read as "", which the message handler treats as unset through TextUtils.isEmpty.
     */
    static synchronized String getPref(Context context, String key)
    {
        SharedPreferences userInfo = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return userInfo.getString(key, "");
    }

    static synchronized boolean setPrefInt (Context context, String key, int value)
    {
        boolean bRet = false;
        SharedPreferences userInfo = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Using value + 1 as the default makes a missing key differ from value. At
        // Integer.MAX_VALUE it wraps to Integer.MIN_VALUE, which still differs.
        int checkedValue = userInfo.getInt(key, value + 1);
        if(checkedValue != value)
        {
            SharedPreferences.Editor edit = userInfo.edit();
            edit.putInt(key, value);
            edit.apply();
            bRet = true;
        }

        return bRet;
    }

    static synchronized boolean setPrefLong (Context context, String key, long value)
    {
        boolean bRet = false;
        SharedPreferences userInfo = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Same default trick as setPrefInt, with Long.MAX_VALUE wrapping to Long.MIN_VALUE.
        long checkedValue = userInfo.getLong(key, value + 1);
        if(checkedValue != value)
        {
            SharedPreferences.Editor edit = userInfo.edit();
            edit.putLong(key, value);
            edit.apply();
            bRet = true;
        }

        return bRet;
    }

    static synchronized boolean setPrefBool (Context context, String key, boolean value)
    {
        boolean bRet = false;
        SharedPreferences userInfo = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Using !value as the default makes a missing key always count as changed.
        boolean checkedValue = userInfo.getBoolean(key, !value);
        if(checkedValue != value)
        {
            SharedPreferences.Editor edit = userInfo.edit();
            edit.putBoolean(key, value);

            edit.apply();
            bRet = true;
        }

        return bRet;
    }

    /**
     * A key written under another type, for example through setPref, makes these typed getters
     * throw ClassCastException. Each key must therefore stay with one matching setter and getter
     * pair.
     */
    static synchronized boolean getPrefBool(Context context, String key, boolean defaultValue)
    {
        SharedPreferences userInfo = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return userInfo.getBoolean(key, defaultValue);
    }

    static synchronized int getPrefInt(Context context, String key, int defaultValue)
    {
        SharedPreferences userInfo = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return userInfo.getInt(key, defaultValue);
    }

    static synchronized long getPrefLong(Context context, String key, long defaultValue)
    {
        SharedPreferences userInfo = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return userInfo.getLong(key, defaultValue);
    }
}
