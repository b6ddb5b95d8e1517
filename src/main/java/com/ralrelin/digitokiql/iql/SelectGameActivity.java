/*
 * Acts as the home screen for a signed-in player. It fetches the quiz game list, banner images and
 * the latest app version over WebSockets, shows the games in an animated list, and opens the rules
 * screen that matches the chosen game. Each onResume shows a loader and calls CheckConnection,
 * which either offers a retry when offline or reopens the sockets and sends their requests.
 * Replies arrive off the main thread and are parsed by output() or outputApkVersion(), which push
 * all view work through runOnUiThread. Parsed game values and banner URLs are kept in fields that
 * onItemClick later copies into Globals and the launch Intent; a navigation drawer and a custom
 * exit dialog cover the other screens, sharing and logout.
 */
package com.ralrelin.digitokiql.iql;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.adapter.CustomAdapter;
import com.ralrelin.digitokiql.iql.AlphaQuiz.Alpha_RulesActivity;
import com.ralrelin.digitokiql.iql.Banner.AutoScrollViewPager;
import com.ralrelin.digitokiql.iql.Banner.ImageAdapter;
import com.ralrelin.digitokiql.iql.BetaQuiz.Beta_RulesActivity;
import com.ralrelin.digitokiql.iql.GammaQuiz.Gamma_RulesActivity;
import com.ralrelin.digitokiql.iql.Main_Leaderboard.Leaderboard_activity;
import com.ralrelin.digitokiql.iql.extras.NetConnectionDetector;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.iql.iql_model.Banner_Model;
import com.ralrelin.digitokiql.iql.navigation_drawer.model.HeaderModel;
import com.ralrelin.digitokiql.iql.navigation_drawer.ui.NavigationListView;
import com.ralrelin.digitokiql.iql.profile.StudentProfile;
import com.ralrelin.digitokiql.model.GamesList;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.settings.SettingActivity;
import com.ralrelin.digitokiql.socket.SocketAPIListener;
import com.squareup.picasso.Picasso;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

/**
 * The activity is its own listener for taps on game rows (wired once the list adapter is set in
 * output()) and for NavigationView menu items.
 */
