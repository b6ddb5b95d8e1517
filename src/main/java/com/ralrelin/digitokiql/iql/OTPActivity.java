/*
 * Verifies the sign-in code over the game server's WebSocket. The socket is opened on create, and
 * the code is sent as a verifyOtp request with the phone and token handed over by the caller. The
 * reply is parsed on the socket's thread and acted on back on the main thread. A success stores
 * the user and token and moves on to the welcome or game-select screen; a failure clears the field
 * and shows the server's message.
 */
package com.ralrelin.digitokiql.iql;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.socket.SocketAPIListener;

import org.jetbrains.annotations.NotNull;

import es.dmoral.toasty.Toasty;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

/**
 * Takes the 4-digit code sent to the phone after sign-in or sign-up. The login is stored only
 * once the server accepts the code; the flow flag set by the caller decides where to go next.
 */
public class OTPActivity extends MusicBaseActivity {
    public TextView phoneText;
    public EditText otpInput;
    public Button verifyButton;

    public User user;
    public String phone, authToken;
    public SharedPrefManager prefManager;

    public OkHttpClient client;
    public WebSocket ws;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        phoneText = findViewById(R.id.otp_phone);
        otpInput = findViewById(R.id.otp_et);
        verifyButton = findViewById(R.id.verify_btn);

        prefManager = SharedPrefManager.getInstance(this);
        client = new OkHttpClient();
        // Opened before any tap so the first Verify can be sent at once.
        start();

        // Expects the caller's extras to hold UserData, phone and authToken; the user and token
        // are held until the code is accepted.
        user = (User) getIntent().getExtras().getSerializable("UserData");
        phone = getIntent().getStringExtra("phone");
        authToken = getIntent().getStringExtra("authToken");

        // The phone is shown after a plus sign, as handed over.
        phoneText.setText("Enter the 4-digit code sent to +" + phone);

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = otpInput.getText().toString().trim();
                // Only the trimmed length is checked: " 1234 " is sent as 1234, while a 3- or
                // 5-character entry only shows the field error.
                if (code.length() != 4) {
                    otpInput.setError("Enter the 4-digit code");
                    return;
                }
                verifyOtp(code);
            }
        });
    }

    private void verifyOtp(String code) {
        JsonObject object = new JsonObject(), data = new JsonObject();
        // Sends {action: verifyOtp, data: {stage, phone, otp, authToken}}.
        object.addProperty("action", "verifyOtp");
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("phone", phone);
        data.addProperty("otp", code);
        data.addProperty("authToken", authToken);
        object.add("data", data);

        // A refused send opens a new socket; the user taps Verify again.
        if (!ws.send(object.toString())) {
            start();
        }
    }

    private void start() {
        SocketAPIListener socketListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                // Runs on OkHttp's thread, so output must post any UI work.
                output(text);
            }
        };
        Request request = socketListener.getSocketRequest(Globals.Server_url);
        ws = client.newWebSocket(request, socketListener);
    }

    private void output(String text) {
        JsonObject object = JsonParser.parseString(text).getAsJsonObject();
        // Expects every reply to carry msg and success.
        final String msg = object.get("msg").getAsString();

        if (object.get("success").getAsBoolean()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Login is stored only here, on an accepted code.
                    prefManager.userLogin(user, authToken);
                    // The caller left the server's isFlowCompleted in Globals; SplashScreen reads
                    // the stored flag on the next start.
                    Intent intent = new Intent(OTPActivity.this, Welcome_Screen.class);
                    if (Globals.isFlowCompleted) {
                        prefManager.SetFlowCompleted();
                        // A completed flow is stored and skips the welcome screen.
                        intent = new Intent(OTPActivity.this, SelectGameActivity.class);
                    }
                    startActivity(intent);
                    // Finished so Back does not return to code entry.
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared so the next attempt starts from an empty field.
                    otpInput.setText("");
                    Toasty.custom(OTPActivity.this, msg, getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                            getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toast.LENGTH_SHORT, false, true).show();
                }
            });
        }
    }
}
