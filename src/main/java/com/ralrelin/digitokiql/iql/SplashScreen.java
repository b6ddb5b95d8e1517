/*
 * Runs the launch screen: it checks connectivity, fills a progress bar over a 4.5 second timer and
 * picks the next screen from the stored login state. Without a connection it shows a retry dialog.
 * With a connection it opens a general socket through start(). If a token is stored, it also opens
 * a second socket through checkAuth that asks the server to confirm the token. A confirmed token
 * leads to SelectGameActivity or Welcome_Screen by the stored flow flag, and a rejected one starts
 * loginAgain, whose reply in reLogin either saves a new token or clears it; with no token the
 * timer's end opens HomeScreen.
 */
package com.ralrelin.digitokiql.iql;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.extras.NetConnectionDetector;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.socket.SocketAPIListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class SplashScreen extends AppCompatActivity {

    /**
     * Set by output() to a HomeScreen intent once the stored token has been cleared.
     */
    public Intent nextIntent;
    public NetConnectionDetector check;
    public ProgressBar progressBar;
    /**
     * Timer-driven bar value, raised by 100 per tick and held at 4100 until a server reply or the
     * timer's end fills the bar to 4500.
     */
    public int progress = 0;
    /**
     * String from SharedPrefManager.isLoggedIn(), used as the auth token; an empty string is
     * treated as not logged in, and loginAgain sends it again when asking for a new token.
     */
    public String authToken;
    /**
     * One client shared by every socket this activity opens; it is built in onCreate before
     * CheckConnection needs it.
     */
    public OkHttpClient client;
    /**
     * Socket opened by start(); each start() call replaces it and onDestroy closes it, while the
     * sockets from checkAuth and loginAgain are not stored here.
     */
    public WebSocket ws;
    public SharedPrefManager prefManager;


    /**
     * Called from onCreate and again from the dialog's Retry button. When connected it opens the
     * general socket, reads the stored token, starts the server check if a token exists and runs
     * the timer; otherwise it only shows the dialog.
     */
    private void CheckConnection() {
        if (check.isConnected()) {
            progressBar = findViewById(R.id.progressBar);
            // The maximum matches the 4500 ms timer, so one bar unit equals one millisecond.
            progressBar.setMax(4500);
            start();
            prefManager = SharedPrefManager.getInstance(this);
            authToken = prefManager.isLoggedIn();

            // Only a non-empty token is sent for checking; with an empty one the screen simply
            // waits for the timer to finish.
            if (!authToken.isEmpty()) {
                checkAuth(authToken);
            }

            // Ticks every 100 ms for 4500 ms; starting from 0, progress reaches 4100 after 41
            // ticks and then stops growing, leaving the last stretch for the outcome.
            new CountDownTimer(4500, 100) {

                public void onTick(long millisUntilFinished) {
                    progressBar.setProgress(progress);
                    if (progress < 4100)
                        progress += 100;
                }

                // With a token, navigation is left to the checkAuth or reLogin replies, so the
                // timer only parks the bar at 4100; without a token it fills the bar and opens
                // HomeScreen.
                public void onFinish() {
                    progressBar.setProgress(4100);
                    if (authToken.isEmpty()) {
                        progressBar.setProgress(4500);
                        startActivity(new Intent(SplashScreen.this, HomeScreen.class));
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }
            }.start();
        } else {
            ShowDialog();
        }
    }

    /**
     * Non-cancelable dialog, so the user must pick Retry, which runs the connection check again,
     * or Exit, which closes this activity.
     */
    private void ShowDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.connection1))
                .setMessage(getResources().getString(R.string.internet))
                .setCancelable(false)
                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CheckConnection();
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        AlertDialog alertDialog = builder.create();
        // show alert
        alertDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Client and detector must exist before CheckConnection runs, since it uses both right
        // away.
        client        = new OkHttpClient.Builder().build();

        check = new NetConnectionDetector(SplashScreen.this);

        CheckConnection();
    }

    /**
     * Checks the stored token over its own socket: the getUser request goes out once the
     * connection opens, and the reply arrives on OkHttp's background thread. A msg containing "not
     * authenticate" in any letter case starts loginAgain, and the exact text "User is
     * authenticate" leads to the next screen. Any other reply is ignored and the screen stays on
     * the bar.
     */
    private void checkAuth(String auth) {
        JsonObject request = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", auth);
        request.addProperty("action", "getUser");
        request.add("data", data);
        SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onOpen(@NotNull WebSocket webSocket, @NotNull Response response) {
                webSocket.send(request.toString());
            }

            @Override
            public void onMessage(@NotNull WebSocket webSocket,@NotNull String message) {
                // The cast assumes the reply is a JSON object; any other JSON shape throws a
                // ClassCastException here.
                JsonObject res = (JsonObject) JsonParser.parseString(message);

                if(res.has("msg")){
                    // Lowercasing makes the match case-insensitive, so for example "User Not
                    // Authenticated" also triggers a new sign-in.
                    if(res.get("msg").getAsString().toLowerCase().contains("not authenticate")){
                        loginAgain();
                    }else if(res.get("msg").getAsString().equals("User is authenticate")){
                        // Bar updates and navigation are posted to the main thread because this
                        // callback runs on the socket's thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(4500);
                                if (!auth.isEmpty()) {
                                    // The stored flow flag picks the destination: true goes to
                                    // game selection, false to the welcome screen.
                                    if(prefManager.getFlowCompleted()){
                                        startActivity(new Intent(SplashScreen.this, SelectGameActivity.class));
                                    }
                                    else {
                                        startActivity(new Intent(SplashScreen.this, Welcome_Screen.class));
                                    }
                                } else {
                                    startActivity(new Intent(SplashScreen.this, HomeScreen.class));
                                }
                                finish();
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                        });
                    }
                }
            }
        };

        // The socket returned here is not kept in ws, so start() and onDestroy do not close it.
        Request socketRequest = socketAPIListener.getSocketRequest(Globals.Server_url);
        client.newWebSocket(socketRequest,socketAPIListener);
    }

    /**
     * Sends a GameSettingList request with an empty condition over the socket from start(), so
     * start() must have run first; the reply reaches output().
     */
    private void fetchGameSettings(){
        JsonObject request  = new JsonObject();
        request.addProperty("action","GameSettingList");
        JsonObject data = new JsonObject();
        data.add("condition",new JsonObject());
        data.addProperty("stage", Globals.STAGE);
        request.add("data",data);
        ws.send(request.toString());
    }
    /**
     * Requests the game list with the stored auth token over ws. OkHttp's send returns false when
     * the socket is closing or closed or its outgoing buffer is full; then the socket is reopened
     * with start() and the request is sent again.
     */
    private void loadGameList(){
        SharedPrefManager prefManager = SharedPrefManager.getInstance(SplashScreen.this);
        JsonObject request  = new JsonObject();
        request.addProperty("action","gamesList");
        JsonObject data = new JsonObject();
        data.add("condition",new JsonObject());
        data.addProperty("authToken", prefManager.getAuthToken());
        data.addProperty("stage", Globals.STAGE);
        request.add("data",data);
        boolean res = ws.send(request.toString());
        if(!res){
            start();
            loadGameList();
        }
    }
    /**
     * Asks for a fresh token by signing in with the stored user's phone number as username plus
     * the current token, on a new socket whose reply goes to reLogin.
     */
    private void loginAgain(){

        String mobileNumber = SharedPrefManager.getInstance(SplashScreen.this).getUser().getPhone();

        JsonObject request = new JsonObject();
        JsonObject data    = new JsonObject();
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("username", mobileNumber);
        data.addProperty("authToken", authToken);
        request.addProperty("action","userSignin");
        request.add("data",data);

        SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onOpen(@NotNull WebSocket webSocket, @NotNull Response response) {
                webSocket.send(request.toString());
            }

            @Override
            public void onMessage(@NotNull WebSocket webSocket,@NotNull String message) {
                reLogin(message);
            }
        };

        Request socketRequest = socketAPIListener.getSocketRequest(Globals.Server_url);
        client.newWebSocket(socketRequest,socketAPIListener);
    }
    @SuppressLint("CheckResult")
    private void output(String res){
        JsonObject response = (JsonObject)JsonParser.parseString(res);
        if(response.has("msg")){

            String message = response.get("msg").getAsString();
            if(!message.isEmpty()){
                SharedPrefManager.getInstance(SplashScreen.this).removeAuthToken();
                // The toast is posted to the main thread because this runs on the socket's thread.
                runOnUiThread(() -> {
                    Toast.makeText(this, "Some Went Wrong! Please Login Again", Toast.LENGTH_SHORT).show();
                    nextIntent = new Intent(SplashScreen.this, HomeScreen.class);
                });
            }
        }else {
            SharedPrefManager.getInstance(SplashScreen.this).removeAuthToken();
            runOnUiThread(() -> {
                Toast.makeText(this, "Some Went Wrong! Please Login Again", Toast.LENGTH_SHORT).show();
                nextIntent = new Intent(SplashScreen.this, HomeScreen.class);
            });
        }
    }
    /**
     * Acts only on the exact texts "User found" and "User not found". The first saves the token
     * from data.authToken and opens SelectGameActivity. The second clears the stored token and
     * opens HomeScreen. Any other reply leaves the screen as it is.
     */
    private void reLogin(String message) {
        JsonObject response = (JsonObject) JsonParser.parseString(message);
        if (response.has("msg")) {
            if (response.get("msg").getAsString().equals("User found")) {
                JsonObject data = response.getAsJsonObject("data");
                String newAuthToken = data.get("authToken").getAsString();
                SharedPrefManager.getInstance(SplashScreen.this).updateAuthToken(newAuthToken);
                runOnUiThread(() -> progressBar.setProgress(4500));
                finish();
                Intent intent = new Intent(SplashScreen.this, SelectGameActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else if (response.get("msg").getAsString().equals("User not found")){
                SharedPrefManager.getInstance(SplashScreen.this).removeAuthToken();
                runOnUiThread(() -> progressBar.setProgress(4500));
                finish();
                Intent intent = new Intent(SplashScreen.this, HomeScreen.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    /**
     * Opens the general socket whose replies go to output(). Any previous one is first closed with
     * the normal-closure code 1000, so a repeated call, such as after Retry, leaves one socket in
     * ws.
     */
    private void start(){
        SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket,@NotNull String message) {
                output(message);
            }
        };

        Request request = socketAPIListener.getSocketRequest(Globals.Server_url);
        if (ws != null) ws.close(1000, null);
        ws = client.newWebSocket(request,socketAPIListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes only the socket held in ws, with normal-closure code 1000.
        if (ws != null) ws.close(1000, null);
    }
}
