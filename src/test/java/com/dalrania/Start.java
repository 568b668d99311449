/*
 * Runs the app under Robolectric as a launcher would. It resolves the launcher activity, then
 * follows each activity the current one starts until one starts nothing. It prints the visible
 * text of that last activity. Each step builds the next activity from the recorded intent and sets
 * it up fully.
 */
package com.dalrania;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would, under Robolectric (the host), and prints what is on
 * screen. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The host has no network: the Facebook SDK's background requests are dropped.
        FacebookSdk.setExecutor(command -> { });

        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first launcher activity in the package is used; if there is none, get(0) throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(next, 0).get(0);
        // An explicit class name is needed because each step loads the activity class from the
        // intent's component.
        next.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        Activity activity = null;
        while (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Started " + activity.getLocalClassName() + (activity.isFinishing() ? " (finishing)" : ""));
            // This is null when the activity started nothing, which ends the loop; activity then
            // holds the one left on screen.
            next = shadowOf(activity).getNextStartedActivity();
        }

        System.out.println("On screen: " + activity.getLocalClassName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and prints shown TextViews, buttons included; children of a
     * hidden group are not shown, so they print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
