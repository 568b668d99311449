/*
 * Initialises the Facebook SDK with the application context, then starts MainActivity and finishes
 * itself so Back never returns to this screen.
 */
package com.dalrania;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookSdk;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getApplicationContext());

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        finish();
    }
}
