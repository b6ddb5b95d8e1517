/*
 * Shows the end-of-game screen: it plays a sound, fills in the stored user's name and the score
 * kept in Globals, then opens a WebSocket and asks the server for this player's own leaderboard
 * result. Replies arrive on the socket's thread in output, which parses them and switches to the
 * UI thread to hide the loading animation and show the server's message, points, name, picture and
 * star count. onCreate must run Ids before any view is touched and start before FetchUserData,
 * because sending needs ws. A navigation drawer maps group clicks to screens, web pages, sharing
 * or logout. A back press asks for confirmation before returning to game selection.
 */
package com.ralrelin.digitokiql.iql.AlphaQuiz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.Main_Leaderboard.Leaderboard_activity;
import com.ralrelin.digitokiql.iql.NoticeboardActivity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.iql.navigation_drawer.model.HeaderModel;
import com.ralrelin.digitokiql.iql.navigation_drawer.ui.NavigationListView;
import com.ralrelin.digitokiql.iql.profile.StudentProfile;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.settings.SettingActivity;
import com.ralrelin.digitokiql.socket.SocketAPIListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class Alpha_Gameover extends AppCompatActivity {
    public static final String TAG = Alpha_Gameover.class.getSimpleName();
    public LinearLayout gameoverLayout;
    public DrawerLayout drawerLayout;
    /**
     * Revealed in output from star1 upward, one per star the server reports.
     */
    public ImageView star1,star2,star3,star4;
    public TextView usernameText, pointsText;
    public ImageView profilePic, leaderboardButton;
    public MediaPlayer gameOverSound;

    public Toolbar toolbar;
    public NavigationView navigationView;
    public NavigationListView navigationlistView;

    /**
     * points, username and profilePicture are written by output on the socket thread and then read
     * inside its runOnUiThread block.
     */
    public int points = 0;
    public String username = "";
    public String profilePicture = null;

    public String authToken;
    /**
     * Both managers come from the same getInstance call. One is used for user and auth data, the
     * other for the in-game music switch.
     */
    public SharedPrefManager prefManager;
    public SharedPrefManager settingsPrefManager;

    public User user;


    public GoogleSignInClient googleSignInClient;
    public ActionBarDrawerToggle toggle;

    public LottieAnimationView animationView;

    /**
     * Assigned when the object is built, so it is already set when onCreate uses it for the drawer
     * list and for toasts.
     */
    public Context context = this;

    /**
     * Replaced each time start runs. client is built once in onCreate and reused for every socket.
     */
    public WebSocket ws;
    public OkHttpClient client;
    /**
     * These dialog views are looked up again on every back press, because each press inflates a
     * new dialog layout.
     */
    public TextView questionText;
    public TextView dialogSubtext;
    public TextView versionText, messageText;
    public TextView tvNo;
    public TextView tvYes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alpha_gameover);
        // The client must exist before start, which builds the socket from it.
        client = new OkHttpClient.Builder().build();
        // Ids must come first because every later step reads the view fields. start must run
        // before FetchUserData sends through ws.
        Ids();
        start();


        //Start Logo animation
        animationView.playAnimation();
        // Playback begins 10% of the way into the loading animation. output pauses and hides it
        // once a reply arrives.
        animationView.setProgress(0.1f);

        // App version

        versionText.setText("v5.0");


        //For Drawer Navigation
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // This client is used only by the Logout drawer item to sign out of Google.
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        prefManager = SharedPrefManager.getInstance(this);
        settingsPrefManager = SharedPrefManager.getInstance(this);
        user = prefManager.getUser();

        gameOverSound = MediaPlayer.create(this, R.raw.game_over_sound_new);
        // The music setting gates playback here and again in onResume.
        if (settingsPrefManager.getIngameMusicState()) {
            gameOverSound.start();

        }

        // Falls back to the display name when the user has no username. output may replace this
        // text with the server's username.
        if(user.getUsername()!=null) {
            usernameText.setText(user.getUsername());
        } else {
            usernameText.setText(user.getName());
        }

        messageText.setText(Globals.gameovermessage);

        // Placeholder figures until the server replies. For example, a UserScore of 40 shows "40
        // Points" until output overwrites it with the returned points.
        pointsText.setText(Globals.UserScore + " Points");

        leaderboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Alpha_Gameover.this, Leaderboard_activity.class);
                intent.putExtra("authToken", authToken);
                startActivity(intent);
                // Finishing here means Back from the leaderboard does not return to this screen.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Shows the locally stored picture first. output reloads it if the server sends its own
        // picture link.
        ShowProfilePic(user.getProfilePicture());

        // The request is queued right after start creates the socket. Its reply is handled
        // asynchronously in output.
        FetchUserData();

        //Enable drawer navigation
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the home-button setup runs only when a bar is
        // present.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white);
        }
        // The toggle links the drawer to the toolbar's home button. syncState sets the indicator
        // to match the drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();


        // The click handler below chooses an action by comparing the group id with 0 to 10, in the
        // same order as these eleven headers are added.
        navigationlistView.init(context)
                .addHeaderModel(new HeaderModel("Home", R.drawable.icon_home))
                .addHeaderModel(new HeaderModel("Profile", R.drawable.icon_prof))
                .addHeaderModel(new HeaderModel("Settings", R.drawable.icon_settings))
                .addHeaderModel(new HeaderModel("Results", R.drawable.icon_leaderbaord))
                .addHeaderModel(new HeaderModel("Prizes", R.drawable.icon_prizes))
                .addHeaderModel(new HeaderModel("Noticeboard", R.drawable.icon_notice))
                .addHeaderModel(new HeaderModel("Leaderboard", R.drawable.icon_leaderbaord))
                .addHeaderModel(new HeaderModel("Contest Format", R.drawable.icon_scorecard))
                .addHeaderModel(new HeaderModel("About", R.drawable.icon_about))
                .addHeaderModel(new HeaderModel("Share App", R.drawable.icon_share_vector))
                .addHeaderModel(new HeaderModel("Logout", R.drawable.icon_logout))
                .build()
                .addOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // Marks the tapped group as selected before acting on it.
                        navigationlistView.setSelected(groupPosition);
                        if (id == 0) {

                            // Opens game selection without finishing this screen, unlike the Yes
                            // button in the back dialog.
                            startActivity(new Intent(Alpha_Gameover.this, SelectGameActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 1) {
                            startActivity(new Intent(Alpha_Gameover.this, StudentProfile.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id ==2) {
                            startActivity(new Intent(Alpha_Gameover.this, SettingActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 3) {

                            // The external pages open through a generic VIEW intent, so the device
                            // picks the app that shows them.
                            Intent viewIntent =
                                    new Intent("android.intent.action.VIEW",
                                            Uri.parse("https://www.quizleague.example/quiz-league/Results.html "));
                            startActivity(viewIntent);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 4) {
                            Intent viewIntent =
                                    new Intent("android.intent.action.VIEW",
                                            Uri.parse("https://www.quizleague.example/quiz-league/Elgibility.html#Prizes "));
                            startActivity(viewIntent);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 5) {
                            startActivity(new Intent(Alpha_Gameover.this, NoticeboardActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 6) {
                            startActivity(new Intent(Alpha_Gameover.this, Leaderboard_activity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 7) {
                            Intent viewIntent =
                                    new Intent("android.intent.action.VIEW",
                                            Uri.parse("https://www.quizleague.example/quiz-league/Elgibility.html#sgp"));
                            startActivity(viewIntent);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 8) {
                            Intent viewIntent =
                                    new Intent("android.intent.action.VIEW",
                                            Uri.parse("https://www.quizleague.example/quiz-league/"));
                            startActivity(viewIntent);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 9) {

                            share_App();
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 10) {
                            // signOut is asynchronous, and its listener only logs. The stored
                            // session is cleared and the screen finished right away, without
                            // waiting for it to complete.
                            googleSignInClient.signOut()
                                    .addOnCompleteListener(Alpha_Gameover.this, new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            Log.d(TAG, "onComplete: logged out ");
                                        }
                                    });
                            prefManager.logout();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                        // Returning false leaves the ExpandableListView's default expand and
                        // collapse behaviour in place.
                        return false;
                    }
                }).addOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Child items only show a toast: id 0 for the personal scorecard and id 1 for the
                // school's. Any other id just closes the drawer.
                navigationlistView.setSelected(groupPosition, childPosition);
                if (id == 0) {
                    showToast(context, "Your Scorecard");
                } else if (id == 1) {
                    showToast(context, "Your School's Scorecard");
                }
                drawerLayout.closeDrawer(Gravity.START);
                return false;
            }
        });

    }


    /**
     * Builds {"action":"fetchLeaderboard","data":{stage, QuizNo, authToken, GameId,
     * getOwnResult:true}} and sends it as text. GameId is included only when positive, so a GameID
     * of 0 leaves it out.
     */
    private void FetchUserData() {
        JsonObject wrapper = new JsonObject();
        JsonObject data = new JsonObject();

        data.addProperty("stage", Globals.STAGE);
        data.addProperty("QuizNo", Globals.QuizNo);
        data.addProperty("authToken", prefManager.getAuthToken());
        if (Globals.GameID > 0) {
            data.addProperty("GameId", Globals.GameID);
        }
        data.addProperty("getOwnResult", true);
        wrapper.addProperty("action", "fetchLeaderboard");
        wrapper.add("data", data);

        // send returns false when OkHttp refuses to queue the text. A new socket is then opened
        // through start, but this request is not sent again on it.
        if (!ws.send(wrapper.toString())) {
            start();
        }
    }


    /**
     * Binds the view fields from activity_alpha_gameover. It must run before anything reads those
     * fields.
     */
    private void Ids() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation);
        toolbar = findViewById(R.id.toolbar);
        navigationlistView = findViewById(R.id.expandable_navigation);
        animationView = findViewById(R.id.animation_view);
        gameoverLayout = findViewById(R.id.gameover_layout);
        star1 = findViewById(R.id.start1);
        star2 = findViewById(R.id.start2);
        star3 = findViewById(R.id.start3);
        star4 = findViewById(R.id.start4);
        usernameText = findViewById(R.id.Username);
        profilePic = findViewById(R.id.user_profilePic);
        pointsText = findViewById(R.id.points);
        leaderboardButton = findViewById(R.id.leaderboard_button);

        messageText = findViewById(R.id.message_tv);
        versionText=findViewById(R.id.version_tv);
    }

    /**
     * A null or blank link returns early, leaving the view as it is. Otherwise Picasso first tries
     * only its local cache (OFFLINE). On a cache hit it loads again with the default policy, which
     * can refresh from the network. On a miss it loads from the network with the avatar
     * placeholder.
     */
    private void ShowProfilePic(String link) {
        if (link == null || link.trim().isEmpty()) return;
        Picasso.get().load(link)
                .placeholder(R.drawable.avtar)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(profilePic, new Callback() {
                    @Override
                    public void onSuccess() {
                        Picasso.get().load(link).into(profilePic);
                    }

                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(link).placeholder(R.drawable.avtar).into(profilePic);
                    }
                });

    }


    /**
     * Stops and releases the player, then nulls the field so the null checks in onPause and
     * onResume skip it afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (gameOverSound != null) {
            gameOverSound.stop();
            gameOverSound.release();
            gameOverSound = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses only when the sound is playing or set to loop, so a sound that has finished is
        // left alone.
        if (gameOverSound != null && (gameOverSound.isPlaying() || gameOverSound.isLooping())) {
            gameOverSound.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes only while the music setting is on. The player must also not be released and
        // must be either not playing or not looping.
        if (settingsPrefManager.getIngameMusicState()) {
            if (gameOverSound != null && (!gameOverSound.isPlaying() || !gameOverSound.isLooping())) {
                gameOverSound.start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A fresh confirmation dialog is built on every back press, replacing the default back
        // behaviour.
        View dialogView = View.inflate(this, R.layout.dialog_layout, null);
        final Dialog quitDialog = new Dialog(this);
        quitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key and touches outside do not close it. Only the two
        // buttons end it.
        quitDialog.setCancelable(false);
        quitDialog.setContentView(dialogView);
        quitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        /****
         * back Button Handle
         *****/

        questionText = dialogView.findViewById(R.id.tv1);
        dialogSubtext = dialogView.findViewById(R.id.tv2);

        tvNo = dialogView.findViewById(R.id.tv_No);
        tvYes = dialogView.findViewById(R.id.tv_Yes);

        questionText.setText("Do you want to exit the game?");
        dialogSubtext.setText("");
        dialogSubtext.setVisibility(View.GONE);
        tvNo.setText("NO");
        tvYes.setText("YES");

        // The frames are looked up through the dialog, which works only after setContentView has
        // attached dialogView.
        FrameLayout frmNo = quitDialog.findViewById(R.id.frmNo);

        frmNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                quitDialog.dismiss();
            }
        });
        FrameLayout frmOk = quitDialog.findViewById(R.id.frmOk);
        frmOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                // SelectGameActivity in the task. This screen also finishes itself.
                quitDialog.cancel();
                Intent intent = new Intent(Alpha_Gameover.this, SelectGameActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        quitDialog.show();
    }

    /**
     * Shares the R.string.Share text followed by a Play Store link built from the package name.
     * Any exception, such as no app able to share, is only logged.
     */
    private void share_App() {
        try {
            String appName = getResources().getString(R.string.Share);
            String appLink = " Installing the App here:\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, appName + appLink);
            startActivity(Intent.createChooser(send, "Share Via"));
        } catch (Exception e) {
            Log.d("Error", String.valueOf(e));
        }
    }

    private void showToast(Context context, String message) {
        // Concatenating with "" turns a null message into the text "null" rather than passing
        // null.
        Toast.makeText(context, "" + message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Runs on the socket's callback thread. Only replies with a non-null "msg" are used; others
     * are ignored. Such a reply must carry "stars", "result.points" and "result.User" with
     * "username", "name" and "profilePicture" keys, or the get call returns null and the next call
     * on it throws.
     */
    private void output(String msg) {
        final JsonObject json = JsonParser.parseString(msg).getAsJsonObject();


        if (json.has("msg") && !json.get("msg").isJsonNull()) {
            // stars is read here off the UI thread and captured by the Runnable below.
            int stars = json.get("stars").getAsInt();

            JsonObject result = json.get("result").getAsJsonObject();
            points = result.get("points").getAsInt();

            JsonObject userData = result.get("User").getAsJsonObject();

            // A null username leaves the previous value in place, which starts as an empty string.
            if (!userData.get("username").isJsonNull()) {
                username = userData.get("username").getAsString();
            }

            if (!userData.get("name").isJsonNull()) {
                userData.get("name").getAsString();
            }
            // A null profilePicture keeps the earlier value. The UI block then skips reloading the
            // picture if that value is null or empty.
            if (!userData.get("profilePicture").isJsonNull()) {
                profilePicture = userData.get("profilePicture").getAsString();
            }


            // OkHttp delivers messages on its own thread, so all view changes are posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reveals the result layout and stops and hides the loading animation that
                    // onCreate started.
                    gameoverLayout.setVisibility(View.VISIBLE);

                    animationView.pauseAnimation();
                    animationView.setVisibility(View.GONE);

                    messageText.setText(json.get("msg").getAsString());

                    pointsText.setText(String.valueOf(points) + " Points");


                    usernameText.setText(username);
                    if (profilePicture != null && !profilePicture.isEmpty()) {
                        ShowProfilePic(profilePicture);
                    }


                    // Shows as many stars as the count says, starting from star1. For example,
                    // stars = 3 makes star1 to star3 visible. Values outside 1 to 4, such as 0 or
                    // 5, show none.
                    if (stars == 1) {
                        star1.setVisibility(View.VISIBLE);
                    } else if (stars == 2) {
                        star1.setVisibility(View.VISIBLE);
                        star2.setVisibility(View.VISIBLE);
                    }
                    if (stars == 3) {
                        star1.setVisibility(View.VISIBLE);
                        star2.setVisibility(View.VISIBLE);
                        star3.setVisibility(View.VISIBLE);
                    }
                    if (stars == 4) {
                        star1.setVisibility(View.VISIBLE);
                        star2.setVisibility(View.VISIBLE);
                        star3.setVisibility(View.VISIBLE);
                        star4.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }


    /**
     * Opens a new WebSocket and forwards each text frame to output. newWebSocket returns at once
     * while the connection opens in the background, and OkHttp queues sends until it is open. That
     * is why FetchUserData can send right after this returns.
     */
    private void start() {
        SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                Alpha_Gameover.this.output(text);
            }
        };

        // The request is built from Globals.Server_url by the listener's getSocketRequest.
        Request request = socketAPIListener.getSocketRequest(Globals.Server_url);

        ws = client.newWebSocket(request, socketAPIListener);

    }
}
