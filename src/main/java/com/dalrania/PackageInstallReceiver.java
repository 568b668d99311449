/*
 * Reads the Play install referrer once the client connects and reports it as Firebase Analytics
 * events. On OK it fetches the referrer details synchronously and sends the referrer string and
 * three timestamps as one InstallReferrer event. If that read throws, it sends the error message,
 * cut to 100 characters, as a separate event. Each other listed response code only sends a named
 * event with no parameters and logs a warning.
 */
package com.dalrania;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Listener handed to InstallReferrerClient.startConnection; it reports the setup result once, logs
 * the referrer details to analytics and ends the connection after the read.
 */
public class PackageInstallReceiver implements InstallReferrerStateListener {
    protected static final String LOG_TAG = "PackageInstallReceiver";
    private FirebaseAnalytics firebaseAnalytics;
    private InstallReferrerClient referrerClient;

    /**
     * referrerClient must be the same client this listener was passed to, because the details are
     * read through it and its connection is ended through it.
     */
    PackageInstallReceiver(FirebaseAnalytics firebaseAnalytics, InstallReferrerClient referrerClient) {
        this.firebaseAnalytics = firebaseAnalytics;
        this.referrerClient = referrerClient;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // Connection established
                Bundle params = new Bundle();
                try {
                    // This runs only in the OK branch, after the connection is up, and can throw
                    // RemoteException when the service call fails.
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    params.putString("Referrer", response.getInstallReferrer());
                    // The client-side and server-side click times come first, then the install
                    // start time, all in seconds as the library returns them.
                    params.putLong("ReferrerTimestamp", response.getReferrerClickTimestampSeconds());
                    params.putLong("ReferrerTimestampServer", response.getReferrerClickTimestampServerSeconds());
                    params.putLong("ReferrerInstallTimestamp", response.getInstallBeginTimestampSeconds());
                    firebaseAnalytics.logEvent("InstallReferrer", params);
                } catch (RemoteException e) {
                    // Concatenating with the empty string turns a null message into the text
                    // "null" instead of passing null to Log.e.
                    Log.e(LOG_TAG, "" + e.getMessage());
                    // The message is capped at 100 characters, so a 250-character message keeps
                    // its first 100 and a 40-character one is kept whole. Any keys put into params
                    // before the throw stay there and go out with this event.
                    if (e.getMessage() == null)
                        params.putString("ExceptionCase1", "NoErrorMessage");
                    else
                        params.putString("ExceptionCase1", e.getMessage().substring(0, Math.min(100, e.getMessage().length())));
                    firebaseAnalytics.logEvent("InstallReferrerException1", params);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "" + e.getMessage());
                    if (e.getMessage() == null)
                        params.putString("ExceptionCase2", "NoErrorMessage");
                    else
                        params.putString("ExceptionCase2", e.getMessage().substring(0, Math.min(100, e.getMessage().length())));
                    firebaseAnalytics.logEvent("InstallReferrerException2", params);
                } finally {
                    // Ended whether or not the read succeeded; no non-OK response code closes it.
                    referrerClient.endConnection();
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app.
                firebaseAnalytics.logEvent("InstallReferrerFeatureNotSupported", null);
                Log.w(LOG_TAG, "InstallReferrer Response.FEATURE_NOT_SUPPORTED");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // Connection couldn't be established.
                firebaseAnalytics.logEvent("InstallReferrerServiceUnavailable", null);
                Log.w(LOG_TAG, "InstallReferrer Response.SERVICE_UNAVAILABLE");
                break;
            case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                // Incorrect usage of the API.
                firebaseAnalytics.logEvent("InstallReferrerDeveloperError", null);
                Log.w(LOG_TAG, "InstallReferrer Response.DEVELOPER_ERROR");
                break;
            // A response code not listed in this switch matches no case and is neither logged nor
            // reported.
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                firebaseAnalytics.logEvent("InstallReferrerServiceDisconnected", null);
                Log.w(LOG_TAG, "InstallReferrer Response.SERVICE_DISCONNECTED");
                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // This only logs, and nothing here retries the connection.
        Log.w(LOG_TAG, "InstallReferrer onInstallReferrerServiceDisconnected()");
    }
}
