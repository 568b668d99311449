/*
 * Checks that the splash screen initialises the Facebook SDK with the app id from resources,
 * starts MainActivity and finishes itself.
 */
package com.dalrania;

import android.content.Intent;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void splashInitialisesFacebookAndOpensMainActivity() {
        // The SDK runs none of its background tasks, so the test makes no network calls.
        FacebookSdk.setExecutor(command -> { });

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The splash is already finishing once setup has run, not on some later callback.
        assertTrue(splash.isFinishing());
        assertTrue(FacebookSdk.isInitialized());
        assertEquals(splash.getString(R.string.facebook_app_id), FacebookSdk.getApplicationId());
    }
}
