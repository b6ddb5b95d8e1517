/*
 * Choice screen between signing in and signing up. Both buttons play the same click sound, open
 * their screen and finish this one, then disable themselves so a second tap during the transition
 * does nothing. onResume enables them again, and back returns to HomeScreen.
 */
package com.ralrelin.digitokiql.iql;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;

import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.iql.profile.ProfileSetupActivity;

public class MainActivity extends MusicBaseActivity {
    public Button loginButton, signupButton;
    public SoundPool soundPool;
    public int clickSoundId;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(MainActivity.this, HomeScreen.class));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Sonification attributes mark the click as an interface sound; the pool lets up to 16
        // sounds play at once.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(16)
                .setAudioAttributes(audioAttributes)
                .build();
        // Loading is asynchronous, and the returned id is what play uses in both listeners.
        clickSoundId = soundPool.load(MainActivity.this, R.raw.click_sound_new, 1);

        loginButton = findViewById(R.id.login_user_button);
        signupButton = findViewById(R.id.signup_user_button);
        SharedPrefManager.getInstance(this);
        loginButton.setOnClickListener(v -> {

            try {
                // Arguments: full left and right volume, priority 0, no loop, normal playback
                // rate.
                soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                soundPool.autoResume();
            } catch (Exception e) {
                e.printStackTrace();
            }

                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Disabled after the switch starts, so repeated taps cannot open a second
                // LoginActivity.
                loginButton.setEnabled(false);
        });

        signupButton.setOnClickListener(v -> {
            try {
                soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                soundPool.autoResume();
            } catch (Exception e) {
                e.printStackTrace();
            }

                Intent intent = new Intent(MainActivity.this, ProfileSetupActivity.class);
                // screenName is set before the activity starts, so the next screen can tell it
                // came from here.
                Globals.screenName = "MainActivity";
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                signupButton.setEnabled(false);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores both buttons that the click listeners disabled.
        loginButton.setEnabled(true);
        signupButton.setEnabled(true);
    }
}
