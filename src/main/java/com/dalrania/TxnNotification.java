/*
 * Turns a push data map into an expandable transaction notification and keeps it in step with the
 * user's answer. The constructor copies the map into fields and starts the state at NEUTRAL.
 * displayNotification builds the card, picks a channel and posts it under an id taken from txnId.
 * Each action button is a broadcast PendingIntent that carries this whole object, serialized, to
 * NotificationBroadcastReceiver. The accept, reject and undo methods queue an asynchronous PATCH
 * of the classification, move notificationState and re-post under the same id, so the buttons and
 * action text change in place.
 */
package com.dalrania;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The object is Serializable because it travels as the "notification" extra of every action
 * intent, so each field type must stay serializable. The nested callback is created per request
 * and is not a field, so it is never serialized.
 */
public class TxnNotification implements Serializable {
    private static final String TAG = "TxnNotification";

    /**
     * txnId is the notification id, the request code of the action PendingIntents and a path
     * segment of the API URL. Its int forms keep only the low 32 bits of the long.
     */
    private Long txnId;
    private Date txnDate;
    private String txnAmount;
    private String authToken;
    private String merchantName;
    private NotificationType notificationType;
    /**
     * The state is local only: it chooses the buttons and the action text and is never sent to the
     * backend.
     */
    private NotificationState notificationState;
    private String totalDeductions;
    /**
     * Only the exact string "false" routes to a mute channel; null or any other value uses an
     * alert channel.
     */
    private String notificationSound;
    private String introText;
    /**
     * This is a format pattern whose %s is filled with totalDeductions when a transaction that is
     * not NON_DEDUCTION is accepted; for NON_DEDUCTION it is shown as it is.
     */
    private String acceptFormattedText;
    /**
     * This is filled with totalDeductions only when a NON_DEDUCTION transaction is rejected;
     * otherwise it is shown as it is.
     */
    private String rejectFormattedText;
    private String contentTitle;
    private String contentText;

    /**
     * Neither callback looks at the result, so a failed or rejected PATCH still leaves the
     * notification in its new local state; a response is only closed.
     */
    private static class NetworkCallback implements Callback {
        private TxnNotification txnNotification;

