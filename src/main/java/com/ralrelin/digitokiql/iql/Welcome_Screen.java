/*
 * Shows a welcome screen whose play button moves on to UserType and finishes this one, with
 * looping background music that plays only while the stored in-game music setting is on. The
 * player is created once in onCreate, paused in onPause, restarted in onResume if the setting
 * allows, and stopped and released in onDestroy.
 */
package com.ralrelin.digitokiql.iql;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;

public class Welcome_Screen extends AppCompatActivity {

    public ImageView playButton;
    public SharedPrefManager prefManager;
    public MediaPlayer mp;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome__screen);

        playButton  = findViewById(R.id.play_now);
        prefManager = SharedPrefManager.getInstance(Welcome_Screen.this);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Welcome_Screen.this,UserType.class));
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // MediaPlayer.create returns null if the sound cannot be prepared, so every later use
        // checks for null first.
        mp = MediaPlayer.create(this, R.raw.welcome_page);

        if(prefManager.getIngameMusicState()) {
            if (mp != null) {
                mp.start();
                mp.setLooping(true);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mp != null) {
            // Pauses whenever the player is playing or set to loop, so the music stops while the
            // screen is not in the foreground.
            if(mp.isPlaying() || mp.isLooping()) {
                mp.pause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The setting is read again on each resume, so a change made on another screen takes
        // effect on return.
        if(prefManager.getIngameMusicState()) {
            if (mp != null) {
                // Starts playback if the player is not playing or if looping is off.
                if(!mp.isPlaying() || !mp.isLooping()) {
                    mp.start();
                }
            }
        }
    }
}
