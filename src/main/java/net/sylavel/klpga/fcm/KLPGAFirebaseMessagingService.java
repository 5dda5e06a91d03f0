/*
 * Handles FCM callbacks: new tokens are stored and broadcast for server registration, and incoming
 * data messages become a PushMessage that is posted as a system notification and also shown as a
 * dialog activity. onMessageReceived builds the PushMessage from the data map, overlays the
 * notification title and body plus the "url" and "popupImage" keys, then calls actionMessage,
 * which posts the notification first and then starts DialogCustom. Messages without data are only
 * logged.
 */
package net.sylavel.klpga.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.sylavel.klpga.MainActivity;
import net.sylavel.klpga.R;
import net.sylavel.klpga.common.ui.DialogCustom;
import net.sylavel.klpga.common.utility.ConfigUtil;
import net.sylavel.klpga.common.utility.MLog;
import net.sylavel.klpga.utils.ScreenUtil;

public class KLPGAFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "KLPGA";

    /**
     * Every notification uses this one ID, so each new push replaces the previous one in the
     * shade.
     */
    public static final int NOTIFICATION_ID = 1;

    private PendingIntent contentIntent;
    private NotificationManager mNotificationManager;

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onNewToken(String token) {
        MLog.d(TAG, "Refreshed token: " + token);
        // The token is saved before the broadcast, so it is stored even if registration never
        // runs.
        ConfigUtil.storeRegistrationId(this, token);

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {

        // Delivery through LocalBroadcastManager reaches only receivers registered with it for a
        // matching action; no ARG_DEVICE_ID extra is added, so the receiver forwards a null ID.
        Intent intent = new Intent(this, FirebaseTokenIntentReceiver.class);

        intent.putExtra(FirebaseTokenIntentReceiver.ARG_DEVICE_TOKEN, token);
        intent.setAction(getString(R.string.register_device_token_action));

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // Only data messages are processed; a notification-only message falls through to the log
        // below.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            PushMessage pushMessage = new PushMessage(remoteMessage);
            // When a notification block is present, its title and body override the values read
            // from the data map.
            if (remoteMessage.getNotification() != null) {
                pushMessage.setTitle(remoteMessage.getNotification().getTitle());
                pushMessage.setMessage(remoteMessage.getNotification().getBody());
            }
            // Replaces the landing_page_url value from the constructor with the "url" key, null if
            // that key is absent.
            pushMessage.setLandingPageUrl(data.get("url"));
            try{
                // A non-empty value marks the message as an image. A missing key makes
                // equalsIgnoreCase throw on null; the catch logs it, and mediaType and
                // smallMediaUrl keep their constructor values.
                if(!data.get("popupImage").equalsIgnoreCase("")){
                    pushMessage.setMediaType("image");
                    pushMessage.setSmallMediaUrl(data.get("popupImage"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            actionMessage(pushMessage);

        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }



    private void actionMessage(PushMessage pushMessage) {
        // The notification is posted first, then the dialog activity starts with the same title,
        // message and URL.
        sendNotification(pushMessage);
        Log.d(TAG, "actionMessage");
        // 백그라운드에서 푸쉬를 받아도 팝업 뜨게 만들기 시작
        Intent intent = new Intent(this, DialogCustom.class);

        // Starting an activity from a service context requires NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Only image messages pass an image URL; otherwise the dialog gets no popupImage extra.
        if ("image".equals(pushMessage.mediaType)) {
            intent.putExtra("popupImage", pushMessage.smallMediaUrl);
        }

        intent.putExtra("title", pushMessage.title);
        intent.putExtra("msg", pushMessage.message);
        intent.putExtra("url", pushMessage.landingPageUrl);

        Log.d(TAG, "START DIALOG HERE");
        this.startActivity(intent);
        // 백그라운드에서 푸쉬를 받아도 팝업 뜨게 만들기 끝
    }




    private void sendNotification(PushMessage pushMessage) {
        MLog.d("SEND NOTIFICATIN: " + pushMessage.toString());

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Only URLs starting with "http", which includes "https", reach MainActivity as
        // "landingUrl".
        if (pushMessage.landingPageUrl != null && pushMessage.landingPageUrl.startsWith("http")) {
            intent.putExtra("landingUrl", pushMessage.landingPageUrl);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the newest landing URL applies to a notification still showing.
        contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The big-picture path needs both the "image" type and a large URL; an image message with
        // only a small URL uses the text style below.
        if ("image".equals(pushMessage.mediaType) && pushMessage.largeMediaUrl != null) {
            MLog.d("download big picture");

            // Height also comes from the screen width, so the picture is requested square, e.g.
            // 1080 by 1080 on a screen 1080 pixels wide.
            int bigImageWidth = ScreenUtil.getInstance().getScreenWidth(this);
            int bigImageHeight = ScreenUtil.getInstance().getScreenWidth(this);

            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA) //이미지는 변경될 수 있으니 캐시 전략을 DATA만 사용.
                    .override(bigImageWidth, bigImageHeight)
                    .placeholder(null);
            Bitmap bigImage = null;
            Bitmap iconImage = null;

            try {
                bigImage = Glide.with(this)
                        .asBitmap()
                        .load(pushMessage.largeMediaUrl)
                        .apply(requestOptions)
                        .submit(bigImageWidth, bigImageHeight)
                        .get();

                // The small image is loaded at the same size and used as the large icon.
                if (pushMessage.smallMediaUrl != null) {
                    iconImage = Glide.with(this)
                            .asBitmap()
                            .load(pushMessage.smallMediaUrl)
                            .apply(requestOptions)
                            .submit(bigImageWidth, bigImageHeight)
                            .get();
                }

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder.setSmallIcon(R.drawable.notification_icon);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentTitle(pushMessage.title);
                notificationBuilder.setContentText(pushMessage.message);
                notificationBuilder.setContentIntent(contentIntent);
                // The channel ID is read from the string resource.
                notificationBuilder.setChannelId(this.getString(R.string.default_notification_channel_id));

                if (iconImage != null) {
                    notificationBuilder.setLargeIcon(iconImage);
                }

                NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle(
                        notificationBuilder);
                notiStyle.bigPicture(bigImage);
                // Clearing the big large icon hides the icon while expanded, leaving only the big
                // picture.
                notiStyle.bigLargeIcon((Bitmap) null);

                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            } catch (ExecutionException e) {
                MLog.e("big picture error: " + e.getMessage());
            } catch (InterruptedException e) {
                MLog.e("big picture error interrupted: " + e.getMessage());
            }
        } else {
            MLog.d("try notify");

            // Without an image, BigTextStyle lets the full message show when expanded.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(pushMessage.title)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(pushMessage.message))
                    .setContentText(pushMessage.message);

            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setChannelId(this.getString(R.string.default_notification_channel_id));

            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

}
