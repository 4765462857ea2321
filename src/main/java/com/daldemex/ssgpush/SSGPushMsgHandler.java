/*
 * Turns a received push into a system notification. A handleMessage overload leads to
 * onMessageDetail, which drops the message in any of these cases: pushes are paused, the info is
 * null, its id equals the last one stored in SSGPushPref, the app version is below the required
 * minimum, the message has expired, or the device country is filtered out. It then builds the
 * notification's icons, text, defaults and tap intent, and picks a big-text or a big-picture
 * layout. A remote image is first downloaded into an app cache file named by getCachePathFromUrl
 * and decoded by createBitmapFromUri. nofifyPush posts the notification, sets the badge and
 * briefly holds a wake lock, and the JSON helpers turn a payload string into a Bundle.
 */
package com.daldemex.ssgpush;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class SSGPushMsgHandler
{
    static final String TAG = SSGPushBase.TAG;

    /**
     * Copies each top-level key of the object into a Bundle. Nested objects recurse into child
     * Bundles, and Long, Integer, Float and Double values keep their numeric type. Anything else,
     * such as booleans, arrays or JSONObject.NULL, is stored as its String.valueOf text. An
     * exception part-way through is logged, and the keys copied so far are returned.
     */
    private static Bundle convertJsonToBundle(JSONObject json)
    {
        Bundle bundle = new Bundle();

        try
        {
            Iterator<String> iter = json.keys();
            while(iter.hasNext())
            {
                String key = iter.next();
                Object value = json.get(key);
                if(value instanceof JSONObject)
                    bundle.putBundle(key, convertJsonToBundle((JSONObject)value));
                else if(value instanceof Long)
                    bundle.putLong(key, (Long)value);
                else if(value instanceof Integer)
                    bundle.putInt(key, (Integer)value);
                else if(value instanceof Float)
                    bundle.putFloat(key, (Float)value);
                else if(value instanceof Double)
                    bundle.putDouble(key, (Double)value);
                else
                    bundle.putString(key, String.valueOf(value));
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "", e);
        }

        return bundle;
    }

    /**
     * Parses the text and converts it. Text that is not a JSON object is logged and yields an
     * empty Bundle rather than null, so callers can use the result directly.
     */
    public static Bundle convertJsonStringToBundle(String jsonString) 
    {
        try
        {
        	JSONObject json = new JSONObject(jsonString);
            return convertJsonToBundle(json);
        }
        catch(Exception e)
        {
        	Log.e(TAG, "", e);
        }
        return new Bundle();
    }

    /**
     * A random int becomes the notification id, which is also the PendingIntent request code, so
     * each such message normally gets its own notification. A repeated random value would replace
     * the earlier notification.
     */
    public static void handleMessage(Context context, SSGPushExtInfo _info, String payload)
    {
        handleMessage(context, _info, new Random().nextInt(), null, payload);
    }

    public static void handleMessage(Context context, SSGPushExtInfo _info, int message_id, Bundle extras, String payload)
    {
        onMessageDetail(context, _info, message_id, extras, payload);
    }

    /**
     * The filters below run in order, and any one that fails returns without a notification. Only
     * after all of them pass is the notification built and handed to nofifyPush.
     */
    public static void onMessageDetail(Context context, SSGPushExtInfo _info, int message_id, Bundle extras, String payload)
    {

        if(SSGPushBase.isPushNotiPaused(context))
            return;

        if(_info == null)
        {
            return;
        }

        // same message - skip
        String _prev_msg_id = SSGPushPref.getPref(context, SSGPushPref.PREF_MSG_ID);
        // The id is recorded before the version, expiry and country filters run, so a message
        // dropped by them is still remembered and a redelivery is skipped here. The comparison
        // ignores case.
        if(!TextUtils.isEmpty(_prev_msg_id) && _prev_msg_id.equalsIgnoreCase(_info.msg_id))
        {
            return;
        }
        else
        {
            SSGPushPref.setPref(context, SSGPushPref.PREF_MSG_ID, _info.msg_id);
        }

        //version check
        if(!TextUtils.isEmpty(_info.minimumAppVersion))
        {
            //test low app ver
            String _curr_appver = SSGPushPref.getPref(context, SSGPushPref.PREF_APPVERSION);
            float _currver = 0;
            float _targetver = 0;

            boolean _versionCheckSuccess = true;
            // Both values are parsed as floats, so a minimum of "2.1" against a stored "2.0" drops
            // the message. If either value fails to parse, for example when no app version has
            // been stored and getPref returns "", the check is skipped and the message goes on.
            try
            {
                _targetver = Float.parseFloat(_info.minimumAppVersion);
                _currver = Float.parseFloat(_curr_appver);

            }
            catch(Exception e)
            {
                _versionCheckSuccess = false;
            }

            if(_versionCheckSuccess)
            {
                if(_targetver > _currver)
                    return;
            }
        }

        // check expired date
        boolean _expiredCheckSuccess = true;
        if(!TextUtils.isEmpty(_info.expiredDate))
        {
            //check exipred
            String expiredDate = _info.expiredDate;
            // A shorter value is right-padded with zeros to the 14 digits of yyyyMMddHHmmss. An
            // 8-digit day value therefore expires at the start of that day, in the device's
            // default time zone.
            if(expiredDate.length() < 14)
            {
                while(expiredDate.length() < 14)
                    expiredDate += "0";
            }

            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            try
            {
                Date _currDate = new Date(System.currentTimeMillis());
                Date _expiredDate = df.parse(expiredDate);
                // Expiry is inclusive: a current time equal to the parsed moment already counts as
                // expired.
                if(_currDate.compareTo(_expiredDate) >= 0)
                    _expiredCheckSuccess = false;
            }
            catch(ParseException ex)
            {
                // unparsable date: treat as not expired
            }
        }

        if(!_expiredCheckSuccess)
        {
            return;
        }

        // country check
        Locale locale = Locale.getDefault();
        String country = locale.getCountry().toLowerCase(Locale.US);
        boolean _includeCountrySuccess = true;
        // no include country
        if(TextUtils.isEmpty(_info.includeCountries))
        {
            if(!TextUtils.isEmpty(_info.excludeCountries))
            {
                String[] country_list = _info.excludeCountries.split(",");
                boolean match_country = false;
                for(String s: country_list)
                {
                    String _curr_country = s.trim();
                    if(_curr_country.equalsIgnoreCase(country))
                    {
                        match_country = true;
                        break;
                    }
                }
                if(match_country)
                    _includeCountrySuccess = false;
            }
        }
        else
        {
            String[] country_list = _info.includeCountries.split(",");
            boolean match_country = false;
            for(String s: country_list)
            {
                String _curr_country = s.trim();
                if(_curr_country.equalsIgnoreCase(country))
                {
                    match_country = true;
                    break;
                }
            }
            if(!match_country)
                _includeCountrySuccess = false;
        }
        if(!_includeCountrySuccess)
        {
            return;
        }

        //show push notification
        String CHANNEL_ID = context.getString(R.string.ssgpush_default_notification_channel_id);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        // retrieve small icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // A small icon id of 0 or -1 is treated as absent, so the large icon serves both as
            // the small icon and as the large bitmap. The accent colour is applied only when a
            // real small icon is used. Before Lollipop, the large icon id is always used as the
            // small icon.
            if (_info.smallIconResId == -1 || _info.smallIconResId == 0)
            {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), _info.largeIconResId);
                if (bitmap != null) {
                    mBuilder.setLargeIcon(bitmap);
                }

                mBuilder.setSmallIcon(_info.largeIconResId);
            } else {
                if (SSGPushBase.getUseLargeAndSmallIconBoth(context))
                {
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), _info.largeIconResId);
                    if (bitmap != null) {
                        mBuilder.setLargeIcon(bitmap);
                    }
                }

                mBuilder.setSmallIcon(_info.smallIconResId);
                mBuilder.setColor(_info.smallIconCircleColor);
            }

        }
        else
            mBuilder.setSmallIcon(_info.largeIconResId);

        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(_info.title);

        if(_info.is_html)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                mBuilder.setContentText(Html.fromHtml(_info.msg, Html.FROM_HTML_MODE_COMPACT));
            else
                mBuilder.setContentText(Html.fromHtml(_info.msg));
        }
        else
        {
            mBuilder.setContentText(_info.msg);
        }

        mBuilder.setTicker(_info.ticker);

        boolean bVibrate = false;
        // DEFAULT_ALL includes vibration, which needs the VIBRATE permission, so without that
        // permission only sound and lights are requested.
        if (context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED)
        {
            bVibrate = true;
        }

        if (bVibrate == false)
        {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        }
        else
        {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
        }

        // The tap target is chosen in three steps. A non-empty class name from
        // SSGPushBase.getIntentClass overrides the launcher activity. If that class cannot be
        // loaded, the launcher activity class is tried, and if that fails too, the launch intent
        // itself is used. sClassName keeps the name last tried and is passed on to setBadge.
        String sIntentClassName = SSGPushBase.getIntentClass(context);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setAction(Intent.ACTION_MAIN);
        String sClassName = launchIntent.getComponent().getClassName();

        if(TextUtils.isEmpty(sIntentClassName) == false)
        {
            sClassName = sIntentClassName;
        }

        Intent intent;
        try
        {
            intent = new Intent(context, Class.forName(sClassName));
        }
        catch (ClassNotFoundException ex)
        {
            sClassName = launchIntent.getComponent().getClassName();

            try
            {
                intent = new Intent(context, Class.forName(sClassName));
            }
            catch(ClassNotFoundException ex2)
            {
                Log.e(TAG, "", ex2);
                // fall back to the package's launch intent
                intent = launchIntent;
            }
        }

        // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP with
        // SINGLE_TOP closes activities above a running instance of the target and hands it the
        // intent through onNewIntent instead of creating another instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (extras != null)
            intent.putExtras(extras);

        mBuilder.setAutoCancel(true);
        if (!TextUtils.isEmpty(_info.title))
            mBuilder.setContentTitle(_info.title);

        // The notification id is the request code, so each shown notification keeps its own
        // PendingIntent. FLAG_CANCEL_CURRENT replaces only the one of a notification posted again.
        PendingIntent pIntent = PendingIntent.getActivity(context, message_id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent);

        // without image
        if(TextUtils.isEmpty(_info.img_url))
        {
            // big text
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(mBuilder);
            if(!TextUtils.isEmpty(_info.title))
                bigTextStyle.setBigContentTitle(_info.title);

            setNotificationText(bigTextStyle, _info);

            // With no image, the expanded view shows the whole message as big text under the
            // optional big title.
            Notification notification = bigTextStyle.build();
            nofifyPush(notification, message_id, context, sClassName, _info);
            Log.d(TAG, "111111");
            return;
        }

        // big image: a remote (http) one is first fetched into its cache file
        String imgUrl = _info.img_url;
        // Any value not starting with http is taken as a local or asset URI. fetchToCacheFile
        // returns either a file URI or "" on failure, and neither starts with http, so a remote
        // image always continues on the local branch below. A "" then fails in
        // createBitmapFromUri, and the plain notification is posted.
        if(imgUrl.startsWith("http"))
            imgUrl = fetchToCacheFile(context, imgUrl);
        if(!imgUrl.startsWith("http"))
        {
            //android 로컬 image
            Bitmap bitmap = createBitmapFromUri(context, imgUrl);

            if(bitmap != null)
            {
                NotificationCompat.BigPictureStyle picStyle = new NotificationCompat.BigPictureStyle(mBuilder);
                if(!TextUtils.isEmpty(_info.title))
                    picStyle.setBigContentTitle(_info.title);
                setNotificationText(picStyle, _info);
                picStyle.bigPicture(bitmap);
                Notification notification = picStyle.build();
                nofifyPush(notification, message_id, context, sClassName, _info);

                return;
            }
            else
            {
                // An image that cannot be opened or decoded still yields a notification, built
                // from the plain collapsed layout.
                Notification notification = mBuilder.build();
                nofifyPush(notification, message_id, context, sClassName, _info);
                return;
            }
        }

    }

    /**
     * Returns the text after the last dot when that dot follows the last slash and leaves at most
     * MAX_EXTENSION_LENGTH characters; otherwise it returns "". For "a/b.jpeg" the dot is at 3 and
     * 3 + 6 > 8, giving "jpeg". "a/img" has no dot after the slash, and "a/b.png?x=1" leaves seven
     * characters, so both give "".
     */
    private static String getExtension(String sUrl)
    {
        int dot = sUrl.lastIndexOf('.');
        int slash = sUrl.lastIndexOf('/');
        String extension = "";

        if(dot != -1 && dot > slash && dot + 2 + MAX_EXTENSION_LENGTH > sUrl.length())
        {
            extension = sUrl.substring(dot + 1, sUrl.length());
        }

        return extension;
    }

    private static final int MAX_EXTENSION_LENGTH = 4;
    /**
     * Names the cache file after the lowercase hex MD5 of the URL (32 characters), prefixed with
     * ssgpush_ and followed by the extension if there is one, inside the app cache directory. The
     * same URL always maps to the same file, which lets fetchToCacheFile reuse a download. The URL
     * bytes use the platform default charset.
     */
    private static File getCachePathFromUrl(Context context, String sUrl)
    {
        String extension = getExtension(sUrl);
        StringBuffer sb = new StringBuffer();
        String filename = "";

        // get MD5
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(sUrl.getBytes());

            for (byte b : digest)
            {
                sb.append(String.format("%02x", b & 0xff));
            }
            filename = sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }

        // set extension
        if (TextUtils.isEmpty(extension) == false)
        {
            filename += ".";
            filename += extension;
        }

        filename = "ssgpush_" + filename;

        return (new File(context.getCacheDir(), filename).getAbsoluteFile());
    }

    /**
     * Returns the file URI of the image, fetched into the file that getCachePathFromUrl names
     * unless that file is already there, or "" when it can't be fetched.
     */
    private static String fetchToCacheFile(Context context, String sUrl)
    {
        File file = getCachePathFromUrl(context, sUrl);
        // An existing file is reused as it is, with no check of its size or age.
        if(!file.exists())
        {
            try (InputStream istream = new URL(sUrl).openStream(); OutputStream ostream = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int n;
                while((n = istream.read(buffer)) > 0)
                    ostream.write(buffer, 0, n);
            }
            catch(Exception e)
            {
                Log.e(TAG, "", e);
                // Deleting the partial file on failure stops the exists check above from later
                // treating a truncated download as cached.
                file.delete();
                return "";
            }
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * Posting is skipped while the app has an activity in the foreground, unless
     * SSGPushBase.mShowPushOnForeground is set. The badge and the wake-up follow only an actual
     * notify call, and posting again under the same message_id replaces the notification already
     * shown under it.
     */
    protected static void nofifyPush(Notification notification, int message_id, Context context, String className, SSGPushExtInfo _info)
    {
        if(!SSGPushBase.mShowPushOnForeground && SSGActivityLifeCycleObserver.isActivityRunningOnForeground())
        {
            return;
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null)
        {
            notificationManager.notify(message_id, notification);


            setBadge(context, _info, className);
            wakeOnDevice(context, _info);
        }
    }

    /**
     * Only positive counts are applied, so 0 leaves the current badge as it is. Any exception from
     * the badge call is swallowed.
     */
    protected static void setBadge(Context context, SSGPushExtInfo _info, String className)
    {
        try
        {
        	if(_info.badge_cnt > 0)
        	{
                SSGPushBase.setBadgeCount(context, _info.badge_cnt);
        	}

        }
        catch(Exception e)
        {
            return;
        }

    }

    /**
     * Acquires a partial wake lock with ACQUIRE_CAUSES_WAKEUP and no timeout, then posts its
     * release to the main handler 5000 ms later. If acquiring throws a SecurityException, or any
     * other error after which the lock is released at once, the posted task finds null and does
     * nothing.
     */
    protected static void wakeOnDevice(Context context, SSGPushExtInfo _info)
    {
        PowerManager powermanager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        final PowerManager.WakeLock fWakeLock;
        PowerManager.WakeLock wakelock = null;

        if(powermanager != null)
        {
            wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, context.getPackageName() + ":ssgpush");

            if(wakelock != null)
            {
                try
                {
                    wakelock.acquire();
                }
                catch(SecurityException e)
                {
                    wakelock = null;
                }
                catch (Throwable e)
                {
                    try
                    {
                        if (wakelock != null) wakelock.release();
                    }
                    catch (Throwable th)
                    {
                        // ignoring this exception, probably wakeLock was already released
                    }
                    wakelock = null;
                }
            }
        }

        // The lock is copied into a final local because the anonymous Runnable may only capture
        // final or effectively final locals, and wakelock is reassigned above.
        fWakeLock = wakelock;
        SSGPushBase.gMainHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                try
                {
                    if(fWakeLock != null) fWakeLock.release();
                }
                catch (Throwable th)
                {
                    // ignoring this exception, probably wakeLock was already released
                }

            }
        }, 5000);
    }

    private static Bitmap createBitmapFromUri(Context context, String url)
    {
        InputStream istream = null;
        Bitmap bitmap = null;
        try
        {
            if (url.startsWith("file:///android_asset/"))
            {
                String fileName = url.substring(22);
                istream = context.getAssets().open(fileName);
            }
            else
            {
                istream = context.getContentResolver().openInputStream(Uri.parse(url));
            }

            bitmap = BitmapFactory.decodeStream(istream);

        } catch (Throwable ex)
        {
            bitmap = null;
        }
        finally
        {
            if (istream != null)
            {
                try
                {
                    istream.close();
                }
                catch (Exception e)
                {

                }
            }
        }

        return bitmap;
    }

    /**
     * Where the message goes depends on the style: BigTextStyle shows the whole message as its big
     * text, while BigPictureStyle shows it as the summary line under the picture. Other styles are
     * left unchanged, and HTML messages use the compact mode from Android N on.
     */
    private static void setNotificationText(NotificationCompat.Style style, SSGPushExtInfo _info)
    {
        if(style instanceof NotificationCompat.BigTextStyle)
        {
            NotificationCompat.BigTextStyle bigTextStyle = (NotificationCompat.BigTextStyle)style;
            if (_info.is_html)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    bigTextStyle.bigText(Html.fromHtml(_info.msg, Html.FROM_HTML_MODE_COMPACT));
                }
                else
                {
                    bigTextStyle.bigText(Html.fromHtml(_info.msg));
                }
            }
            else
            {
                bigTextStyle.bigText(_info.msg);
            }

        }
        else if(style instanceof NotificationCompat.BigPictureStyle)
        {
            NotificationCompat.BigPictureStyle bigPictureStyle = (NotificationCompat.BigPictureStyle)style;
            if (_info.is_html)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    bigPictureStyle.setSummaryText(Html.fromHtml(_info.msg, Html.FROM_HTML_MODE_COMPACT));
                }
                else
                {
                    bigPictureStyle.setSummaryText(Html.fromHtml(_info.msg));
                }
            }
            else
            {
                bigPictureStyle.setSummaryText(_info.msg);
            }
        }

    }

}
