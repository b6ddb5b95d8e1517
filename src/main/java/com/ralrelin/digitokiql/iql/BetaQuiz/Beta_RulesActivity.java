package com.ralrelin.digitokiql.iql.BetaQuiz;

import android.widget.Toast;

import com.google.gson.JsonObject;
import com.ralrelin.digitokiql.iql.GamePlay.TimedRulesActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Rules of the Beta quiz, where everyone starts together; Beta_Countdown_Fragment counts down to
 * the start. The result button opens Beta_GameOver.
 */
public class Beta_RulesActivity extends TimedRulesActivity {

    public Beta_RulesActivity() {
        // Beta_GameOver returns to this screen only for "BetaRules".
        super(1, 2, Beta_GameOver.class, "BetaRules");
    }

    @Override
    public void fetched(JsonObject object, String msg) {
        if (isPlayed(object)) {
            // As the countdown does for a played quiz: the toast, then back to the game list.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Beta_RulesActivity.this, "You Have Already Played this Quiz!", Toast.LENGTH_SHORT).show();
                    onBackPressed();
                }
            });
        } else if (hasQuiz(object)) {
            // The quiz's start is kept for the check in play and for the game screen.
            gameTime = object.getAsJsonObject("quiz").get("startTime").getAsString();
            // play runs once the getTime reply brings the server's time.
            syncTime();
        } else {
            refuse(msg);
        }
    }

    @Override
    public void play(String currentTime) {
        // The countdown cannot join a started quiz: with no time left it skips FetchQuiz and
        // starts the questions at once.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        try {
            // A start equal to the server's time counts as started. For example, a start and a
            // server time of 10:00:00 are refused.
            if (!format.parse(gameTime).after(format.parse(currentTime))) {
                // Play was disabled on tap and must be enabled again for a retry.
                playButton.setEnabled(true);
                Toast.makeText(this, "This quiz has already started", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        open(timedGameIntent(currentTime));
    }
}
