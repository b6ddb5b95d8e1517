/*
 * Landing screen with an auto-advancing image slider and one button that plays a click sound and
 * routes onward. A Timer thread fires every two seconds and posts a page change through a Handler
 * made on the main thread, because the ViewPager must only be touched there. The button sends
 * users with no saved login to MainActivity and everyone else to SelectGameActivity, finishing
 * this screen either way. onDestroy cancels the timer and releases the SoundPool.
 */
package com.ralrelin.digitokiql.iql;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.adapter.SliderAdapter;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;

import java.util.Timer;
import java.util.TimerTask;

public class HomeScreen extends MusicBaseActivity {
    public ViewPager viewPager;
    public ImageView goToLogin;
    public SharedPrefManager sharedPrefManager;
    public int currentPage = 0;
    public int[] gallery = {R.drawable.frame1, R.drawable.frame3, R.drawable.frame4, R.drawable.frame8};
    public SoundPool soundPool;
    public int clickSoundId;
    public Timer timer;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also closes the activities below this one in the task, so pressing back
        // here leaves the app.
        finishAffinity();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefManager = SharedPrefManager.getInstance(this);
        setContentView(R.layout.activity_home_screen);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(16)
                .setAudioAttributes(audioAttributes)
                .build();
        viewPager = findViewById(R.id.viewPager);
        SliderAdapter adapter = new SliderAdapter(gallery, HomeScreen.this);
        viewPager.setAdapter(adapter);
        final Handler handler = new Handler();
        // Pages cycle through the four gallery entries. currentPage goes 0, 1, 2, 3; on reaching 4
        // it resets to 0 before the post-increment, so page 0 shows again.
        final Runnable sliderRunnable = () -> {
            if (currentPage == gallery.length) {
                currentPage = 0;
            }
            viewPager.setCurrentItem(currentPage++, true);
        };
        timer = new Timer();
        // The first slide change comes after 200 ms and then one every 2000 ms. run executes on
        // the Timer's own thread, hence handler.post instead of touching the pager directly.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(sliderRunnable);
            }
        }, 200, 2000);
        // SoundPool loads asynchronously; the returned id is what play uses on each click.
        clickSoundId = soundPool.load(HomeScreen.this, R.raw.click_sound_new, 1);

        goToLogin = findViewById(R.id.go_to_login);
        goToLogin.setOnClickListener(v -> {
            try {
                soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                soundPool.autoResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
                // isLoggedIn returns a string, and an empty one counts as not logged in.
                if (sharedPrefManager.isLoggedIn().isEmpty()) {
                    Intent intent = new Intent(HomeScreen.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                } else {
                    Intent intent = new Intent(HomeScreen.this, SelectGameActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    timer.cancel();
                }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer would otherwise keep posting page changes to the finished screen.
        timer.cancel();
        if (soundPool != null) {
            soundPool.release();
            // Nulling the field after release marks the pool as gone for any later check.
            soundPool = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the button each time the screen returns to the foreground.
        goToLogin.setEnabled(true);
    }
}
