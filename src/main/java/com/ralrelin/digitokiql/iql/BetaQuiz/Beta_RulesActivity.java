package com.ralrelin.digitokiql.iql.BetaQuiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.GamePlay.RulesBaseActivity;
import com.ralrelin.digitokiql.iql.Globals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Rules of the Beta quiz, where everyone starts together. Play asks for the quiz (FetchQuiz) for
 * its start and then for the server's time (getTime); Beta_Countdown_Fragment counts down between
 * the two. The result button opens Beta_GameOver.
 */
public class Beta_RulesActivity extends RulesBaseActivity {
    public Button resultButton;

    public String gameImage, titleImage;
    public ArrayList<String> bannerlist;
    /** The quiz's start from FetchQuiz, in the server's yyyy-MM-dd'T'HH:mm:ss form. */
    public String gameTime;

    public Beta_RulesActivity() {
        super(1, 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameImage = getIntent().getStringExtra("GameImage");
        titleImage = getIntent().getStringExtra("titleImage");
        bannerlist = getIntent().getStringArrayListExtra("bannerlist");

        resultButton = findViewById(R.id.result_btn);
        resultButton.setVisibility(View.VISIBLE);
        resultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Beta_GameOver returns to this screen only for this value.
                Globals.screenName = "BetaRules";
                Intent intent = new Intent(Beta_RulesActivity.this, Beta_GameOver.class);
                intent.putExtra("GameId", gameId);
                intent.putExtra("StackId", stackId);
                intent.putExtra("GameName", gameName);
                intent.putExtra("GameImage", gameImage);
                intent.putExtra("bannerlist", bannerlist);
                intent.putExtra("titleImage", titleImage);
                open(intent);
            }
        });
    }

    /**
     * The getTime reply is told by its msg, the FetchQuiz reply by its isPlayed/quiz keys.
     */
    @Override
    public void output(JsonObject object) {
        String msg = msg(object);

        if (msg != null && msg.contains("got current time!")) {
            final String currentTime = object.getAsJsonObject("data").get("currentTime").getAsString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    play(currentTime);
                }
            });
        } else if (object.has("isPlayed") || object.has("quiz")) {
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
                gameTime = object.getAsJsonObject("quiz").get("startTime").getAsString();
                syncTime();
            } else {
                refuse(msg);
            }
        } else {
            refuse(msg != null ? msg : object.has("message") ? object.get("message").getAsString() : "Something went wrong!");
        }
    }

    private void play(String currentTime) {
        // The countdown cannot join a started quiz: with no time left it skips FetchQuiz and
        // starts the questions at once.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        try {
            if (!format.parse(gameTime).after(format.parse(currentTime))) {
                playButton.setEnabled(true);
                Toast.makeText(this, "This quiz has already started", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The game-over screen then offers the exit dialog, not a return with this screen's extras.
        Globals.screenName = "";
        Intent intent = gameIntent();
        intent.putExtra("GameTime", gameTime);
        intent.putExtra("currentTime", currentTime);
        open(intent);
    }
}
