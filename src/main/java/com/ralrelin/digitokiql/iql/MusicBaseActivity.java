/*
 * Base for screens that play background music, which runs in the app's Service class. onPostCreate
 * and onResume start or stop that service according to the saved background-music preference, and
 * onPause always stops it. Music therefore plays only while one of these screens is in the
 * foreground. Subclasses also use prefs for other stored values.
 */
package com.ralrelin.digitokiql.iql;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;

public class MusicBaseActivity extends AppCompatActivity {

    public Intent musicIntent;
    public SharedPrefManager prefs;

    public MusicBaseActivity() {

        prefs = SharedPrefManager.getInstance(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        // onPostCreate runs before the first onPause, so musicIntent is already set here.
        stopService(musicIntent);
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The same start-or-stop choice runs again in onResume, so a changed preference takes
        // effect when a screen returns.
        if (prefs.getBackgroundMusicState()) {
            musicIntent = new Intent(this, Service.class);
            startService(musicIntent);
        } else {
            musicIntent = new Intent(this, Service.class);
            stopService(musicIntent);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (prefs.getBackgroundMusicState()) {
            musicIntent = new Intent(this, Service.class);
            startService(musicIntent);
        } else {
            musicIntent = new Intent(this, Service.class);
            stopService(musicIntent);
        }
    }
}
