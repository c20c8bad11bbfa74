package org.sysalio.radioapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushNotificationReceiver extends BroadcastReceiver
{

    /**
     * Checks if:
     * - There are new push notifications
     * - An old push notification gets activated
     * - There has been a while since app start, so check its data
     *
     * @param context Current context
     * @param intent  Intent that has the notification action
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //Hand the extras over to the push notification service
        Intent notificationServiceIntent = new Intent(context, PushNotificationService.class);
        // All extras are forwarded unchanged. The service reads the notification type and id from
        // them.
        Bundle extras = intent.getExtras();
        notificationServiceIntent.putExtras(extras);

        // The work is handed to an IntentService, so it runs on a worker thread instead of inside
        // onReceive.
        context.startService(notificationServiceIntent);
    }
}
