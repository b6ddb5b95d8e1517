package com.ralrelin.digitokiql.iql.GamePlay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.Globals;

import java.util.ArrayList;

/**
 * What the rules screens of the Beta and Gamma quizzes, which start at a set time, share: the
 * result button, and Play asking for the quiz (FetchQuiz) for its start and then for the server's
 * time (getTime), with which the game screen counts down.
 */
public abstract class TimedRulesActivity extends RulesBaseActivity {
    public Button resultButton;

    public String gameImage, titleImage;
    public ArrayList<String> bannerlist;
    /** The quiz's start from FetchQuiz, in the server's yyyy-MM-dd'T'HH:mm:ss form. */
    public String gameTime;

    /** The game's result screen, which returns to this screen only for Globals.screenName resultName. */
    public final Class<? extends Activity> resultScreen;
    public final String resultName;

    public TimedRulesActivity(int gameType, int quizType, Class<? extends Activity> resultScreen, String resultName) {
        // Subclasses pass Globals.Gametype and Quiztype first, then the result screen and the
        // screenName it checks.
        super(gameType, quizType);
        this.resultScreen = resultScreen;
        this.resultName = resultName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These extras are kept only to be handed on to the result screen.
        gameImage = getIntent().getStringExtra("GameImage");
        titleImage = getIntent().getStringExtra("titleImage");
        bannerlist = getIntent().getStringArrayListExtra("bannerlist");

        resultButton = findViewById(R.id.result_btn);
        resultButton.setVisibility(View.VISIBLE);
        resultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is set before opening so the result screen knows it should return here.
                Globals.screenName = resultName;
                Intent intent = new Intent(TimedRulesActivity.this, resultScreen);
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

    /** Asks for the server's time (after FetchQuiz). */
    public void syncTime() {
        JsonObject object = new JsonObject(), data = new JsonObject();
        data.addProperty("stage", Globals.STAGE);
        // The getTime request carries the same QuizNo and GameId as FetchQuiz.
        data.addProperty("QuizNo", Globals.QuizNo);
        data.addProperty("GameId", gameId);
        data.addProperty("authToken", prefManager.getAuthToken());
        object.addProperty("action", "getTime");
        object.add("data", data);
        send(object.toString());
    }

    /**
     * The getTime reply is told by its msg, the FetchQuiz reply by its isPlayed/quiz keys.
     */
    @Override
    public void output(JsonObject object) {
        String msg = msg(object);

        // The getTime reply is recognised only by this text in its msg, and it is checked first. A
        // reply with both this msg and isPlayed or quiz is treated as getTime.
        if (msg != null && msg.contains("got current time!")) {
            // currentTime is expected in the same yyyy-MM-dd'T'HH:mm:ss form as gameTime, so play
            // can compare the two.
            final String currentTime = object.getAsJsonObject("data").get("currentTime").getAsString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // play touches views and opens screens, so it runs on the main thread.
                    play(currentTime);
                }
            });
        } else if (object.has("isPlayed") || object.has("quiz")) {
            fetched(object, msg);
        } else {
            refuse(message(object));
        }
    }

    /** A FetchQuiz reply with its msg (or null), on the socket's thread. */
    public abstract void fetched(JsonObject object, String msg);

    /** With the server's time, on the main thread: the game screen, or why not. */
    public abstract void play(String currentTime);

    /**
     * The game screen's intent with the quiz's start and the server's time. Globals.screenName is
     * cleared, so GamePlayBaseActivity shows the countdown and the game-over screen then offers
     * the exit dialog, not a return with this screen's extras.
     */
    public Intent timedGameIntent(String currentTime) {
        // This is cleared before gameIntent, so a stale result-screen name from an earlier visit
        // cannot remain.
        Globals.screenName = "";
        Intent intent = gameIntent();
        intent.putExtra("GameTime", gameTime);
        intent.putExtra("currentTime", currentTime);
        return intent;
    }
}
