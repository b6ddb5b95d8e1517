package com.ralrelin.digitokiql.iql.GamePlay;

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
 * What the rules screens of the Alpha, Beta and Gamma quizzes share: the game's name and rules,
 * the socket to the game server, Play (FetchQuiz), the refusal toast, the start of the game
 * screen and Back to the game list. Each screen handles the server's replies in output.
 */
public abstract class RulesBaseActivity extends MusicBaseActivity {
    public TextView gameNameText;
    public ListView rulesListView;
    public Button playButton;

    public int gameId, stackId;
    public String gameName;
    /** Globals.Gametype and Globals.Quiztype of the game: 0/1 Alpha, 1/2 Beta, 2/3 Gamma. */
    public final int gameType, quizType;

    public SharedPrefManager prefManager;
    public OkHttpClient client;
    public WebSocket ws;

    public RulesBaseActivity(int gameType, int quizType) {
        this.gameType = gameType;
        this.quizType = quizType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold game_name, rules_list_view and play_btn. Subclasses also look up
        // result_btn and previous_quiz_btn in it.
        setContentView(R.layout.activity_rules);

        gameNameText = findViewById(R.id.game_name);
        rulesListView = findViewById(R.id.rules_list_view);
        playButton = findViewById(R.id.play_btn);

        // Missing extras leave the ids at -1.
        gameId = getIntent().getIntExtra("GameId", -1);
        stackId = getIntent().getIntExtra("StackId", -1);
        gameName = getIntent().getStringExtra("GameName");
        gameNameText.setText(gameName);

        // This must come after the ids are read, because it copies gameId into Globals.
        setGlobals();

        prefManager = SharedPrefManager.getInstance(this);
        ArrayList<String> rules = prefManager.getRules();
        if (rules == null || rules.isEmpty()) {
            // Stored rules take precedence. With none stored, the built-in list is shown.
            rules = game_rules.builtInRules();
        }
        rulesListView.setAdapter(new RulesAdapter(this, rules));

        client = new OkHttpClient();
        // The socket must exist before any send, including the one a subclass makes after
        // super.onCreate.
        start();

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling stops a second FetchQuiz while one is pending. Every refusal path
                // enables the button again.
                playButton.setEnabled(false);
                fetchQuiz();
            }
        });
    }

    /**
     * The routing values SelectGameActivity sets; they are set again for the returns from the
     * game-over (and Alpha's previous-quiz) screens and on play. Quiz types 2 and 3 are handled
     * alike, so Beta and Gamma keep either.
     */
    public void setGlobals() {
        Globals.GameID = gameId;
        Globals.Gametype = gameType;
        // Quiz type 1 is always written. For quiz types 2 and 3 it is written only when Globals
        // holds neither; for example, Gamma (3) leaves an existing 2 as it is.
        if (quizType == 1 || (Globals.Quiztype != 2 && Globals.Quiztype != 3)) {
            Globals.Quiztype = quizType;
        }
    }

    public void fetchQuiz() {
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

    public void send(String text) {
        // A refused send is repeated once on a new socket; OkHttp queues it until that opens.
        if (!ws.send(text)) {
            start();
            ws.send(text);
        }
    }

    public void start() {
        SocketAPIListener listener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                // Each text frame is expected to be a JSON object.
                output(JsonParser.parseString(text).getAsJsonObject());
            }
        };
        Request request = listener.getSocketRequest(Globals.Server_url);
        ws = client.newWebSocket(request, listener);
    }

    /** A reply of the game server, on the socket's thread. */
    public abstract void output(JsonObject object);

    /** The reply's msg, or null. */
    public static String msg(JsonObject object) {
        return object.has("msg") && !object.get("msg").isJsonNull() ? object.get("msg").getAsString() : null;
    }

    /** The reply's msg, else its message, else a general refusal. */
    public static String message(JsonObject object) {
        String msg = msg(object);
        if (msg != null) {
            return msg;
        } else if (object.has("message") && !object.get("message").isJsonNull()) {
            return object.get("message").getAsString();
        }
        return "Something went wrong!";
    }

    /** Whether a FetchQuiz reply says the quiz was played already. */
    public static boolean isPlayed(JsonObject object) {
        return object.has("isPlayed") && !object.get("isPlayed").isJsonNull() && object.get("isPlayed").getAsBoolean();
    }

    /** Whether a FetchQuiz reply carries the quiz. */
    public static boolean hasQuiz(JsonObject object) {
        return object.has("quiz") && object.get("quiz").isJsonObject();
    }

    public void refuse(final String message) {
        // Callers are on the socket's thread, and the button and toast need the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playButton.setEnabled(true);
                Toast.makeText(RulesBaseActivity.this, "" + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The game screen's intent with GameId and StackId, after the routing values are set again and
     * practice mode is left.
     */
    public Intent gameIntent() {
        setGlobals();
        // A live game from here is never practice, even after a replay from the previous-quiz
        // list.
        prefManager.setPracticeGame(false);
        Intent intent = new Intent(this, GamePlayBaseActivity.class);
        intent.putExtra("GameId", gameId);
        intent.putExtra("StackId", stackId);
        return intent;
    }

    /** Opens the screen in place of this one, fading. */
    public void open(Intent intent) {
        startActivity(intent);
        // Finishing takes this screen off the back stack, so Back from the next screen does not
        // return here.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // With FLAG_ACTIVITY_CLEAR_TOP, the screens above an existing game list are closed instead
        // of a second list being stacked.
        super.onBackPressed();
        Intent intent = new Intent(this, SelectGameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open(intent);
    }
}
