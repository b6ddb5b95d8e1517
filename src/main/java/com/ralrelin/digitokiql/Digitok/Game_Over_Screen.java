/*
 * Shows the end-of-game screen for one game: the player's rank and points, the count of users
 * online, and buttons to the leaderboard, home and a share sheet. onCreate opens two OkHttp
 * WebSockets through SocketAPIListener. Messages on the first go to output() for the online-user
 * count, and messages on the second go to outputuser() for the rank and points that getuser() asks
 * for. Socket callbacks parse JSON off the UI thread and post their view updates with
 * runOnUiThread. The looping sound follows the in-game music setting across pause, resume and
 * destroy. Back presses ask for confirmation, in Hindi or English, before returning to game
 * selection.
 */
package com.ralrelin.digitokiql.Digitok;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.Main_Leaderboard.Leaderboard_activity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.model.NumberWithSuffix;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.socket.SocketAPIListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

import pl.droidsonroids.gif.GifImageView;

public class Game_Over_Screen extends AppCompatActivity {


    /**
     * Game whose counts and summary this screen shows. It is read from the "GameId" intent extra,
     * is -1 when absent, and is used both to filter server counts in output() and as the condition
     * in getuser().
     */
    public int gameId;
    public String authToken;
    public static final String TAG = Game_Over_Screen.class.getSimpleName();


    public User user;
    public MediaPlayer mediaPlayer;
    public Context context = this;
    public SharedPrefManager prefManager, settingsPrefManager;

    /**
     * ws carries the online-count feed handled by output(), and webSocket_gameover carries the
     * user summary handled by outputuser(). Each is replaced by start() or startuser() and closed
     * in onDestroy.
     */
    public WebSocket webSocket_gameover, ws;
    public OkHttpClient client;
    public TextView rankText, pointsText, onlineUsersText;
    public ImageView profileImage;
    public GifImageView rulesGifView;
    /**
     * Seeded from the "UsersOnline" intent extra (-1 if missing) and overwritten whenever output()
     * receives a count for this game.
     */
    public long onlineUserCount;

    public Button leaderboardButton, homeButton;
    public RelativeLayout inviteFriendsLayout;
    public RelativeLayout gameOverLayout;

    /**
     * Reassigned each time onBackPressed builds the exit dialog, so these point at the most recent
     * dialog's views.
     */
    public TextView dialogTitleText, dialogSubtitleText, dialogNoText, dialogYesText;


    /**
     * Binds the views used by the rest of the class, so it must run after setContentView. For
     * rankText and pointsText the second lookup replaces the first, so the tv_rankscore and
     * tv_gamepoints views are the ones that get updated.
     */
    private void Ids() {
        rankText = findViewById(R.id.tv_gameover_rank);
        rankText = findViewById(R.id.tv_rankscore);
        pointsText = findViewById(R.id.tv_gameover_points);
        pointsText = findViewById(R.id.tv_gamepoints);
        leaderboardButton = findViewById(R.id.gameovr_leadbtn);
        inviteFriendsLayout = findViewById(R.id.invite_frnds);
        homeButton = findViewById(R.id.gotohome);
        onlineUsersText = findViewById(R.id.usersOnline);
        gameOverLayout = findViewById(R.id.game_over_Layout);
        profileImage = findViewById(R.id.profilepic);
        rulesGifView = findViewById(R.id.image_rules_gif);
    }

