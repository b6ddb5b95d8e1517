package com.ralrelin.digitokiql.iql;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.ralrelin.digitokiql.R;

/**
 * Background music: loops the background track while started and releases it when stopped.
 * MusicBaseActivity starts it on every resume, so a running player is left as it is.
 */
public class Service extends android.app.Service {

    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on every start, so this guard keeps the running track playing
        // instead of creating a second player.
        if (player == null) {
            // create returns null when the track cannot be prepared; the next start tries again.
            player = MediaPlayer.create(this, R.raw.background_music);
            if (player != null) {
                player.setLooping(true);
                player.start();
            }
        }
        // The system does not recreate this service after killing it. Music resumes only when an
        // activity starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // player is null if create failed or the service was never started.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
