package com.ralrelin.digitokiql.iql.BetaQuiz;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

/**
 * Rules of the Beta quiz, where everyone starts together. Play asks for the quiz (FetchQuiz) for
 * its start and then for the server's time (getTime); Beta_Countdown_Fragment counts down between
 * the two. The result button opens Beta_GameOver.
 */
public class Beta_RulesActivity extends MusicBaseActivity {
    public TextView gameNameText;
    public ListView rulesListView;
    public Button playButton, resultButton;

    public int gameId, stackId;
    public String gameName, gameImage, titleImage;
    public ArrayList<String> bannerlist;
    /** The quiz's start from FetchQuiz, in the server's yyyy-MM-dd'T'HH:mm:ss form. */
    public String gameTime;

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
        gameImage = getIntent().getStringExtra("GameImage");
        titleImage = getIntent().getStringExtra("titleImage");
        bannerlist = getIntent().getStringArrayListExtra("bannerlist");
        gameNameText.setText(gameName);

        // SelectGameActivity set these before coming here; they are set again for the returns
        // from the game-over screen. Quiz types 2 and 3 are handled alike.
        Globals.GameID = gameId;
        Globals.Gametype = 1;
        if (Globals.Quiztype != 3) {
            Globals.Quiztype = 2;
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
                // Beta_GameOver returns to this screen only for this value.
                Globals.screenName = "BetaRules";
                Intent intent = new Intent(Beta_RulesActivity.this, Beta_GameOver.class);
                intent.putExtra("GameId", gameId);
                intent.putExtra("StackId", stackId);
                intent.putExtra("GameName", gameName);
                intent.putExtra("GameImage", gameImage);
                intent.putExtra("bannerlist", bannerlist);
                intent.putExtra("titleImage", titleImage);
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
     * The getTime reply is told by its msg, the FetchQuiz reply by its isPlayed/quiz keys.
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
            if (isPlayed) {
                // As the countdown does for a played quiz: the toast, then back to the game list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Beta_RulesActivity.this, "You Have Already Played this Quiz!", Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    }
                });
            } else if (object.has("quiz") && object.get("quiz").isJsonObject()) {
                gameTime = object.getAsJsonObject("quiz").get("startTime").getAsString();
                syncTime();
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
                Toast.makeText(Beta_RulesActivity.this, "" + message, Toast.LENGTH_SHORT).show();
            }
        });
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

        Globals.GameID = gameId;
        Globals.Gametype = 1;
        if (Globals.Quiztype != 3) {
            Globals.Quiztype = 2;
        }
        // The game-over screen then offers the exit dialog, not a return with this screen's extras.
        Globals.screenName = "";
        prefManager.setPracticeGame(false);

        Intent intent = new Intent(this, GamePlayBaseActivity.class);
        intent.putExtra("GameId", gameId);
        intent.putExtra("StackId", stackId);
        intent.putExtra("GameTime", gameTime);
        intent.putExtra("currentTime", currentTime);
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
