/*
 * Turns each incoming push message with a non-empty "payload" value into a system notification.
 * The payload is placed in an extras bundle on an activity intent. That intent is the one
 * AppController currently holds, or a new intent for ActivityMain when it holds none. Tapping the
 * notification then opens that activity with the message. A static counter serves as both the
 * notification id and the pending intent's request code, and it is advanced after every
 * notification.
 */
package com.valnozo.android.viewtrip;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

public class ManticGcmListenerService extends GcmListenerService {
    /**
     * Static, so it keeps counting across messages for the life of the process and starts again
     * from 0 in a new process. The first message gets id 0, the second id 1, and so on, so
     * notifications do not replace each other.
     */
    private static int MESSAGE_NOTIFICATION_ID = 0;

    @Override
    public void onMessageReceived(String from, Bundle jBundle) {

        String jIntentString = jBundle.getString("payload");

        // A missing or empty payload produces no notification.
        if (jIntentString != null && !jIntentString.equals("")) {

            createNotification(jIntentString);

        }
    }

    private void createNotification(String messageBody) {

        Bundle jBundle = new Bundle();
        jBundle.putInt(Constants.PASS_KEY_MESSAGE, Constants.PASS_MESSAGE);
        jBundle.putString(Constants.PASS_KEY_NOTIFICATION, messageBody);

        Intent intent;
        // Reusing AppController's intent writes the message extras and the flag into that same
        // Intent object.
        if (AppController.sharedInstance().currentIntent != null)
            intent = AppController.sharedInstance().currentIntent;
        else
            intent = new Intent(this, ActivityMain.class);
        intent.putExtras(jBundle);
        // With CLEAR_TOP, if the target activity is already in the task, the activities above it
        // are finished and it receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        // FLAG_ONE_SHOT means this pending intent can be sent only once. The notification's id is
        // its request code, so each notification keeps the message it was made for.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, MESSAGE_NOTIFICATION_ID /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.launcher)
                .setContentTitle("Notification")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id matches the request code used for the pending intent above.
        notificationManager.notify(MESSAGE_NOTIFICATION_ID, notificationBuilder.build());

        MESSAGE_NOTIFICATION_ID++;
        // Clearing the local bundle leaves the intent's extras in place, because putExtras copied
        // them into the intent.
        jBundle.clear();
    }
}
