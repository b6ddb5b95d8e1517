package com.ralrelin.digitokiql.iql.GammaQuiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.AlphaQuiz.Alpha_RulesActivity;
import com.ralrelin.digitokiql.iql.GamePlay.GamePlayBaseActivity;
import com.ralrelin.digitokiql.iql.GamePlay.RulesAdapter;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.MusicBaseActivity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.socket.SocketAPIListener;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

/**
 * Rules of the live Gamma quiz, which can be joined while it is on. Play asks for the quiz
 * (FetchQuiz) and then for the server's time (getTime). Before the start Gamma_Countdown_Fragment
 * counts down to the quiz's start; on a late join it counts down to the next question instead.
 * The result button opens Gamma_Gameover.
 */
public class Gamma_RulesActivity extends MusicBaseActivity {
    public TextView gameNameText;
    public ListView rulesListView;
    public Button playButton, resultButton;

    public int gameId, stackId;
    public String gameName, gameImage, titleImage;
    public ArrayList<String> bannerlist;
    /** The quiz's start from FetchQuiz, in the server's yyyy-MM-dd'T'HH:mm:ss form. */
    public String gameTime;
    /**
     * -1 for a join before the start. On a late join, the seconds until the next question, and
     * the number of the question before it (the countdown's RequestQuestion_fragment adds one).
     */
    public int secondsLeft = -1, questionBefore = 0;

    public SharedPrefManager prefManager;
    public OkHttpClient client;
    public WebSocket ws;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);

        gameNameText = findViewById(R.id.game_name);
        rulesListView = findViewById(R.id.rules_list_view);
        playButton = findViewById(R.id.play_btn);
        resultButton = findViewById(R.id.result_btn);

        gameId = getIntent().getIntExtra("GameId", -1);
        stackId = getIntent().getIntExtra("StackId", -1);
        gameName = getIntent().getStringExtra("GameName");
        // Gamma_Gameover hands the picture back as GameImage, SelectGameActivity as titleImage.
        gameImage = getIntent().getStringExtra("GameImage");
        titleImage = getIntent().getStringExtra("titleImage");
        if (gameImage == null) {
            gameImage = titleImage;
        }
        bannerlist = getIntent().getStringArrayListExtra("bannerlist");
        gameNameText.setText(gameName);

        // SelectGameActivity set these before coming here; they are set again for the returns
        // from the game-over screens. Quiz types 2 and 3 are handled alike.
        Globals.GameID = gameId;
        Globals.Gametype = 2;
        if (Globals.Quiztype != 2) {
            Globals.Quiztype = 3;
        }

        prefManager = SharedPrefManager.getInstance(this);
        ArrayList<String> rules = prefManager.getRules();
        if (rules == null || rules.isEmpty()) {
            rules = Alpha_RulesActivity.defaultRules();
        }
        rulesListView.setAdapter(new RulesAdapter(this, rules));

        client = new OkHttpClient();
        start();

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
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButton.setEnabled(false);
                fetchQuiz();
            }
        });
    }

    private void fetchQuiz() {
        JsonObject object = new JsonObject(), data = new JsonObject();
        data.addProperty("authToken", prefManager.getAuthToken());
        data.addProperty("QuizNo", Globals.QuizNo);
        data.addProperty("GameId", gameId);
        data.addProperty("StackId", stackId);
        data.addProperty("stage", Globals.STAGE);
        object.addProperty("action", "FetchQuiz");
        object.add("data", data);
        send(object.toString());
    }

    private void syncTime() {
        JsonObject object = new JsonObject(), data = new JsonObject();
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("QuizNo", Globals.QuizNo);
        data.addProperty("GameId", gameId);
        data.addProperty("authToken", prefManager.getAuthToken());
        object.addProperty("action", "getTime");
        object.add("data", data);
        send(object.toString());
    }

    private void send(String text) {
        // A refused send is repeated once on a new socket; OkHttp queues it until that opens.
        if (!ws.send(text)) {
            start();
            ws.send(text);
        }
    }

    private void start() {
        SocketAPIListener listener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                output(text);
            }
        };
        Request request = listener.getSocketRequest(Globals.Server_url);
        ws = client.newWebSocket(request, listener);
    }

    /**
     * The getTime reply is told by its msg, the FetchQuiz reply by its isPlayed/quiz keys. A
     * running quiz answers "Your quiz is still on" with the next question's number (QuestionNo,
     * counted from 1) and the seconds until it starts (secondsLeft); without a quiz nothing is
     * left to play.
     */
    private void output(String text) {
        JsonObject object = JsonParser.parseString(text).getAsJsonObject();
        String msg = object.has("msg") && !object.get("msg").isJsonNull() ? object.get("msg").getAsString() : null;

        if (msg != null && msg.contains("got current time!")) {
            final String currentTime = object.getAsJsonObject("data").get("currentTime").getAsString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    play(currentTime);
                }
            });
        } else if (object.has("isPlayed") || object.has("quiz")) {
            boolean isPlayed = object.has("isPlayed") && !object.get("isPlayed").isJsonNull() && object.get("isPlayed").getAsBoolean();
            boolean hasQuiz = object.has("quiz") && object.get("quiz").isJsonObject();
            if (isPlayed) {
                refuse("You Have Already Played this Quiz!");
            } else if (hasQuiz) {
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

    private void refuse(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playButton.setEnabled(true);
                Toast.makeText(Gamma_RulesActivity.this, "" + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void play(String currentTime) {
        Globals.GameID = gameId;
        Globals.Gametype = 2;
        if (Globals.Quiztype != 2) {
            Globals.Quiztype = 3;
        }
        // Not "RequestQuestion", so GamePlayBaseActivity shows the countdown; the game-over screen
        // then offers the exit dialog, not a return with this screen's extras.
        Globals.screenName = "";
        prefManager.setPracticeGame(false);

        Intent intent = new Intent(this, GamePlayBaseActivity.class);
        intent.putExtra("GameId", gameId);
        intent.putExtra("StackId", stackId);
        intent.putExtra("GameTime", gameTime);
        intent.putExtra("currentTime", currentTime);
        intent.putExtra("secondsLeft", secondsLeft);
        intent.putExtra("Question1", questionBefore);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, SelectGameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
