/*
 * Keeps a notification count, shows it as a message notification, and pushes it to the home-screen
 * launcher's app-icon badge. showNotification increments the count and saves it to preferences
 * under "NotiMessage"/"BadgeNumber". On Android O and later it makes sure the notification channel
 * exists, then sends the count to the launcher by a route chosen from Build.MANUFACTURER, and
 * finally posts the notification with id 8999. clearBadge saves zero, pushes zero through the same
 * route and cancels that id. Call loadBadgeCount before the first showNotification in a process,
 * or counting restarts at zero.
 */
package com.calmelin.sysutils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.PreferenceHelper;
import com.quanma.smarthome.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 功能：状态栏的角标通知，弹出通知窗
 */
public class BadgeNotifier {
    private static BadgeNotifier instance=null;
    /**
     * Counts notifications shown since the last clearBadge. It starts at 0 in each process until
     * loadBadgeCount reads back the saved value.
     */
    private int badgeCount;
    /**
     * The activity opened when the notification is tapped. It stays null until setTargetActivity
     * is called or the first showNotification fills it with the caller's class, which is then kept
     * for later calls.
     */
    private Class<?> targetActivity;

    public static BadgeNotifier getInstance() {
        if (instance == null) {
            instance = new BadgeNotifier();
        }
        return instance;
    }


