/*
 * Robolectric tests for MainActivity's install referrer handling. Each test plays the Play Store
 * by installing its package and a fake referrer service binder, launches the activity, and reads
 * back the analytics events logged under the FirebaseAnalytics tag. An Answer chosen per test sets
 * the service's reply or exception, so one setup covers success and each failure path. Counting
 * unbound connections checks that the receiver ends the connection.
 */
package com.dalrania;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    private static final ComponentName PLAY_STORE_SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    /** What the Play Store's referrer service does when asked. */
    private interface Answer {
        /**
         * Gets the Bundle the library sends; throwing from it makes the service call fail.
         */
        Bundle answer(Bundle request) throws RemoteException;
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Each test then counts only the events it caused.
        ShadowLog.clear();
    }

    /** Plays the Play Store's part: the package and its referrer service, bound to the answer. */
    private void installPlayStore(Answer answer) {
        PackageInfo store = new PackageInfo();
        store.packageName = PLAY_STORE_SERVICE.getPackageName();
        store.versionCode = 80837300;
        // Registers the package, the service and an intent filter for the bind action, so a bind
        // intent with that action resolves to this service.
        shadowOf(context.getPackageManager()).installPackage(store);
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(PLAY_STORE_SERVICE);
        shadowOf(context.getPackageManager()).addIntentFilterForService(PLAY_STORE_SERVICE,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // The override forwards every call to the test's answer, returning its Bundle or passing
        // on its exception.
        IBinder service = new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) throws RemoteException {
                return answer.answer(request);
            }
        };
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(PLAY_STORE_SERVICE, service);
    }

    private List<String> startMainActivity() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Service connection callbacks are posted to the main looper; idling runs them, and the
        // receiver's logging, before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        return analyticsEvents();
    }

    /**
     * Each entry is the event name, a space, then the params Bundle's string form, or null when
     * none were passed.
     */
    private static List<String> analyticsEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    /**
     * Ending the referrer connection unbinds it, so 1 here shows it was released once.
     */
    private int unboundConnections() {
        return shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size();
    }

    @Test
    public void referrerDetailsAreLoggedAndConnectionEnded() {
        installPlayStore(request -> {
            assertEquals(context.getPackageName(), request.getString("package_name"));
            Bundle details = new Bundle();
            details.putString("install_referrer", "utm_source=push");
            details.putLong("referrer_click_timestamp_seconds", 11);
            details.putLong("referrer_click_timestamp_server_seconds", 12);
            details.putLong("install_begin_timestamp_seconds", 13);
            return details;
        });

        List<String> events = startMainActivity();

        assertEquals(1, events.size());
        String event = events.get(0);
        // The receiver renames the library's keys in one event, so 11 under
        // referrer_click_timestamp_seconds becomes ReferrerTimestamp=11.
        assertTrue(event, event.startsWith("InstallReferrer Bundle["));
        assertTrue(event, event.contains("Referrer=utm_source=push"));
        assertTrue(event, event.contains("ReferrerTimestamp=11"));
        assertTrue(event, event.contains("ReferrerTimestampServer=12"));
        assertTrue(event, event.contains("ReferrerInstallTimestamp=13"));
        assertEquals(1, unboundConnections());
    }

    @Test
    public void withoutThePlayStoreTheFeatureIsNotSupported() {
        // With no store package, setup reports the feature as unsupported and the event has no
        // params.
        assertEquals(List.of("InstallReferrerFeatureNotSupported null"), startMainActivity());
    }

    @Test
    public void remoteExceptionIsLoggedWithItsMessageCutAndConnectionEnded() {
        // A 150-character message is logged as its first 100 characters.
        String longMessage = "x".repeat(150);
        installPlayStore(request -> {
            throw new RemoteException(longMessage);
        });
        assertEquals(List.of("InstallReferrerException1 Bundle[{ExceptionCase1=" + "x".repeat(100) + "}]"), startMainActivity());
        assertEquals(1, unboundConnections());

        // Clearing the log and reinstalling with a new answer lets a second launch be checked
        // alone; a RemoteException without a message is logged as NoErrorMessage.
        ShadowLog.clear();
        installPlayStore(request -> {
            throw new RemoteException();
        });
        assertEquals(List.of("InstallReferrerException1 Bundle[{ExceptionCase1=NoErrorMessage}]"), startMainActivity());
    }

    @Test
    public void otherExceptionIsLoggedAsCase2() {
        // An exception other than RemoteException is logged as case 2 with its full message.
        installPlayStore(request -> {
            throw new IllegalStateException("store failed");
        });
        assertEquals(List.of("InstallReferrerException2 Bundle[{ExceptionCase2=store failed}]"), startMainActivity());
    }

    @Test
    public void eachFailureCodeLogsItsOwnEvent() {
        // The client is never connected; calling the setup callback directly runs only the
        // response-code branches, each logging one param-less event in call order.
        PackageInstallReceiver receiver = new PackageInstallReceiver(FirebaseAnalytics.getInstance(context),
                InstallReferrerClient.newBuilder(context).build());
        receiver.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE);
        receiver.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR);
        receiver.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED);

        assertEquals(List.of("InstallReferrerServiceUnavailable null", "InstallReferrerDeveloperError null",
                "InstallReferrerServiceDisconnected null"), analyticsEvents());
    }
}