    /**
     * Loads the background from the URL saved in settings into gameOverLayout through a Picasso
     * Target. Only a successful load changes the background, because the failure and prepare
     * callbacks do nothing. An exception thrown while building the request falls back to
     * bg_bubble. It needs settingsPrefManager and gameOverLayout to be set first.
     */
    private void Loadbackground() {
        try {
            Picasso.get().load(settingsPrefManager.loadBackgroundURL())
                    .placeholder(R.drawable.bg_bubble)
                    .error(R.drawable.bg_bubble)
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            gameOverLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });

        } catch (Exception e) {
            gameOverLayout.setBackgroundResource(R.drawable.bg_bubble);
            e.printStackTrace();
        }
    }


    /**
     * Sends {"action":"userSummary","data":{"stage":…,"authToken":…,"condition":{"GameId":…}}} on
     * webSocket_gameover. It needs authToken and gameId to be loaded first, which is why onCreate
     * calls it last. When send returns false, the socket is reopened through startuser(), but this
     * method does not send the request again.
     */
    private void getuser() {


        JsonObject action = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject condition = new JsonObject();
        action.addProperty("action", "userSummary");
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", authToken);
        condition.addProperty("GameId",gameId);
        data.add("condition", condition);
        action.add("data", data);
        if (!webSocket_gameover.send(action.toString())) {
            startuser();
        } else {
            Log.d(TAG, "Value of action is :" + action);
        }

    }

    /**
     * Handles messages on ws, using only those whose non-null "msg" equals "number of users
     * found"; their "data" array holds one entry per game. For example, with gameId 3 and data
     * [{"GameId":1,"totalUsers":40},{"GameId":3,"totalUsers":1500}], only the second entry
     * matches, so onlineUserCount becomes 1500 and the label shows
     * NumberWithSuffix.withSuffix(1500).
     */
    private void output(String message) {
        JsonObject object = JsonParser.parseString(message).getAsJsonObject();
        if (object.has("msg") && !object.get("msg").isJsonNull()) {

            if (object.get("msg").getAsString().equals("number of users found")) {


                JsonArray users = object.get("data").getAsJsonArray();
                for (JsonElement user : users) {
                    JsonObject userEntry = user.getAsJsonObject();
                    if (userEntry.get("GameId").getAsInt() == gameId) {

                        onlineUserCount = userEntry.get("totalUsers").getAsLong();
                        // Views may only be touched on the main thread, while this code runs on
                        // the socket's callback thread.
                        runOnUiThread(() -> {

                            onlineUsersText.setText(NumberWithSuffix.withSuffix(onlineUserCount));

                        });
                    }
                }
            }
        }
    }

    /**
     * Handles every message on webSocket_gameover without checking "msg". It reads the top-level
     * "data" object and expects "rank" and "points" keys in it. A JSON null in either key leaves
     * that label unchanged.
     */
    private void outputuser(String message) {
        JsonObject data = JsonParser.parseString(message).getAsJsonObject().getAsJsonObject("data");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!data.get("rank").isJsonNull()) {
                    rankText.setText(data.get("rank").getAsString());
                }
                if (!data.get("points").isJsonNull()) {
                    pointsText.setText(data.get("points").getAsString());
                }

            }
        });

    }




    /**
     * Opens the system share chooser with the ShareContent string followed by a store link built
     * from this app's package name. Any exception, such as no app being able to take the send
     * intent, is logged and the screen stays as it is.
     */
    private void share_App() {
        try {
            String shareBody = getString(R.string.ShareContent) + "\n" + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(shareIntent, "Share Via"));
        } catch (Exception e) {
            Log.d("Error", String.valueOf(e));
        }
    }

    /**
     * Opens the online-count socket. Any previous ws is first closed with code 1000 (normal
     * closure), so this field keeps one live feed, and every message it receives goes to output().
     */
    private void start() {


        SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                output(text);
            }
        };
        Request request = socketAPIListener.getSocketRequest(Globals.Server_url);
        if (ws != null) ws.close(1000, null);
        ws = client.newWebSocket(request, socketAPIListener);


    }

    /**
     * Does the same as start() for the user-summary socket, routing its messages to outputuser().
     * getuser() calls it again whenever a send fails.
     */
    private void startuser() {


        SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                outputuser(text);
            }
        };
        Request request = socketAPIListener.getSocketRequest(Globals.Server_url);
        if (webSocket_gameover != null) webSocket_gameover.close(1000, null);
        webSocket_gameover = client.newWebSocket(request, socketAPIListener);


    }

    /**
     * Replaces the default back behaviour with a confirmation dialog; super is not called, so back
     * never closes the screen directly. The texts are hard-coded Hindi or English strings, chosen
     * by comparing the saved language, upper-cased, to "HINDI".
     */
    @Override
    public void onBackPressed() {
        if (prefManager.getLanguage().toUpperCase().equals("HINDI")) {


            LayoutInflater li = LayoutInflater.from(this);
            View alertDialogview = li.inflate(R.layout.dialog_layout, null);

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog is not cancelable, so back presses and outside touches leave it open and
            // only its two buttons close it.
            dialog.setCancelable(false);
            dialog.setContentView(alertDialogview);
            // A transparent window background leaves only the shapes drawn in dialog_layout
            // visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialogTitleText = alertDialogview.findViewById(R.id.tv1);
            dialogSubtitleText = alertDialogview.findViewById(R.id.tv2);
            dialogNoText = alertDialogview.findViewById(R.id.tv_No);
            dialogYesText = alertDialogview.findViewById(R.id.tv_Yes);


            dialogTitleText.setText("क्या आप");
            dialogSubtitleText.setText("खेल से बाहर निकलना चाहते हैं ?");
            dialogNoText.setText("नहीं");
            dialogYesText.setText("हाँ");

            FrameLayout noLayout = dialog.findViewById(R.id.frmNo);

            noLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    dialog.dismiss();
                }
            });
            final FrameLayout exitLayout = dialog.findViewById(R.id.frmOk);

            exitLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
                    // SelectGameActivity in the task instead of stacking a new copy, and finish()
                    // then removes this screen.
                    Intent intent = new Intent(Game_Over_Screen.this, SelectGameActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                    dialog.cancel();
                }
            });


            dialog.show();

        }


        else {
            LayoutInflater li = LayoutInflater.from(this);
            View alertDialogview = li.inflate(R.layout.dialog_layout, null);

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(alertDialogview);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialogTitleText = alertDialogview.findViewById(R.id.tv1);
            dialogSubtitleText = alertDialogview.findViewById(R.id.tv2);
            dialogNoText = alertDialogview.findViewById(R.id.tv_No);
            dialogYesText = alertDialogview.findViewById(R.id.tv_Yes);


            dialogTitleText.setText("Are You Sure ?");
            dialogSubtitleText.setText("Do You Want to Exit");
            dialogNoText.setText("NO");
            dialogYesText.setText("YES");

            FrameLayout noLayout = dialog.findViewById(R.id.frmNo);

            noLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });
            final FrameLayout exitLayout = dialog.findViewById(R.id.frmOk);

            exitLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Follows the same exit path as the Hindi branch, except the dialog is
                    // cancelled before the next activity starts rather than after.
                    dialog.cancel();
                    Intent intent = new Intent(Game_Over_Screen.this, SelectGameActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });


            dialog.show();

        }

    }

    /**
     * Setup order matters here. The HTTP client must exist before start() and startuser(), views
     * are bound after setContentView, and getuser() runs last, once gameId and authToken are
     * loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        client = new OkHttpClient.Builder()
                .build();
        start();

        setContentView(R.layout.activity_game__over__screen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Ids();
        AlphaAnimation animation = new AlphaAnimation(0f, 1.0f);
        animation.setDuration(4000);

        settingsPrefManager = SharedPrefManager.getInstance(this);

        settingsPrefManager.getLanguage().toUpperCase().equals("HINDI");
        startuser();

        // MediaPlayer.create returns null when the sound cannot be prepared, hence the null checks
        // here and in the lifecycle methods. Playback starts, looping, only when the in-game music
        // setting is on.
        mediaPlayer = MediaPlayer.create(context, R.raw.game_over_sound_new);
        if (settingsPrefManager.getIngameMusicState()) {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                mediaPlayer.setLooping(true);
            }
        }

        Intent intent = getIntent();
        gameId = intent.getIntExtra("GameId", -1);
        onlineUserCount = intent.getLongExtra("UsersOnline", -1);
        prefManager = SharedPrefManager.getInstance(this);
        authToken = prefManager.getAuthToken();
        user = prefManager.getUser();
        // Only a picture URL that is not an empty string switches the view from the rules GIF to
        // the profile image, and clicking that image opens the exit dialog.
        if (!user.getProfilePicture().matches("")) {
            profileImage.setVisibility(View.VISIBLE);
            rulesGifView.setVisibility(View.GONE);
            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            try {
                // First tries Picasso's cache alone (NetworkPolicy.OFFLINE). On a hit, the image
                // is loaded again with the default policy, which may refresh it from the network.
                // On a miss, it is loaded normally with the avtar placeholder.
                Picasso.get().load(user.getProfilePicture()).placeholder(R.drawable.avtar)
                        .networkPolicy(NetworkPolicy.OFFLINE).into(profileImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                profileImage.setVisibility(View.VISIBLE);
                                Picasso.get().load(user.getProfilePicture()).into(profileImage);
                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(user.getProfilePicture()).placeholder(R.drawable.avtar)
                                        .into(profileImage);
                            }
                        });
            } catch (Exception e) {
                // If building the request throws, the rules GIF is shown instead and takes over
                // the click that opens the exit dialog.
                rulesGifView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                profileImage.setVisibility(View.GONE);
                rulesGifView.setVisibility(View.VISIBLE);
            }
        }


        // Passes the auth token on to the leaderboard and finishes this screen, so pressing back
        // on the leaderboard does not come back here.
        leaderboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Game_Over_Screen.this, Leaderboard_activity.class);
                intent.putExtra("authToken", authToken);
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        inviteFriendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share_App();
            }
        });
        // Unlike the exit in the dialog, this start adds no CLEAR_TOP flag.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Game_Over_Screen.this, SelectGameActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        getuser();

    }

    /**
     * The sound is stopped and released only if the music setting is on at destroy time. Both
     * sockets are closed with code 1000.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (settingsPrefManager.getIngameMusicState()) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        }
        if (ws != null) ws.close(1000, null);
        if (webSocket_gameover != null) webSocket_gameover.close(1000, null);
    }

    /**
     * Pauses the sound whenever the screen is hidden, whatever the music setting; onResume
     * restarts it only if the setting is on.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying() || mediaPlayer.isLooping()) {
                mediaPlayer.pause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (settingsPrefManager.getIngameMusicState()) {
            if (mediaPlayer != null) {
                if (!mediaPlayer.isPlaying() || !mediaPlayer.isLooping()) {
                    mediaPlayer.start();
                }
            }
        }
    }
    /**
     * Sets the locale on the app Resources' configuration so that later resource lookups use
     * languageCode. Views that are already inflated keep their current text.
     */
    public void setLocale(String languageCode) {
        Locale locale = new Locale(languageCode);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
    }

}
