/*
 * A Fragment that shows the stored user's game summary. onViewCreated reads the user and auth
 * token from SharedPrefManager, builds the client, binds the views, opens a WebSocket and sends a
 * "userHistory" request. The reply goes through deliverMessage to output, which acts only on the
 * exact summary-found message. It reads the totals and the nested "totalLifeUsed" counts, writes
 * them to the text views and makes the three layouts visible on the UI thread. The see-all button
 * opens HistroyActivity.
 */
package com.ralrelin.digitokiql.Digitok;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.socket.SocketAPIListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class Statistics extends Fragment {
    /**
     * The three layouts are set VISIBLE only in output, after a matching summary reply.
     */
    public RelativeLayout gameLayout;
    public RelativeLayout pointsLayout;
    public LinearLayout lifelineLayout;
    public OkHttpClient client;
    /**
     * Replaced by each start() call; UsersData sends on whichever socket is current.
     */
    public WebSocket webSocket;
    public SharedPrefManager sharedPrefManager;
    /**
     * user and authToken are read once in onViewCreated, and UsersData puts both into its request.
     */
    public User user;
    public String authToken;
    public TextView matchCountNumber;
    public TextView heartNumber;
    public TextView totalPointsNumber;
    public TextView playOnNumber;
    public TextView bankItNumber;
    public TextView gameWonNumber;
    public TextView overAllNumber;
    public ImageView seeAllButton;

    /**
     * Binds every view field from the inflated layout; it must run before a reply reaches output,
     * which writes to these fields.
     */
    private void Ids(View view) {
        seeAllButton = view.findViewById(R.id.seeall_btn);
        matchCountNumber = view.findViewById(R.id.match_count_number);
        heartNumber = view.findViewById(R.id.heart_number);
        totalPointsNumber = view.findViewById(R.id.total_points_number);
        playOnNumber = view.findViewById(R.id.playon_number);
        gameLayout = view.findViewById(R.id.gamelayout);
        pointsLayout = view.findViewById(R.id.points_layout);
        lifelineLayout = view.findViewById(R.id.lifeline_layout);
        bankItNumber = view.findViewById(R.id.bankit_number);
        gameWonNumber = view.findViewById(R.id.game_won_number);
        overAllNumber = view.findViewById(R.id.over_all_number);
    }


    /**
     * Static bridge from the listener created in start() to this fragment's output.
     */
    public static void deliverMessage(Statistics statistics, String text) {

        statistics.output(text);

    }

    private void output(String text) {
        JsonObject object = JsonParser.parseString(text).getAsJsonObject();
        if (object.has("msg")) {
            JsonElement msgJsonElement = object.get("msg");
            if (!(msgJsonElement.isJsonNull())) {
                // Only this message text, compared ignoring case, updates the screen; any other
                // reply is silently ignored.
                if (msgJsonElement.getAsString().equalsIgnoreCase("Usergamesummarylist successfully found!")) {
                    // object is narrowed step by step: first to "data", and after the four totals
                    // are read, to "totalLifeUsed" inside it. For example, a data value of
                    // {"totalGamesPlayed":12,...,"totalLifeUsed":{"Heart":3,"PlayOn":1,"BankIt":0}}
                    // gives "12" for matches and "3", "1" and "0" for the lifelines, since
                    // getAsString turns numbers into text.
                    object = object.get("data").getAsJsonObject();
                    String totalGamesPlayed = object.get("totalGamesPlayed").getAsString();
                    String totalPoints = object.get("totalPoints").getAsString();
                    String totalGameWon = object.get("totalGameWon").getAsString();
                    String overAllRank = object.get("overAllRank").getAsString();
                    object = object.get("totalLifeUsed").getAsJsonObject();
                    String heartUsed = object.get("Heart").getAsString();
                    String playOn = object.get("PlayOn").getAsString();
                    String bankIt = object.get("BankIt").getAsString();

                    // Replies arrive on the socket thread, so the text updates are posted to the
                    // main thread with ThreadUtils.runOnUiThread.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            matchCountNumber.setText(totalGamesPlayed);
                            totalPointsNumber.setText(totalPoints);
                            gameWonNumber.setText(totalGameWon);
                            heartNumber.setText(heartUsed);
                            playOnNumber.setText(playOn);
                            bankItNumber.setText(bankIt);
                            overAllNumber.setText(overAllRank);
                        }
                    });
                    // Each layout is shown in its own post, queued after the text update above.
                    ThreadUtils.runOnUiThread(() -> gameLayout.setVisibility(View.VISIBLE));
                    ThreadUtils.runOnUiThread(() -> pointsLayout.setVisibility(View.VISIBLE));
                    ThreadUtils.runOnUiThread(() -> lifelineLayout.setVisibility(View.VISIBLE));
                }
            }
        }
    }

    private void start() {
        // Only onMessage is overridden; every text frame is forwarded to deliverMessage.
        SocketAPIListener socketAPIListener = new SocketAPIListener() {

            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                deliverMessage(Statistics.this, text);
            }
        };
        Request request = socketAPIListener.getSocketRequest(Globals.Server_url);
        webSocket = client.newWebSocket(request, socketAPIListener);
    }

    /**
     * Builds the "userHistory" request for the stored user.
     */
    public void UsersData() {
        JsonObject historyRequest = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject condition = new JsonObject();
        // The history is requested by the stored user's id under "condition".
        condition.addProperty("UserId", user.get_id());
        data.add("condition", condition);
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", authToken);
        historyRequest.addProperty("action", "userHistory");
        historyRequest.add("data", data);

        // If the send fails, start() opens a new socket, but this call does not resend the request
        // on it.
        if (!webSocket.send(historyRequest.toString())) {
            start();
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_statistics, container, false);


    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        sharedPrefManager = SharedPrefManager.getInstance(getActivity());
        user = sharedPrefManager.getUser();
        authToken = sharedPrefManager.getAuthToken();
        // Order matters: the client must exist before start(), the views must be bound before a
        // reply can arrive, and the socket must be open before UsersData sends on it.
        client = new OkHttpClient.Builder().build();
        Ids(view);
        start();
        UsersData();
        seeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The see-all button opens HistroyActivity on top of the current screen.
                Intent intent = new Intent(getContext(), HistroyActivity.class);
                startActivity(intent);


            }
        });
    }
}
