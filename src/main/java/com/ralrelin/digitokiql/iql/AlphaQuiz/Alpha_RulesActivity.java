package com.ralrelin.digitokiql.iql.AlphaQuiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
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
 * Rules of the weekly Alpha quiz. The stack (stacksList) gives the earlier quizzes for
 * Previous_Quiz_Activity; Play asks for this week's quiz (FetchQuiz) and starts the game with its
 * question ids.
 */
public class Alpha_RulesActivity extends MusicBaseActivity {
    public TextView gameNameText;
    public ListView rulesListView;
    public Button playButton, previousButton;

    public int gameId, stackId;
    public String gameName;
    /** JSON array text of the stack's ended quizzes and the first one's start, from stacksList. */
    public String weekArray, startTime;

    public SharedPrefManager prefManager;
    public OkHttpClient client;
    public WebSocket ws;

    /**
     * The built-in rules that game_rules shows when none are stored.
     */
    public static ArrayList<String> defaultRules() {
        ArrayList<String> defaultRules = new ArrayList<>();
        defaultRules.add("There will be 10 questions in each episodes.");
        defaultRules.add("15 seconds for each question.");
        defaultRules.add("Once a question is asked, there will be a timer of 10 seconds running, or as required, for the participant to answer within.");
        defaultRules.add("One question having 4 options in which you have to select 1 correct options related to question.");
        defaultRules.add("Participant can choose whichever answer (s)he thinks is right by tapping on it.");
        defaultRules.add("The answer will be revealed after the timer runs out, and right/wrong result will be shown along with number of answerers for each option.");
        defaultRules.add("If answer is Correct then you will get next question.");
        defaultRules.add("If your answer is wrong then you will get one extra life only once.");
        defaultRules.add("Participant can use 2X in once using this participant can choose two options.");
        defaultRules.add("After the seventh question, participants will have the option to bank their earned points or prizes/winnings and leave the game there itself.");
        defaultRules.add("The participant will have one bonus question which will be asked in each episode.");
        return defaultRules;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);

        gameNameText = findViewById(R.id.game_name);
        rulesListView = findViewById(R.id.rules_list_view);
        playButton = findViewById(R.id.play_btn);
        previousButton = findViewById(R.id.previous_quiz_btn);

        gameId = getIntent().getIntExtra("GameId", -1);
        stackId = getIntent().getIntExtra("StackId", -1);
        gameName = getIntent().getStringExtra("GameName");
        gameNameText.setText(gameName);

        // Same routing values SelectGameActivity sets; this screen is also reached back from the
        // game-over and previous-quiz screens.
        Globals.GameID = gameId;
        Globals.Gametype = 0;
        Globals.Quiztype = 1;

        prefManager = SharedPrefManager.getInstance(this);
        ArrayList<String> rules = prefManager.getRules();
        if (rules == null || rules.isEmpty()) {
            rules = defaultRules();
        }
        rulesListView.setAdapter(new RulesAdapter(this, rules));

        client = new OkHttpClient();
        start();
        fetchStack();

        previousButton.setVisibility(View.VISIBLE);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Alpha_RulesActivity.this, Previous_Quiz_Activity.class);
                intent.putExtra("weekArray", weekArray);
                intent.putExtra("startTime", startTime);
                intent.putExtra("StackId", stackId);
                intent.putExtra("authToken", prefManager.getAuthToken());
                intent.putExtra("GameId", gameId);
                intent.putExtra("GameName", gameName);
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

    private void fetchStack() {
        JsonObject object = new JsonObject(), data = new JsonObject(), condition = new JsonObject();
        condition.addProperty("id", stackId);
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", prefManager.getAuthToken());
        data.add("condition", condition);
        object.addProperty("action", "stacksList");
        object.add("data", data);
        send(object.toString());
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
     * FetchQuiz replies carry isPlayed/quiz; the stacksList reply carries a data array.
     */
    private void output(String text) {
        JsonObject object = JsonParser.parseString(text).getAsJsonObject();

        if (object.has("isPlayed") || object.has("quiz")) {
            boolean isPlayed = object.has("isPlayed") && !object.get("isPlayed").isJsonNull() && object.get("isPlayed").getAsBoolean();
            if (isPlayed) {
                refuse("You Have Already Played this Quiz!");
            } else if (object.has("quiz") && object.get("quiz").isJsonObject()) {
                JsonArray questionIds = object.getAsJsonObject("quiz").getAsJsonArray("questionIds");
                final String[] ids = new String[questionIds.size()];
                for (int i = 0; i < questionIds.size(); i++) {
                    ids[i] = String.valueOf(questionIds.get(i)).replaceAll("\"", "");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        play(ids);
                    }
                });
            } else {
                refuse(message(object));
            }
        } else if (object.has("data") && object.get("data").isJsonArray()) {
            JsonArray stacks = object.getAsJsonArray("data");
            if (stacks.size() > 0) {
                JsonArray previous = stacks.get(0).getAsJsonObject().getAsJsonArray("previousQuizzes");
                weekArray = previous.toString();
                if (previous.size() > 0) {
                    startTime = previous.get(0).getAsJsonObject().get("startTime").getAsString();
                }
            }
        } else {
            refuse(message(object));
        }
    }

    private String message(JsonObject object) {
        if (object.has("msg") && !object.get("msg").isJsonNull()) {
            return object.get("msg").getAsString();
        } else if (object.has("message") && !object.get("message").isJsonNull()) {
            return object.get("message").getAsString();
        }
        return "Something went wrong!";
    }

    private void refuse(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playButton.setEnabled(true);
                Toast.makeText(Alpha_RulesActivity.this, "" + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void play(String[] ids) {
        Globals.GameID = gameId;
        Globals.Gametype = 0;
        Globals.Quiztype = 1;
        prefManager.setPracticeGame(false);

        Intent intent = new Intent(this, GamePlayBaseActivity.class);
        intent.putExtra("GameId", gameId);
        intent.putExtra("StackId", stackId);
        intent.putExtra("Ids", ids);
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
