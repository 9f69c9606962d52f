/*
 * Shows a push notification as a carousel of images that the user steps through with left and
 * right buttons, driven by extras on an Intent that carries the items as JSON under "carousel".
 * renderCarouselNotification downloads each item's image and saves it Base64-encoded in the
 * default SharedPreferences under "imgBitMap_" plus the item index. It then sets the starting
 * indexes and a notification id, and shows the notification. reRenderCarouselNotification reads a
 * "direction" extra, shifts the index with wraparound and shows the notification again under the
 * same id. showCarouselNotification only reads stored images, so render must run before any
 * re-render.
 */
package com.zennonex.targetone.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.zennonex.targetone.Model.CarouselNotificationDTO;
import com.zennonex.targetone.R;
import com.zennonex.targetone.broadcastReceiver.CarouselNotificationReceiver;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class CarouselNotificationUtils {

    private static final String TAG = CarouselNotificationUtils.class.getName();


    Context context;

    public CarouselNotificationUtils(Context context) {
        this.context = context;
    }

    public void renderCarouselNotification(Intent intent)  {
        Bundle payload = intent.getExtras();
        Gson gson = new Gson();
        NotificationUtils notificationUtils =  new NotificationUtils(context);
        // Only the JSON string travels in the extras, so each method parses it again from the
        // intent.
        CarouselNotificationDTO carouselNotification = gson.fromJson(intent.getStringExtra("carousel"), CarouselNotificationDTO.class);

        // fetching images and storing it in sharedPreference
        intent.putExtra("currImgIndex",0);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // An item without an image URL, or whose download returns null, gets no stored key, so
        // showCarouselNotification later decodes null and shows no picture for that index.
        for (CarouselNotificationDTO.item item : carouselNotification.items){
            // An image stored for this index by an earlier carousel is dropped first.
            editor.remove("imgBitMap_"+carouselNotification.items.indexOf(item));
            if(item.getImg_url()!=null){
                Bitmap bitMapForLargeBigPicture = notificationUtils.getBitMapForLargeImage(item.getImg_url());
                if(bitMapForLargeBigPicture !=null)
                {
                    editor.putString("imgBitMap_"+carouselNotification.items.indexOf(item), encodeTobase64(bitMapForLargeBigPicture));

                }
            }
        }
        editor.commit();

        //settingIndexes
        Integer currIndex = 0;
        Integer itemslen = carouselNotification.items.size();
        // The current time in milliseconds, narrowed to int, serves as the notification id; it
        // travels in the extras so every re-render posts under the same id and replaces this
        // notification.
        int notficationId = (int) System.currentTimeMillis();
        intent.putExtra("notficationId",notficationId);
        intent.putExtra("currImgIndex",currIndex);
        // Neighbour indexes wrap around: with 3 items the left neighbour of index 0 is 2 and the
        // right is 1.
        intent.putExtra("leftImgIndex",itemslen-1);
        intent.putExtra("rightImgIndex",currIndex+1);

        //showing notification
        showCarouselNotification(intent);
        Log.d(TAG, " push notification from application: carousel");
    }

    public void reRenderCarouselNotification(Intent intent) {
        Gson gson = new Gson();
        CarouselNotificationDTO carouselNotification = gson.fromJson(intent.getStringExtra("carousel"), CarouselNotificationDTO.class);

        Integer itemslen = carouselNotification.items.size();
        Integer currIdx = intent.getIntExtra("currImgIndex",0);
        Integer newIdx;

        // Any direction other than "left", compared without case, moves right.
        if(intent.getStringExtra("direction").equalsIgnoreCase("left")){
            // Adding itemslen keeps the left operand non-negative, since Java's % keeps the sign
            // of the dividend: with 3 items, moving left from 0 gives (0-1+3)%3 = 2, where (0-1)%3
            // would be -1. An empty list makes both branches divide by zero and throw
            // ArithmeticException.
            newIdx = (currIdx-1+itemslen) % (itemslen);
        }
        else{
            // Moving right from the last index wraps to 0: with 3 items, (2+1)%3 = 0.
            newIdx=  (currIdx+1) % (itemslen);
        }

        intent.putExtra("currImgIndex",newIdx);
        intent.putExtra("leftImgIndex",(newIdx-1+itemslen) % (itemslen));
        intent.putExtra("rightImgIndex",(newIdx+1) % (itemslen));
        // Re-renders overwrite the priority and channel extras with fixed values, which
        // showCarouselNotification passes to NotificationUtils through channelInfoMap.
        intent.putExtra("notificationPriority", "2");
        intent.putExtra("channel","nosSound");

        showCarouselNotification(intent);
        Log.d(TAG, " push notification from application: carousel");
    }

    void showCarouselNotification(Intent pushIntent) {
        Map<String, String> channelInfoMap = new HashMap<>();

        Bundle payload = pushIntent.getExtras();
        NotificationUtils notificationUtils =  new NotificationUtils(context);

        //getting carousel notification data
        String payloadCarousel = pushIntent.getStringExtra("carousel");
        CarouselNotificationDTO carouselNotification = (new Gson()).fromJson(payloadCarousel, CarouselNotificationDTO.class);
        int currImgIdx = pushIntent.getIntExtra("currImgIndex",0);

        //getting notification priority and channel
        channelInfoMap.put("channel",payload.getString("channel"));
        channelInfoMap.put("notificationPriority",payload.getString("notificationPriority"));

        Intent intent;

        //checking if item has link
        if (carouselNotification.items.get(currImgIdx)!=null && carouselNotification.items.get(currImgIdx).getLink()!=null) {
            String link = carouselNotification.items.get(currImgIdx).getLink();
             intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.putExtras(payload);
        }
        else{
            intent = pushIntent;
        }


        //Below Code is for building custom push notification
        NotificationCompat.Builder mBuilder = notificationUtils.getBuilderForCustomNotification(intent, channelInfoMap);
        Spanned drawerText = notificationUtils.fromHtml(pushIntent.getStringExtra("html_text"));
        Spanned drawerTitle = notificationUtils.fromHtml(pushIntent.getStringExtra("html_title"));

        // left and right indexes pending intents
        PendingIntent leftIntent = getPendingIntent("left",pushIntent.getExtras());
        PendingIntent rightIntent= getPendingIntent("right",pushIntent.getExtras());

        RemoteViews collapsedView = new RemoteViews(context.getPackageName(),
                R.layout.push_collapsed_new);

        collapsedView.setTextViewText(R.id.notificationTitle, drawerTitle);
        collapsedView.setTextViewText(R.id.notificationText, drawerText);

        //getting images BitMaps........

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when nothing was stored for this index, leaving the image view without a
        // bitmap.
        Bitmap imgBitMap = decodeBase64(sharedPrefs.getString("imgBitMap_"+currImgIdx,null));


        Spanned caption = notificationUtils.fromHtml(carouselNotification.items.get(currImgIdx).getCaption());
        Spanned subcaption = notificationUtils.fromHtml(carouselNotification.items.get(currImgIdx).getSubcaption());

        // Using RemoteViews to bind custom layouts into Notification
        RemoteViews packageCarousel;
        // Any orientation other than "landscape" uses the portrait layout; each layout has its own
        // image view id, so the bitmap must go to the id of the chosen layout.
        if(carouselNotification.getOrientation().equalsIgnoreCase("landscape")) {
            packageCarousel = new RemoteViews(context.getPackageName(),
                    R.layout.push_carousel_landscape);
            packageCarousel.setImageViewBitmap(R.id.carousel_landscape_image, imgBitMap);
        }else{
            packageCarousel = new RemoteViews(context.getPackageName(),
                    R.layout.push_carousel_portrait);
            packageCarousel.setImageViewBitmap(R.id.carousel_curr_image, imgBitMap);
        }

        packageCarousel.setTextViewText(R.id.notificationTitle, caption);
        packageCarousel.setTextViewText(R.id.notificationText, subcaption);

        // set left right listeners on images
        packageCarousel.setOnClickPendingIntent(R.id.left,leftIntent);
        packageCarousel.setOnClickPendingIntent(R.id.right,rightIntent);

        Notification notification = mBuilder
                .setSmallIcon(R.drawable.notification_icon)
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(packageCarousel)
                .build();
        // Reusing the id carried in the extras makes notify replace the earlier carousel; a
        // missing id falls back to 0.
        int notificationId = pushIntent.getIntExtra("notficationId",0);
        notificationUtils.notificationManager.notify(notificationId, notification);
    }

    public PendingIntent getPendingIntent(String value, Bundle bundle ){
        // Extras do not take part in PendingIntent matching, so the request code and the direction,
        // set as the action because both buttons are made in the same millisecond, are what
        // separate one PendingIntent from another. FLAG_UPDATE_CURRENT replaces the extras of a
        // matching one.
        int uniqueInt = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = null;
        Intent i = new Intent(context, CarouselNotificationReceiver.class);
        i.setAction(value);
        i.putExtras(bundle);
        i.putExtra("direction",value);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            // From Android 12 (API 31) a PendingIntent must declare whether it is mutable, so the
            // mutable flag is added there; older versions take FLAG_UPDATE_CURRENT alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(context, uniqueInt, i , PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingIntent = PendingIntent.getBroadcast(context, uniqueInt, i , PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } catch (Exception e) {
            Log.i(TAG, "getPendingIntent: "+e.getMessage());
        }
        return pendingIntent;

    }


    // method for bitmap to base64
    public String encodeTobase64(Bitmap image) {
        Bitmap immage = image;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on it.
        immage.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        // DEFAULT inserts line breaks; decodeBase64 uses DEFAULT too, which accepts them.
        String imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);
        return imageEncoded;
    }

    // method for base64 to bitmap; null when no image is stored
    public  Bitmap decodeBase64(String input) {
        if (input == null)
            return null;
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
