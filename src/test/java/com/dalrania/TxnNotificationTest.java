/*
 * Robolectric tests that follow a transaction push end to end. A data map goes to
 * TxnMessagingService and the posted notification is looked up by id. Taps send the buttons' own
 * PendingIntents, and a MockWebServer catches each resulting PATCH, found through the api.base.url
 * property set for each test. Requests are taken in send order, so assertPatch calls must follow
 * the order of the taps.
 */
package com.dalrania;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TxnNotificationTest {
    /**
     * Sent as txnId; the posted notification is looked up under the same number.
     */
    private static final int TXN_ID = 42;

    private Context context;
    private NotificationManager notificationManager;
    private MockWebServer backend;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        notificationManager = context.getSystemService(NotificationManager.class);
        backend = new MockWebServer();
        // Each PATCH takes one queued empty response; five is more than any single test here
        // sends.
        for (int i = 0; i < 5; i++) {
            backend.enqueue(new MockResponse());
        }
        backend.start();
        System.setProperty("api.base.url", "http://" + backend.getHostName() + ":" + backend.getPort());
        // The app has been opened once, which creates the notification channels.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("api.base.url");
        backend.shutdown();
    }

    /**
     * The date is written in yyyy-MM-dd form, and both formatted texts carry a %s that is filled
     * with totalDeductions on some paths.
     */
    private static Map<String, String> message(String type, String sound, Date date) {
        Map<String, String> data = new HashMap<>();
        data.put("txnId", String.valueOf(TXN_ID));
        data.put("txnDate", new SimpleDateFormat("yyyy-MM-dd").format(date));
        data.put("txnAmount", "$12.50");
        data.put("authToken", "Token abc");
        data.put("merchantName", "Office Depot");
        data.put("txnNotificationType", type);
        data.put("contentTitle", "New transaction");
        data.put("totalDeductions", "$300");
        data.put("notificationSound", sound);
        data.put("introText", "Looks like a work expense");
        data.put("acceptFormattedText", "Deductions so far: %s");
        data.put("rejectFormattedText", "Not a deduction: %s");
        return data;
    }

    /** Hands a push message to the messaging service, as the push host does. */
    private Notification push(Map<String, String> data) {
        // Creates the service through its lifecycle and hands it the message directly.
        Robolectric.setupService(TxnMessagingService.class).onMessageReceived(new RemoteMessage(data));
        return posted();
    }

    private Notification posted() {
        return shadowOf(notificationManager).getNotification(TXN_ID);
    }

    /** Sends the button's own PendingIntent, as a tap does, and returns the redrawn notification. */
    private Notification tap(Notification notification, String title) throws Exception {
        // Buttons are matched by title; idling delivers the broadcast to
        // NotificationBroadcastReceiver, which redraws or cancels the notification before it is
        // read back.
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(title)) {
                action.actionIntent.send();
                shadowOf(Looper.getMainLooper()).idle();
                return posted();
            }
        }
        throw new AssertionError("no " + title + " button");
    }

    private static String text(Notification notification, int viewId) {
        // The expanded layout is a RemoteViews; applying it inflates real views whose texts can be
        // read.
        View card = notification.bigContentView.apply(RuntimeEnvironment.getApplication(), null);
        return ((TextView) card.findViewById(viewId)).getText().toString();
    }

    private static String buttons(Notification notification) {
        // Reads the first two actions, so the notification needs at least two buttons.
        return notification.actions[0].title + "/" + notification.actions[1].title;
    }

    private void assertPatch(String classification, String state) throws Exception {
        // Waits up to five seconds for the next request; the body must match the JSON text
        // exactly, spacing included.
        RecordedRequest request = backend.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("PATCH", request.getMethod());
        assertEquals("/transaction/" + TXN_ID + "/", request.getPath());
        assertEquals("Token abc", request.getHeader("AUTHORIZATION"));
        assertEquals("{\"classification_status\": \"" + classification + "\", \"state\": \"" + state + "\"}",
                request.getBody().readUtf8());
    }

    @Test
    public void pushMessageIsPostedAsTransactionNotification() {
        // Sound true on a CERTAIN push selects the deductions alert channel at default importance,
        // and today's date is labelled Today.
        Notification notification = push(message("CERTAIN", "true", new Date()));

        assertEquals(context.getString(R.string.deductions_alert_notification_channel_id), notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
                notificationManager.getNotificationChannel(notification.getChannelId()).getImportance());
        assertEquals("New transaction", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Office Depot", text(notification, R.id.merchant_name));
        assertEquals("$12.50", text(notification, R.id.txn_amount));
        assertEquals("Today", text(notification, R.id.txn_time_identifier));
        assertEquals("Looks like a work expense", text(notification, R.id.intro_text));
        assertEquals("Accept/Reject", buttons(notification));

        Intent deepLink = shadowOf(notification.contentIntent).getSavedIntent();
        // The deep link is built from the type and the transaction id, and MainActivity's intent
        // filter resolves it.
        assertEquals("flyfin://CERTAIN/notificationTxnId/42", deepLink.getDataString());
        assertEquals(MainActivity.class.getName(),
                context.getPackageManager().resolveActivity(deepLink, 0).activityInfo.name);
    }

    @Test
    public void acceptReportsDeductionAndOffersCloseAndUndo() throws Exception {
        Notification accepted = tap(push(message("CERTAIN", "true", new Date())), "Accept");

        // Accepting a CERTAIN transaction reports DE, and %s in the accept text becomes $300.
        assertPatch("DE", "USER_ACCEPTED");
        assertEquals("Deductions so far: $300", text(accepted, R.id.action_text));
        assertEquals("Close/Undo", buttons(accepted));
    }

    @Test
    public void rejectReportsNonDeductionAndOffersCloseAndUndo() throws Exception {
        Notification rejected = tap(push(message("CERTAIN", "true", new Date())), "Reject");

        // Rejecting reports ND; for CERTAIN the reject text keeps its %s as is.
        assertPatch("ND", "USER_ACCEPTED");
        assertEquals("Not a deduction: %s", text(rejected, R.id.action_text));
        assertEquals("Close/Undo", buttons(rejected));
    }

    @Test
    public void undoRestoresClassificationAndOffersAcceptAndReject() throws Exception {
        Notification undone = tap(tap(push(message("CERTAIN", "true", new Date())), "Accept"), "Undo");

        // First comes the accept's PATCH, then the undo's, which resends CERTAIN's own
        // classification DE.
        assertPatch("DE", "USER_ACCEPTED");
        assertPatch("DE", "USER_ACCEPTED");
        assertEquals("Accept/Reject", buttons(undone));
    }

    @Test
    public void closeRemovesNotification() throws Exception {
        tap(tap(push(message("CERTAIN", "true", new Date())), "Accept"), "Close");

        // Close cancels the notification, so nothing remains posted under the id.
        assertNull(posted());
    }

    @Test
    public void nonDeductionInvertsClassificationAndFormatsRejectText() throws Exception {
        Notification accepted = tap(push(message("NON_DEDUCTION", "true", new Date())), "Accept");
        // For NON_DEDUCTION the classification is inverted: Accept reports ND, and the accept text
        // keeps %s.
        assertPatch("ND", "USER_ACCEPTED");
        assertEquals("Deductions so far: %s", text(accepted, R.id.action_text));

        Notification rejected = tap(tap(accepted, "Undo"), "Reject");
        // The undo resends ND, then Reject reports DE and fills the reject text, giving Not a
        // deduction: $300.
        assertPatch("ND", "USER_ACCEPTED");
        assertPatch("DE", "USER_ACCEPTED");
        assertEquals("Not a deduction: $300", text(rejected, R.id.action_text));
    }

    @Test
    public void onlySoundFalseTakesTheMuteChannel() {
        // Only the string false picks a mute channel, here the possible deductions one at low
        // importance.
        Notification muted = push(message("POSSIBLE", "false", new Date()));
        assertEquals(context.getString(R.string.possible_deductions_mute_notification_channel_id), muted.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                notificationManager.getNotificationChannel(muted.getChannelId()).getImportance());

        // A missing notificationSound still takes the alert channel.
        Map<String, String> noSound = message("NON_DEDUCTION", null, new Date());
        assertEquals(context.getString(R.string.non_deductions_alert_notification_channel_id), push(noSound).getChannelId());
    }

    @Test
    public void undoOfPossibleDeductionReturnsItToReady() throws Exception {
        // Built without a push; each call still reports to the backend and posts the notification,
        // as the buttons read back show.
        TxnNotification notification = new TxnNotification(message("POSSIBLE", "true", new Date()));
        notification.acceptDeductionAndUpdateNotification(context);
        // A second accept while ACCEPTED sends another DE PATCH and leaves the state ACCEPTED.
        notification.acceptDeductionAndUpdateNotification(context);
        assertEquals(NotificationState.ACCEPTED, notification.getNotificationState());
        assertEquals("Close/Undo", buttons(posted()));

        notification.undoActionAndUpdateNotification(context);
        assertPatch("DE", "USER_ACCEPTED");
        assertPatch("DE", "USER_ACCEPTED");
        // Undo of a POSSIBLE transaction sends PS with state READY and returns the notification to
        // NEUTRAL.
        assertPatch("PS", "READY");
        assertEquals(NotificationState.NEUTRAL, notification.getNotificationState());
    }

    @Test
    public void dateLabelIsYesterdayTheDateOrEmptyWhenUnreadable() throws Exception {
        // A date one day back is labelled Yesterday.
        Date yesterday = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        assertEquals("Yesterday", text(push(message("CERTAIN", "true", yesterday)), R.id.txn_time_identifier));

        Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-05");
        // An older date shows as the month abbreviation, a hyphen, and the day without a leading
        // zero.
        assertEquals("Mar-5", text(push(message("CERTAIN", "true", date)), R.id.txn_time_identifier));

        Map<String, String> unreadable = message("CERTAIN", "true", date);
        // A date not in yyyy-MM-dd form fails to parse and leaves the label empty.
        unreadable.put("txnDate", "03/05/2026");
        assertEquals("", text(push(unreadable), R.id.txn_time_identifier));
    }
}
