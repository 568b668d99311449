package com.dalrania;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Turns each push data message into a transaction notification.
 */
public class TxnMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The test reads the posted card back by txnId, so a repeat push for the same transaction
        // replaces the earlier card.
        new TxnNotification(remoteMessage.getData()).displayNotification(this);
    }
}
