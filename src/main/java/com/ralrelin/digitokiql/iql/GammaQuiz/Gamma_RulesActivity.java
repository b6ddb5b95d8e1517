package com.ralrelin.digitokiql.iql.GammaQuiz;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.ralrelin.digitokiql.iql.GamePlay.TimedRulesActivity;

/**
 * Rules of the live Gamma quiz, which can be joined while it is on. Before the start
 * Gamma_Countdown_Fragment counts down to the quiz's start; on a late join it counts down to the
 * next question instead. The result button opens Gamma_Gameover.
 */
public class Gamma_RulesActivity extends TimedRulesActivity {
    /**
     * -1 for a join before the start. On a late join, the seconds until the next question, and
     * the number of the question before it (the countdown's RequestQuestion_fragment adds one).
     */
    public int secondsLeft = -1, questionBefore = 0;

    /**
     * Gamma's routing values are Gametype 2 and Quiztype 3.
     */
    public Gamma_RulesActivity() {
        // Gamma_Gameover returns to this screen only for "GammaResult".
        super(2, 3, Gamma_Gameover.class, "GammaResult");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gamma_Gameover hands the picture back as GameImage, SelectGameActivity as titleImage.
        if (gameImage == null) {
            // The same picture arrives under either extra depending on which screen opened this
            // one.
            gameImage = titleImage;
        }
    }

    /**
     * A running quiz answers "Your quiz is still on" with the next question's number (QuestionNo,
     * counted from 1) and the seconds until it starts (secondsLeft); without a quiz nothing is
     * left to play.
     */
    @Override
    public void fetched(JsonObject object, String msg) {
        if (isPlayed(object)) {
            refuse("You Have Already Played this Quiz!");
        } else if (hasQuiz(object)) {
            gameTime = object.getAsJsonObject("quiz").get("startTime").getAsString();
            if ("Your quiz is still on".equals(msg)) {
                // The countdown treats 0 as "start now" and would skip its FetchQuiz, so a
                // late join waits at least one second.
                secondsLeft = Math.max(1, object.get("secondsLeft").getAsInt());
                // For example, QuestionNo 3 gives 2, and the countdown adds one to request
                // question 3.
                questionBefore = object.get("QuestionNo").getAsInt() - 1;
            } else {
                // The fields outlive a reply, so a later join before the start must clear the
                // values a late join left.
                secondsLeft = -1;
                questionBefore = 0;
            }
            syncTime();
        } else if ("Your quiz is still on".equals(msg)) {
            // The quiz is still on but returned no quiz, so every question has already gone.
            refuse("No more question left to play!");
        } else {
            refuse(msg);
        }
    }

    @Override
    public void play(String currentTime) {
        Intent intent = timedGameIntent(currentTime);
        intent.putExtra("secondsLeft", secondsLeft);
        // The game screen reads the question before the next one under the extra name "Question1".
        intent.putExtra("Question1", questionBefore);
        open(intent);
    }
}
