/*
 * Shows a two-column grid of avatar images fetched over a WebSocket and returns the chosen image
 * URL to the screen that opened it. onCreate opens the socket with start, then avtars sends an
 * "avatarsList" request carrying the stage and stored auth token. The reply arrives on the socket
 * listener's thread and passes through relayAvatarsMessage to outputavtars, which reads each
 * entry's avatarImageUrl into the list and hands it to the adapter on the UI thread. OK and Cancel
 * both finish with result code 2 and a "URL" extra, while an error reading the reply shows a toast
 * and closes the screen.
 */
package com.ralrelin.digitokiql.iql.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.adapter.AvatarAdapter;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.MusicBaseActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.model.Select_Avtar;
import com.ralrelin.digitokiql.socket.SocketAPIListener;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class Avatar extends MusicBaseActivity {

    /**
     * The one socket this screen uses; start closes any earlier socket before replacing it, and
     * onDestroy closes it.
     */
    public WebSocket ws1;
    public OkHttpClient client;

    public RecyclerView avatarRecyclerView;

    /**
     * Filled on the socket thread by outputavtars and read on the UI thread when the adapter is
     * populated; each reply appends to it, and nothing here clears it after onCreate.
     */
    public ArrayList<Select_Avtar> avtarArrayList;

    /**
     * lastImageUrl keeps the URL of the most recently parsed entry; authToken is read from
     * preferences in onCreate and goes into the list request.
     */
    public String lastImageUrl, authToken;

    public Select_Avtar currentAvatar;

    public SharedPrefManager sharedPrefManager;

    public Button okButton, cancelButton;

    //loading view
    public LottieAnimationView loadingAnimation;

    public AvatarAdapter avatarAdapter;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout and would
     * otherwise return null.
     */
    private void Ids() {
        loadingAnimation = findViewById(R.id.animation_view_avtar);
        avatarRecyclerView = findViewById(R.id.selectavatar);
        okButton = findViewById(R.id.ok_btn);
        cancelButton = findViewById(R.id.cancel_btn);
    }

    /**
     * Back sets no result here, unlike the OK and Cancel buttons.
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
        setContentView(R.layout.activity_avatar);
        client = new OkHttpClient
                .Builder()
                .build();

        // Views are bound before the animation is started, since loadingAnimation is null until
        // Ids runs.
        Ids();
        loadingAnimation.playAnimation();
        loadingAnimation.setProgress(0.1f);
        //open the socket
        start();

        //RecyclerView
        avatarRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        sharedPrefManager = SharedPrefManager.getInstance(this);
        avatarAdapter = new AvatarAdapter();

        // Read before avtars is called, because the token is copied into the request body.
        authToken = sharedPrefManager.getAuthToken();
        avtarArrayList = new ArrayList<>();
        avtarArrayList.clear();

        // Depends on start having already assigned ws1; OkHttp queues a sent message until the
        // connection is open.
        avtars();


        //listeners
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected URL comes from the adapter's own selection state, set through
                // changeSelection in the item click listener.
                Intent returnIntent = new Intent(Avatar.this, StudentProfile.class);
                returnIntent.putExtra("URL", avatarAdapter.getSelectedItemUrl());
                setResult(2, returnIntent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel uses the same result code as OK but sends an empty URL instead of a
                // selection.
                Intent returnIntent = new Intent(Avatar.this, StudentProfile.class);
                returnIntent.putExtra("URL", "");
                setResult(2, returnIntent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        avatarAdapter.setOnEventListener(new AvatarAdapter.EventListener() {
            @Override
            public void OnItemClicked(int position, View v) {

                avatarAdapter.changeSelection(position, false);

            }
        });
    }

    /**
     * Only onMessage is overridden, so every text frame on this socket is treated as the avatar
     * list reply; close code 1000 is the standard WebSocket normal closure.
     */
    private void start() {
        SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                relayAvatarsMessage(Avatar.this, text);
            }
        };
        Request request = socketAPIListener.getSocketRequest(Globals.Server_url);

        if (ws1 != null) ws1.close(1000, null);
        ws1 = client.newWebSocket(request, socketAPIListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ws1 != null) ws1.close(1000, null);
    }


    //passes a socket message on to the avatar list parser
    public static void relayAvatarsMessage(Avatar avatar, String text) {
        avatar.outputavtars(text);
    }


    /**
     * Builds {"action":"avatarsList","data":{"stage":…,"authToken":…}}; if send returns false the
     * socket is reopened through start, but this request is not sent again.
     */
    private void avtars() {
        final JsonObject student_avtarfrom = new JsonObject();
        JsonObject studentavtarfromdata = new JsonObject();
        student_avtarfrom.addProperty("action", "avatarsList");
        studentavtarfromdata.addProperty("stage", Globals.STAGE);
        studentavtarfromdata.addProperty("authToken", authToken);
        student_avtarfrom.add("data", studentavtarfromdata);

        if (!ws1.send(student_avtarfrom.toString())) {
            start();
        }
    }

    /**
     * Runs on OkHttp's reader thread, so every view change is posted with runOnUiThread.
     */
    private void outputavtars(String text) {
        try {


            JsonObject studentavtarfromjsonobject = JsonParser.parseString(text).getAsJsonObject();
            if (!studentavtarfromjsonobject.getAsJsonArray("data").isJsonNull()) {

                final JsonArray dataarray = studentavtarfromjsonobject.getAsJsonArray("data");
                for (int i = 0; i < dataarray.size(); i++) {
                    final JsonElement avatarElement = dataarray.get(i);

                    JsonObject jsonObject = avatarElement.getAsJsonObject();
                    currentAvatar = new Select_Avtar();
                    // A missing or non-string avatarImageUrl throws here and ends in the catch
                    // block below.
                    lastImageUrl = jsonObject.get("avatarImageUrl").getAsString();
                    currentAvatar.setAvtarimage(lastImageUrl);

                    avtarArrayList.add(currentAvatar);


                }

                // The adapter receives the whole accumulated list and is attached only after
                // parsing, so the grid appears with every avatar at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (avtarArrayList != null) {
                            avatarRecyclerView.setVisibility(View.VISIBLE);
                            avatarAdapter.addAll(avtarArrayList);
                            avatarRecyclerView.setAdapter(avatarAdapter);
                            // Stopping and hiding the loader marks the end of the wait that began
                            // in onCreate.
                            loadingAnimation.pauseAnimation();
                            loadingAnimation.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toasty.custom(Avatar.this, " Something Went Wrong, Please try again after sometime ",
                                getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                                getResources().getColor(R.color.toast7), getResources().getColor(R.color.white),
                                Toasty.LENGTH_SHORT, false, true).show();
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });


            }
        } catch (Exception e) {
            // Any parse or cast error, such as text that is not a JSON object or a "data" field
            // that is not an array, ends here with a toast and the screen closing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toasty.custom(Avatar.this, " Something Went Wrong, Please try again after sometime ",
                            getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                            getResources().getColor(R.color.toast7), getResources().getColor(R.color.white),
                            Toasty.LENGTH_SHORT, false, true).show();
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });

        }


    }
}
