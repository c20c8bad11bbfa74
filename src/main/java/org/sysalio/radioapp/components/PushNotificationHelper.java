package org.sysalio.radioapp.components;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.makemyradio.radioappcore.R;

import java.util.Calendar;

import org.sysalio.radioapp.MainActivity;
import org.sysalio.radioapp.asynctask.PushNotificationEventAsyncTask;
import org.sysalio.radioapp.enums.NotificationTypes;
import org.sysalio.radioapp.model.PushNotification;
import org.sysalio.radioapp.model.PushNotificationLastActive;
import org.sysalio.radioapp.service.PushNotificationReceiver;

/**
 * Schedules the push notification checks through PushNotificationReceiver and shows the
 * downloaded notifications.
 */
public class PushNotificationHelper {

    /**
     * Intent extra keys read by PushNotificationService.
     */
    public static final String NOTIFICATION_TYPE_KEY = "NotificationType";
    public static final String NOTIFICATION_ID = "NotificationId";

    private static final long REGULAR_CHECK_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    private Context context;

    public PushNotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Each type uses its ordinal as request code, so the alarms of different types do not replace
     * each other.
     */
    private PendingIntent receiverIntent(NotificationTypes type, int notificationId) {
        Intent intent = new Intent(context, PushNotificationReceiver.class);
        intent.putExtra(NOTIFICATION_TYPE_KEY, type.ordinal());
        if (type == NotificationTypes.Active) {
            intent.putExtra(NOTIFICATION_ID, notificationId);
        }
        return PendingIntent.getBroadcast(context, type.ordinal(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Alarms count in elapsed time since boot, independent of clock changes.
     * First check right away, then every 15 minutes. Setting it again replaces the earlier alarm.
     */
    public void startRegularPushNotificationsCheck() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), REGULAR_CHECK_INTERVAL,
                receiverIntent(NotificationTypes.Regular, 0));
    }

    /**
     * Fetches and shows the given notification now, through the receiver.
     */
    public void setPushNotification(PushNotificationLastActive notification) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                receiverIntent(NotificationTypes.Active, notification.getId()));
    }

    /**
     * Makes both push tasks retry what an earlier run failed to receive.
     */
    public void checkNotReceivedCalls() {
        Intent intent = new Intent(context, PushNotificationReceiver.class);
        intent.putExtra(NOTIFICATION_TYPE_KEY, NotificationTypes.NotReceivedCheck.ordinal());
        context.sendBroadcast(intent);
    }

    /**
     * A click opens the app on the notification's page. A newer notification replaces the shown
     * one.
     */
    public void showNotification(PushNotification notification) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("RedirectUrl", notification.getUrl());
        intent.putExtra("PushNotificationId", notification.getId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notification.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getMessage())
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(PushNotificationEventAsyncTask.NOTIFICATION_ID, builder.build());
    }

    /**
     * The part of the day for analytics labels: Night before 6, Morning before 12, Afternoon
     * before 18, then Evening.
     */
    public static String currentDailyTimeString() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 6) return "Night";
        if (hour < 12) return "Morning";
        if (hour < 18) return "Afternoon";
        return "Evening";
    }
}
