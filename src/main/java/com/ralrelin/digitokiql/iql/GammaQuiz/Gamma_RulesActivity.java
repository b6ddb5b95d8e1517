package com.ralrelin.digitokiql.iql.GammaQuiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.GamePlay.RulesBaseActivity;
import com.ralrelin.digitokiql.iql.Globals;

import java.util.ArrayList;

/**
 * Rules of the live Gamma quiz, which can be joined while it is on. Play asks for the quiz
 * (FetchQuiz) and then for the server's time (getTime). Before the start Gamma_Countdown_Fragment
 * counts down to the quiz's start; on a late join it counts down to the next question instead.
 * The result button opens Gamma_Gameover.
 */
public class Gamma_RulesActivity extends RulesBaseActivity {
    public Button resultButton;

    public String gameImage, titleImage;
    public ArrayList<String> bannerlist;
    /** The quiz's start from FetchQuiz, in the server's yyyy-MM-dd'T'HH:mm:ss form. */
    public String gameTime;
    /**
     * -1 for a join before the start. On a late join, the seconds until the next question, and
     * the number of the question before it (the countdown's RequestQuestion_fragment adds one).
     */
    public int secondsLeft = -1, questionBefore = 0;

    public Gamma_RulesActivity() {
        super(2, 3);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gamma_Gameover hands the picture back as GameImage, SelectGameActivity as titleImage.
        gameImage = getIntent().getStringExtra("GameImage");
        titleImage = getIntent().getStringExtra("titleImage");
        if (gameImage == null) {
            gameImage = titleImage;
        }
        bannerlist = getIntent().getStringArrayListExtra("bannerlist");

        resultButton = findViewById(R.id.result_btn);
        resultButton.setVisibility(View.VISIBLE);
        resultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gamma_Gameover returns to this screen only for this value.
                Globals.screenName = "GammaResult";
                Intent intent = new Intent(Gamma_RulesActivity.this, Gamma_Gameover.class);
                intent.putExtra("GameId", gameId);
                intent.putExtra("StackId", stackId);
                intent.putExtra("GameName", gameName);
                intent.putExtra("GameImage", gameImage);
                intent.putExtra("bannerlist", bannerlist);
                open(intent);
            }
        });
    }

    /**
     * The getTime reply is told by its msg, the FetchQuiz reply by its isPlayed/quiz keys. A
     * running quiz answers "Your quiz is still on" with the next question's number (QuestionNo,
     * counted from 1) and the seconds until it starts (secondsLeft); without a quiz nothing is
     * left to play.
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
                refuse("You Have Already Played this Quiz!");
            } else if (hasQuiz(object)) {
                gameTime = object.getAsJsonObject("quiz").get("startTime").getAsString();
                if ("Your quiz is still on".equals(msg)) {
                    // The countdown treats 0 as "start now" and would skip its FetchQuiz, so a
                    // late join waits at least one second.
                    secondsLeft = Math.max(1, object.get("secondsLeft").getAsInt());
                    questionBefore = object.get("QuestionNo").getAsInt() - 1;
                } else {
                    secondsLeft = -1;
                    questionBefore = 0;
                }
                syncTime();
            } else if ("Your quiz is still on".equals(msg)) {
                refuse("No more question left to play!");
            } else {
                refuse(msg);
            }
        } else {
            refuse(msg != null ? msg : object.has("message") ? object.get("message").getAsString() : "Something went wrong!");
        }
    }

    private void play(String currentTime) {
        // Not "RequestQuestion", so GamePlayBaseActivity shows the countdown; the game-over screen
        // then offers the exit dialog, not a return with this screen's extras.
        Globals.screenName = "";
        Intent intent = gameIntent();
        intent.putExtra("GameTime", gameTime);
        intent.putExtra("currentTime", currentTime);
        intent.putExtra("secondsLeft", secondsLeft);
        intent.putExtra("Question1", questionBefore);
        open(intent);
    }
}