public class SelectGameActivity extends MusicBaseActivity implements AdapterView.OnItemClickListener,  NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Both managers come from SharedPrefManager.getInstance(this). settingsPrefManager is read
     * only for the in-game music switch in onItemClick; prefManager supplies the login state, user
     * and auth token.
     */
    public SharedPrefManager prefManager;
    public SharedPrefManager settingsPrefManager;
    public static final String TAG = SelectGameActivity.class.getSimpleName();
    public CustomAdapter adapter;
    public ListView gamesListView;
    public SoundPool soundPool;
    public int clickSoundId;
    public TextView titleText;
    public TextView subtitleText;
    public TextView noText;
    public TextView yesText;
    /**
     * Replaced on every row tap with the adapter item at the tapped position; onItemClick reads
     * all its launch data from it.
     */
    public GamesList selectedGame;
    public LottieAnimationView loaderAnimation;
    public RelativeLayout gameListLayout;
    /**
     * client opens the banner, policy and version sockets, and httpClient opens only the games
     * socket in start().
     */
    public OkHttpClient client, httpClient;
    public Context context;
    public NetConnectionDetector check;
    /**
     * Each socket is replaced by its own start method, which closes the previous one first;
     * onDestroy closes all four.
     */
    public WebSocket policySocket, apkVersionSocket, bannerSocket, gamesSocket;
    /**
     * gameType, quizType, isAvailable, msg and titleImage are parse state kept across entries in
     * output(). An entry that lacks one of those keys keeps the value left by the entry before it,
     * or these defaults for the first entry ever parsed.
     */
    public int gameType = 0;
    public int quizType = 1;
    /**
     * animationIndex selects from this two-entry array. onCreate moves it from 0 to 1, so
     * runAnimationAgain uses the second entry.
     */
    public int[] layoutAnimations = {R.anim.layout_animation_up_to_down,
            R.anim.layout_animation_down_to_up};
    public int animationIndex = 0;
    /**
     * Rebuilt from scratch on each Showbanner call, one Banner_Model per URL.
     */
    public ArrayList<Banner_Model> banners;
    public AutoScrollViewPager viewPager;
    /**
     * Holds the banner URLs accepted by output(). It is also passed as an extra to the Beta and
     * Gamma rules screens.
     */
    public ArrayList<String> bannerlist;
    public boolean isAvailable = true;
    public String msg = "";
    public String titleImage = "";
    public TextView versionText;
    public User user;
    /**
     * Read once in onCreate and used only by UsersData; the other requests read the token from
     * prefManager again each time.
     */
    public String authToken;
    /**
     * Assigned in start(), which runs only after a successful connection check, so the Logout
     * entry relies on start() having run.
     */
    public GoogleSignInClient googleSignInClient;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public NavigationListView navigationlistView;
    public ActionBarDrawerToggle toggle;
    public Toolbar toolbar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_game);
        // Keeps the display on while this screen is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // SQLCipher needs its native libraries loaded before any of its encrypted databases is
        // opened.
        SQLiteDatabase.loadLibs(this);
        settingsPrefManager = SharedPrefManager.getInstance(this);
        context = this;
        check = new NetConnectionDetector(this);
        // Looks up the view fields; it must run before gamesListView, the drawer and the toolbar
        // are used below.
        Ids();
        httpClient = new OkHttpClient();
        client = new OkHttpClient.Builder()
                .build();
        bannerlist = new ArrayList<>();
        versionText = findViewById(R.id.version_tv);
        // The shown label and the "5.0" compared against the server in outputApkVersion are
        // separate literals, so a version bump has to change both.
        versionText.setText("v5.0");

        //initialise sound effect of game

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // The pool plays the short click effect for row taps; onDestroy releases it.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(16).setAudioAttributes(audioAttributes)
                .build();
        // The returned id is what onItemClick passes to play().
        clickSoundId = soundPool.load(this, R.raw.click_sound_new, 1);

        //Initialising animation controller
        final LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_up_to_down);
        // This first controller is replaced straight away by runAnimationAgain below, which sets
        // the one chosen by animationIndex.
        gamesListView.setLayoutAnimation(controller);
        // Toggles between the two entries. With length 2, index 0 becomes 1 (0 < 1), and index 1
        // wraps back to 0.
        if (animationIndex < layoutAnimations.length - 1) {
            animationIndex++;
        } else {
            animationIndex = 0;
        }
        //Starting Layout Animation

        runAnimationAgain();

        prefManager = SharedPrefManager.getInstance(this);
        // user is needed by UsersData for the UserId condition.
        user = prefManager.getUser();
        authToken = prefManager.getAuthToken();
        SharedPrefManager.getInstance(this).remove2x();
        // Shown while the games socket is still fetching; output() later shows "Select Quiz to
        // play" once the list arrives.
        Toasty.custom(this, "Please wait ...", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), 0, false, true).show();

        // finish() only schedules the close, so the drawer setup below still runs when no login is
        // stored.
        if (prefManager.isLoggedIn().isEmpty()) {
            finish();
        }

//-------------------------------------------Navigation Drawer-----------------------------
//drawer
        setSupportActionBar(toolbar);

        // getSupportActionBar() returns the toolbar set just above; the guard skips styling if
        // none is attached.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The menu icon replaces the up arrow, and taps on it reach onOptionsItemSelected as
            // android.R.id.home.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white);
        }
        // The toggle links the drawer to the toolbar; syncState below makes the indicator match
        // the drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.addDrawerListener(toggle);

        toggle.syncState();
        // Menu taps from the NavigationView go to onNavigationItemSelected, which only closes the
        // drawer.
        navigationView.setNavigationItemSelectedListener(this);