    /**
     * Calls the launcher's content provider with the package, the launcher activity and the count.
     * Any exception, for example when no such provider exists, is printed and ignored.
     */
    private void sendHuaweiBadge(Context context, int badgeCount){
        try {
            Bundle bundle=new Bundle();
            bundle.putString("package", context.getPackageName());
            bundle.putString("class", CommonUtils.getLauncherActivityName(context));
            bundle.putInt("badgenumber",badgeCount);
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),"change_badge",null,bundle);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Tries reflection first: it reads the notification's extraNotification field and calls
     * setMessageCount on it. If any reflective step throws, such as NoSuchFieldException, it falls
     * back to a broadcast naming the component "package/launcherActivity".
     */
    private void sendXiaomiBadge(Context context,int badgeCount,Notification notification, NotificationManager manager){
        boolean succeed=false;
        try{
            Field field=notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification=field.get(notification);
            Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
            method.invoke(extraNotification, badgeCount);
            // On the reflective route this cancels the previous notification. Because updateBadge
            // runs before showNotification posts, the new notification with the same id then
            // appears in its place.
            manager.cancel(8999);
            succeed=true;
        }catch(Exception e){
            e.printStackTrace();
        }
        if(!succeed){
            try {
                Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
                intent.putExtra("android.intent.extra.update_application_component_name",
                        context.getPackageName() + "/" + CommonUtils.getLauncherActivityName(context));
                intent.putExtra("android.intent.extra.update_application_message_text",
                        String.valueOf((badgeCount==0)?"" : badgeCount));
                context.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
         }
    }

    /**
     * The manufacturer string is matched case-insensitively against eight known values. Any other
     * device gets no launcher badge call and relies only on the notification's setNumber.
     */
    private void updateBadge(Context context,Notification notification,NotificationManager manager){
        if(Build.MANUFACTURER.equalsIgnoreCase("huawei")){
            sendHuaweiBadge(context,badgeCount);
        }else if(Build.MANUFACTURER.equalsIgnoreCase("xiaomi")){
            sendXiaomiBadge(context,badgeCount,notification,manager);
        }else if(Build.MANUFACTURER.equalsIgnoreCase("sony")){
            sendSonyBadge(context,badgeCount);
        }else if(Build.MANUFACTURER.equalsIgnoreCase("zuk")){
            sendZukBadge(context,badgeCount);
        }else if(Build.MANUFACTURER.equalsIgnoreCase("samsung")){
            sendSamsungBadge(context,badgeCount);
        }else if(Build.MANUFACTURER.equalsIgnoreCase("htc")){
            sendHtcBadge(context,badgeCount);
        }else if(Build.MANUFACTURER.equalsIgnoreCase("vivo")){
            sendVivoBadge(context,badgeCount);
        }else if(Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
            sendOppoBadge(context, badgeCount);
        }
    }

    /**
     * The insert is only queued on AsyncQueryHandler's worker thread, so succeed becomes true as
     * soon as queuing works. The broadcast fallback runs only if building the handler or queuing
     * throws, for example on a thread without a Looper.
     */
    private void sendSonyBadge(Context context,int badgeCount){
        boolean succeed=false;
        try {
            // The anonymous subclass overrides no completion callback, so the insert's result is
            // never seen.
            AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(context.getContentResolver()) {
            };
            ContentValues values = new ContentValues();
            values.put("badge_count", badgeCount);
            values.put("package_name", context.getPackageName());
            values.put("activity_name", CommonUtils.getLauncherActivityName(context));
            asyncQueryHandler.startInsert(0, null, Uri.parse("content://com.sonymobile.home.resourceprovider/badge"), values);
            succeed = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        if(!succeed){
            try {
                //索尼
                Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
                // With a count of 0, SHOW_MESSAGE is false and MESSAGE is an empty string, which
                // hides the badge.
                intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", badgeCount>0);//是否显示
                intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", CommonUtils.getLauncherActivityName(context));
                //数字
                intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(badgeCount>0?badgeCount:""));
                intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", context.getPackageName());//包名
                context.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
         }
    }

    /**
     * The same provider call is also used by sendOppoBadge.
     */
    private void sendZukBadge(Context context,int badgeCount){
        try {
            Bundle bundle=new Bundle();
            bundle.putInt("app_badge_count",badgeCount);
            context.getContentResolver().call(Uri.parse("content://com.android.badge/badge"),"setAppBadgeCount",null, bundle);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Performs an upsert: it looks for a row whose package equals this app. If one is found, it
     * updates that row's badgeCount by _id; otherwise it inserts a new row with the package, the
     * class and the count. The cursor is closed in finally on every path.
     */
    private void sendSamsungBadge(Context context,int badgeCount){
        Uri mUri = Uri.parse("content://com.sec.badge/apps");
        Cursor mCursor = null;
        try {
            ContentResolver mContentResolver = context.getContentResolver();
            mCursor = mContentResolver.query(mUri, new String[]{"_id"}, "package" + "=?", new String[]{context.getPackageName()}, null);
            if (mCursor != null && mCursor.moveToFirst()) {
                int idx = mCursor.getColumnIndex("_id");
                ContentValues mContentValues = new ContentValues();
                mContentValues.put("badgeCount", badgeCount);
                mContentResolver.update(mUri, mContentValues, "_id" + "=?", new String[]{String.valueOf(mCursor.getInt(idx))});
            } else {
                ContentValues mContentValues = new ContentValues();
                mContentValues.put("package", context.getPackageName());
                mContentValues.put("class", CommonUtils.getLauncherActivityName(context));
                mContentValues.put("badgeCount", badgeCount);
                mContentResolver.insert(mUri, mContentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null)
                mCursor.close();
        }
    }

    /**
     * Sends a broadcast with the count, the package and the launcher class. Send failures are
     * printed and ignored.
     */
    private void sendHtcBadge(Context context,int badgeCount){
        try {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", badgeCount);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", CommonUtils.getLauncherActivityName(context));
            context.sendBroadcast(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends a broadcast with the package, the class and the count. There is no fallback if this
     * fails.
     */
    private void sendVivoBadge(Context context,int badgeCount){
        try{
            Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            intent.putExtra("packageName",context.getPackageName());
            intent.putExtra("className",CommonUtils.getLauncherActivityName(context));
            intent.putExtra("notificationNum",badgeCount);
            context.sendBroadcast(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void sendOppoBadge(Context context,int badgeCount){
        try{
            Bundle bundle=new Bundle();
            bundle.putInt("app_badge_count",badgeCount);
            context.getContentResolver().call(Uri.parse("content://com.android.badge/badge"),"setAppBadgeCount",null, bundle);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void showNotification(Activity activity, String title, String text) {
        // The count goes up and is saved before the permission check, so it also grows when
        // notifications are disabled and nothing is posted.
        badgeCount=badgeCount+1;
        PreferenceHelper.putPreferenceIn(badgeCount,"NotiMessage","BadgeNumber",activity);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only once. Later calls find it and skip creation, so changes
            // to the settings below have no effect on a channel that already exists.
            NotificationChannel notificationChannel = manager.getNotificationChannel("CHANNELID_ALARM");
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                notificationChannel = new NotificationChannel("CHANNELID_ALARM", activity.getResources().getString(R.string.message_notify), importance);
                notificationChannel.setDescription("description of this notification");
                notificationChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                notificationChannel.enableVibration(true);
                notificationChannel.enableLights(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationChannel.setShowBadge(true);
                manager.createNotificationChannel(notificationChannel);
            }
        }

        if(targetActivity==null){
            targetActivity=activity.getClass();
        }
        Intent intentResult = new Intent(activity, targetActivity);
        intentResult.putExtra("ID", 8999);
        intentResult.setAction("com.calmelin.sysutils.notification");

        // Request code 1000 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // replaces its extras each time.
        PendingIntent appIntent = PendingIntent.getActivity(activity, 1000, intentResult, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationManagerCompat notificationCompat=NotificationManagerCompat.from(activity);
        boolean isEnabled=notificationCompat.areNotificationsEnabled();
        // When notifications are blocked, this opens the app's system settings page and shows a
        // toast instead of posting. The badge is not updated.
        if(!isEnabled){
            Log.d("Notification", "lack of notification permission");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
            Toast.makeText(activity, activity.getString(R.string.permission_notify), Toast.LENGTH_SHORT).show();
        }else{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "CHANNELID_ALARM");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(Notification.CATEGORY_MESSAGE);
                builder.setVisibility( Notification.VISIBILITY_PUBLIC);
                builder.setFullScreenIntent(appIntent, true);
            }
            // The launcher route gets a notification built before the title and text are set; only
            // badgeCount matters to these routes.
            updateBadge(activity,builder.build(),manager);
            builder.setContentTitle(title);
            builder.setShowWhen(true);
            builder.setContentText(text);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(activity.getResources(),R.mipmap.ic_launcher));
            builder.setWhen(System.currentTimeMillis());
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setLights(Color.GREEN, 3000, 1000);
            builder.setNumber(badgeCount);
            builder.setContentIntent(appIntent);
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
            builder.setAutoCancel(true);

            // A fixed id is used, so each call replaces the previous notification instead of
            // adding another.
            manager.notify(8999, builder.build());
        }
    }

    public void loadBadgeCount(Context context){
        // Falls back to 0 when nothing is stored, for example on first install.
        int number=(int)PreferenceHelper.getPreferenceIn(0,"NotiMessage","BadgeNumber",Integer.class,context);
        badgeCount=number;
    }

    public void setTargetActivity(Class<? extends Activity> activity){
        targetActivity=activity;
    }

    /**
     * The zero is saved first, then pushed to the launcher, where the routes send an empty text or
     * hide the badge, and the notification is removed last.
     */
    public void clearBadge(Context context){
        badgeCount=0;
        PreferenceHelper.putPreferenceIn(badgeCount,"NotiMessage","BadgeNumber",context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNELID_ALARM");
        updateBadge(context,builder.build(),manager);
        manager.cancel(8999);
    }

}