        public NetworkCallback(TxnNotification txnNotification) {
            this.txnNotification = txnNotification;
        }

        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            response.close();
        }
    }

    /**
     * Every value comes straight from the map. A missing or non-numeric txnId makes Long.parseLong
     * throw, while the other keys may simply be null.
     */
    public TxnNotification(Map<String, String> notificationObject) {
        this.txnId = Long.parseLong(notificationObject.get("txnId"));
        try {
            // On a parse failure txnDate stays null and the card shows no date label.
            this.txnDate = new SimpleDateFormat("yyyy-MM-dd").parse(notificationObject.get("txnDate"));
        } catch (ParseException e) {
            Log.e(TAG, "Unreadable txnDate: " + e.getMessage());
        }

        this.contentTitle = notificationObject.get("contentTitle");
        this.contentText = notificationObject.get("contentText");
        this.txnAmount = notificationObject.get("txnAmount");
        this.authToken = notificationObject.get("authToken");
        this.merchantName = notificationObject.get("merchantName");
        // Enum.valueOf throws when the payload name matches no NotificationType constant, so an
        // unknown type fails construction.
        this.notificationType = NotificationType.valueOf(notificationObject.get("txnNotificationType"));
        this.totalDeductions = notificationObject.get("totalDeductions");
        this.notificationSound = notificationObject.get("notificationSound");
        this.introText = notificationObject.get("introText");
        this.acceptFormattedText = notificationObject.get("acceptFormattedText");
        this.rejectFormattedText = notificationObject.get("rejectFormattedText");

        // Default
        this.notificationState = NotificationState.NEUTRAL;
    }

    /**
     * Sends a PATCH with the classification and a state derived from it, returning before the
     * server answers; the outcome reaches only the given callback.
     */
    public void changeClassificationStatusInBackend(TxnClassificationStatus status, Callback networkCallback) {
        // Only PS maps to READY; DE and ND both send USER_ACCEPTED.
        TxnState txnState = status == TxnClassificationStatus.PS ? TxnState.READY : TxnState.USER_ACCEPTED;

        OkHttpClient client = new OkHttpClient();

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // For DE the body is {"classification_status": "DE", "state": "USER_ACCEPTED"}; for PS it
        // is the same with "PS" and "READY".
        String body = String.format("{\"classification_status\": \"%s\", \"state\": \"%s\"}", status.toString(), txnState.toString());
        RequestBody requestBody = RequestBody.create(body, JSON);

        // The token from the payload is sent unchanged as the AUTHORIZATION header value.
        Request request = new Request.Builder()
                .url(getTxnApiUrl())
                .patch(requestBody)
                .addHeader("AUTHORIZATION", authToken)
                .build();

        // The Firebase Performance wrapper enqueues the call so it is timed as a network request,
        // and OkHttp runs it off the calling thread.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), networkCallback);
    }

    /**
     * Accepting confirms the card's own suggestion: a NON_DEDUCTION card sends ND, and every other
     * type sends DE.
     */
    public void acceptDeductionAndUpdateNotification(Context context) {
        if (notificationType == NotificationType.NON_DEDUCTION) {
            changeClassificationStatusInBackend(TxnClassificationStatus.ND, new NetworkCallback(this));
        } else {
            changeClassificationStatusInBackend(TxnClassificationStatus.DE, new NetworkCallback(this));
        }

        // The state changes right after the request is queued, so the card is re-posted without
        // waiting for the server.
        changeState(NotificationState.ACCEPTED);

        displayNotification(context);
    }

    /**
     * Rejecting sends the opposite classification: a NON_DEDUCTION card sends DE, and every other
     * type sends ND.
     */
    public void rejectDeductionAndUpdateNotification(Context context) {
        if (notificationType == NotificationType.NON_DEDUCTION) {
            changeClassificationStatusInBackend(TxnClassificationStatus.DE, new NetworkCallback(this));
        } else {
            changeClassificationStatusInBackend(TxnClassificationStatus.ND, new NetworkCallback(this));
        }

        changeState(NotificationState.REJECTED);

        displayNotification(context);
    }

    /**
     * Undo restores the classification the card first proposed: CERTAIN sends DE, POSSIBLE sends
     * PS and NON_DEDUCTION sends ND. Any other type sends no request but still returns to NEUTRAL.
     */
    public void undoActionAndUpdateNotification(Context context) {
        if (notificationType == NotificationType.CERTAIN) {
            changeClassificationStatusInBackend(TxnClassificationStatus.DE, new NetworkCallback(this));
        } else if (notificationType == NotificationType.POSSIBLE) {
            changeClassificationStatusInBackend(TxnClassificationStatus.PS, new NetworkCallback(this));
        } else if (notificationType == NotificationType.NON_DEDUCTION) {
            changeClassificationStatusInBackend(TxnClassificationStatus.ND, new NetworkCallback(this));
        }

        changeState(NotificationState.NEUTRAL);

        displayNotification(context);
    }

    /**
     * Closing only removes the posted card; it sends no request and leaves notificationState as it
     * was.
     */
    public void closeActionAndUpdateNotification(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.cancel(getNotificationId());
    }

    /**
     * Posting with an id already in use replaces the card shown under it, which is how a state
     * change appears in place.
     */
    public void displayNotification(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.notify(getNotificationId(), getNotification(context));
    }

    /**
     * NEUTRAL gets Accept and Reject, while ACCEPTED and REJECTED both get Close and Undo. Buttons
     * appear in the order addAction is called.
     */
    private NotificationCompat.Builder addActionsBasedOnNotificationState(NotificationCompat.Builder builder, Context context) {
        if (notificationState == NotificationState.NEUTRAL) {
            builder.addAction(R.drawable.accept_3, "Accept", getAcceptIntent(context));
            builder.addAction(R.drawable.reject_3, "Reject", getRejectIntent(context));
        } else if (notificationState == NotificationState.ACCEPTED) {
            builder.addAction(R.drawable.close_3, "Close", getCloseIntent(context));
            builder.addAction(R.drawable.undo_3, "Undo", getUndoIntent(context));
        } else if (notificationState == NotificationState.REJECTED) {
            builder.addAction(R.drawable.close_3, "Close", getCloseIntent(context));
            builder.addAction(R.drawable.undo_3, "Undo", getUndoIntent(context));
        }

        return builder;
    }

    /**
     * There are six channels, split by type and by sound, plus the general alert channel for any
     * other type. On Android 8.0 and later sound belongs to the channel, so muting is done by
     * choosing a channel.
     */
    private String getNotificationChannelId(Context context) {
        String channelId;
        if (notificationSound != null && notificationSound.equals("false")) {
            // for muted notifications
            if (notificationType.equals(NotificationType.CERTAIN)) {
                channelId = context.getString(R.string.deductions_mute_notification_channel_id);
            } else if (notificationType.equals(NotificationType.POSSIBLE)) {
                channelId = context.getString(R.string.possible_deductions_mute_notification_channel_id);
            } else if (notificationType.equals(NotificationType.NON_DEDUCTION)) {
                channelId = context.getString(R.string.non_deductions_mute_notification_channel_id);
            } else {
                // Use general alert notification channel
                channelId = context.getString(R.string.general_alert_notification_channel);
            }
        } else {
            // for notifications with alert sounds
            if (notificationType.equals(NotificationType.CERTAIN)) {
                channelId = context.getString(R.string.deductions_alert_notification_channel_id);
            } else if (notificationType.equals(NotificationType.POSSIBLE)) {
                channelId = context.getString(R.string.possible_deductions_alert_notification_channel_id);
            } else if (notificationType.equals(NotificationType.NON_DEDUCTION)) {
                channelId = context.getString(R.string.non_deductions_alert_notification_channel_id);
            } else {
                // Use general alert notification channel
                channelId = context.getString(R.string.general_alert_notification_channel);
            }
        }
        return channelId;
    }

    /**
     * Builds the collapsed title and text, the expanded custom card and a tap intent that opens
     * the transaction by deep link, then adds the buttons for the current state.
     */
    private Notification getNotification(Context context) {
        RemoteViews expandedNotificationView = getExpandedNotificationCard(context);
        NotificationCompat.Builder builder;

        Intent notificationIntent;
        // The type name becomes the host and the id ends the path, so a CERTAIN card for txnId 42
        // gets host CERTAIN and path /notificationTxnId/42.
        String deepLinkStringUrl = String.format("flyfin://%s/notificationTxnId/%s", notificationType.toString(), txnId);
        Uri deepLinkUrl = Uri.parse(deepLinkStringUrl);

        notificationIntent = new Intent(Intent.ACTION_VIEW, deepLinkUrl);
        // Every notification uses request code 0, but the data URI differs per transaction, so
        // each card gets its own PendingIntent instead of reusing another's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // setOnlyAlertOnce keeps re-posts after accept, reject or undo silent, and setAutoCancel
        // dismisses the card when its body is tapped.
        builder = new NotificationCompat.Builder(context, getNotificationChannelId(context))
                .setSmallIcon(R.drawable.flyfin_icon_120)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setCustomBigContentView(expandedNotificationView)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.fly_blue));

        builder = addActionsBasedOnNotificationState(builder, context);

        return builder.build();
    }

    /**
     * The action_text line is set only after an answer; in NEUTRAL it keeps whatever the layout
     * defines.
     */
    private RemoteViews getExpandedNotificationCard(Context context) {
        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.notification_expanded);

        notificationView.setTextViewText(R.id.merchant_name, merchantName);
        notificationView.setTextViewText(R.id.txn_amount, txnAmount);
        notificationView.setTextViewText(R.id.txn_time_identifier, getTxnDateIdentifier());
        notificationView.setTextViewText(R.id.intro_text, getIntroText());
        if (this.notificationState == NotificationState.ACCEPTED) {
            if (this.notificationType == NotificationType.NON_DEDUCTION) {
                notificationView.setTextViewText(R.id.action_text, getAcceptFormattedText());
            } else {
                // With a pattern holding one %s and totalDeductions "3", the text shows "3" in
                // place of the %s; a pattern with no specifier ignores the argument.
                notificationView.setTextViewText(R.id.action_text, String.format(getAcceptFormattedText(), totalDeductions));
            }
        } else if (this.notificationState == NotificationState.REJECTED) {
            if (this.notificationType == NotificationType.NON_DEDUCTION) {
                notificationView.setTextViewText(R.id.action_text, String.format(getRejectFormattedText(), totalDeductions));
            } else {
                notificationView.setTextViewText(R.id.action_text, getRejectFormattedText());
            }
        }

        return notificationView;
    }

    private String getTxnApiUrl() {
        // The base comes from the api.base.url system property when it is set, otherwise from a
        // fixed default. txnId 42 gives <base>/transaction/42/, with the trailing slash.
        return String.format("%s/transaction/%d/", System.getProperty("api.base.url", "https://api.service.example"), txnId);
    }

    private PendingIntent getUndoIntent(Context context) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("UNDO_ACTION");
        intent.putExtra("notification", this);

        // All four action intents share this request code and stay separate PendingIntents only
        // because their actions differ. FLAG_UPDATE_CURRENT replaces the stored extra, so after a
        // re-post the buttons carry the object in its current state.
        return PendingIntent.getBroadcast(context, this.txnId.intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent getCloseIntent(Context context) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("CLOSE_ACTION");
        intent.putExtra("notification", this);

        return PendingIntent.getBroadcast(context, this.txnId.intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent getAcceptIntent(Context context) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("ACCEPT_ACTION");
        intent.putExtra("notification", this);

        return PendingIntent.getBroadcast(context, this.txnId.intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent getRejectIntent(Context context) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("REJECT_ACTION");
        intent.putExtra("notification", this);

        return PendingIntent.getBroadcast(context, this.txnId.intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Setting the current state again is logged and ignored, so a repeated tap changes nothing;
     * setNotificationState below skips this check.
     */
    public void changeState(NotificationState notificationState) {
        if (this.notificationState == notificationState) {
            Log.e(TAG, "Notification state changed to the same state again");
            return;
        }

        this.notificationState = notificationState;
    }

    /**
     * notify, cancel and the PendingIntent request codes all use this truncated id, and they must
     * agree for a re-post or a cancel to reach the right card.
     */
    public int getNotificationId() {
        return this.txnId.intValue();
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public NotificationState getNotificationState() {
        return notificationState;
    }

    public void setNotificationState(NotificationState notificationState) {
        this.notificationState = notificationState;
    }

    public Long getTxnId() {
        return txnId;
    }

    public void setTxnId(Long txnId) {
        this.txnId = txnId;
    }

    public Date getTxnDate() {
        return txnDate;
    }

    public void setTxnDate(Date txnDate) {
        this.txnDate = txnDate;
    }

    public String getTxnAmount() {
        return txnAmount;
    }

    public void setTxnAmount(String txnAmount) {
        this.txnAmount = txnAmount;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getTotalDeductions() {
        return totalDeductions;
    }

    public void setTotalDeductions(String totalDeductions) {
        this.totalDeductions = totalDeductions;
    }

    public String getIntroText() {
        return introText;
    }

    public void setIntroText(String introText) {
        this.introText = introText;
    }

    public String getAcceptFormattedText() {
        return acceptFormattedText;
    }

    public void setAcceptFormattedText(String acceptFormattedText) {
        this.acceptFormattedText = acceptFormattedText;
    }

    public String getRejectFormattedText() {
        return rejectFormattedText;
    }

    public void setRejectFormattedText(String rejectFormattedText) {
        this.rejectFormattedText = rejectFormattedText;
    }

    /**
     * Labels the date against the device's current day as "Today", "Yesterday" or a short month
     * name and day. It returns an empty string when the date could not be parsed.
     */
    private String getTxnDateIdentifier() {
        if (txnDate == null) {
            return "";
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String todayString = sdf.format(new Date());

            // Formatting and then parsing drops the time of day, leaving local midnight to compare
            // with txnDate.
            Date today = sdf.parse(todayString);

            // txnDate is also midnight, so the difference is whole days, rounded since DST can
            // make it an hour short or long; the absolute value means tomorrow also reads
            // "Yesterday".
            long timeDiff = Math.abs(today.getTime() - txnDate.getTime());
            long dateDiff = Math.round(timeDiff / (double) TimeUnit.DAYS.toMillis(1));

            // For example, a txnDate three days back gives dateDiff 3, so the label uses the MMM-d
            // pattern: short month name, a hyphen and the day without padding.
            if (dateDiff == 0) {
                return "Today";
            } else if (dateDiff == 1) {
                return "Yesterday";
            } else {
                return new SimpleDateFormat("MMM-d").format(this.txnDate);
            }
        } catch (ParseException e) {
            // The string parsed here was just produced by the same formatter, so this branch is
            // only a fallback that shows no label.
            return "";
        }
    }
}
