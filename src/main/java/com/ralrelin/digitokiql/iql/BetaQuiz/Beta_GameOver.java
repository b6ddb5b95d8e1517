/*
 * Shows the end-of-quiz screen. It plays a sound and fills the card with the locally stored user
 * details, then asks the server over a WebSocket for the player's own leaderboard result and shows
 * the points, name, picture and message from the reply. onCreate builds the OkHttp client and
 * opens the socket with start() before FetchUserData() sends the request; replies reach output()
 * on the socket's thread, which posts view changes with runOnUiThread. Back navigation and the
 * "not played" case depend on Globals.screenName: the Beta or Gamma rules screen gets back the
 * game extras this activity received, and any other value leads to game selection. A navigation
 * drawer offers in-app screens, web pages, sharing and logout.
 */
package com.ralrelin.digitokiql.iql.BetaQuiz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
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
import androidx.core.view.GravityCompat;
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
import com.ralrelin.digitokiql.iql.GammaQuiz.Gamma_RulesActivity;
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

/**
 * All fields are public and set in onCreate or later. gameId, stackId, gameName, gameImage,
 * bannerlist and titleImage are only read back from this activity's own intent and passed on to
 * the rules screens it navigates to.
 */
public class Beta_GameOver extends AppCompatActivity {
    /**
     * Used as the log tag when Google sign-out completes.
     */
    public static final String TAG =Beta_GameOver.class.getSimpleName();

    //UI Views
    public ImageView profilePicView;
    public TextView usernameView, schoolView,playerPointsView,playerClassView,iqlCodeView,congratulationView,codeView,versionView,homeView;
    public ActionBarDrawerToggle toggle;
    public LottieAnimationView animationView;
    public LinearLayout gameOverLayout;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public NavigationListView navigationlistView;
    public Toolbar toolbar;
    public User user;
    /**
     * Both start empty and are overwritten by output() from the server reply; profilePictureUrl is
     * reset on each reply.
     */
    public String username = "",profilePictureUrl="";
    /**
     * points stays 0 unless a reply carries a non-null "points" value; stackId falls back to -1
     * when the launching intent has no "StackId" extra.
     */
    public int points = 0,stackId;
    /**
     * Views of the exit confirmation dialog, assigned only when onBackPressed builds that dialog.
     */
    public TextView question,exitMessageText,noText,yesText;
    public SharedPrefManager prefManager;
    public MediaPlayer gameOverPlayer;
    public GoogleSignInClient googleSignInClient;
    public Context context;
    /**
     * Replaced each time start() runs and closed in onDestroy; FetchUserData sends through
     * whichever socket is current.
     */
    public WebSocket ws;
    /**
     * Created once in onCreate and must exist before start() is first called.
     */
    public OkHttpClient client;
    public ArrayList<String> bannerlist;
    public int gameId;
    public String gameName,gameImage,titleImage;

