/*
 * Receives a broadcast carrying a device token and ID and hands them to DeviceTokenRegisterService
 * as a REGISTER job, so the network call runs outside onReceive.
 */
package net.sylavel.klpga.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.sylavel.klpga.common.utility.MLog;

public class FirebaseTokenIntentReceiver extends BroadcastReceiver {

    public static final String ARG_DEVICE_TOKEN = "ARG_DEVICE_TOKEN";

    public static final String ARG_DEVICE_ID = "ARG_DEVICE_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        MLog.d("token intent receiver");
        String token = intent.getStringExtra(ARG_DEVICE_TOKEN);
        String deviceId = intent.getStringExtra(ARG_DEVICE_ID);

        // Extras are copied as they arrive; a missing token or ID is passed on as null.
        Intent registerIntent = new Intent(context, DeviceTokenRegisterService.class);
        registerIntent.putExtra(DeviceTokenRegisterService.ARG_TYPE, DeviceTokenRegisterService.TYPE_REGISTER);
        registerIntent.putExtra(DeviceTokenRegisterService.ARG_TOKEN, token);
        registerIntent.putExtra(DeviceTokenRegisterService.ARG_DEVICE_ID, deviceId);

        // Returns right after queuing, so onReceive finishes quickly.
        DeviceTokenRegisterService.enqueueWork(context, registerIntent);
    }
}
