/*
 * Static helpers over the default SharedPreferences for the push on/off switch, the stored device
 * token and whether it has been registered, plus setup of the notification channel. Each setter
 * writes with apply(), which updates memory at once and saves to disk in the background, so a read
 * right after sees the new value. initNotificationChannel creates or renames the channel on
 * Android 8 and later and does nothing on older versions.
 */
package net.sylavel.klpga.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import net.sylavel.klpga.R;

public class KLPGANotificationManager {

    public static final String PREF_NOTIFICATION_ON = "PREF_NOTIFICATION_ON";
    public static final String PREF_DEVICE_TOKEN = "PREF_DEVICE_TOKEN";
    public static final String PREF_DEVICE_TOKEN_REGISTERED = "PREF_DEVICE_TOKEN_REGISTERED";

    public static void setDeviceTokenRegistered(Context context, boolean yesno) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_DEVICE_TOKEN_REGISTERED, yesno);
        editor.apply();
    }

    public static String getDeviceToken(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string, not null, when no token has been stored.
        return pref.getString(PREF_DEVICE_TOKEN, "");
    }

    public static void setDeviceToken(Context context, String token) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_DEVICE_TOKEN, token);
        editor.apply();
    }

    public static boolean isNotificationOn(Context context) {
        // Defaults to true, so notifications count as on until turned off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_NOTIFICATION_ON, true);
    }

    public static void setNotificationOn(Context context, boolean on) {
        Log.i("MPLOG", "push notificatin on: " + on);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_NOTIFICATION_ON, on);
        editor.apply();
    }

    public static boolean isDeviceTokenRegistered(Context context) {
        // Defaults to false until setDeviceTokenRegistered(context, true) is called.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_DEVICE_TOKEN_REGISTERED, false);
    }


    public static String getDefaultChannelId() {

        // Fixed ID for the channel created below.
        return "klpga_default_channel";
    }


    public static void initNotificationChannel(Context context) {

        // Notification channels are only available in OREO and higher.
        // So, add a check on SDK version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = getDefaultChannelId();
        NotificationChannel notificationChannel =
                notificationManager.getNotificationChannel(channelId);

        String defaultChannelName = context.getString(R.string.default_notification_channel_id);

        // Creates the channel when it is missing or its name differs from the resource string,
        // e.g. after that string changes; calling createNotificationChannel on an existing ID
        // updates its name, while settings already on the device, such as importance, stay as they
        // were.
        if (notificationChannel == null || !notificationChannel.getName().equals(defaultChannelName)) {
            // If the notification channels that were previously installed do not match what
            // we've defined, we'll create the channels we need.
            // Permutations of this process, including deleting all channels and replacing them
            // with channels solely defined by your app, are available; however, you may run
            // into trouble with leftover or unusable channels.
            notificationChannel =
                    new NotificationChannel(channelId, defaultChannelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