//drawerlistview
        navigationlistView.init(SelectGameActivity.this)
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
                        // Highlights the tapped header before acting on it.
                        navigationlistView.setSelected(groupPosition);

                        // The id branches follow the order of the headers added above: 0 Home, 1
                        // Profile, 2 Settings, 3 Results, 4 Prizes, 5 Noticeboard, 6 Leaderboard,
                        // 7 Contest Format, 8 About, 9 Share App, 10 Logout. Adding or reordering
                        // a header shifts this mapping. Home only closes the drawer, since this
                        // activity is home.
                        if (id == 0) {
                            drawerLayout.closeDrawer(GravityCompat.START);

                        } else if (id==1){

                            drawerLayout.closeDrawer(GravityCompat.START);
                            startActivity(new Intent(SelectGameActivity.this, StudentProfile.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(GravityCompat.START);

                        } else if (id==2){
                            startActivity(new Intent(SelectGameActivity.this, SettingActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(GravityCompat.START);

                        } else if (id == 3) {
                            // Results, Prizes, Contest Format and About each hand a web address to
                            // whichever app handles ACTION_VIEW, instead of opening a screen of
                            // this app.
                            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizleague.example/quiz-league2020/Results.html "));
                            startActivity(it);
                            drawerLayout.closeDrawer(GravityCompat.START);

                        }else if (id == 4) {

                            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizleague.example/quiz-league2020/Elgibility.html#Prizes\0"));
                            startActivity(it);
                            drawerLayout.closeDrawer(GravityCompat.START);

                        }else if (id==5){
                            startActivity(new Intent(SelectGameActivity.this, NoticeboardActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(GravityCompat.START);

                        } else if (id==6){
                            startActivity(new Intent(SelectGameActivity.this, Leaderboard_activity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(GravityCompat.START);

                        } else if (id == 7) {
                            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizleague.example/quiz-league2020/Elgibility.html#sgp"));
                            startActivity(it);
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }else if(id == 8){
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizleague.example/quiz-league2020/"));
                            startActivity(browserIntent);
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }else if(id==9){
                           // Opens the system share chooser with a store link for this package.
                           share_App();
                            drawerLayout.closeDrawer(GravityCompat.START);

                        }
                        else if (id == 10) {
                            // Google sign-out runs asynchronously, and its completion only logs.
                            googleSignInClient.signOut().addOnCompleteListener(SelectGameActivity.this,
                                    new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            Log.d(TAG, "onComplete: logged out ");
                                        }
                                    });
                            // The local session is cleared right away without waiting for the
                            // sign-out task, and then the activity closes.
                            prefManager.logout();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                            drawerLayout.closeDrawer(GravityCompat.START);

                        }
                        // Returning false leaves the group click unconsumed, so the list still
                        // performs its default expand or collapse.
                        return false;
                    }
                })
                .addOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // Child rows are highlighted by both group and child position.
                        navigationlistView.setSelected(groupPosition, childPosition);
                        // Only child ids 0 and 1 have actions, and both just show a toast; any
                        // other child only closes the drawer.
                        if (id == 0) {
                            showToast(context, "Your Scorecard");
                        } else if (id == 1) {
                            showToast(context, "Your School's Scorecard");
                        }
                        drawerLayout.closeDrawer(GravityCompat.START);

                        return false;
                    }
                });


    }
    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must choose Retry or
     * Exit. Retry runs CheckConnection again, which shows this dialog once more if still offline.
     */
    private void ShowConnectionDialog() {

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.connection1))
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
                })
                .show();

    }
    /**
     * A cancelable prompt for a non-mandatory update; Ignore or back leaves the user on this
     * screen.
     */
    private void ShowUpdateDialog() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.updatetitle)
                .setMessage(R.string.updatemessage)
                .setCancelable(true)
                .setPositiveButton(R.string.Update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        final String appPackageName = getPackageName();
                        try {
                            // Tries the store app's market: scheme first and falls back to the web
                            // store page when no activity handles that scheme.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                })

                .setNegativeButton(R.string.Ignore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();

    }
    /**
     * Has no negative button and cannot be cancelled, so Update is the only way to leave the
     * prompt.
     */
    private void ShowForceUpdateDialog() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.forceupdatetitle)
                .setMessage(R.string.importantupdatemessage)
                .setCancelable(false)

                .setPositiveButton(R.string.Update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        final String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                })

                .show();

    }
    /**
     * Called once for every accepted URL, so with three banners the adapter is rebuilt three
     * times, each with the full list collected so far, before auto-scroll restarts.
     */
    private void Showbanner(ArrayList<String> slides) {
        banners = new ArrayList<>();
        for (int i = 0; i < slides.size(); i++) {
            banners.add(new Banner_Model(slides.get(i)));
        }
        if (banners != null) {
            viewPager.setAdapter(new ImageAdapter(SelectGameActivity.this, banners));
            viewPager.setDirection(1000);
            viewPager.setInterval(5000);
            viewPager.startAutoScroll();

        }
    }
    private void Ids() {
        loaderAnimation = findViewById(R.id.animation_view);
        viewPager = findViewById(R.id.image_slider);
        gameListLayout = findViewById(R.id.gamelist);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation);
        toolbar = findViewById(R.id.toolbar);
        ImageView imageView = findViewById(R.id.gif_image_round);
        gamesListView = findViewById(R.id.List_view);
        navigationlistView = findViewById(R.id.expandable_navigation);
    }
    private void StartBanner() {
        // Only onMessage is overridden; the bannersList request itself is sent by fetchbannerlist.
        SocketAPIListener socketListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                output(text);
            }

        };
        // Each call closes the banner socket and replaces it with a new one. Replies are parsed by
        // output(), the same as the game list.
        Request request = socketListener.getSocketRequest(Globals.Server_url);
        // Close code 1000 is the WebSocket "normal closure" code.
        if (bannerSocket != null) bannerSocket.close(1000, null);
        bannerSocket = client.newWebSocket(request, socketListener);

    }
    /**
     * Sends a message shaped
     * {"action":"APKVersionInfoList","data":{"condition":{"platform":"android"},"stage":STAGE,"authToken":token}}.
     * apkVersionSocket must already exist, which is why CheckConnection calls startApkVersionCheck
     * first.
     */
    private void fetchAppVersion() {
        JsonObject msgOBJ = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject condition = new JsonObject();
        condition.addProperty("platform", "android");
        data.add("condition", condition);
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", prefManager.getAuthToken());
        msgOBJ.addProperty("action", "APKVersionInfoList");
        msgOBJ.add("data", data);
        // OkHttp queues the text until the socket opens and returns false only if the socket is
        // closing or closed or its queue is full. In that case the socket is reopened and the
        // method calls itself to resend.
        boolean isMessageSent = apkVersionSocket.send(msgOBJ.toString());
        if (!isMessageSent) {
            startApkVersionCheck();
            fetchAppVersion();
        }
    }
    /**
     * Same pattern as fetchAppVersion, with the action "bannersList" and no condition object;
     * bannerSocket must be opened by StartBanner beforehand.
     */
    private void fetchbannerlist() {

        JsonObject msgOBJ = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", prefManager.getAuthToken());

        msgOBJ.addProperty("action", "bannersList");
        msgOBJ.add("data", data);
        boolean isMessageSent = bannerSocket.send(msgOBJ.toString());
        if (!isMessageSent) {
            StartBanner();
            fetchbannerlist();
        }
    }
    /**
     * Shared reply handler for the games, banner and policy sockets. It branches on the exact text
     * of the top-level "msg" and runs on an OkHttp thread, so every view change goes through
     * runOnUiThread.
     */
    private void output(final String text) {
        // The cast assumes each reply is a JSON object at the top level.
        JsonObject response = (JsonObject) JsonParser.parseString(text);
        // Replies without a "msg" key, or with a null "msg", are ignored.
        if (response.has("msg") && !response.get("msg").isJsonNull()) {
            final JsonArray jArray = response.getAsJsonArray("data");
            if (response.get("msg").getAsString().equals("Game list found")) {
                ArrayList<GamesList> gamesList = new ArrayList<>();
                for (int i = 0; i < jArray.size(); i++) {
                    String gameName = "";
                    String tagline = "";
                    String logo = "";
                    int activeStack = 0;
                    int gameID = 0;
                    String colorCode = "";
                    // Optional keys are read only when present and non-null; otherwise the local
                    // default or the carried-over field value stays.
                    if (jArray.get(i).getAsJsonObject().has("name") && !jArray.get(i).getAsJsonObject().get("name").isJsonNull()) {
                        gameName = jArray.get(i).getAsJsonObject().get("name").getAsString();
                    }
                    if (jArray.get(i).getAsJsonObject().has("tagline") && !jArray.get(i).getAsJsonObject().get("tagline").isJsonNull()) {
                        tagline = jArray.get(i).getAsJsonObject().get("tagline").getAsString();
                    }
                    if (jArray.get(i).getAsJsonObject().has("isAvailable") && !jArray.get(i).getAsJsonObject().get("isAvailable").isJsonNull()) {
                        isAvailable = jArray.get(i).getAsJsonObject().get("isAvailable").getAsBoolean();
                    }
                    if (jArray.get(i).getAsJsonObject().has("isAppointment") && !jArray.get(i).getAsJsonObject().get("isAppointment").isJsonNull()) {
                        int isAppointment = jArray.get(i).getAsJsonObject().get("isAppointment").getAsInt();
                    }
                    if (jArray.get(i).getAsJsonObject().has("gameType") && !jArray.get(i).getAsJsonObject().get("gameType").isJsonNull()) {
                        gameType = jArray.get(i).getAsJsonObject().get("gameType").getAsInt();
                    }
                    if (jArray.get(i).getAsJsonObject().has("msg") && !jArray.get(i).getAsJsonObject().get("msg").isJsonNull()) {
                        msg = jArray.get(i).getAsJsonObject().get("msg").getAsString();
                    }
                    if (jArray.get(i).getAsJsonObject().has("QuizType") && !jArray.get(i).getAsJsonObject().get("QuizType").isJsonNull()) {
                        quizType = jArray.get(i).getAsJsonObject().get("QuizType").getAsInt();
                    }
                    if (jArray.get(i).getAsJsonObject().has("titleImage") && !jArray.get(i).getAsJsonObject().get("titleImage").isJsonNull()) {
                        titleImage = jArray.get(i).getAsJsonObject().get("titleImage").getAsString();
                    }


                    // "logo", "activeStack" and "id" are read without a presence check, so each
                    // game entry is expected to carry them. A null logo becomes the text "No
                    // Image".
                    if (!jArray.get(i).getAsJsonObject().get("logo").isJsonNull()) {
                        logo = jArray.get(i).getAsJsonObject().get("logo").getAsString();
                    } else {
                        logo = "No Image";
                    }
                    // Fetches the logo into Picasso's cache ahead of time without binding it to a
                    // view.
                    Picasso.get().load(logo).fetch();
                    activeStack = jArray.get(i).getAsJsonObject().get("activeStack").getAsInt();
                    // Shows one "Comming.." toast for each entry whose activeStack is 0; the entry
                    // is still added to the list.
                    if (activeStack == 0) {
                        runOnUiThread(() -> Toast.makeText(context, "Comming..", Toast.LENGTH_SHORT).show());
                    }
                    gameID = jArray.get(i).getAsJsonObject().get("id").getAsInt();
                    if (jArray.get(i).getAsJsonObject().has("colorCode") && !jArray.get(i).getAsJsonObject().get("colorCode").isJsonNull()) {

                        colorCode = jArray.get(i).getAsJsonObject().get("colorCode").getAsString();
                    }
                    gamesList.add(new GamesList(gameID, gameName, tagline, logo, activeStack,
                            colorCode, isAvailable, gameType, msg, quizType, titleImage));
                }
                // gamesList is built off the main thread and is only handed over here. The loader
                // is swapped for the list, and row taps are routed to onItemClick.
                runOnUiThread(() -> {
                    adapter = new CustomAdapter(getApplicationContext(), gamesList);
                    loaderAnimation.pauseAnimation();
                    loaderAnimation.setVisibility(View.GONE);
                    gameListLayout.setVisibility(View.VISIBLE);
                    gamesListView.setAdapter(adapter);
                    gamesListView.setOnItemClickListener(this);

                    Toasty.custom(SelectGameActivity.this, "Select Quiz to play", getResources().
                                    getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().
                                    getColor(R.color.toast7),
                            getResources().getColor(android.R.color.white), 0, true, true).show();
                });
            } else if (response.get("msg").getAsString().equals("Banner list found")) {
                // The clear is posted before any add, and posts from the same thread run in order,
                // so the list is emptied before the new URLs arrive.
                runOnUiThread(() -> bannerlist.clear());
                for (int i = 0; i < jArray.size(); i++) {

                    // Only the first URL of each entry's "bannerList" array is used.
                    final String bannerUrl = jArray.get(i).getAsJsonObject().get("bannerList").getAsJsonArray().get(0).getAsString();


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bannerUrl != null) {


                                // Only URLs that contain "http" are kept. For example, an entry
                                // whose first item is a bare file name is dropped and triggers no
                                // Showbanner call.
                                if (bannerUrl.contains("http")) {


                                    bannerlist.add(bannerUrl);

                                    Showbanner(bannerlist);

                                }
                            }
                        }
                    });


                }


            } else if (response.get("msg").getAsString().equals("Could not fetch Game list")) {
                // A failed game list ends the app. The loader stops, a toast is shown, the task's
                // activities finish and the process is killed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loaderAnimation.pauseAnimation();
                        loaderAnimation.setVisibility(View.GONE);
                        showToast(SelectGameActivity.this, "Something went wrong, Please try again later!");
                        SelectGameActivity.this.finishAffinity();
                        SelectGameActivity.this.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            } else {
                // The toast shows the msg field, which holds the last per-game "msg" parsed, not
                // the text of this reply; it is "" if none was ever read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        showToast(SelectGameActivity.this, msg.toString());
                    }
                });

            }
        }
    }
    /**
     * Parses the version reply and compares the first entry's "versionNo" with the literal "5.0".
     * For example, a versionNo of "5.1" with forceUpdate false opens ShowUpdateDialog, and with
     * forceUpdate true opens ShowForceUpdateDialog. Any other msg text leaves the screen
     * unchanged.
     */
    private void outputApkVersion(final String text) {
        JsonObject response = (JsonObject) JsonParser.parseString(text);
        final JsonArray jArray = response.getAsJsonArray("data");
        String versionNo;
        boolean forceUpdate;
        if (response.get("msg").getAsString().equals("APKVersionInfo list found")) {
            if (!jArray.isJsonObject()) {
                final JsonObject jObj = jArray.get(0).getAsJsonObject();
                versionNo = jObj.get("versionNo").getAsString();
                forceUpdate = jObj.get("forceUpdate").getAsBoolean();
                // This is a plain string inequality, so any server version that differs from
                // "5.0", lower or higher, triggers a prompt.
                if (!versionNo.equals("5.0")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (forceUpdate) {
                                ShowForceUpdateDialog();
                            } else {
                                ShowUpdateDialog();
                            }
                        }
                    });
                }
            }
        }
    }
    /**
     * Applies the entry of layoutAnimations chosen by animationIndex. scheduleLayoutAnimation
     * makes it play on the list's next layout pass, for example when the adapter is set.
     */
    private void runAnimationAgain() {
        //--, set animation resource file
        final LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(this, layoutAnimations[animationIndex]);

        //--, set animation to list view
        gamesListView.setLayoutAnimation(controller);

        //--, start animation
        gamesListView.scheduleLayoutAnimation();
    }
    /**
     * Runs on every onResume. Each call closes the four sockets (games, banner, policy, version)
     * and opens new ones in their fields.
     */
    private void CheckConnection()
    {if (check.isConnected()) {

        // The games socket sends its own gamesList request from onOpen, so the game list needs no
        // separate fetch call.
        start();
        StartBanner();
        // The policy socket is opened here, but its fetchPolicy request is sent only by UsersData.
        startPolicySocket();

        // Each send below needs its socket field set first, so the start calls must stay ahead of
        // fetchAppVersion and fetchbannerlist.
        startApkVersionCheck();
        fetchAppVersion();
        fetchbannerlist();
    } else {
        // Offline: nothing is fetched, and the loader from onResume stays visible behind the
        // dialog.
        ShowConnectionDialog();
}}
    /**
     * Replies on this socket are parsed by output(), like the games and banner replies.
     */
    private void startPolicySocket() {
        SocketAPIListener socketListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                output(text);

            }

        };
        Request request = socketListener.getSocketRequest(Globals.Server_url);
        if (policySocket != null) policySocket.close(1000, null);
        policySocket = client.newWebSocket(request, socketListener);
    }
    /**
     * Unlike the other three sockets, replies here go to outputApkVersion.
     */
    private void startApkVersionCheck() {
        SocketAPIListener socketListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                outputApkVersion(text);
            }

        };
        Request request = socketListener.getSocketRequest(Globals.Server_url);
        if (apkVersionSocket != null) apkVersionSocket.close(1000, null);
        apkVersionSocket = client.newWebSocket(request, socketListener);
    }
    /**
     * Any failure while building or launching the share chooser is only logged, so the user sees
     * nothing.
     */
    private void share_App() {
        try {
            String shareBody = getResources().getString(R.string.Share)+" Installing the App here:\n https://play.google.com/store/apps/details?id="
                    + getApplicationContext().getPackageName();
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share Via"));

        } catch (Exception e) {
            Log.d("Error", String.valueOf(e));
        }

    }
    /**
     * The "" + msg concatenation turns a null message into the text "null" instead of passing null
     * to Toast.
     */
    private void showToast(Context context, String msg) {
        Toast.makeText(context, "" + msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * The list is hidden when leaving, so on return the loader shows until a fresh list arrives.
     */
    @Override
    public void onPause() {
        super.onPause();
        gameListLayout.setVisibility(View.GONE);

    }
    @Override
    public void onResume() {
        super.onResume();

        prefManager = SharedPrefManager.getInstance(this);
        // Without a stored login, this screen closes and the login entry screen opens. The rest of
        // the method still runs, so CheckConnection is called anyway.
        if (prefManager.isLoggedIn().isEmpty()) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
        gameListLayout.setVisibility(View.GONE);
        loaderAnimation.setVisibility(View.VISIBLE);
        loaderAnimation.playAnimation();
        // The loader animation starts from 10% of its progress.
        loaderAnimation.setProgress(.1f);
        CheckConnection();

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores Toasty's global settings to their defaults.
        Toasty.Config.reset();
        if (soundPool != null) {
            soundPool.release();
        }
        // Each non-null socket is closed with the normal-closure code 1000.
        if (gamesSocket != null) gamesSocket.close(1000, null);
        if (bannerSocket != null) bannerSocket.close(1000, null);
        if (policySocket != null) policySocket.close(1000, null);
        if (apkVersionSocket != null) apkVersionSocket.close(1000, null);
    }
    /**
     * Builds the Google sign-in client used by Logout and opens the games socket.
     */
    private void start()
    {

        super.onStart();
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)

                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        final SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(this);
        // The request is sent from onOpen, after the connection is up, so it does not need the
        // failed-send retry used by fetchAppVersion. It has the shape
        // {"action":"gamesList","data":{"condition":{"status":true},"authToken":token,"stage":STAGE}}.
        final SocketAPIListener socketListener = new SocketAPIListener() {
            @Override
            public void onOpen(@NotNull WebSocket webSocket, @NotNull Response response) {
                JsonObject msgOBJ = new JsonObject();

                msgOBJ.addProperty("action", "gamesList");
                JsonObject data = new JsonObject();
                JsonObject condition = new JsonObject();
                condition.addProperty("status", true);
                data.add("condition", condition);
                data.addProperty("authToken", sharedPrefManager.getAuthToken());
                data.addProperty("stage", Globals.STAGE);
                msgOBJ.add("data", data);
                webSocket.send(msgOBJ.toString());
            }

            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                output(text);
            }

        };
        Request request = socketListener.getSocketRequest(Globals.Server_url);
        // Uses httpClient rather than client.
        if (gamesSocket != null) gamesSocket.close(1000, null);
        gamesSocket = httpClient.newWebSocket(request, socketListener);
    }

    /**
     * Back closes an open drawer first; otherwise it asks whether to exit the app.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            showDialog(this);
        }
    }

    /**
     * Routes on gameType, then quizType. gameType 0 with quizType 1 goes to the Alpha rules.
     * gameType 1 or 2 with quizType 2 or 3 goes to Beta or Gamma respectively. Any other gameType
     * shows an error toast. A matched gameType with a non-matching quizType, such as 0 with 2,
     * does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        selectedGame = (GamesList) adapter.getItem(position);
        // The click sound plays only when the in-game music setting is on, and a failure to play
        // is only printed.
        if (settingsPrefManager.getIngameMusicState()) {
            try {
                soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                soundPool.autoResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (selectedGame.getGameType() == 0)
        {
            if (selectedGame.getQuizType() == 1) {

            if (selectedGame.isIsavailable()) {
                // Globals are set before the rules screen starts so that it and later screens can
                // read the chosen game.
                Globals.GameID =selectedGame.getId();
                Globals.Quiztype = selectedGame.getQuizType();
                Globals.Gametype = selectedGame.getGameType();

                Intent intent = new Intent(this, Alpha_RulesActivity.class);
                // CLEAR_TOP removes any activities above an existing Alpha_RulesActivity in the
                // task instead of stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("GameId", selectedGame.getId());
                intent.putExtra("StackId", selectedGame.getStackId());
                intent.putExtra("GameName", selectedGame.getGameName());


                startActivity(intent);
                Toasty.custom(this, "Welcome", getResources().
                                getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().
                                getColor(R.color.toast7),
                        getResources().getColor(android.R.color.white), 0, true, true).show();
                // This screen closes after launching, so back from the rules screen does not
                // return here.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            } else {

                // For an unavailable game, the toast shows that game's own server message.
                Toasty.custom(this, selectedGame.getMsg(), getResources().
                                getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().
                                getColor(R.color.toast7),
                        getResources().getColor(android.R.color.white), 0, true, true).show();

            }

        }
    }
        else if (selectedGame.getGameType() == 1)
        {        if (selectedGame.getQuizType() == 2 || selectedGame.getQuizType() == 3 ) {

            if (selectedGame.isIsavailable())
            {
                Globals.Quiztype = selectedGame.getQuizType();
                Globals.Gametype = selectedGame.getGameType();
                Globals.GameID = selectedGame.getId();
                Log.d("Jordan","else if called" + selectedGame.gettitleImage());
                Log.d("Jordan","game time is "+selectedGame.getGameType());
                Log.d("Jordan","Value of getQuizType "+selectedGame.getQuizType());

                // Beta and Gamma also receive the title image and the collected banner URLs, which
                // the Alpha launch omits.
                Intent intent = new Intent(this, Beta_RulesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("GameId", selectedGame.getId());
                intent.putExtra("StackId", selectedGame.getStackId());
                intent.putExtra("GameName", selectedGame.getGameName());
                intent.putExtra("titleImage",selectedGame.gettitleImage());
                intent.putExtra("bannerlist", bannerlist);

                startActivity(intent);
                Toasty.custom(this, "Welcome", getResources().
                                getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().
                                getColor(R.color.toast7),
                        getResources().getColor(android.R.color.white), 0, true, true).show();
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);


            } else {

                Toasty.custom(this, selectedGame.getMsg(), getResources().
                                getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().
                                getColor(R.color.toast7),
                        getResources().getColor(android.R.color.white), 0, true, true).show();

            }
        }

        }else if (selectedGame.getGameType() == 2)
        {        if (selectedGame.getQuizType() == 2 || selectedGame.getQuizType() == 3 ) {

            if (selectedGame.isIsavailable())
            {
                Globals.Quiztype = selectedGame.getQuizType();
                Globals.GameID = selectedGame.getId();
                Globals.Gametype = selectedGame.getGameType();
                Log.d("Jordan","2nd else if called" + selectedGame.gettitleImage());
                Log.d("Jordan","Value of getGameType "+selectedGame.getGameType());
                Log.d("Jordan","Value of getQuizType "+selectedGame.getQuizType());


                // Receives the same extras as the Beta launch above, differing only in the target
                // screen.
                Intent intent = new Intent(this, Gamma_RulesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("GameId", selectedGame.getId());
                intent.putExtra("StackId", selectedGame.getStackId());
                intent.putExtra("GameName", selectedGame.getGameName());
                intent.putExtra("bannerlist", bannerlist);
                intent.putExtra("titleImage",selectedGame.gettitleImage());


                startActivity(intent);
                Toasty.custom(this, "Welcome", getResources().
                                getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().
                                getColor(R.color.toast7),
                        getResources().getColor(android.R.color.white), 0, true, true).show();
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);


            } else {

                Toasty.custom(this, selectedGame.getMsg(), getResources().
                                getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().
                                getColor(R.color.toast7),
                        getResources().getColor(android.R.color.white), 0, true, true).show();

            }
        }
        } else {
            // Reached for any gameType other than 0, 1 or 2.
            showToast(this, "Something went wrong!");
        }

    }
    /**
     * Menu items from the NavigationView only close the drawer; the real navigation is handled by
     * the expandable list listeners in onCreate.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home button, shown as the menu icon, opens the drawer.
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a custom "exit the app" dialog that cannot be cancelled, so only No or Yes closes it.
     * The text views are stored in fields.
     */
    public void showDialog(Activity activity) {

        // custom dialog
        View promptsView = View.inflate(SelectGameActivity.this,
                R.layout.dialog_layout, null);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(promptsView);
        // The window background is made transparent so that only the dialog layout's own shape is
        // drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        titleText = promptsView.findViewById(R.id.tv1);
        subtitleText = promptsView.findViewById(R.id.tv2);
        noText = promptsView.findViewById(R.id.tv_No);
        yesText = promptsView.findViewById(R.id.tv_Yes);



        titleText.setText("Do you want to exit the app ?");
        subtitleText.setText("");
        subtitleText.setVisibility(View.GONE);
        noText.setText("No");
        yesText.setText("Yes");

        // Lookup through dialog works because the inflated view was set as the dialog's content
        // above.
        FrameLayout noLayout = dialog.findViewById(R.id.frmNo);
        noLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        FrameLayout yesLayout = dialog.findViewById(R.id.frmOk);
        yesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes closes the dialog, finishes every activity in the task and kills the
                // process.
                dialog.cancel();
                SelectGameActivity.this.finishAffinity();
                SelectGameActivity.this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        dialog.show();
    }
    /**
     * Sends a fetchPolicy request for the stored user's id with the auth token read in onCreate;
     * any reply is handled by output().
     */
    public void UsersData() {

        JsonObject msgOBJ = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject condition = new JsonObject();
        condition.addProperty("UserId", user.get_id());
        data.add("condition", condition);
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", authToken);
        msgOBJ.addProperty("action", "fetchPolicy");
        msgOBJ.add("data", data);

        // If the send fails, only the socket is reopened; unlike fetchbannerlist, the request is
        // not sent again.
        boolean isMessageSent = policySocket.send(msgOBJ.toString());
        if (!isMessageSent) {
            startPolicySocket();

        }
    }

}
