/*
 * Shows a list of notices that arrive over a WebSocket, inside a navigation drawer that leads to
 * other screens, web pages, app sharing and logout. onCreate finds the views, opens the socket
 * with start() and only then sends a noticeList request through UsersData(), because the request
 * needs the socket field to be set. Replies reach output() on OkHttp's background thread, which
 * parses the JSON, appends the notices to notice_itemList and then moves to the UI thread to
 * attach the adapter or show the placeholder animation. The socket is closed with code 1000
 * whenever start() replaces it and when the activity is destroyed.
 */
package com.ralrelin.digitokiql.iql;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.app.shared.helper.CommonHelper;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.adapter.NoticeBoardAdapter;
import com.ralrelin.digitokiql.iql.Main_Leaderboard.Leaderboard_activity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.iql.navigation_drawer.model.HeaderModel;
import com.ralrelin.digitokiql.iql.navigation_drawer.ui.NavigationListView;
import com.ralrelin.digitokiql.iql.profile.StudentProfile;
import com.ralrelin.digitokiql.model.Notice_model;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.settings.SettingActivity;
import com.ralrelin.digitokiql.socket.SocketAPIListener;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as the item listener for navigationView, while the expandable list built in
 * navigation_drawer() handles the drawer's own entries.
 */
public class NoticeboardActivity extends MusicBaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public Toolbar toolbar;
    public ActionBarDrawerToggle toggle;
    public RecyclerView recyclerNotices;
    public NavigationListView navigationlistView;
    public User user;
    public String authToken;
    public GoogleSignInClient googleSignInClient;
    public OkHttpClient client;
    public SharedPrefManager sharedPrefManager;
    /**
     * Holds the current socket; start() closes any earlier one before putting a new one here.
     */
    public WebSocket webSocket;
    /**
     * Notices are appended here for every matching server reply and never cleared in this class,
     * so a second "NoticeBoard list found" message adds its notices after the first ones.
     */
    public List<Notice_model> notice_itemList = new ArrayList<>();
    public LottieAnimationView animationView;

    /**
     * Must run after setContentView, because findViewById returns null until the layout is
     * inflated.
     */
    private void Ids() {
        toolbar = findViewById(R.id.toolbar);
        navigationlistView = findViewById(R.id.expandable_navigation);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation);
        animationView = findViewById(R.id.animation_view);
    }


    /**
     * Needs Ids() to have run first, since navigationlistView.init is the start of the header
     * chain.
     */
    private void navigation_drawer() {
        // Headers are added innermost first: Home, Profile, ... Share App, then Logout
        CommonHelper.addHeader("Share App", R.drawable.icon_share_vector,
                CommonHelper.addHeader("About", R.drawable.icon_about,
                CommonHelper.addHeader("Contest Format", R.drawable.icon_scorecard,
                CommonHelper.addHeader("Leaderboard", R.drawable.icon_leaderbaord,
                CommonHelper.addHeader("Noticeboard", R.drawable.icon_notice,
                CommonHelper.addHeader("Prizes", R.drawable.icon_prizes,
                CommonHelper.addHeader("Results", R.drawable.icon_leaderbaord,
                CommonHelper.addHeader("Settings", R.drawable.icon_settings,
                CommonHelper.addHeader("Profile", R.drawable.icon_prof,
                CommonHelper.addHeader("Home", R.drawable.icon_home, navigationlistView.init(NoticeboardActivity.this)))))))))))
                .addHeaderModel(new HeaderModel("Logout", R.drawable.icon_logout))
                .build()
                .addOnGroupClickListener((parent, v, groupPosition, id) -> {
                    // Marks the tapped group as selected in the list before any navigation starts.
                    navigationlistView.setSelected(groupPosition);

                    // The branches map ids 0 to 10 onto the header order built above, with 0 for
                    // Home and 10 for Logout.
                    if (id == 0L) {
                        //Home
                        startActivity(new Intent(NoticeboardActivity.this, SelectGameActivity.class));
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        drawerLayout.closeDrawer(Gravity.START);
                    } else if (id == 1L) {
                        //Profile
                        drawerLayout.closeDrawer(Gravity.START);
                        startActivity(new Intent(NoticeboardActivity.this, StudentProfile.class));
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        drawerLayout.closeDrawer(Gravity.START);
                    } else if (id == 2L) {
                        //Settings
                        startActivity(new Intent(NoticeboardActivity.this, SettingActivity.class));
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        drawerLayout.closeDrawer(Gravity.START);
                    } else if (id == 3L) {
                        //Results
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.quizsite.example/quiz-league2020/Results.html "));
                        startActivity(intent);
                        drawerLayout.closeDrawer(Gravity.START);
                    } else if (id == 4L) {
                        //Prizes
                        Intent ab = new Intent("android.intent.action.VIEW", Uri.parse("https://www.quizsite.example/quiz-league2020/Elgibility.html#Prizes "));
                        startActivity(ab);
                        drawerLayout.closeDrawer(Gravity.START);
                    } else if (id == 5L) {
                        //Noticeboard
                        startActivity(new Intent(NoticeboardActivity.this, NoticeboardActivity.class));
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        drawerLayout.closeDrawer(Gravity.START);
                    } else if (id == 6L) {
                        //Leaderboard
                        startActivity(new Intent(NoticeboardActivity.this, Leaderboard_activity.class));
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        drawerLayout.closeDrawer(Gravity.START);
                    } else if (id == 7L) {
                        //Contest Format
                        Intent cf = new Intent("android.intent.action.VIEW", Uri.parse("https://www.quizsite.example/quiz-league2020/Elgibility.html#sgp"));
                        startActivity(cf);
                        drawerLayout.closeDrawer(Gravity.START);
                    } else if (id == 8L) {
                        //About
                        Intent ab = new Intent("android.intent.action.VIEW", Uri.parse("https://www.quizsite.example/quiz-league2020/"));
                        startActivity(ab);
                        drawerLayout.closeDrawer(Gravity.START);
                    } else if (id == 9L) {
                        //Share App
                        shareAppFrom(NoticeboardActivity.this);
                        drawerLayout.closeDrawer(Gravity.START);
                    } else if (id == 10L) {
                        //Logout
                        googleSignInClient.signOut().addOnCompleteListener(NoticeboardActivity.this, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                            }
                        });
                        sharedPrefManager.logout();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                        drawerLayout.closeDrawer(Gravity.START);
                    }
                    // Returning false leaves the click unconsumed, so the ExpandableListView still
                    // does its default expand or collapse handling for the group.
                    return false;
                })
                .addOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
                    // Child rows only update the selection and close the drawer; no screen is
                    // opened for them.
                    navigationlistView.setSelected(groupPosition, childPosition);
                    drawerLayout.closeDrawer(Gravity.START);
                    return false;
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noticeboard);
        Ids();
        // The client is built with the default sign-in options plus email; in this class it is
        // used only to sign out in the Logout branch.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        recyclerNotices = findViewById(R.id.recycler_noticeboard);
        client = new OkHttpClient.Builder().build();
        sharedPrefManager = SharedPrefManager.getInstance(this);
        user = sharedPrefManager.getUser();
        authToken = sharedPrefManager.getAuthToken();
        // start() must come before UsersData(), which calls webSocket.send and would fail on a
        // null socket. OkHttp queues messages sent before the connection opens, so the request
        // need not wait for the handshake.
        start();
        UsersData();

        navigationView.setNavigationItemSelectedListener(this);
        // The drawer entries are built after the listener for navigationView is set, and both rely
        // on views found in Ids().
        navigation_drawer();
        // Links the toolbar's drawer icon to drawerLayout, and syncState makes the icon match
        // whether the drawer is open or closed.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();
        // The toolbar's home button opens the drawer instead of going up.
        if (id == android.R.id.home) {
            drawerLayout.openDrawer(Gravity.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();
        // Every item from navigationView only closes the drawer; returning true shows the item as
        // selected.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }


    /**
     * Static bridge that lets the drawer's click lambda call the private share_App on the given
     * activity.
     */
    public static void shareAppFrom(NoticeboardActivity context) {
        context.share_App();
    }

    private void share_App() {
        try {
            // The text is the Share string resource followed by a Play Store link that ends with
            // this app's package name.
            String message = getResources().getString(R.string.Share) + " Installing the App here:\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
            Intent sendMessage = new Intent(Intent.ACTION_SEND);
            sendMessage.setType("text/plain");
            sendMessage.putExtra(Intent.EXTRA_TEXT, message);

            // The chooser lets the user pick a target app; a failure, for example when no app can
            // take the intent, is caught below and only logged.
            startActivity(Intent.createChooser(sendMessage, "Share Via"));
        } catch (Exception e) {
            Log.d("Error", String.valueOf(e));
        }
    }


    private void start() {
        SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                // OkHttp calls onMessage on its own reader thread, not the UI thread, so output()
                // must not touch views directly.
                handleSocketMessage(NoticeboardActivity.this, text);
            }
        };
        // The request is built for Globals.Server_url by the listener itself.
        Request request = socketAPIListener.getSocketRequest(Globals.Server_url);
        // Closes any earlier socket with the normal-closure code 1000 so a reconnect does not
        // leave two sockets open.
        if (webSocket != null) webSocket.close(1000, null);
        webSocket = client.newWebSocket(request, socketAPIListener);
    }


    /**
     * Static bridge from the anonymous listener to the activity's private output method.
     */
    public static void handleSocketMessage(NoticeboardActivity activity, String text) {
        activity.output(text);
    }

    private void output(String text) {
        // Text that is not a JSON object makes this call throw, and nothing in this method catches
        // it.
        JsonObject jsonObject = JsonParser.parseString(text).getAsJsonObject();
        if (jsonObject.has("msg")) {
            if (!jsonObject.get("msg").isJsonNull()) {
                // Replies with any other msg value, or with no msg, change nothing on screen.
                if (CommonHelper.valueEquals(jsonObject, "msg", "NoticeBoard list found")) {
                    // A matching reply must carry a "data" array, because the loop below walks it
                    // without checking.
                    JsonArray dataJsonArray = jsonObject.getAsJsonArray("data");

                    // Every element must be an object with a string "noticeImageText"; a missing or
                    // null "noticeImageUrl" gives an empty URL, for which the adapter loads no image.
                    for (JsonElement jsonElement : dataJsonArray) {
                        JsonElement url = jsonElement.getAsJsonObject().get("noticeImageUrl");
                        Notice_model nm = new Notice_model(url == null || url.isJsonNull() ? "" : url.getAsString(), jsonElement.getAsJsonObject().get("noticeImageText").getAsString());
                        notice_itemList.add(nm);
                    }
                    // Views may only change on the UI thread, so the adapter and visibility
                    // updates are posted there.
                    runOnUiThread(() -> {
                        // A new layout manager and adapter are made on each matching reply, and
                        // the adapter is given the whole accumulated list.
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                        recyclerNotices.setLayoutManager(linearLayoutManager);
                        // The else branch only shows the placeholder animation, when nothing was
                        // ever added to the list.
                        if (notice_itemList.size() > 0) {
                            recyclerNotices.setAdapter(new NoticeBoardAdapter(notice_itemList, this));
                            // The animation is stopped before it is hidden so it does not keep
                            // running while the list is shown.
                            animationView.pauseAnimation();
                            animationView.setVisibility(View.GONE);
                            recyclerNotices.setVisibility(View.VISIBLE);
                        } else {
                            animationView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds and sends the notice request; with JsonObject keeping insertion order, the text is
     * {"action":"noticeList","data":{"stage":…,"authToken":…}}.
     */
    public void UsersData() {
        JsonObject request = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject deviceDetails = new JsonObject();
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", authToken);
        request.addProperty("action", "noticeList");
        request.add("data", data);
        // JsonPrimitive.toString keeps the quotes, so this logs UsersData: "noticeList".
        Log.d("notice", "UsersData: " + request.get("action").toString());
        // send returns false when the socket is closing, closed or failed, or its queue is full;
        // in that case a fresh socket replaces the current one.
        if (!webSocket.send(request.toString())) {
            start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the socket with code 1000 so no further messages reach this destroyed activity.
        if (webSocket != null) webSocket.close(1000, null);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen; SelectGameActivity is then started in both
        // branches before finish() and the fade transition.
        super.onBackPressed();
        if (Globals.screenName.equals("SelectGameActivity")) {
            startActivity(new Intent(NoticeboardActivity.this, SelectGameActivity.class));
        } else {
            startActivity(new Intent(NoticeboardActivity.this, SelectGameActivity.class));
        }
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
