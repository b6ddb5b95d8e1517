/*
 * Lets a logged-in user send feedback text over a WebSocket. onCreate opens the socket through
 * start(). submit, a View click handler, rejects an empty message, shows a "Please Wait" toast and
 * calls socketSend, which builds a "support" request with the stored auth token and status
 * "pending". Replies go from the listener through deliverMessage to output, which clears the box
 * and shows a success toast when the data field is non-null. The socket is closed with code 1000
 * in onDestroy.
 */
package com.ralrelin.digitokiql.Digitok;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.MusicBaseActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.socket.SocketAPIListener;

import es.dmoral.toasty.Toasty;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class Report_abuse extends MusicBaseActivity {
    /**
     * Set in onCreate before any send; socketSend reads the auth token from it.
     */
    public SharedPrefManager prefManager;

    public OkHttpClient client;
    /**
     * Closed and replaced in start(), and closed again in onDestroy.
     */
    public WebSocket ws;
    public EditText reportEditText;


    // ===============================================================================================================================================================================

    public static void deliverMessage(Report_abuse reportAbuse, String rawJSONMessage) {
        reportAbuse.output(rawJSONMessage);
    }

    private void output(final String msg) {
        // Only a reply carrying the stored feedback as data clears the box and shows the success
        // toast. The cast throws if the reply is not a JSON object.
        JsonObject object = (JsonObject) JsonParser.parseString(msg);
        if (!object.has("data") || object.get("data").isJsonNull()) return;
        // output is called from the socket listener's thread, so the text and toast changes are
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reportEditText.setText(" ");
                Toasty.custom(Report_abuse.this, "Your Feedback is Successfully Submitted !", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                        getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toast.LENGTH_LONG, false, true).show();
            }
        });
    }
    // ===============================================================================================================================================================================

    private void socketSend(String feedbackmsg) {
        // Request shape: {"action":"support","data":{"message","status","authToken","stage"}}.
        JsonObject supportRequest = new JsonObject();
        JsonObject data = new JsonObject();
        supportRequest.addProperty("action", "support");
        data.addProperty("message", feedbackmsg);
        data.addProperty("status", "pending");
        data.addProperty("authToken", prefManager.getAuthToken());
        data.addProperty("stage", Globals.STAGE);

        supportRequest.add("data", data);
        // The request is fire-and-forget from here; confirmation comes only through output when
        // the server replies.
        ws.send(supportRequest.toString());
    }

    // ===============================================================================================================================================================================
    private void start()

    {
        SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                deliverMessage(Report_abuse.this, text);
            }
        };
        Request request = socketAPIListener.getSocketRequest(Globals.Server_url);
        // Any earlier socket is closed with normal-closure code 1000 before it is replaced, so
        // this activity holds at most one open socket from start().
        if (ws != null) ws.close(1000, null);
        ws = client.newWebSocket(request, socketAPIListener);
    }

    // ===============================================================================================================================================================================

    public void back_button(View view) {
        // Finishes first, then sets the fade transition for the closing animation.
        Report_abuse.this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // ===============================================================================================================================================================================

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Back uses the same fade animation as the on-screen back button.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    // ===============================================================================================================================================================================


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_abuse);
        // Initialize the views
        Button submit_btn = findViewById(R.id.submit_btn_report);
        ImageView back_button = findViewById(R.id.back_logo_report);
        prefManager = SharedPrefManager.getInstance(Report_abuse.this);
        reportEditText = findViewById(R.id.ed_report_abuse);

        // The client must be built before start(), which uses it to open the socket.
        client = new OkHttpClient.Builder().build();
        start();


        // The Scroller and vertical scrollbar let long feedback scroll inside the text box.
        reportEditText.setScroller(new Scroller(getApplicationContext()));
        reportEditText.setVerticalScrollBarEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the socket stops replies from reaching output after the activity is gone.
        if (ws != null) ws.close(1000, null);
    }

    /**
     * Takes a View, so it can be bound as a click handler; it reads the box text at the moment of
     * the click.
     */
    public void submit(View view) {
        // Get the user inputted message

        String msg = reportEditText.getText().toString();

        // Check if message is empty
        if (msg.isEmpty()) {

            reportEditText.setError("Message Box Empty Please Write Some Message ! ");
        } else {
            // This toast covers the wait for the reply; output shows the success toast only once
            // the server answers with data.
            Toasty.custom(Report_abuse.this, "Please Wait",
                    getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                    getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toast.LENGTH_LONG, false,
                    true).show();
            socketSend(msg);
        }
    }
}
