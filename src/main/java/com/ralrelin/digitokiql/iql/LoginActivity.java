/*
 * Signs a user in by mobile number over a WebSocket and hands the result to the OTP screen.
 * onCreate opens the socket with start(). The submit button checks that the number is ten
 * characters long before socketLogin sends a "userSignin" JSON request. Replies arrive in the
 * listener's onMessage and go through forwardOutput to output, which parses them and switches to
 * the UI thread for every view change. A known user is passed to OTPActivity with phone and auth
 * token; an unknown one stays here, and the typed number is saved in the "mypref" preferences.
 */
package com.ralrelin.digitokiql.iql;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.profile.ProfileSetupActivity;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.socket.SocketAPIListener;

import es.dmoral.toasty.Toasty;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class LoginActivity extends MusicBaseActivity {
    /**
     * Name of the SharedPreferences file where output stores the typed number when the server has
     * no user for it.
     */
    public static final String mypreference = "mypref";
    public String iqlCode;
    public String grade;
    public EditText mobile;
    public ProgressBar loader;

    public TextView versionTextView;
    public RelativeLayout submitLayout;
    /**
     * Current socket for this screen; start closes the previous one before replacing it, and
     * onDestroy closes it.
     */
    public WebSocket ws;
    public TextView termsTextView;
    public OkHttpClient client;


    /**
     * Back returns to MainActivity instead of leaving the app.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        client = new OkHttpClient();
        // The socket is opened before the views are looked up, so it is already connecting when
        // the user first taps submit.
        start();


        mobile = findViewById(R.id.mobile);
        loader = findViewById(R.id.loader);
        submitLayout = findViewById(R.id.rltv_submit);
        termsTextView = findViewById(R.id.tc_tv);
        TextView signup = findViewById(R.id.register_1);
        versionTextView = findViewById(R.id.version_tv);
        versionTextView.setText("v5.0");


        submitLayout.setOnClickListener(v -> {

            String mobileno = mobile.getText().toString();

            // Both invalid cases show the same toast; only the empty case also hides the loader.
            if (mobileno.isEmpty()) {
                loader.setVisibility(View.GONE);
                Toasty.custom(LoginActivity.this, " Please Enter 10 digit Mobile Number ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                        getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toast.LENGTH_SHORT, false, true).show();
            } else if (mobileno.length() != 10) {
                Toasty.custom(LoginActivity.this, " Please Enter 10 digit Mobile Number ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                        getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toast.LENGTH_SHORT, false, true).show();


            } else {
                // A ten-character number shows the loader, hides the keyboard and sends the
                // request. The reply, not this click, decides what happens next.
                loader.setVisibility(View.VISIBLE);
                Toasty.custom(LoginActivity.this, "Validating", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                        getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toast.LENGTH_SHORT, false, true).show();
                hideKeyboard();
                socketLogin(mobileno);

            }

        });
        signup.setOnClickListener(v -> {
            startActivity(new Intent(LoginActivity.this, ProfileSetupActivity.class));
            // Records this screen in Globals.screenName before the switch, for the next screen to
            // read.
            Globals.screenName="LoginActivity";

            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        });

        TermsofService();
    }

    /**
     * Makes two phrases of the terms sentence tappable, each opening a web page in whatever app
     * handles ACTION_VIEW.
     */
    private void TermsofService() {


        String text = "By  signing  in,  you  agree  to  the Terms of Use and Privacy Policy";
        SpannableString spannableString = new SpannableString(text);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {


                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://quiz-legal.example/legal/terms.html"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d("error", e.getMessage());
                }


            }
        };


        ClickableSpan clickableSpan_P = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {


                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://quiz-legal.example/legal/privacy-policy.html"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d("error", e.getMessage());
                }


            }
        };

        // The offsets index into text. 38 to 50 covers "Terms of Use" and 55 to 69 covers "Privacy
        // Policy", with the end exclusive and 69 being the string length. Any edit to the sentence
        // means recounting them.
        spannableString.setSpan(clickableSpan, 38, 50, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(clickableSpan_P, 55, 69, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // set the SpanableText in textView
        termsTextView.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Builds {"action":"userSignin","data":{stage, username, channel, version}} and sends it as
     * one text frame.
     */
    private void socketLogin(String mob) {
        JsonObject object = new JsonObject(), data = new JsonObject();
        object.addProperty("action", "userSignin");

        data.addProperty("stage", Globals.STAGE);
        // The number is sent with "91" in front, so 0123456789 becomes "910123456789".
        data.addProperty("username", "91" + mob);
        data.addProperty("channel", "sms");
        data.addProperty("version", "5.0");

        object.add("data", data);

        // OkHttp's send returns false when it will not queue the message, for example once the
        // socket is closed or has failed.
        boolean isSend = ws.send(object.toString());

        if (isSend) {
            Log.e("Sent", "socketLogin: " + object.toString());
        } else {
            // On a refused send the socket is reopened and the same request retried by calling
            // this method again.
            start();
            socketLogin(mob);
        }

    }

    private void hideKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Opens a new WebSocket to Globals.Server_url whose text messages reach output through
     * forwardOutput.
     */
    private void start() {
        SocketAPIListener socketListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                forwardOutput(LoginActivity.this, text);
            }
        };

        Request request = socketListener.getSocketRequest(Globals.Server_url);
        // Code 1000 is the WebSocket standard's normal-closure code.
        if (ws != null) ws.close(1000, null);
        ws = client.newWebSocket(request, socketListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the socket so that no further reply is handled for a destroyed screen.
        if (ws != null) ws.close(1000, null);
    }

    /**
     * Static entry the anonymous listener uses to reach the private output method of this
     * activity.
     */
    public static void forwardOutput(LoginActivity login, String text) {
        login.output(text);
    }

    private void output(String text) {

        // The cast expects every reply to be a JSON object. The branches check "msg", then
        // "message", and otherwise show a generic error toast.
        JsonObject object = (JsonObject) JsonParser.parseString(text);

        if (object.has("msg")) {
            object.get("msg").toString();

            // A non-null "data" means the number belongs to an existing user; a JSON null means it
            // does not.
            if (!object.get("data").isJsonNull()) {

                JsonObject userJson = object.getAsJsonObject("data");
                final String phone = userJson.get("phone").getAsString();

                // The server's isFlowCompleted flag is kept in Globals for later screens.
                Globals.isFlowCompleted = userJson.get("isFlowCompleted").getAsBoolean();

                // IQLCode and grade are saved to prefs only when present, so a null from the
                // server leaves any earlier saved value in place.
                if (!userJson.get("IQLCode").isJsonNull()) {
                    iqlCode = userJson.get("IQLCode").getAsString();
                    prefs.setIQLCode(iqlCode);
                }
                if (!userJson.get("grade").isJsonNull()) {
                    grade = userJson.get("grade").getAsString();
                    prefs.setiqlgrade(grade);
                }
                // id and phone are read without null checks; a JSON null in either of them throws.
                final User userData = new User(userJson.get("id").getAsInt(), userJson.get("username").isJsonNull() ? "" : userJson.get("username").getAsString(),
                        phone, userJson.get("email").isJsonNull() ? "" : userJson.get("email").getAsString(), userJson.get("gender").isJsonNull() ? "" : userJson.get("gender").getAsString(),
                        userJson.get("school").isJsonNull() ? "" : userJson.get("school").getAsString(), userJson.get("city").isJsonNull() ? "" : userJson.get("city").getAsString(),
                        userJson.get("profilePicture").isJsonNull() ? "" : userJson.get("profilePicture").getAsString(), userJson.get("name").isJsonNull() ? "" : userJson.get("name").getAsString());

                // This method runs on whichever thread the listener delivers messages on, so
                // toasts and navigation are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toasty.custom(LoginActivity.this, " Sending OTP ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                                getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toast.LENGTH_SHORT, false, true).show();

                        // The Handler is made inside runOnUiThread, so it posts to the main
                        // thread. The 2000 ms delay lets the "Sending OTP" toast show before the
                        // switch.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loader.setVisibility(View.GONE);
                                Intent intent = new Intent(LoginActivity.this, OTPActivity.class);
                                Bundle b = new Bundle();
                                b.putSerializable("UserData", userData);
                                intent.putExtras(b);
                                intent.putExtra("phone", phone);
                                // authToken is read only when the delayed runnable runs, not when
                                // the reply arrives.
                                intent.putExtra("authToken", userJson.get("authToken").getAsString());
                                intent.putExtra("loginUser", true);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                        }, 2000);

                    }
                });
            } else {
                // Unknown number: focus returns to the field and the loader hides so the user can
                // retry or sign up.
                runOnUiThread(() -> {
                    mobile.requestFocus();
                    loader.setVisibility(View.GONE);
                    Toasty.custom(LoginActivity.this, "You need to sign up first!", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                            getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toast.LENGTH_SHORT, false, true).show();
                    SharedPreferences.Editor editor = getSharedPreferences(mypreference, MODE_PRIVATE).edit();
                    editor.putString("mobile", mobile.getText().toString());
                    // commit writes synchronously, so the number is stored before this runnable
                    // ends.
                    editor.commit();
                });

            }

        } else if (object.has("message")) {
            runOnUiThread(() -> {
                // "message" carries the server's error text, shown after "Error:".
                Toast.makeText(this, "Error:"+object.get("message").getAsString(), Toast.LENGTH_SHORT).show();
            });
        } else {
            runOnUiThread(() -> Toast.makeText(this, "Something Went Wrong", Toast.LENGTH_SHORT).show());
        }
    }
}
