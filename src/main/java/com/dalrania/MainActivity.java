/*
 * On each launch, registers the app's notification channels and then opens a connection to the
 * install referrer service. That service's callbacks go to PackageInstallReceiver, whose analytics
 * events the tests read back. Channel setup finishes first; the referrer result arrives later,
 * through the receiver.
 */
package com.dalrania;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createNotificationChannels();

        // The receiver reads from and closes the same client it is registered on.
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
        // startConnection returns at once; the outcome, either details or a failure code, comes
        // back later through the receiver's setup callback.
        referrerClient.startConnection(new PackageInstallReceiver(FirebaseAnalytics.getInstance(this), referrerClient));
    }

    /**
     * Creates the channels TxnNotification posts on; each is named by its id's value.
     */
    private void createNotificationChannels() {
        // The mute channels make no sound.
        createNotificationChannels(NotificationManager.IMPORTANCE_LOW,
                R.string.deductions_mute_notification_channel_id,
                R.string.possible_deductions_mute_notification_channel_id,
                R.string.non_deductions_mute_notification_channel_id);
        createNotificationChannels(NotificationManager.IMPORTANCE_DEFAULT,
                R.string.deductions_alert_notification_channel_id,
                R.string.possible_deductions_alert_notification_channel_id,
                R.string.non_deductions_alert_notification_channel_id,
                R.string.general_alert_notification_channel);
    }

    /**
     * Resolves each string resource and uses its text as both the channel id and the visible name,
     * all at the one importance given. Creating a channel that already exists on a later launch
     * keeps that channel's first importance, so the level set at first creation sticks.
     */
    private void createNotificationChannels(int importance, int... channelIds) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        for (int channelId : channelIds) {
            String id = getString(channelId);
            notificationManager.createNotificationChannel(new NotificationChannel(id, id, importance));
        }
    }
}
