/*
 * Shows the signed-in user's game history: total games, total points, and how many Heart, PlayOn
 * and BankIt lifelines were used. onCreate loads the user and token from SharedPrefManager, opens
 * a WebSocket through SocketAPIListener and sends a "userHistory" request with UsersData().
 * output() parses the reply on the socket thread and posts the results to the UI, which stops the
 * Lottie loading animation and makes the stat layouts visible. The socket is closed when the
 * activity is destroyed.
 */
package com.ralrelin.digitokiql.Digitok;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.MusicBaseActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.socket.SocketAPIListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class HistroyActivity extends MusicBaseActivity {


    public User user;
    public SharedPrefManager prefManager;
    public String authToken;

    public OkHttpClient client;
    public WebSocket webSocket;

    /**
     * These are filled from the server reply in output(), and the layouts are made visible only
     * once that reply arrives.
     */
    public TextView matchCountText, heartCountText, totalPointsText, playOnText, bankItNumberText;
    public LinearLayout totalGameLayout, gameLayout, pointsLayout, heartLayout, bankItLayout, playOnLayout;

    public LottieAnimationView animationView;

    /**
     * Acts only on messages whose non-null "msg" equals "Usergamesummarylist successfully found!",
     * reading every value as a string before any view update is posted. For example, data
     * {"totalGamesPlayed":12,"totalPoints":340,"totalLifeUsed":{"Heart":2,"PlayOn":1,"BankIt":0}}
     * gives the labels 12, 340, 2, 1 and 0.
     */
    private void output(String message) {
        JsonObject object = JsonParser.parseString(message).getAsJsonObject();
        if (object.has("msg") && !object.get("msg").isJsonNull()) {
            if (object.get("msg").getAsString().equals("Usergamesummarylist successfully found!")) {

                JsonObject data = object.get("data").getAsJsonObject();

                String totalGames = data.get("totalGamesPlayed").getAsString();
                String totalPoints = data.get("totalPoints").getAsString();
                JsonObject totalLifeLine = data.get("totalLifeUsed").getAsJsonObject();
                String heartPoints = totalLifeLine.get("Heart").getAsString();
                String playOnPoints = totalLifeLine.get("PlayOn").getAsString();
                String bankItPoints = totalLifeLine.get("BankIt").getAsString();
                // Runnables posted from one thread run on the UI thread in the order they were
                // posted. So the labels are set and the animation hidden before the remaining
                // layouts appear.
                runOnUiThread(() -> {
                    matchCountText.setText(totalGames);
                    totalPointsText.setText(totalPoints);
                    heartCountText.setText(heartPoints);
                    playOnText.setText(playOnPoints);
                    bankItNumberText.setText(bankItPoints);
                    animationView.pauseAnimation();
                    animationView.setVisibility(View.GONE);
                    gameLayout.setVisibility(View.VISIBLE);
                });

                runOnUiThread(() -> pointsLayout.setVisibility(View.VISIBLE));

                runOnUiThread(() -> heartLayout.setVisibility(View.VISIBLE));

                runOnUiThread(() -> bankItLayout.setVisibility(View.VISIBLE));
                runOnUiThread(() -> playOnLayout.setVisibility(View.VISIBLE));
                runOnUiThread(() -> totalGameLayout.setVisibility(View.VISIBLE));
            }
        }
    }

    /**
     * Closes any earlier socket with code 1000 before opening a new one, so the field holds one
     * live connection and all of its messages go to output().
     */
    private void start() {
        SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                output(text);
            }
        };
        Request request = socketAPIListener.getSocketRequest(Globals.Server_url);
        if (webSocket != null) webSocket.close(1000, null);
        webSocket = client.newWebSocket(request, socketAPIListener);
    }

    public void Ids() {
        ImageView backBtn = findViewById(R.id.back_button);
        matchCountText = findViewById(R.id.match_count_number);
        heartCountText = findViewById(R.id.heart_number);
        totalPointsText = findViewById(R.id.total_points_number);
        playOnText = findViewById(R.id.playon_number);
        totalGameLayout = findViewById(R.id.totalgamelayout);
        gameLayout = findViewById(R.id.gamelayout);
        pointsLayout = findViewById(R.id.points_layout);
        heartLayout = findViewById(R.id.heart_layout);
        bankItLayout = findViewById(R.id.bankit_layout);
        playOnLayout = findViewById(R.id.playon_layout);
        LinearLayout lifeLineLayout = findViewById(R.id.lifeline_layout);
        bankItNumberText = findViewById(R.id.bankit_number);

    }

    /**
     * Builds {"action":"userHistory","data":{"condition":{"UserId":…},"stage":…,"authToken":…}}.
     * It needs user, authToken and an open webSocket, so it runs after start(). If send returns
     * false, the socket is reopened but the request is not sent again.
     */
    public void UsersData() {
        JsonObject action = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject condition = new JsonObject();
        condition.addProperty("UserId", user.get_id());
        data.add("condition", condition);
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", authToken);
        action.addProperty("action", "userHistory");
        action.add("data", data);


        if (!webSocket.send(action.toString())) {
            start();
        }


    }

    /**
     * Closes the screen with a fade transition instead of the default animation.
     */
    public void back_button(View view) {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * super.onBackPressed() already finishes the activity; the lines after it add the fade
     * transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_histroy);
        prefManager = SharedPrefManager.getInstance(this);
        user = prefManager.getUser();
        authToken = prefManager.getAuthToken();

        client = new OkHttpClient.Builder()
                .build();
        Ids();
        animationView = findViewById(R.id.animation_view_inhistory);

        // The loading animation starts at 10% progress and keeps running until output() pauses and
        // hides it.
        animationView.playAnimation();
        animationView.setProgress(0.1f);

        start();
        UsersData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webSocket != null) webSocket.close(1000, null);
    }
}
