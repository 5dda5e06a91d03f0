/*
 * Robolectric tests of the push path. A message handed to
 * KLPGAFirebaseMessagingService.onMessageReceived on a worker thread must post a notification on
 * an existing channel and start a DialogCustom popup; its confirm button opens MainActivity with
 * the landing URL, and its close button only finishes. A new token must schedule
 * DeviceTokenRegisterService, whose REGISTER work posts the device fields to the mock server.
 * MainActivity's JavaScript bridge must then hand that token to the page. setUp resets library
 * singletons and creates the notification channel before it builds the service.
 */
package net.sylavel.klpga.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import net.sylavel.klpga.Await;
import net.sylavel.klpga.MainActivity;
import net.sylavel.klpga.Png;
import net.sylavel.klpga.R;
import net.sylavel.klpga.common.ui.DialogCustom;
import net.sylavel.klpga.config.AppConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String LANDING = "https://golfapp.example/mobile/news.do?id=7";

    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private KLPGAFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        // The lambda builds the SUCCESS|ok reply that the token registration receives. The image
        // URLs used by the image tests are also served through this dispatcher.
        server.setDispatcher(Png.imagesOr(() -> new MockResponse().setBody("SUCCESS|ok")));
        server.start();
        // The app's process-wide singletons outlive a test's application here: start them anew.
        for (Field singleton : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                JobIntentService.class.getDeclaredField("sClassWorkEnqueuer")}) {
            // The fields are private statics, so they are opened by reflection and read with a
            // null receiver.
            singleton.setAccessible(true);
            Object value = singleton.get(null);
            // A map value is emptied in place; any other value is set to null, so the library
            // creates a new instance on its next use.
            if (value instanceof java.util.Map) {
                ((java.util.Map<?, ?>) value).clear();
            } else {
                singleton.set(null, null);
            }
        }
        // The channel must exist before anything is posted, because posted() asserts that the
        // notification's channel is registered.
        KLPGANotificationManager.initNotificationChannel(app);
        // Built through Robolectric so the service has a context and its onCreate has run before a
        // test calls it.
        service = Robolectric.buildService(KLPGAFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Arguments alternate key and value, so push("title", "T") gives a bundle holding title=T. An
     * odd count throws on keysAndValues[i + 1].
     */
    private static RemoteMessage push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** Firebase hands messages to the service on a worker thread; the big picture needs one. */
    private void receive(RemoteMessage message) throws InterruptedException {
        Thread worker = new Thread(() -> service.onMessageReceived(message));
        worker.start();
        // join makes every assertion run only after onMessageReceived has returned.
        worker.join();
    }

    private Notification posted() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // If nothing was posted under NOTIFICATION_ID, this is null and the next line fails with a
        // NullPointerException.
        Notification notification = shadowOf(manager).getNotification(KLPGAFirebaseMessagingService.NOTIFICATION_ID);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        return notification;
    }

    private DialogCustom popup() {
        // Reads the next activity start recorded on the application, checks that it targets
        // DialogCustom, then builds and sets up that activity from the same intent, so its views
        // exist.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogCustom.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DialogCustom.class, started).setup().get();
    }

    private static String text(DialogCustom dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void dataPushGivesNotificationAndPopupThatOpenTheUrl() throws Exception {
        receive(push("title", "대회 소식", "message", "본문", "url", LANDING));
        Notification notification = posted();
        assertEquals("대회 소식", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("본문", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shadow exposes the intent wrapped in the notification's PendingIntent, so the tap
        // target and its extra can be checked.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(LANDING, tap.getStringExtra(MainActivity.ARGS_LANDING_PAGE_URL));

        DialogCustom dialog = popup();
        assertEquals("대회 소식", text(dialog, R.id.dialog_title));
        assertEquals("본문", text(dialog, R.id.dialog_message));
        // No popupImage key was sent, so the dialog hides its image view.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_image).getVisibility());
        dialog.findViewById(R.id.dialog_confirm).performClick();
        Intent opened = shadowOf(dialog).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(LANDING, opened.getStringExtra(MainActivity.ARGS_LANDING_PAGE_URL));
        assertTrue(dialog.isFinishing());

        // The intent the confirm button started is reused to build a second dialog. This checks
        // that close finishes it without starting any activity.
        DialogCustom again = Robolectric.buildActivity(DialogCustom.class, opened).setup().get();
        again.findViewById(R.id.dialog_close).performClick();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void imagePushGivesBigPictureAndPopupImage() throws Exception {
        String image = server.url("/images/popup.png").toString();
        // media_type image together with media2_url is expected to give a big-picture
        // notification. popupImage supplies the dialog's image.
        receive(push("title", "사진", "message", "본문", "url", LANDING, "popupImage", image,
                "media_type", "image", "media2_url", server.url("/images/big.png").toString()));
        assertEquals(Notification.BigPictureStyle.class.getName(), posted().extras.getString(Notification.EXTRA_TEMPLATE));
        DialogCustom dialog = popup();
        ImageView imageView = dialog.findViewById(R.id.dialog_image);
        // The image arrives from the mock server asynchronously, so the test waits until the view
        // holds a drawable instead of checking at once.
        Await.until(() -> imageView.getDrawable() != null);
    }

    @Test
    public void notificationPayloadOverridesDataAndPopupImageAloneStaysText() throws Exception {
        // The gcm.n. keys form the notification part of the message. Its title and body are
        // expected to win over the title and message data keys.
        receive(push("gcm.n.e", "1", "gcm.n.title", "알림 제목", "gcm.n.body", "알림 본문",
                "title", "data title", "message", "data body", "popupImage", server.url("/images/p.png").toString()));
        Notification notification = posted();
        assertEquals("알림 제목", notification.extras.getString(Notification.EXTRA_TITLE));
        // BigTextStyle shows that popupImage without media_type and media2_url does not make a
        // big-picture notification.
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("알림 본문", text(popup(), R.id.dialog_message));
    }

    @Test
    public void newTokenIsRegisteredAndHandedToThePage() throws Exception {
        // A fixed ANDROID_ID lets the posted body be checked for device_id=a1b2c3d4.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // Points registration at the mock server; the field is a public static, so tests read this
        // value after the assignment.
        AppConfig.MINI_GCM_SERVER = server.url("/mobile/checkDevice.do").toString();
        // Built before the token arrives, because its WebView bridge is queried at the end of the
        // test.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        service.onNewToken("token-123");
        // Runs work queued on the main looper, such as a broadcast receiver, so the job is
        // scheduled before the next assertion.
        ShadowLooper.idleMainLooper();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(DeviceTokenRegisterService.class.getName(),
                jobs.getPendingJob(DeviceTokenRegisterService.JOB_ID).getService().getClassName());

        // The OS runs the queued job: the REGISTER work that the receiver enqueued.
        DeviceTokenRegisterService register = Robolectric.buildService(DeviceTokenRegisterService.class).create().get();
        // The test runs the queued work itself by calling onHandleWork directly with the same
        // REGISTER extras.
        register.onHandleWork(new Intent().putExtra(DeviceTokenRegisterService.ARG_TYPE, DeviceTokenRegisterService.TYPE_REGISTER)
                .putExtra(DeviceTokenRegisterService.ARG_TOKEN, "token-123"));
        String body = server.takeRequest().getBody().readUtf8();
        // Names and values alternate, and each is checked only as a substring of the multipart
        // body, not by its position.
        for (String field : new String[] {"device_type", "AND", "device_id", "a1b2c3d4", "device_token", "token-123", "token_type", "FCM"}) {
            assertTrue(field, body.contains(field));
        }
        register.onHandleWork(new Intent().putExtra(DeviceTokenRegisterService.ARG_TYPE, DeviceTokenRegisterService.TYPE_REGISTER)
                .putExtra(DeviceTokenRegisterService.ARG_TOKEN, ""));
        // The empty-token REGISTER call must send no request, so the count stays at the one from
        // the first call.
        assertEquals(1, server.getRequestCount());

        WebView webView = activity.findViewById(R.id.webview);
        // The bridge is looked up by its registered name, and callAndroid is called by reflection
        // with an empty argument.
        Object bridge = shadowOf(webView).getJavascriptInterface("javascriptInterface");
        Method callAndroid = bridge.getClass().getMethod("callAndroid", String.class);
        callAndroid.invoke(bridge, "");
        // The page is expected to receive the stored token through a javascript: URL that calls
        // setRegIdKey.
        assertEquals("javascript:setRegIdKey('token-123')", shadowOf(webView).getLastLoadedUrl());
    }
}
