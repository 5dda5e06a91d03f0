/*
 * Background job that posts the device's push token to the app server. Callers put the request
 * type and token in an intent and call enqueueWork; onHandleWork then reads the Android ID and,
 * only for the REGISTER type, sends a multipart form POST to AppConfig.MINI_GCM_SERVER. The
 * response is closed without being read, and failures are only logged.
 */
package net.sylavel.klpga.fcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.io.IOException;

import net.sylavel.klpga.common.utility.MLog;
import net.sylavel.klpga.config.AppConfig;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DeviceTokenRegisterService extends JobIntentService {
    public static final String FCM_TOKEN_TYPE = "FCM";
    public static final String GCM_TOKEN_TYPE = "GCM";

    public static final String TYPE_REGISTER = "REGISTER";

    public static final String ARG_TYPE = "REQUEST_TYPE";
    public static final String ARG_TOKEN = "TOKEN";
    public static final String ARG_DEVICE_ID = "DEVICE_ID";

    public static final String TAG = "KLPGA";

    /**
     * Unique job ID for this service.
     */
    public static final Integer JOB_ID = 1000;

    /**
     * JobIntentService needs every enqueue for one service class to use the same job ID, so
     * callers go through this wrapper.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, DeviceTokenRegisterService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // We have received work to do.  The system or framework is already
        // holding a wake lock for us at this point, so we can just go.
        String type = intent.getStringExtra(ARG_TYPE);
        String token = intent.getStringExtra(ARG_TOKEN);

        // The device ID sent to the server is read here from Settings.Secure, not from the
        // ARG_DEVICE_ID extra.
        String androidID = Settings.Secure.getString(DeviceTokenRegisterService.this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Any other or missing type ends the work with no request sent.
        if (TYPE_REGISTER.equals(type)) {
            registerToServer(token, androidID);
        }
    }

    private String registerToServer(String token, String deviceId) {
        MLog.d(TAG, "REGISTER TO SERVER");
        // An empty token returns before any network call is made.
        if ("".equals(token)) {
            return null;
        }

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("device_type", "AND")
                .addFormDataPart("device_id", deviceId)
                .addFormDataPart("device_token", token)
                .addFormDataPart("token_type", "FCM")
                .build();


        Request request = new Request.Builder()
                .url(AppConfig.MINI_GCM_SERVER)
                .post(requestBody)
                .build();

        // execute() is synchronous, which fits because onHandleWork already runs off the main
        // thread; closing the response releases its connection.
        OkHttpClient client = new OkHttpClient();
        try {
            client.newCall(request).execute().close();

        } catch (IOException e) {
            e.printStackTrace();
            MLog.d(TAG, "IOException! : " + e.getMessage());
        }

        return null;
    }
}
