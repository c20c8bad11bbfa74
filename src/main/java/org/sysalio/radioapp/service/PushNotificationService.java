/*
 * An IntentService that reads a notification type from the intent, compares it with
 * NotificationTypes ordinals and starts the matching async tasks. Active starts an event task for
 * the given notification id, and Regular starts a regular check. NotReceivedCheck starts both a
 * regular check and an event task, each with the true flag. A missing or unknown type, which
 * defaults to -1, starts nothing.
 */
package org.sysalio.radioapp.service;

import android.app.IntentService;
import android.content.Intent;

import org.sysalio.radioapp.asynctask.PushNotificationEventAsyncTask;
import org.sysalio.radioapp.asynctask.PushNotificationRegularCheckAsyncTask;
import org.sysalio.radioapp.components.PushNotificationHelper;
import org.sysalio.radioapp.enums.NotificationTypes;

public class PushNotificationService extends IntentService
{
    public PushNotificationService() {
        super("PushNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        int notificationType = intent.getIntExtra(PushNotificationHelper.NOTIFICATION_TYPE_KEY, -1);
        if (notificationType == NotificationTypes.Active.ordinal()) {
            // The id defaults to -1 when the extra is absent and is passed on unchanged.
            int notificationId = intent.getIntExtra(PushNotificationHelper.NOTIFICATION_ID, -1);
            PushNotificationEventAsyncTask asyncTask = new PushNotificationEventAsyncTask(this, notificationId);
            // The tasks are only started here; onHandleIntent returns without waiting for them to
            // finish.
            asyncTask.execute();
        }
        else if (notificationType == NotificationTypes.Regular.ordinal()) {  //Regular check
            PushNotificationRegularCheckAsyncTask asyncTask = new PushNotificationRegularCheckAsyncTask(this);
            asyncTask.execute();
        }

        else if (notificationType == NotificationTypes.NotReceivedCheck.ordinal()) {  //Check for notifications not received yet
            PushNotificationRegularCheckAsyncTask regularAsyncTask = new PushNotificationRegularCheckAsyncTask(this, true);
            regularAsyncTask.execute();

            PushNotificationEventAsyncTask showAsyncTask = new PushNotificationEventAsyncTask(this, true);
            showAsyncTask.execute();
        }
    }
}
