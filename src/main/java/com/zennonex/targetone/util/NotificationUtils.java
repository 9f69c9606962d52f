/*
 * Builds and posts Android notifications from push data, and adds static helpers for app state,
 * view animation and a popup timer script. There are two entry paths. showNotificationMessage
 * takes a title, a message and optional image URLs, then picks a big-picture or big-text layout.
 * customNotication takes a key-value map, gets a preset builder from
 * getBuilderForCustomNotification and fills two custom RemoteViews layouts. Both paths set the
 * shared fields num and notificationManager before posting, and num is both the PendingIntent
 * request code and the notification id.
 */
package com.zennonex.targetone.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennonex.targetone.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationUtils {

    /**
     * Log tag for pending-intent failures; the other log calls use literal tags.
     */
    private static String TAG = NotificationUtils.class.getSimpleName();

    private Context mContext;
    /**
     * Id of the notification being built, taken from the clock; set by showNotificationMessage and
     * getBuilderForCustomNotification and read when posting, so builds interleaved on one instance
     * would share the last value.
     */
    private int num;
    /**
     * Large icon URL of the current showNotificationMessage call, read by both show helpers; null
     * means no large icon.
     */
    private String largeIconURL;
    /**
     * Channel id used when the push names none; it is public and non-final, so a caller can change
     * it for this instance.
     */
    public String DEFAULT_CHANNEL = "default";

    /**
     * The context serves system services, resources, package info and the default shared
     * preferences.
     */
    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Passes null as the large icon URL, so this overload never sets a large icon.
     */
    public void showNotificationMessage(String title, String message, Intent intent, String imageUrl, String channelId , int importance) {
        showNotificationMessage(title, message, intent, null, imageUrl, channelId , importance);
    }

    /**
     * Assigned when a channel is created in showNotificationMessage or
     * getBuilderForCustomNotification; the show helpers and customNotication post through it, so
     * one of those must run first on this instance.
     */
    NotificationManager notificationManager;

    /**
     * Posts nothing when message is null or empty; otherwise registers the channel, builds the tap
     * intent and chooses the big-picture layout only when imageUrl downloads to a bitmap.
     */
    public void showNotificationMessage(final String title, final String message, Intent intent, String largeicon, String imageUrl, String channelId , int importance) {
        int icon = R.drawable.notification_icon;
        if (TextUtils.isEmpty(message))
            return;
        // A push without a channel goes to the default channel.
        if (channelId == null)
            channelId = DEFAULT_CHANNEL;
        this.largeIconURL = largeicon;
        // The int cast keeps the low 32 bits of the millisecond clock, so the value can be
        // negative; posts made 5 ms apart get ids 5 apart, so the later one does not replace the
        // earlier.
        num = (int) System.currentTimeMillis();
        // setFlags replaces any flags the caller had put on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("deeplinkUrl")) {
                // A deeplinkUrl extra turns the same intent into a view intent for that URI,
                // keeping its extras.
                intent.setData(Uri.parse(intent.getExtras().getString("deeplinkUrl")));
                intent.setAction(Intent.ACTION_VIEW);
            }
        }
        PendingIntent resultPendingIntent = null;
        try {
            // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // added there; FLAG_UPDATE_CURRENT updates the extras of a matching pending intent.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                resultPendingIntent = PendingIntent.getActivity(mContext, num, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            else
                resultPendingIntent = PendingIntent.getActivity(mContext, num, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            // On failure the pending intent stays null and the notification is built with no tap
            // action.
            Log.i(TAG, "resultPendingIntent Error: " + e.getMessage());
        }
            // The channel name is the same as its id; creating it on every call registers any new
            // id before the builder uses it.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelId, importance);
            // Private visibility hides the content on a secure lock screen.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Configure the notification channel.
            notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
            Log.e("channel ", " " + channelId);


            NotificationCompat.Builder mBuilder;
            mBuilder = new NotificationCompat.Builder(mContext, channelId);

            // The sound is the app's raw resource named notification, addressed by an
            // android.resource URI.
            Uri sound = Uri.parse(
                    "android.resource://" + mContext.getPackageName() + "/raw/notification");
            Log.v("NotificationUtils ", " " + TextUtils.isEmpty(imageUrl));

        if (!TextUtils.isEmpty(imageUrl)) {
            // A non-empty imageUrl that fails this check gets the small notification.
            if (imageUrl != null && imageUrl.length() > 4 && Patterns.WEB_URL.matcher(imageUrl).matches()) {
                // The download runs on the calling thread; a null bitmap, from a failed download
                // or undecodable data, falls back to the big-text layout.
                Bitmap bitmap = getBitmapFromURL(imageUrl);
                if (bitmap != null) {
                    showBigNotification(bitmap, mBuilder, icon, title, message, resultPendingIntent, sound);
                } else {
                    showSmallNotification(mBuilder, icon, title, message, resultPendingIntent, sound);
                }
            } else {
                showSmallNotification(mBuilder, icon, title, message, resultPendingIntent, sound);
            }
        } else {
            showSmallNotification(mBuilder, icon, title, message, resultPendingIntent, sound);
        }

    }


    /**
     * Posts a big-text notification whose expanded text is the whole message; it relies on num and
     * notificationManager set by showNotificationMessage.
     */
    private void showSmallNotification(NotificationCompat.Builder mBuilder, int icon, String title, String message, PendingIntent resultPendingIntent, Uri sound) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.addLine(message);
        Notification notification;
        // The large icon is downloaded here on the calling thread; a failed download leaves the
        // large icon null.
        if (largeIconURL != null)
            notification = mBuilder
                    .setSmallIcon(icon)
                    .setTicker(title)
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentIntent(resultPendingIntent)
                    .setSound(sound)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setLargeIcon(getBitmapFromURL(largeIconURL))
                    .setContentText(message)
                    .build();
        else {
            notification = mBuilder
                    .setSmallIcon(icon)
                    .setTicker(title)
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentIntent(resultPendingIntent)
                    .setSound(sound)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .build();

        }

        // Posts under num, the same number used as the pending intent's request code.
        notificationManager.notify(num, notification);
        Log.v("notificationtime_1 : ", String.valueOf(System.currentTimeMillis()));
    }


    /**
     * Posts a big-picture notification: the bitmap is the expanded picture and the summary is the
     * message with HTML tags stripped, while the content text keeps the raw message.
     */
    private void showBigNotification(Bitmap bitmap, NotificationCompat.Builder mBuilder, int icon, String title, String message, PendingIntent resultPendingIntent, Uri sound) {
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(title);
        bigPictureStyle.setSummaryText(Html.fromHtml(message).toString());
        bigPictureStyle.bigPicture(bitmap);
        Notification notification;
        if (largeIconURL != null)
            notification = mBuilder
                    .setSmallIcon(icon)
                    .setTicker(title)
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentIntent(resultPendingIntent)
                    .setSound(sound)
                    .setStyle(bigPictureStyle)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(getBitmapFromURL(largeIconURL))
                    .setContentText(message)
                    .build();
        else {
            notification = mBuilder
                    .setSmallIcon(icon)
                    .setTicker(title)
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentIntent(resultPendingIntent)
                    .setSound(sound)
                    .setStyle(bigPictureStyle)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentText(message)
                    .build();
        }

        notificationManager.notify(num, notification);
        Log.d("notificationtime_1 : ", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Downloading push notification image before displaying it in
     * the notification tray
     */
    public Bitmap getBitmapFromURL(String strURL) {
        // Returns null on any IOException, such as a malformed URL or a failed connection; a
        // stream BitmapFactory cannot decode also yields null.
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream, then finally disconnects, on success and on
            // error alike.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Plays the same raw sound directly through a Ringtone, with no notification; any exception,
     * including one from a null ringtone, is only printed.
     */
    public void playNotificationSound() {
        try {
            Uri alarmSound = Uri.parse(
                    "android.resource://" + mContext.getPackageName() + "/raw/notification");
            Ringtone r = RingtoneManager.getRingtone(mContext, alarmSound);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method checks if the app is in background or not
     */
    public static boolean isAppIsInBackground(Context context) {
        // Starts as true, so an empty process list reports background; only a
        // foreground-importance process whose package list holds this package turns it false.
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }

        return isInBackground;
    }

    // Clears push notifications from the notification bar
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted, whichever path built it.
        notificationManager.cancelAll();
    }

    /**
     * Slides the view into place over 1000 ms: type "1" starts height pixels above, any other
     * non-"0" type height pixels below. A null or "0" type does nothing, not even making the view
     * visible, and fill-after keeps the view at its end position.
     */
    public static void setAnimationType(View view, int height, String animation_type) {
        TranslateAnimation utils;

        if (animation_type != null && !animation_type.equals("0")) {

            if (animation_type.equals("1")) {
                utils = new TranslateAnimation(0, 0, -height, 0);

            } else {
                utils = new TranslateAnimation(0, 0, height, 0);

            }
            view.setVisibility(View.VISIBLE);
            utils.setFillAfter(true);
            utils.setDuration(1000);
            view.startAnimation(utils);
        }
    }

    public static String setScriptCounterForPopUpClose(String jsScript, String timerCounter) {

        // A null or "0" counter returns the script unchanged.
        if (timerCounter == null || timerCounter.equals("0")) {
            return jsScript;
        }

        String script = "<script>var display_div=document.getElementById('_targetOne_timer'),count=#count#,stopVal=1;function increment(){stopVal>count&&(interface.callFromJS()),display_div.innerHTML=count--}setInterval(increment,1e3);</script>";

        // For timerCounter "5" the countdown shows 5 down to 1, one step per second; from the
        // sixth tick count is below 1, so interface.callFromJS runs on that tick and on every tick
        // after.
        script = script.replace("#count#", timerCounter);

        // The timer script is appended wrapped in double quotes and followed by a semicolon, so
        // for jsScript x the result is x"<script>...</script>";.
        jsScript = jsScript + "\"" + script + "\";";


        return jsScript;
    }

    /**
     * Builds a notification from map keys: image_url and icon_url are downloaded, html_title and
     * html_text rendered as HTML into collapsed and expanded custom layouts, and optional subText
     * and notify_id are applied.
     */
    public void customNotication(Intent intent, Map<String, String> m) {
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("deeplinkUrl")) {
                // A deeplinkUrl swaps in a new view intent for that URI, dropping the original
                // component and extras; the flag added here is replaced by setFlags in
                // getBuilderForCustomNotification.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getExtras().getString("deeplinkUrl")));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
        // This call sets num and notificationManager, which the notify call below uses.
        final NotificationCompat.Builder builder = getBuilderForCustomNotification(intent, m);


        // Both downloads run on the calling thread; a missing, non-URL or failing value gives null
        // and selects a layout branch below.
        Bitmap bitmapImage = getBitMapForLargeImage(m.get("image_url"));
        Bitmap bitmapIcon = getBitMapForLargeImage(m.get("icon_url"));

        Spanned notificationText = fromHtml(m.get("html_text"));
        Spanned notificationTitle = fromHtml(m.get("html_title"));
        ImageView imageView = new ImageView(mContext);


        // inflate custom layout
        RemoteViews customPushCollapsed = new RemoteViews(mContext.getPackageName(), R.layout.push_collapsed_new);
        customPushCollapsed.setTextViewText(R.id.notificationTitle, notificationTitle);
        customPushCollapsed.setTextViewText(R.id.notificationText, notificationText);

        RemoteViews customPushExpand = new RemoteViews(mContext.getPackageName(), R.layout.push_big_picture);
        customPushExpand.setTextViewText(R.id.notificationTitle, notificationTitle);
        customPushExpand.setTextViewText(R.id.notificationText, notificationText);

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // The screen width in pixels becomes the minimum height of the picture view.
        int desiredPixel = dm.widthPixels;

        // Four cases by which bitmaps loaded: picture and icon, neither, icon only, picture only.
        if (bitmapImage != null && bitmapIcon != null) {
            customPushExpand.setInt(R.id.image_url, "setMinimumHeight", desiredPixel);


            // if image and icon not null

            // small view
            customPushCollapsed.setImageViewBitmap(R.id.icon_url, bitmapIcon);
            customPushCollapsed.setViewVisibility(R.id.icon_url, View.VISIBLE);
            // expanded view
            customPushExpand.setImageViewBitmap(R.id.image_url, bitmapImage);
            customPushExpand.setViewVisibility(R.id.image_url, View.VISIBLE);
            customPushExpand.setImageViewBitmap(R.id.icon_url, bitmapIcon);
            // With a picture shown, the expanded view hides the icon and caps the text at 2 lines,
            // while the collapsed view caps it at 3.
            customPushExpand.setViewVisibility(R.id.icon_url, View.GONE);

            customPushExpand.setInt(R.id.notificationText, "setMaxLines", 2);
            customPushCollapsed.setInt(R.id.notificationText, "setMaxLines", 3);


        } else if (bitmapImage == null && bitmapIcon == null) {

            if (bitmapImage == null && bitmapIcon == null) {
                customPushCollapsed.setViewVisibility(R.id.icon_url, View.GONE);
                customPushExpand.setViewVisibility(R.id.icon_url, View.GONE);

                // expanded view
                customPushExpand.setViewVisibility(R.id.image_url, View.GONE);
                // With no images, both icon views and the picture view are hidden and the expanded
                // text may run to 12 lines.
                customPushExpand.setInt(R.id.notificationText, "setMaxLines", 12);
            }

        } else if (bitmapImage == null) {

            if (bitmapIcon != null) {
                customPushCollapsed.setImageViewBitmap(R.id.icon_url, bitmapIcon);
                customPushCollapsed.setViewVisibility(R.id.icon_url, View.VISIBLE);


                customPushExpand.setImageViewBitmap(R.id.icon_url, bitmapIcon);
                customPushExpand.setViewVisibility(R.id.icon_url, View.VISIBLE);
                // Icon only: the icon shows in both views, the picture view is hidden and the
                // expanded text gets up to 12 lines.
                customPushExpand.setViewVisibility(R.id.image_url, View.GONE);
                customPushExpand.setInt(R.id.notificationText, "setMaxLines", 12);

            }

        } else if (bitmapIcon == null) {

            if (bitmapImage != null) {

                // Picture only: both icon views are hidden and the picture fills the expanded
                // view, again at least screen-width tall.
                customPushCollapsed.setViewVisibility(R.id.icon_url, View.GONE);
                customPushExpand.setViewVisibility(R.id.icon_url, View.GONE);


                // expanded view
                customPushExpand.setImageViewBitmap(R.id.image_url, bitmapImage);
                customPushExpand.setViewVisibility(R.id.image_url, View.VISIBLE);
                customPushExpand.setInt(R.id.image_url, "setMinimumHeight", desiredPixel);
                customPushExpand.setInt(R.id.notificationText, "setMaxLines", 2);
            }

        }
        // The custom views go inside the decorated style set by getBuilderForCustomNotification.
        builder.setCustomContentView(customPushCollapsed);
        builder.setCustomBigContentView(customPushExpand);

        // Create the notification
        if (m.containsKey("subText")) {
            builder.setSubText(m.get("subText"));
        }
        Notification notification = builder.build();

        if (m.containsKey("notify_id") ) {
            final String notify_id = m.get("notify_id");
             ArrayList<String> notificationIds = getArrayList("notificationIds");
              if(notificationIds!=null){
                  // Keeps at most 100 ids: at 100 the oldest, at index 0, is dropped before
                  // adding, so 100 entries become 99 and then 100 again; a repeated id is added
                  // again.
                  if (notificationIds.size() >= 100) {
                      notificationIds.remove(0);
                  }
                  notificationIds.add(notify_id);
                  saveArrayList(notificationIds, "notificationIds");
              }
        }
        // Posts under the num set by getBuilderForCustomNotification.
        notificationManager.notify(num, notification);
    }

    /**
     * Side effects: sets num and notificationManager. The default priority IMPORTANCE_DEFAULT
     * becomes the channel importance; it is kept when notificationPriority
     * is absent or null, as in a carousel push without it. A non-numeric notificationPriority
     * throws NumberFormatException.
     */
    public NotificationCompat.Builder getBuilderForCustomNotification(Intent intent, Map<String, String> m) {
        // Same clock-based id as in showNotificationMessage, used below as the request code and
        // later as the notification id.
        num = (int) System.currentTimeMillis();
        String channel_id = m.get("channel");
        if (channel_id == null)
            channel_id = DEFAULT_CHANNEL;

        int priority = NotificationManager.IMPORTANCE_DEFAULT;

        // The map value is used directly as the channel importance.
        if (m.get("notificationPriority") != null)
            priority = Integer.parseInt(m.get("notificationPriority"));

        PendingIntent resultPendingIntent = null;
        // setFlags replaces earlier flags; SINGLE_TOP with CLEAR_TOP reuses an existing top
        // instance of the activity instead of starting a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                resultPendingIntent = PendingIntent.getActivity(mContext, num, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            else
                resultPendingIntent = PendingIntent.getActivity(mContext, num, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        } catch (Exception e) {
            Log.i(TAG, "resultPendingIntent Error: " + e.getMessage());
        }
        Uri sound = Uri.parse(
                "android.resource://" + mContext.getPackageName() + "/raw/notification");
        // Channel name equals its id, as in showNotificationMessage.
        NotificationChannel mChannel = new NotificationChannel(channel_id, channel_id, priority);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // Configure the notification channel.

        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);
        Log.v("channel ", " " + channel_id);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, channel_id);

        int icon = R.drawable.notification_icon;

        // Prefers the manifest's Firebase default notification icon. Without that key, or on any
        // failure such as metaData being null, the bundled icon stays.
        try {
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            icon = bundle.getInt("com.google.firebase.messaging.default_notification_icon", icon);
        } catch (Exception e) {
        }


        // The decorated style keeps the system header and actions around the custom views set
        // later.
        mBuilder.setSmallIcon(icon)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setSound(sound)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        return mBuilder;
    }


    /**
     * Trims the value before matching, so surrounding spaces do not block a download; null or a
     * non-URL returns null with no network use.
     */
    public Bitmap getBitMapForLargeImage(String url) {
        if (url != null) {
            final String imageUrl = url.trim();
            if (Patterns.WEB_URL.matcher(imageUrl).matches())
                return getBitmapFromURL(imageUrl);
        }
        return null;
    }


    public Spanned fromHtml(String html) {
        // Legacy mode separates block-level elements with blank lines.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Stores the list as a JSON string under key; apply writes to disk in the background but
     * updates the in-memory preferences at once, so a following getArrayList sees it.
     */
    public void saveArrayList(ArrayList<String> list, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.apply();
    }

    public ArrayList<String> getArrayList(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Gson gson = new Gson();
        // A missing key gives a new empty list instead of parsing.
        String json = prefs.getString(key, null);
        ArrayList<String> arrayList;
        if (json != null) {
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            arrayList = gson.fromJson(json, type);
        } else {
            arrayList = new ArrayList<>();

        }
        return arrayList;
    }
}
