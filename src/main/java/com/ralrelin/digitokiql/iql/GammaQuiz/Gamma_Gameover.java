/*
 * Shows the result screen after a Gamma quiz. On creation it binds the views, opens a WebSocket to
 * Globals.Server_url and plays a game-over sound when in-game music is enabled. It then sends a
 * fetchLeaderboard request that asks for the user's own result. Replies arrive in output() on the
 * socket listener, which either sends the user back to the rules screen when they have not played
 * or fills in the scores, name and picture on the UI thread. Back navigation depends on
 * Globals.screenName, and the activity closes its socket and releases its media player in
 * onDestroy.
 */
package com.ralrelin.digitokiql.iql.GammaQuiz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class Gamma_Gameover extends AppCompatActivity
{
    /**
     * titleText, exitMessageText, noText and yesText are assigned only when the exit dialog is
     * built in onBackPressed.
     */
    public TextView pointsText, usernameText, versionText, cumulativeScoreText, titleText,exitMessageText,noText,yesText,gammaMsgText;
    public ImageView profilePicView, leaderboardButton;
    public SharedPrefManager prefManager,appPrefManager;
    public User user;
    public LottieAnimationView animationView;
    public LinearLayout gameoverLayout;
    /**
     * Both scores start at 0 and keep their previous value when the server sends null for them.
     */
    public int points = 0, cumulativeScore =0;
    public String username = "";
    public NavigationView navigationView;
    public DrawerLayout drawerLayout;
    public NavigationListView navigationlistView;
    public GoogleSignInClient googleSignInClient;
    public ActionBarDrawerToggle toggle;
    public Toolbar toolbar;
    /**
     * Replaced in onCreate by the intent extra and forwarded unchanged to the rules screen.
     */
    public ArrayList<String> bannerlist;


    /**
     * One client serves every socket that start() opens; ws always holds the most recent socket,
     * because start() closes the old one before replacing it.
     */
    public OkHttpClient client;
    public WebSocket ws;
    public static final String TAG = Gamma_Gameover.class.getSimpleName();

    /**
     * Set to this activity when the object is built; the drawer's child clicks pass it to
     * showToast.
     */
    public Context context = Gamma_Gameover.this;
    public MediaPlayer mediaPlayer;
    /**
     * gameName, gameImage and the ids below come from the launching intent and are forwarded to
     * the rules screen.
     */
    public String profilePictureUrl, gameImage, gameName, authToken;
    public int gameId, stackId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamma_gameover);

        // The client has to exist before start() runs, since start() uses it to open the socket.
        client = new OkHttpClient.Builder().build();

        // Ids() must run before any view is used, and start() must run before FetchUserData()
        // because that method sends on ws.
        Ids();
        start();

        // The animation plays while the server reply is pending; output() pauses and hides it once
        // a result arrives.
        animationView.playAnimation();
        animationView.setProgress(0.1f);
        versionText.setText("v5.0");

        googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build());
        // Both managers come from the same getInstance(this) call; music state is read through
        // appPrefManager and everything else through prefManager.
        prefManager = SharedPrefManager.getInstance(this);
        appPrefManager = SharedPrefManager.getInstance(this);
        user = prefManager.getUser();

        // For Gametype 2 the stored total score is reset to 0 whenever this screen opens.
        if (Globals.Gametype == 2)
            prefManager.setTotalScores(0);
        bannerlist = new ArrayList<String>();
        // MediaPlayer.create returns null when the sound cannot be prepared, which is why every
        // use below checks for null.
        mediaPlayer = MediaPlayer.create(this, R.raw.game_over_sound_new);

        if(appPrefManager.getIngameMusicState()) {
            if(mediaPlayer != null)
                mediaPlayer.start();
        }

        // Missing int extras fall back to -1.
        gameId = getIntent().getIntExtra("GameId", -1);
        stackId = getIntent().getIntExtra("StackId", -1);
        gameName = getIntent().getStringExtra("GameName");
        gameImage = getIntent().getStringExtra("GameImage");
        // This overwrites the empty list created above; getStringArrayListExtra gives null when
        // the extra is absent.
        bannerlist = getIntent().getStringArrayListExtra("bannerlist");

        // Shows the local name until the server reply replaces it; the display name is used when
        // no username is stored.
        if (user.getUsername() != null)
            usernameText.setText(user.getUsername());
        else
            usernameText.setText(user.getName());

        // Shows the score held in Globals until output() replaces it with the server's figure for
        // today.
        pointsText.setText(Globals.UserScore + " " + "Points");

        // Finishing after starting the leaderboard keeps this screen off the back stack.
        leaderboardButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent i = new Intent(Gamma_Gameover.this, Leaderboard_activity.class);
                        i.putExtra("authToken", authToken);
                        startActivity(i);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }
        );

        // Shows the cached profile picture first; output() may load a newer URL from the server
        // reply.
        ShowProfilePic(user.getProfilePicture());
        FetchUserData();

        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white);
        }
        // syncState() makes the toolbar icon match the drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(this, drawerLayout,toolbar,R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // The click branches below test group ids 0 to 10 in the same order these headers are
        // added, so Home is 0, Noticeboard is 5 and Logout is 10.
        navigationlistView.init(this)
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

                        //handle group click
                        navigationlistView.setSelected(groupPosition);

                        // Home opens game selection without finishing this activity, so back
                        // returns here.
                        if (id == 0) {
                            {

                                Intent intent = new Intent(Gamma_Gameover.this, SelectGameActivity.class);

                                startActivity(intent);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                drawerLayout.closeDrawer(Gravity.START);
                            }

                        } else if (id == 1) {

                            drawerLayout.closeDrawer(Gravity.START);

                            Intent intent = new Intent(Gamma_Gameover.this, StudentProfile.class);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(Gravity.START);

                        }


                        else if (id == 2) {

                            Intent intent = new Intent(Gamma_Gameover.this, SettingActivity.class);

                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(Gravity.START);
                        }

                        else if (id == 3) {

                            // Results, Prizes, Contest Format and About (ids 3, 4, 7 and 8) open
                            // web pages through ACTION_VIEW instead of in-app screens.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learning-portal.example/quiz-league2020/Results.html "));
                            startActivity(intent);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 4) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learning-portal.example/quiz-league2020/Elgibility.html#Prizes "));
                            startActivity(intent);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 5) {
                            Intent intent = new Intent(Gamma_Gameover.this, NoticeboardActivity.class);

                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 6) {
                            Intent intent = new Intent(Gamma_Gameover.this, Leaderboard_activity.class);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                            drawerLayout.closeDrawer(Gravity.START);
                        }
                        else if (id == 7)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learning-portal.example/quiz-league2020/Elgibility.html#sgp"));
                            startActivity(intent);
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                        else if (id == 8)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learning-portal.example/quiz-league2020/"));
                            startActivity(intent);
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                        else if (id == 9) {

                            share_App();
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                        else if (id == 10) {
                            // Sign-out runs asynchronously and its listener only logs. The local
                            // logout and finish() below run at once, without waiting for it to
                            // complete.
                            googleSignInClient.signOut().addOnCompleteListener(Gamma_Gameover.this,
                                    new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            Log.d(TAG, "onComplete: logged out ");
                                        }
                                    }
                            );
                            prefManager.logout();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                            drawerLayout.closeDrawer(Gravity.START);
                        }

                        // Returning false leaves the click unconsumed, so the list view still
                        // applies its default expand or collapse handling.
                        return false;
                    }
                })
                .addOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // handle child click
                        navigationlistView.setSelected(groupPosition, childPosition);

                        // Child ids 0 and 1 only show a toast; every child click closes the
                        // drawer.
                        if (id == 0) {


                            showToast(context,"Your Scorecard");
                        } else if (id == 1) {
                            showToast(context,"Your School's Scorecard");
                        }
                        drawerLayout.closeDrawer(Gravity.START);
                        return false;
                    }
                });

    }

    /**
     * Sends {"action":"fetchLeaderboard","data":{stage, authToken, QuizNo, GameId,
     * getOwnResult:true}} on the current socket, and the answer comes back through output().
     */
    private void FetchUserData()
    {
        //Send Request ///
        JsonObject json = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("stage",Globals.STAGE);
        data.addProperty("authToken",prefManager.getAuthToken());
        data.addProperty("QuizNo",Globals.QuizNo);
        // GameId is sent only when Globals.GameID is positive; a value of 0 or -1 leaves the key
        // out.
        if(Globals.GameID >0)
        {
            data.addProperty("GameId",Globals.GameID);
        }
        data.addProperty("getOwnResult",true);

        json.addProperty("action","fetchLeaderboard");
        json.add("data",data);
        Log.e("Alex", "Value of action is :" + json.get("action"));

        //socket boolean
        boolean status = ws.send(json.toString());

        if(!status)
        {
            // On a failed send, start() closes the socket and opens a fresh one for later
            // requests.
            start();

        }


    }
    /**
     * Loads in two steps. It first tries Picasso's cache only (NetworkPolicy.OFFLINE). On a cache
     * hit it loads again with the default policy so a newer image can replace it, and on a miss it
     * goes to the network with the avatar placeholder. A null or blank URL leaves the view as it
     * is.
     */
    private void ShowProfilePic(String profilePic)
    {

        if(profilePic != null && !profilePic.trim().isEmpty())
        {
            Picasso.get().load(profilePic)
                    .placeholder(R.drawable.avtar)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(profilePicView, new Callback() {
                        @Override
                        public void onSuccess() {

                            Picasso.get().load(profilePic).into(profilePicView);
                        }

                        @Override
                        public void onError(Exception e) {

                            Picasso.get().load(profilePic)
                                    .placeholder(R.drawable.avtar)
                                    .into(profilePicView);
                        }

                    });

        }

    }
    private void share_App() {

        try {

            // The message is the R.string.Share text followed by a store link built from this
            // app's package name.
            String body = getResources().getString(R.string.Share) + " Installing the App here:\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_TEXT, body);

            startActivity(Intent.createChooser(intent, "Share Via"));
        } catch (Exception e) {
            Log.d("Error", String.valueOf(e));
        }

    }

    /**
     * The context parameter is ignored; the toast is always built on this activity with the
     * game-asset icon and the toast7 background colour.
     */
    private void showToast(Context context,String message)
    {
        Toasty.custom(Gamma_Gameover.this, message, getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();

    }

    /**
     * Binds the layout views into fields. The four star images and the message text are looked up
     * but kept only as locals.
     */
    private void  Ids()
    {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation);
        toolbar = findViewById(R.id.toolbar);
        navigationlistView = findViewById(R.id.expandable_navigation);
        animationView = findViewById(R.id.animation_view);
        gameoverLayout = findViewById(R.id.gameover_layout);
        ImageView star1 = findViewById(R.id.start1);
        ImageView star2 = findViewById(R.id.start2);
        ImageView star3 = findViewById(R.id.start3);
        ImageView star4 = findViewById(R.id.start4);
        usernameText = findViewById(R.id.Username);
        profilePicView = findViewById(R.id.user_profilePic);
        pointsText = findViewById(R.id.points);
        leaderboardButton = findViewById(R.id.leaderboard_button);
        TextView  messageText = findViewById(R.id.message_tv);
        versionText = findViewById(R.id.version_tv);
        gammaMsgText = findViewById(R.id.gamma_msg);
        cumulativeScoreText = findViewById(R.id.cummulative_score);
    }

    /**
     * Runs on the socket listener's thread, not the UI thread. Parsing assumes the text is a JSON
     * object, and a reply with no "msg" key or a null msg changes nothing.
     */
    private void output(final String result)
    {
        //Converting the string to JSONObject
        JsonObject json= JsonParser.parseString(result).getAsJsonObject();

        if(json.has("msg") && !json.get("msg").isJsonNull())
        {
            // Matches this exact server text; any other msg, including differently cased text,
            // takes the result branch.
            if(json.get("msg").getAsString().equals("User have not played"))
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(Gamma_Gameover.this,"You haven't played this quiz yet!");

                        // The rules screen is opened only when the user came from the Gamma result
                        // screen; otherwise only the toast is shown.
                        if (Globals.screenName.equals("GammaResult")) {
                            Intent goToIntent = new Intent(Gamma_Gameover.this, Gamma_RulesActivity.class);
                            // CLEAR_TOP reuses an existing rules activity in the task instead of
                            // stacking a new copy on top.
                            goToIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            goToIntent.putExtra("StackId", stackId);
                            goToIntent.putExtra("GameId", gameId);
                            goToIntent.putExtra("GameName", gameName);
                            goToIntent.putExtra("GameImage", gameImage);
                            goToIntent.putExtra("bannerlist", bannerlist);
                            startActivity(goToIntent);
                            finish();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }

                    }
                });


            }
            else
            {
                // Any other msg requires a "result" object with "points" and a nested "User"
                // object with "username", "name" and "profilePicture" keys. Each null value is
                // skipped and keeps the field's previous value.
                JsonObject resultJson = json.get("result").getAsJsonObject();

                if(!resultJson.get("points").isJsonNull())
                    points = resultJson.get("points").getAsInt();

                JsonObject userJson = resultJson.get("User").getAsJsonObject();
                if(!userJson.get("username").isJsonNull())
                    username = userJson.get("username").getAsString();
                // cumulativeScore is optional: the key is checked with has() before its null
                // check, unlike points.
                if(resultJson.has("cumulativeScore") && !resultJson.get("cumulativeScore").isJsonNull())
                    cumulativeScore = resultJson.get("cumulativeScore").getAsInt();
                if(!userJson.get("name").isJsonNull())
                    userJson.get("name").getAsString();
                if(!userJson.get("profilePicture").isJsonNull())
                    profilePictureUrl = userJson.get("profilePicture").getAsString();




                // Views may only be changed on the main thread, so the fields set above are
                // applied inside runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gameoverLayout.setVisibility(View.VISIBLE);
                        animationView.pauseAnimation();
                        animationView.setVisibility(View.GONE);
                        // Shows the server's own msg text as the headline above the two scores.
                        gammaMsgText.setText(json.get("msg").getAsString());
                        gammaMsgText.setVisibility(View.VISIBLE);
                        // Replaces the Globals score shown in onCreate with the server's value;
                        // for example, points 40 shows "Today's Gamma score :40".
                        pointsText.setText("Today's Gamma score :" + points);
                        cumulativeScoreText.setText("Ongoing Gamma score :" + cumulativeScore);
                        usernameText.setText(username);

                        ShowProfilePic(profilePictureUrl);

                    }
                });
            }
        }




    }

    private void start()
    {
        // Forwards each text frame to output(); other listener callbacks keep whatever
        // SocketAPIListener defines.
        SocketAPIListener listener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                output(text);
            }
        };
        Request request = listener.getSocketRequest(Globals.Server_url);
        // Closing the old socket with normal-closure code 1000 before replacing it leaves at most
        // one open socket per activity.
        if (ws != null) ws.close(1000, null);
        ws = client.newWebSocket(request, listener);

    }

    /**
     * Coming from the Gamma result screen, back returns to the rules screen. From anywhere else it
     * asks for confirmation before going to game selection.
     */
    public void onBackPressed()
    {
        if (Globals.screenName.equals("GammaResult")) {
            Intent goToIntent = new Intent(Gamma_Gameover.this, Gamma_RulesActivity.class);
            goToIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goToIntent.putExtra("StackId", stackId);
            goToIntent.putExtra("GameId", gameId);
            goToIntent.putExtra("GameName", gameName);
            // The same extras as output()'s redirect, except GameImage is not included here.
            goToIntent.putExtra("bannerlist", bannerlist);
            startActivity(goToIntent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        else {

            View v = View.inflate(Gamma_Gameover.this, R.layout.dialog_layout, null);
            final Dialog dialog = new Dialog(Gamma_Gameover.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Non-cancelable, so outside touches and the back key cannot close it; only the NO and
            // YES frames do.
            dialog.setCancelable(false);
            dialog.setContentView(v);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            titleText = v.findViewById(R.id.tv1);
            exitMessageText = v.findViewById(R.id.tv2);
            noText = v.findViewById(R.id.tv_No);
            yesText = v.findViewById(R.id.tv_Yes);

            titleText.setText("Are You Sure ?");
            exitMessageText.setText("you Want to Exit");
            noText.setText("NO");
            yesText.setText("YES");


            // The buttons are looked up through the dialog, which works because setContentView(v)
            // has already attached the inflated view.
            FrameLayout noButton = dialog.findViewById(R.id.frmNo);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            FrameLayout yesButton = dialog.findViewById(R.id.frmOk);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // YES clears the activities above game selection and finishes this one, so the
                    // result screen cannot be returned to.
                    dialog.cancel();
                    Intent intent = new Intent(Gamma_Gameover.this, SelectGameActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);


                }
            });
            dialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the sound again unless it is both playing and looping. After playback has
        // completed, start() plays the clip from the beginning, so each resume can replay the
        // game-over sound.
        if(appPrefManager.getIngameMusicState()) {
            if (mediaPlayer != null && !(mediaPlayer.isPlaying() && mediaPlayer.isLooping()))
                mediaPlayer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses whenever the player is playing or set to loop; onResume starts it again only if
        // music is still enabled.
        if(mediaPlayer != null && (mediaPlayer.isPlaying() || mediaPlayer.isLooping())){
            mediaPlayer.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the socket with normal code 1000, then stops and releases the player. Setting the
        // player to null makes the null checks elsewhere skip it afterwards.
        if (ws != null) ws.close(1000, null);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
