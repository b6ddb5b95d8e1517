/*
 * Registers a new user over a WebSocket. onCreate creates the OkHttpClient, opens the socket
 * through start() and wires the register button to socketSignUp. socketSignUp first sends an
 * already logged-in user straight on. Otherwise it validates the form and sends a "userSignup"
 * JSON request; if that send fails while a network is connected, it reopens the socket and tries
 * again. Replies reach the socket listener, go through deliverMessage to output, and are posted to
 * the UI thread: a null data field marks the number field with the server's message, and anything
 * else moves on to LoginActivity.
 */
package com.ralrelin.digitokiql.Digitok;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.LoginActivity;
import com.ralrelin.digitokiql.iql.MusicBaseActivity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.socket.SocketAPIListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class PhoneSignUp extends MusicBaseActivity {


    /**
     * Created once in onCreate and reused by every start() call to open a new socket.
     */
    public OkHttpClient client;
    /**
     * Reassigned by each start() call, so socketSignUp always sends through the most recently
     * opened socket.
     */
    public WebSocket ws;

    public RadioButton radioButton;
    public EditText mEmail, mName, mNum;


// ====================================================================================================================================================================================================================

    public static void deliverMessage(PhoneSignUp phoneSignUp, String message) {
        phoneSignUp.output(message);
    }

// ====================================================================================================================================================================================================================



    private void output(final String msg) {
    // getAsJsonObject throws if the reply is not a JSON object, so any other reply shape ends
    // here.
    JsonObject userSignUpJsonObject = JsonParser.parseString(msg).getAsJsonObject();
    // A reply carrying "msg" is treated as the server's answer to the signup; a reply without it
    // only shows a generic error toast.
    if (userSignUpJsonObject.has("msg")) {
        JsonElement userSignUpJsonElement = userSignUpJsonObject.get("data");
        // A null data field means the signup was refused, and the server's "msg" text becomes the
        // error shown on the phone number field.
        if (userSignUpJsonElement.isJsonNull()) {
            // output runs on the socket listener's thread, so every view change and navigation
            // step is posted with runOnUiThread.
            runOnUiThread(() -> {
                mNum.requestFocus();
                mNum.setError(userSignUpJsonObject.get("msg").getAsString());
            });

            return;
        }
        // On success the user is sent to LoginActivity, and finish() removes this screen so Back
        // does not return to the filled-in form.
        Intent intent = new Intent(PhoneSignUp.this, LoginActivity.class);
        runOnUiThread(() -> {
            Toast.makeText(PhoneSignUp.this, "User Created \uD83D\uDE42 \uFE0F\nPlease Login", Toast.LENGTH_SHORT).show();
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        });
    } else {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PhoneSignUp.this, "Internal Server Error", Toast.LENGTH_SHORT).show();
            }
        });


    }

}

// ====================================================================================================================================================================================================================



    private void socketSignUp() {
    String email = mEmail.getText().toString();
    String number = mNum.getText().toString();
    String name = mName.getText().toString();

    // Already-logged-in users are sent to SelectGameActivity; nothing is validated or sent.
    if (!SharedPrefManager.getInstance(this).isLoggedIn().isEmpty()) {
        Toast.makeText(PhoneSignUp.this, "Logged in already", Toast.LENGTH_SHORT).show();
        Log.d("Logged", "userLogin: Already LoggedIn");
        Intent i = new Intent(PhoneSignUp.this, SelectGameActivity.class);
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        PhoneSignUp.this.finish();
        return;
    }

    // Checks run in order: name, number, number length, email, email format, terms. The first
    // failure flags its field and returns, so each click reports at most one problem.
    if (TextUtils.isEmpty(name)) {
        runOnUiThread(() -> {
            mName.setError("Please enter your Name");
            mName.requestFocus();
        });
        return;
    }

    if (TextUtils.isEmpty(number)) {
        runOnUiThread(() -> {

            mNum.setError("Please enter your Phone Number");
            mNum.requestFocus();

        });
        return;
    }
    if (number.equals("")) {
        mNum.setError("Enter a valid phone number");
        return;
    }

    // Only a lower bound is enforced: "98765" (5 characters) is rejected, while "9876543210" (10)
    // passes, and so do longer inputs.
    if (number.length() < 10) {

        mNum.setError("Enter a valid phone number");
        return;
    }
    if (TextUtils.isEmpty(email)) {
        runOnUiThread(() -> {
            mEmail.setError("Please enter your Email");
            mEmail.requestFocus();

        });
        return;
    }

    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
        runOnUiThread(() -> {
            mEmail.setError("Email ID is not valid");
            mEmail.requestFocus();

        });
        return;
    }
    // The terms radio button must be checked before anything is sent.
    if (radioButton.isChecked() == false) {
        Toast.makeText(PhoneSignUp.this, "Please Accept the Terms and Conditions", Toast.LENGTH_LONG).show();
        return;
    }
    JsonObject SocketRequest = new JsonObject();
    JsonObject data = new JsonObject();
    SocketRequest.addProperty("action", "userSignup");
    // Both username and phone get the "91" prefix, so an input of "9876543210" is sent as
    // "919876543210". Gender is always sent as "male".
    data.addProperty("username", "91" + number);
    data.addProperty("name", name);
    data.addProperty("stage", Globals.STAGE);
    data.addProperty("gender", "male");
    data.addProperty("email", email);
    data.addProperty("phone", "91" + number);

    SocketRequest.add("data", data);


    // send returns true once the frame is queued. The reply arrives later through output, so the
    // method returns without waiting.
    if (ws.send(SocketRequest.toString())) {
        Log.d("Sent", "socketSignUp: ");
        return;
    }
    // Sending failed: reconnect and retry only when a network is available
    ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = null;
    if (cm != null) networkInfo = cm.getActiveNetworkInfo();
    // The retry calls socketSignUp again on the new socket, so the logged-in check and all
    // validation run again before the send.
    if (networkInfo != null && networkInfo.isConnected()) {
        start();
        socketSignUp();
        return;
    }
    Toast.makeText(this, "Please connect to Internet!", Toast.LENGTH_SHORT).show();
}

// ====================================================================================================================================================================================================================

    private void start() {
    // Only onMessage is overridden here. Every text frame from the server is forwarded to
    // deliverMessage.
    SocketAPIListener socketAPIListener = new SocketAPIListener() {

        @Override
        public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
            deliverMessage(PhoneSignUp.this, text);
        }
    };
    // The socket request is built by SocketAPIListener from Globals.Server_url.
    Request request = socketAPIListener.getSocketRequest(Globals.Server_url);
    ws = client.newWebSocket(request, socketAPIListener);
}

// ====================================================================================================================================================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_sign_up_);

        // Keeps the screen on while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The client must exist before start(), which uses it to open the socket.
        client = new OkHttpClient();
        start();


        radioButton = findViewById(R.id.radioButton);
        Button registerButton = findViewById(R.id.register);
        mEmail = findViewById(R.id.email);
        mName = findViewById(R.id.firstName);
        mNum = findViewById(R.id.mobileNum);
        TextView login = findViewById(R.id.login);

        // Each click runs the whole check-and-send sequence again.
        registerButton.setOnClickListener(view -> {
            socketSignUp();
        });
        // The login link opens LoginActivity and finishes this screen.
        login.setOnClickListener(view -> {
            Intent intent = new Intent(PhoneSignUp.this, LoginActivity.class);
            startActivity(intent);
            PhoneSignUp.this.finish();
        });

        SharedPrefManager.getInstance(this);

    }

}
