/*
 * Settings screen that first shows the stored music and language choices and then writes each
 * change back through SharedPrefManager as it happens. The background-music switch also starts or
 * stops the music service right away through the musicIntent inherited from MusicBaseActivity. The
 * in-game switch and the language choice are only stored, for other screens to read.
 */
package com.ralrelin.digitokiql.settings;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.MusicBaseActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;

/**
 * Music and language settings. Each change is stored at once; the game screens compare the stored
 * language with "HINDI".
 */
public class SettingActivity extends MusicBaseActivity {
    public SwitchCompat backgroundMusicSwitch, inGameMusicSwitch;
    public RadioGroup languageGroup;
    public SharedPrefManager prefManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        backgroundMusicSwitch = findViewById(R.id.background_music_switch);
        inGameMusicSwitch = findViewById(R.id.ingame_music_switch);
        languageGroup = findViewById(R.id.language_group);

        // The shared preferences singleton. All reads and writes below go through this one
        // instance.
        prefManager = SharedPrefManager.getInstance(this);

        // The initial states are set before any listener is attached, so restoring them does not
        // write back or start and stop the service.
        backgroundMusicSwitch.setChecked(prefManager.getBackgroundMusicState());
        inGameMusicSwitch.setChecked(prefManager.getIngameMusicState());
        // Any stored value other than "HINDI" shows English as checked. A null from getLanguage
        // would throw here.
        if (prefManager.getLanguage().equals("HINDI")) {
            languageGroup.check(R.id.hindi_rb);
        } else {
            languageGroup.check(R.id.english_rb);
        }

        // Attached only after the restore above; attached earlier, setChecked would fire it and
        // toggle the service on every open.
        backgroundMusicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is stored before the service changes, so later screens read the new
                // value.
                prefManager.setBackgroundMusicState(isChecked);
                // musicIntent is set by MusicBaseActivity, so the change is heard at once.
                if (isChecked) {
                    startService(musicIntent);
                } else {
                    stopService(musicIntent);
                }
            }
        });

        inGameMusicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only stored; the switch has no immediate effect on sound from this screen.
                prefManager.setInGameMusicState(isChecked);
            }
        });

        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the two radio buttons exist, so anything other than hindi_rb is stored as
                // "ENGLISH".
                if (checkedId == R.id.hindi_rb) {
                    prefManager.setLanguage("HINDI");
                } else {
                    prefManager.setLanguage("ENGLISH");
                }
            }
        });
    }
}