    /**
     * Must run right after setContentView and before anything else touches these view fields,
     * since they stay null until bound here.
     */
    private void Ids() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation);
        toolbar = findViewById(R.id.toolbar);
        navigationlistView = findViewById(R.id.expandable_navigation);
        animationView = findViewById(R.id.animation_view);
        gameOverLayout = findViewById(R.id.gameover_layout);
        usernameView = findViewById(R.id.Username);
        schoolView = findViewById(R.id.school_tv);
        profilePicView = findViewById(R.id.user_profilePic);
        playerPointsView = findViewById(R.id.player_points);
        playerClassView = findViewById(R.id.player_class);
        iqlCodeView = findViewById(R.id.iql_code);
        congratulationView = findViewById(R.id.congratulation_text);
        codeView = findViewById(R.id.code_tv);
        versionView = findViewById(R.id.version_tv);
        TextView cumulative = findViewById(R.id.cummulative_score);
        homeView = findViewById(R.id.home);


    }

    /**
     * Builds {"action":"fetchLeaderboard","data":{stage, authToken, QuizNo, getOwnResult:true,
     * optional GameId}} and sends it as text; the answer comes back later through the socket
     * listener into output(), not as a return value.
     */
    private void FetchUserData() {

        JsonObject serverObject = new JsonObject();


        JsonObject dataObject = new JsonObject();

        dataObject.addProperty("stage",Globals.STAGE);

        // The auth token comes from SharedPrefManager, so prefManager must be set before this
        // method runs.
        dataObject.addProperty("authToken", prefManager.getAuthToken());
        dataObject.addProperty("QuizNo", Globals.QuizNo);
        dataObject.addProperty("getOwnResult",true);

        // The GameId key is left out entirely when Globals.GameID is 0 or negative.
        if(Globals.GameID>0)
            dataObject.addProperty("GameId",Globals.GameID);


        serverObject.addProperty("action", "fetchLeaderboard");
        serverObject.add("data",dataObject);


        // OkHttp's send returns false when the socket is closing, closed or its outgoing queue is
        // full; in that case start() builds a fresh socket.
        if (!ws.send(serverObject.toString()))
        {
            // If reconnection needed
            start();

        }



    }

    /**
     * Runs on OkHttp's socket thread, so every view change is posted with runOnUiThread. A reply
     * with no "msg", or a JSON null one, changes nothing; text that is not a JSON object makes
     * parseString or getAsJsonObject throw.
     */
    private void output(final String text) {
        JsonObject jsonObject = JsonParser.parseString(text).getAsJsonObject();
        if (jsonObject.has("msg") && !jsonObject.get("msg").isJsonNull()) {

            // Only this exact string means the player has no result; any other non-null msg is
            // treated as success and later shown as the congratulation text.
            if (jsonObject.get("msg").getAsString().equals("User have not played")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        showToast(Beta_GameOver.this, "You haven't played this quiz yet!");

                        // Globals.screenName is set by whichever screen led here; "BetaRules"
                        // returns to the Beta rules screen with all six game extras, "GammaResult"
                        // to the Gamma rules screen without GameImage.
                        if (Globals.screenName.equals("BetaRules")) {
                            Intent intent = new Intent(Beta_GameOver.this, Beta_RulesActivity.class);
                            // CLEAR_TOP removes the activities above an existing instance of the
                            // target in the task, so the quiz screens under this one are dropped
                            // rather than kept on the back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("StackId",stackId);
                            intent.putExtra("GameId",gameId);
                            intent.putExtra("GameName",gameName);
                            intent.putExtra("GameImage",gameImage);
                            intent.putExtra("bannerlist",bannerlist);
                            intent.putExtra("titleImage",titleImage);
                            startActivity(intent);
                            // finish() removes this screen so back from the rules screen does not
                            // return here; the fade replaces the default transition.
                            finish();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                        else if(Globals.screenName.equals("GammaResult")){
                            Intent intent = new Intent(Beta_GameOver.this, Gamma_RulesActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("StackId",stackId);
                            intent.putExtra("GameId",gameId);
                            intent.putExtra("GameName",gameName);
                            intent.putExtra("bannerlist",bannerlist);
                            intent.putExtra("titleImage",titleImage);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                        }
                        else

                        {

                            // Any other screenName falls back to game selection, also clearing the
                            // activities above it.
                            Intent intent = new Intent(Beta_GameOver.this, SelectGameActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }

                    }
                });
            }
            else
            {

                // "result", "points" and "User", and the User keys read below, must be present in
                // the reply; the isJsonNull checks only cover keys sent with an explicit JSON
                // null.
                JsonObject result = jsonObject.get("result").getAsJsonObject();


                if (!result.get("points").isJsonNull()) {
                    // Example: "points": 45 sets points to 45, which is later shown as "45" above
                    // "Points".
                    points = result.get("points").getAsInt();
                }


                JsonObject userObject = result.get("User").getAsJsonObject();



                if (!userObject.get("username").isJsonNull()) {
                    username = userObject.get("username").getAsString();
                }

                if (result.has("cumulativeScore") && !result.get("cumulativeScore").isJsonNull())
                {
                    int cumulativeScore = result.get("cumulativeScore").getAsInt();
                }

                String userSchool=null;
                if (!userObject.get("name").isJsonNull())
                    userSchool = userObject.get("name").getAsString();

                // Reset before reading so a reply with a null picture does not reuse a URL kept
                // from an earlier reply; ShowProfilePic then does nothing for the empty string.
                profilePictureUrl = "";

                if(!userObject.get("profilePicture").isJsonNull())
                {
                    profilePictureUrl = userObject.get("profilePicture").getAsString();

                }


                // Reads points, username and profilePictureUrl, which were written on the socket
                // thread just above, before this runnable was posted.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Swaps the loading animation for the result card once data has arrived.
                        gameOverLayout.setVisibility(View.VISIBLE);
                        animationView.pauseAnimation();
                        animationView.setVisibility(View.GONE);
                        if(user.getSchoolName()!=null) schoolView.setText(user.getSchoolName());
                        // The code row appears only when a non-empty IQL code is stored; otherwise
                        // it is hidden.
                        if(prefManager.getIQLCode()!=null&&!prefManager.getIQLCode().isEmpty()){
                            codeView.setVisibility(View.VISIBLE);
                            iqlCodeView.setText(prefManager.getIQLCode());
                        }else codeView.setVisibility(View.GONE);
                        if(prefManager.getiqlgrade()!=null) playerClassView.setText(prefManager.getiqlgrade());
                        // The newline puts the number and the word on separate lines, e.g. 45
                        // becomes "45" then "Points".
                        playerPointsView.setText(points + "\nPoints");
                        usernameView.setText(username);
                        ShowProfilePic(profilePictureUrl);
                        congratulationView.setVisibility(View.VISIBLE);
                        // The server's msg replaces Globals.gameovermessage, which onCreate showed
                        // as a placeholder.
                        congratulationView.setText(jsonObject.get("msg").getAsString());

                    }
                });


            }
        }
    }

    /**
     * A null or blank url leaves the image view untouched. The first load uses
     * NetworkPolicy.OFFLINE, so it can only succeed from Picasso's cache; the callbacks then
     * decide whether to go to the network.
     */
    private void ShowProfilePic(final String url) {
        if (url != null && !url.trim().isEmpty()) {
            //load the image
            Picasso.get()
                    .load(url)
                    .placeholder(R.drawable.avtar)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(profilePicView, new Callback() {
                        // A cached copy is already shown; loading the same url again with the
                        // default policy may fetch a fresher copy over the network.
                        @Override
                        public void onSuccess() {
                            Picasso.get().load(url).into(profilePicView);
                        }

                        // Nothing was cached, so the image is fetched normally with the avatar
                        // placeholder shown until it arrives.
                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(url).placeholder(R.drawable.avtar).into(profilePicView);
                        }
                    });
        }
    }

    /**
     * The shared text is the R.string.Share body followed by a store listing address built from
     * this app's package name; the chooser lets the user pick the sending app, and any exception
     * is only logged.
     */
    private void share_App() {
        try {
            String body = getResources().getString(R.string.Share);
            String appLink = " Installing the App here:\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
            String shareMessage = body + appLink;
            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.setType("text/plain");
            myIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(myIntent, "Share Via"));
        } catch (Exception e) {
            Log.d("Error", String.valueOf(e));
        }
    }

    /**
     * Shows a Toasty custom toast with the toast7 colour as background, white text and short
     * duration.
     */
    private void showToast(Context context, String message) {

        Toasty.custom(Beta_GameOver.this, message, getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().getColor(R.color.toast7), getResources().getColor(R.color.white),Toasty.LENGTH_SHORT, false, true).show();
    }

    /**
     * Builds a new socket with the listener that forwards each text message to output(); the
     * previous socket, if any, is closed and replaced.
     */
    private void start() {

        SocketAPIListener socketAPIListener = new SocketAPIListener(){

            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {

                output(text);
            }
        };

        // The request for Globals.Server_url comes from the listener's own helper, so URL handling
        // lives in SocketAPIListener.
        Request request = socketAPIListener.getSocketRequest(Globals.Server_url);
        // Code 1000 is the normal-closure status of the WebSocket protocol.
        if (ws != null) ws.close(1000, null);
        // newWebSocket connects asynchronously; OkHttp queues text sent before the connection
        // opens.
        ws = client.newWebSocket(request, socketAPIListener);
    }

    /**
     * Mirrors the "not played" routing in output(): the two rules screens are reached directly,
     * and only the remaining case asks for confirmation before going to game selection.
     */
    @Override
    public void onBackPressed() {
        if (Globals.screenName.equals("BetaRules")) {
        Intent intent = new Intent(this, Beta_RulesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("StackId",stackId);
        intent.putExtra("GameId",gameId);
        intent.putExtra("GameName",gameName);
        intent.putExtra("bannerlist",bannerlist);
        intent.putExtra("titleImage",titleImage);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
       else if(Globals.screenName.equals("GammaResult")){
            Intent intent = new Intent(this, Gamma_RulesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("StackId",stackId);
            intent.putExtra("GameId",gameId);
            intent.putExtra("GameName",gameName);
            intent.putExtra("bannerlist",bannerlist);
            intent.putExtra("titleImage",titleImage);
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        else
        {
            // The dialog's content is the inflated dialog_layout view, so its views are looked up
            // on v and its frames through the dialog.
            View v = View.inflate(this, R.layout.dialog_layout, null);
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog
                    .setCancelable(false);
            dialog.setContentView(v);
            // A fully transparent colour, so only the inflated layout's own background shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            question = v.findViewById(R.id.tv1);
            exitMessageText = v.findViewById(R.id.tv2);
            noText = v.findViewById(R.id.tv_No);
            yesText = v.findViewById(R.id.tv_Yes);
            question.setText("Do you want to exit the game?");
            exitMessageText.setText("you Want to Exit");
            // The second line is given text and then hidden, so only the question is shown.
            exitMessageText.setVisibility(View.GONE);
            noText.setText("NO");
            yesText.setText("YES");
            // dialog.findViewById works here because setContentView has already attached v to the
            // dialog.
            FrameLayout frameLayout = dialog.findViewById(R.id.frmNo);
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO just closes the dialog and stays on this screen.
                    dialog.dismiss();

                }
            });
            FrameLayout frameLayout1 = dialog.findViewById(R.id.frmOk);
            frameLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // YES closes the dialog and goes to game selection, finishing this screen.
                    dialog.cancel();
                    Intent intent = new Intent(Beta_GameOver.this, SelectGameActivity.class);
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
     * Order matters: views are bound first, the client is built before start() needs it, and
     * prefManager and user are loaded before FetchUserData reads the auth token and before any
     * reply reaches output().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beta__game_over);
        Ids();
        context = this;
        client = new OkHttpClient.Builder().build();
        start();
        prefManager = SharedPrefManager.getInstance(this);
        animationView.playAnimation();
        // 100 / 1000 is 0.1f, so the loading animation starts a tenth of the way through.
        animationView.setProgress((float) 100 / 1000);
        user = prefManager.getUser();
        bannerlist = new ArrayList<>();
        // Missing extras leave -1 for the ids and null for the strings; they are only forwarded to
        // the rules screens.
        gameId=getIntent().getIntExtra("GameId",-1);
        stackId=getIntent().getIntExtra("StackId",-1);
        gameName=getIntent().getStringExtra("GameName");
        gameImage=getIntent().getStringExtra("GameImage");
        // Replaces the empty list just created; it becomes null when the intent has no
        // "bannerlist" extra.
        bannerlist=getIntent().getStringArrayListExtra("bannerlist");
        titleImage=getIntent().getStringExtra("titleImage");

        // MediaPlayer.create returns null when the player cannot be created, hence the null checks
        // here and in the lifecycle methods.
        gameOverPlayer = MediaPlayer.create(this, R.raw.game_over_sound_new);
        // The sound plays only when in-game music is enabled in preferences.
        if (prefManager.getIngameMusicState()) {
            if (gameOverPlayer != null) gameOverPlayer.start();
        }
        // When Globals.Gametype is 2 the stored total score is reset to 0.
        if(Globals.Gametype==2)
            prefManager.setTotalScores(0);
        // Falls back to the display name when no username is stored; a server reply later
        // overwrites this text.
        if (user.getUsername() != null) {
            usernameView.setText(user.getUsername());
        } else {
            usernameView.setText(user.getName());
        }
        homeView.setText("< Home");
        homeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Beta_GameOver.this, SelectGameActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            }
        });




        // Placeholder message until the server reply supplies its own msg.
        congratulationView.setText(Globals.gameovermessage);
        versionView.setText("v5.0");
        // Shows the locally stored picture right away; output() may replace it with the one from
        // the reply.
        ShowProfilePic(user.getProfilePicture());
        // Runs right after start(), so the request usually goes out before the socket has opened;
        // OkHttp holds it in its queue until then.
        FetchUserData();
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The home button shows the menu icon and, through onOptionsItemSelected, opens the
            // drawer.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white);
        }
        // Used only by the Logout entry to sign out of Google.
        googleSignInClient = GoogleSignIn.getClient(
                this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build());
        // Ties the drawer's open and close state to the toolbar icon; syncState updates the icon
        // to the drawer's current state.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

              // Eleven entries are added here, and the group click handler below tests id values 0
              // to 10, one per entry in the same order, Home first and Logout last.
              navigationlistView.init(this)
                .addChildModelItem("Home", R.drawable.icon_home)
                .addChildModelItem("Profile", R.drawable.icon_prof)
                .addChildModelItem("Settings", R.drawable.icon_settings)
                .addChildModelItem("Results", R.drawable.icon_leaderbaord)
                .addChildModelItem("Prizes", R.drawable.icon_prizes)
                .addChildModelItem("Noticeboard", R.drawable.icon_notice)
                .addChildModelItem("Leaderboard", R.drawable.icon_leaderbaord)
                .addChildModelItem("Contest Format", R.drawable.icon_scorecard)
                .addChildModelItem("About", R.drawable.icon_about)
                .addChildModelItem("Share App", R.drawable.icon_share_vector)
                .addHeaderModel(new HeaderModel("Logout", R.drawable.icon_logout))
                .build()
                .addOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                        navigationlistView.setSelected(groupPosition);
                        // Home from the drawer starts game selection without finishing this
                        // activity, unlike the "< Home" link, which clears top and finishes.
                        if (id==0) {
                            startActivity(new Intent(Beta_GameOver.this, SelectGameActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }  else if (id==1) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                            startActivity(new Intent(Beta_GameOver.this, StudentProfile.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(GravityCompat.START);

                        } else if (id==2) {
                            startActivity(new Intent(Beta_GameOver.this, SettingActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(GravityCompat.START);

                        }
                          else if (id==3) {
                           // Results, Prizes, Contest Format and About open web pages through
                           // ACTION_VIEW, which the system hands to a browser or another handler.
                           Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizleague.example/quiz-league2020/Results.html "));
                           startActivity(intent);
                           drawerLayout.closeDrawer(GravityCompat.START);

                       }
                        else if (id == 4) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizleague.example/quiz-league2020/Elgibility.html#Prizes "));
                            startActivity(intent);
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }
                        else if (id==5) {
                            startActivity(new Intent(Beta_GameOver.this, NoticeboardActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(GravityCompat.START);

                        }
                        else if (id==6) {
                            startActivity(new Intent(Beta_GameOver.this, Leaderboard_activity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }
                        else if (id==7) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizleague.example/quiz-league2020/Elgibility.html#sgp"));
                            startActivity(intent);
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }
                        else if (id ==8) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizleague.example/quiz-league2020/"));
                            startActivity(intent);
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }

                        else if (id == 9) {
                            share_App();
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }

                        else if (id==10) {
                            // Google sign-out runs asynchronously and only logs when done; the
                            // local logout and finish() happen straight away without waiting for
                            // it.
                            googleSignInClient.signOut()
                                    .addOnCompleteListener(Beta_GameOver.this, new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            Log.d(TAG, "onComplete: logged out ");
                                        }
                                    });
                            prefManager.logout();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }
                        // Returning false leaves the click unconsumed, so the list still applies
                        // its default group handling.
                        return false;
                    }
                })
                .addOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                        navigationlistView.setSelected(groupPosition, childPosition);
                        // Child entries 0 and 1 only show a toast; any child click closes the
                        // drawer.
                        if(id==0) {
                            showToast(context,"Your Scorecard");
                        }
                        else if(id==1){
                            showToast(context,"Your School's Scorecard");
                        }

                        drawerLayout.closeDrawer(GravityCompat.START);
                        return false;
                    }
                });

    }

    /**
     * Closes the socket so no further replies reach output() and frees the player's native
     * resources.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ws != null) ws.close(1000, null);
        if (gameOverPlayer != null) {
            gameOverPlayer.stop();
            gameOverPlayer.release();
            // Set to null so the null checks in onPause and onResume skip the released player.
            gameOverPlayer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only when the sound is playing or set to loop, leaving a stopped or finished
        // player alone.
        if ((gameOverPlayer != null) && (gameOverPlayer.isPlaying() || gameOverPlayer.isLooping())) {
            gameOverPlayer.pause();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // With music enabled, start() resumes a paused sound; after playback has completed,
        // start() plays the sound again from the beginning.
        if (prefManager.getIngameMusicState() && gameOverPlayer != null && (!gameOverPlayer.isPlaying() || !gameOverPlayer.isLooping())) {
            gameOverPlayer.start();
        }
    }
}
