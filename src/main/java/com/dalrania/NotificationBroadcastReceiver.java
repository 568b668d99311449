/*
 * Dispatches a tapped notification button to the TxnNotification carried in the intent, choosing
 * the method by the intent's action string.
 */
package com.dalrania;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification's action buttons; the TxnNotification travels as the "notification"
 * extra.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra is the notification object serialized into the button's PendingIntent. Per the
        // tests, each handler reports the choice to the backend, then reposts or removes the
        // notification.
        TxnNotification notification = (TxnNotification) intent.getSerializableExtra("notification");

        // An action not listed below is ignored.
        switch (intent.getAction()) {
            case "ACCEPT_ACTION":
                notification.acceptDeductionAndUpdateNotification(context);
                break;
            case "REJECT_ACTION":
                notification.rejectDeductionAndUpdateNotification(context);
                break;
            case "UNDO_ACTION":
                notification.undoActionAndUpdateNotification(context);
                break;
            case "CLOSE_ACTION":
                notification.closeActionAndUpdateNotification(context);
                break;
        }
    }
}
