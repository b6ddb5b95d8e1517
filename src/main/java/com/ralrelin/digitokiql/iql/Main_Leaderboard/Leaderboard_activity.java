/*
 * Shows the quiz leaderboard over a WebSocket. onCreate opens the socket through start() and sends
 * a fetchLeaderboard request. Each reply is parsed in output() into three groups (iql, open,
 * combined), and each group holds daily, weekly and ongoing arrays. setHeaderTab picks a group
 * into currentTabJson, setSubTab picks an array from it into currentTabArray, and convertUserList
 * turns that array into LeadUser objects that fill the podium, the current user's band and the
 * list below. Because of these shared fields, setHeaderTab must run before setSubTab, and both
 * before convertUserList. The activity also hosts a navigation drawer and looping background
 * music, and releases the player and socket in onDestroy.
 */
package com.ralrelin.digitokiql.iql.Main_Leaderboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.NoticeboardActivity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.iql.iql_model.LeadUser;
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

public class Leaderboard_activity extends AppCompatActivity {
    /**
     * Log tag, used by the sign-out completion callback.
     */
    public static final String TAG = Leaderboard_activity.class.getSimpleName();
    public Toolbar toolbar;
    public ActionBarDrawerToggle toggle;

    /**
     * Supplies the auth token for the request, the current user for matching, and the logout
     * action.
     */
    public SharedPrefManager prefManager;
    /**
     * Consulted only for the in-game music setting, in onCreate and onResume.
     */
    public SharedPrefManager musicPrefManager;
    // Navi stuff
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public NavigationListView navigationlistView;
    public ViewPager viewPager;
    /**
     * Set to this in onCreate and used by the drawer's child-click toasts.
     */
    public Context context;
    /**
     * Created in onCreate and set to null in onDestroy. MediaPlayer.create can also return null,
     * so every use checks for null first.
     */
    public MediaPlayer mediaPlayer;

    public Button iqlButton;
    public Button openButton;
    public Button combinedButton;
    public Button dailyButton;
    public Button weeklyButton;
    public Button ongoingButton;

    public RecyclerView usersRecyclerView;
    public LinearLayout firstLeaderLayout;
    public LinearLayout secondLeaderLayout;
    public LinearLayout thirdLeaderLayout;
    public TextView yourRankText;
    public TextView usernameText;
    public TextView yourPointsText;
    public TextView firstName;
    public TextView secondName;
    public TextView thirdName;
    public TextView firstPoints;
    public TextView secondPoints;
    public TextView thirdPoints;
    public LinearLayout top3LeadersLayout;
    public RelativeLayout yourBand;
    public LottieAnimationView animationView;
    public LinearLayout headerTabLayout;
    public RelativeLayout subLayout;
    public TextView versionText;
    public ImageView firstProfilePic;
    public ImageView secondProfilePic;
    public ImageView thirdProfilePic;
    public ImageView yourProfilePic;

    /**
     * headerTab is 1 for iql, 2 for open and anything else for combined. subTab is 1 for daily, 2
     * for weekly and anything else for ongoing. Both start at 1, so the first reply shows iql
     * daily. The values persist, so a later reply redraws whatever the user last chose.
     */
    public int headerTab = 1, subTab = 1;

    /**
     * The three group objects, replaced every time a socket message is parsed in output().
     */
    public JsonObject openJson;
    public JsonObject combinedJson;
    public JsonObject iqlJson;
    /**
     * setHeaderTab sets currentTabJson to one of the three groups. setSubTab takes currentTabArray
     * from it, and convertUserList reads that array.
     */
    public JsonObject currentTabJson;
    public JsonArray currentTabArray;
    /**
     * Rebuilt on each convertUserList call. Indexes 0 to 2 feed the podium and the rest feed the
     * RecyclerView.
     */
    public ArrayList<LeadUser> leadUsers;
    /**
     * The entry whose id matches the current user. The rank and points click listeners read it at
     * tap time, so a tap shows the value from the latest conversion that found the user.
     */
    public LeadUser yourLeadUser;
    // WebSockets
    public OkHttpClient client;
    public GoogleSignInClient googleSignInClient;
    /**
     * Replaced by start(), which first closes any previous socket. onDestroy also closes it.
     */
    public WebSocket ws;
    /**
     * Read from prefManager; its id is matched against each leaderboard entry's user id.
     */
    public User currentUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ids() must come after setContentView, because findViewById only finds views in the
        // inflated layout.
        setContentView(R.layout.activity_leaderboard);
        Ids();
        context = this;
        // This sign-in client is used only for signOut in the drawer's Logout branch.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        // The loading animation runs until the first socket message hides it in output().
        animationView.playAnimation();
        animationView.setProgress(0.1f);
        musicPrefManager = SharedPrefManager.getInstance(this);
        usersRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The client must exist before start(), which creates the socket from it.
        client = new OkHttpClient.Builder().build();
        // start() runs before FetchLeaderboard, so ws is non-null when the request is sent.
        start();
        mediaPlayer = MediaPlayer.create(this, R.raw.leaderboard_new);
        // Music plays, looping, only when the stored preference is on and the player was created.
        if (musicPrefManager.getIngameMusicState() == true) {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                mediaPlayer.setLooping(true);
            }
        }

        versionText = findViewById(R.id.version_tv);
        versionText.setText("v5.0");

        // Must be assigned before FetchLeaderboard, which reads the auth token from it.
        prefManager = SharedPrefManager.getInstance(this);

        currentUser = prefManager.getUser();

        getIntent().getStringExtra("authToken");

        // Sends the request only; the reply arrives later on the socket thread and is handled by
        // output().
        FetchLeaderboard();

        // Each header button sets the group, then reapplies the current subTab so the array comes
        // from the new group, then redraws. Example: on weekly, tapping open sets currentTabJson
        // to openJson, and setSubTab(2) then takes openJson's "weekly" array.
        iqlButton.setOnClickListener(v -> {
            setHeaderTab(1);
            setSubTab(subTab);
            convertUserList();
        });
        openButton.setOnClickListener(v -> {
            setHeaderTab(2);
            setSubTab(subTab);
            convertUserList();
        });
        combinedButton.setOnClickListener(v -> {
            setHeaderTab(3);
            setSubTab(subTab);
            convertUserList();
        });
        // The sub buttons keep the current group and switch only the array before redrawing.
        dailyButton.setOnClickListener(v -> {
            setSubTab(1);
            convertUserList();
        });
        weeklyButton.setOnClickListener(v -> {
            setSubTab(2);
            convertUserList();
        });
        ongoingButton.setOnClickListener(v -> {
            setSubTab(3);
            convertUserList();
        });

        //Navi stuff
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the home-button settings are applied only when a
        // bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white);
        }
        // The toggle ties the drawer to the toolbar's home button; syncState makes the indicator
        // match the drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // Builds the drawer menu from eleven header models in a fixed order. The click handlers
        // below choose their action from the row id they receive.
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
                    public boolean onGroupClick(ExpandableListView parent, View v,
                                                int groupPosition, long id) {
                        // Marks the tapped row as selected before acting on it.
                        navigationlistView.setSelected(groupPosition);
                        if (id == 0) {
                            startActivity(new Intent(Leaderboard_activity.this, SelectGameActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 1) {
                            drawerLayout.closeDrawer(Gravity.START);
                            Intent intent = new Intent(Leaderboard_activity.this, StudentProfile.class);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 2) {
                            Intent intent = new Intent(Leaderboard_activity.this, SettingActivity.class);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 3) {
                            // External pages open through ACTION_VIEW in whatever app handles web
                            // links.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.edu-publisher.example/quiz-contest/Results.html "));
                            startActivity(intent);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 4) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.edu-publisher.example/quiz-contest/Elgibility.html#Prizes "));
                            startActivity(intent);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 5) {
                            startActivity(new Intent(Leaderboard_activity.this, NoticeboardActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 6) {
                            // Starts a fresh instance of this same activity on top of the current
                            // one.
                            startActivity(new Intent(Leaderboard_activity.this, Leaderboard_activity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 7) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.edu-publisher.example/quiz-contest/Elgibility.html#sgp"));
                            startActivity(intent);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 8) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.edu-publisher.example/quiz-contest/"));
                            startActivity(intent);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 9) {
                            share_App();
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 10) {
                            // signOut is asynchronous and its callback only logs. The local logout
                            // and finish() run right away, without waiting for it.
                            googleSignInClient.signOut()
                                    .addOnCompleteListener(Leaderboard_activity.this, new OnCompleteListener<Void>() {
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
                        // Returning false leaves the click unconsumed, so ExpandableListView's
                        // default group handling still runs.
                        return false;
                    }
                })
                .addOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // Child rows only show a toast for ids 0 and 1, then close the drawer.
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
     * Binds every view field this activity uses. It runs once, right after setContentView; any new
     * view that other methods touch needs its lookup added here.
     */
    private void Ids() {
        usersRecyclerView = findViewById(R.id.users_rv);
        iqlButton = findViewById(R.id.iqlbtn);
        openButton = findViewById(R.id.openbtn);
        combinedButton = findViewById(R.id.combinebtn);
        dailyButton = findViewById(R.id.Dailybtn);
        weeklyButton = findViewById(R.id.weeklybtn);
        ongoingButton = findViewById(R.id.OnGoingbtn);
        firstLeaderLayout = findViewById(R.id.first_leader);
        secondLeaderLayout = findViewById(R.id.second_leader);
        thirdLeaderLayout = findViewById(R.id.third_leader);
        yourRankText = findViewById(R.id.your_rank);
        usernameText = findViewById(R.id.username);
        yourPointsText = findViewById(R.id.your_points);
        firstName = findViewById(R.id.name);
        secondName = findViewById(R.id.name2);
        thirdName = findViewById(R.id.name3);
        firstPoints = findViewById(R.id.points);
        secondPoints = findViewById(R.id.points2);
        thirdPoints = findViewById(R.id.points3);
        top3LeadersLayout = findViewById(R.id.top3leaders);
        yourBand = findViewById(R.id.yourband);
        animationView = findViewById(R.id.animation_view);
        headerTabLayout = findViewById(R.id.headertab_layout);
        subLayout = findViewById(R.id.sublayout);
        firstProfilePic = findViewById(R.id.profile_pic1);
        secondProfilePic = findViewById(R.id.profile_pic2);
        thirdProfilePic = findViewById(R.id.profile_pic3);
        yourProfilePic = findViewById(R.id.your_profilePic);
        //Navi stuff
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation);
        toolbar = findViewById(R.id.toolbar);
        navigationlistView = findViewById(R.id.expandable_navigation);
    }

    /**
     * Sends {"action":"fetchLeaderboard","data":{stage, QuizNo, authToken, optional GameId}} as
     * text over the socket, using the values from Globals and the stored token.
     */
    private void FetchLeaderboard() {
        JsonObject request = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("QuizNo", Globals.QuizNo);
        data.addProperty("authToken", prefManager.getAuthToken());
        // GameId is included only when it is positive; with zero or a negative value the key is
        // left out.
        if (Globals.GameID > 0)
            data.addProperty("GameId", Globals.GameID);
        request.addProperty("action", "fetchLeaderboard");
        request.add("data", data);
        // OkHttp's send enqueues the message and returns false when the socket is closing or
        // closed. In that case start() opens a new socket.
        boolean success = ws.send(request.toString());
        if (!success) {
            start();
        }
    }

    /**
     * Turns currentTabArray into leadUsers and redraws the screen. Example: with 5 entries and the
     * current user at index 3, the band shows that entry's rank and points, entries 0 to 2 fill
     * the podium, and entries 3 and 4 become two RecyclerView rows.
     */
    private void convertUserList() {
        leadUsers = new ArrayList<LeadUser>();

        // Each element must be an object with a "User" object and the keys rank and points; the
        // user object needs username, id, name and profilePicture. The keys must be present,
        // because only explicit JSON nulls fall back to 0 or an empty string.
        for (JsonElement userElement : currentTabArray) {
            JsonObject json = userElement.getAsJsonObject();
            JsonObject userJson = json.get("User").getAsJsonObject();
            int rank = 0;
            if (!json.get("rank").isJsonNull())
                rank = json.get("rank").getAsInt();
            int points = 0;
            if (!json.get("points").isJsonNull())
                points = json.get("points").getAsInt();
            String userName = "";
            if (!userJson.get("username").isJsonNull())
                userName = userJson.get("username").getAsString();
            int userId = 0;
            if (!userJson.get("id").isJsonNull())
                userId = userJson.get("id").getAsInt();
            String name = "";
            if (!userJson.get("name").isJsonNull())
                name = userJson.get("name").getAsString();
            String profilePic = "";
            if (!userJson.get("profilePicture").isJsonNull())
                profilePic = userJson.get("profilePicture").getAsString();

            // Constructor order is rank, points, user id, name, username, profile picture.
            LeadUser leadUser = new LeadUser(rank, points, userId, name, userName, profilePic);
            leadUsers.add(leadUser);
        }
        // Linear search by user id: the first match wins, and index stays -1 when the current user
        // is not in this array.
        int index = -1;
        for (int i = 0; i < leadUsers.size(); i++) {
            if (currentUser.get_id() == leadUsers.get(i).getUserId()) {
                index = i;
                break;
            }
        }

        // Both listeners read yourLeadUser when tapped, not when created.
        View.OnClickListener rankClick=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toasty.custom(Leaderboard_activity.this, "Your rank : " + yourLeadUser.getRank(), getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                        getResources().getColor(R.color.toast7),
                        getResources().getColor(R.color.white), 0, false, true).show();
            }
        };

        View.OnClickListener pointsClick=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toasty.custom(Leaderboard_activity.this, "Your points : " + yourLeadUser.getPoints(), getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                        getResources().getColor(R.color.toast7),
                        getResources().getColor(R.color.white), 0, false, true).show();
            }
        };

        // The personal band is shown only when the current user appears in the chosen array.
        if (index != -1) {
            yourLeadUser = leadUsers.get(index);

            yourBand.setVisibility(View.VISIBLE);
            yourRankText.setText(String.valueOf(yourLeadUser.getRank()));
            yourRankText.setOnClickListener(rankClick);

            if (yourLeadUser.getUserName() != null)
                usernameText.setText(yourLeadUser.getUserName());
            // Picasso first loads from its cache only (OFFLINE policy), showing the placeholder.
            // On success it loads again without that policy, so a network copy can replace the
            // cached one. On error it loads normally with the placeholder. Any exception thrown
            // here is swallowed and leaves the image as it was.
            if (yourLeadUser.getProfilePic() != null && !yourLeadUser.getProfilePic().isEmpty()) {
                try {
                    Picasso.get().load(yourLeadUser.getProfilePic()).placeholder(R.drawable.avtar)
                            .networkPolicy(NetworkPolicy.OFFLINE).into(yourProfilePic, new Callback() {
                        @Override
                        public void onSuccess() {
                            Picasso.get().load(yourLeadUser.getProfilePic())
                                    .into(yourProfilePic);
                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(yourLeadUser.getProfilePic()).placeholder(R.drawable.avtar)
                                    .into(yourProfilePic);
                        }
                    });
                } catch (Exception e) {

                }

            }
            yourPointsText.setText(String.valueOf(yourLeadUser.getPoints()));
            yourPointsText.setOnClickListener(pointsClick);

        } else {
            yourBand.setVisibility(View.GONE);
        }
        // With no entries everything below is hidden. With one or two entries, the missing podium
        // places become INVISIBLE, which keeps their space.
        if (leadUsers.size() > 0) {
            firstLeaderLayout.setVisibility(View.VISIBLE);
            // Name and points are set only when the username is non-empty; otherwise the views
            // keep the text from the previous tab.
            if (!leadUsers.get(0).getUserName().isEmpty()) {
                firstName.setText(leadUsers.get(0).getUserName());
                firstPoints.setText(String.valueOf(leadUsers.get(0).getPoints()));
            }

            if (!leadUsers.get(0).getProfilePic().trim().isEmpty() && leadUsers.get(0).getProfilePic() != null) {

                try {
                    Picasso.get().load(leadUsers.get(0).getProfilePic()).placeholder(R.drawable.avtar)
                            .networkPolicy(NetworkPolicy.OFFLINE).into(firstProfilePic, new Callback() {
                        @Override
                        public void onSuccess() {
                            Picasso.get().load(leadUsers.get(0).getProfilePic())
                                    .into(firstProfilePic);
                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(leadUsers.get(0).getProfilePic()).placeholder(R.drawable.avtar)
                                    .into(firstProfilePic);
                        }
                    });
                } catch (Exception e) {

                }
            } else {
                // Entries without a picture get the default avatar drawable.
                Picasso.get().load(R.drawable.avtar).into(firstProfilePic);
            }

            if (leadUsers.size() > 1) {
                secondLeaderLayout.setVisibility(View.VISIBLE);
                if (!leadUsers.get(1).getUserName().isEmpty()) {
                    secondName.setText(leadUsers.get(1).getUserName());
                    secondPoints.setText(String.valueOf(leadUsers.get(1).getPoints()));
                }

                if (!leadUsers.get(1).getProfilePic().trim().isEmpty() && leadUsers.get(1).getProfilePic() != null) {
                    try {
                        Picasso.get().load(leadUsers.get(1).getProfilePic()).placeholder(R.drawable.avtar)
                                .networkPolicy(NetworkPolicy.OFFLINE).into(secondProfilePic, new Callback() {
                            @Override
                            public void onSuccess() {
                                Picasso.get().load(leadUsers.get(1).getProfilePic())
                                        .into(secondProfilePic);
                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(leadUsers.get(1).getProfilePic()).placeholder(R.drawable.avtar)
                                        .into(secondProfilePic);
                            }
                        });
                    } catch (Exception e) {

                    }
                } else {
                    Picasso.get().load(R.drawable.avtar).into(secondProfilePic);
                }

            } else {
                secondLeaderLayout.setVisibility(View.INVISIBLE);
            }
            if (leadUsers.size() > 2) {
                thirdLeaderLayout.setVisibility(View.VISIBLE);
                if (!leadUsers.get(2).getUserName().isEmpty()) {
                    thirdName.setText(leadUsers.get(2).getUserName());
                    thirdPoints.setText(String.valueOf(leadUsers.get(2).getPoints()));
                }

                if (!leadUsers.get(2).getProfilePic().trim().isEmpty() && leadUsers.get(2).getProfilePic() != null) {
                    try {
                        Picasso.get().load(leadUsers.get(2).getProfilePic()).placeholder(R.drawable.avtar)
                                .networkPolicy(NetworkPolicy.OFFLINE).into(thirdProfilePic, new Callback() {
                            @Override
                            public void onSuccess() {
                                Picasso.get().load(leadUsers.get(2).getProfilePic())
                                        .into(thirdProfilePic);
                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(leadUsers.get(2).getProfilePic()).placeholder(R.drawable.avtar)
                                        .into(thirdProfilePic);
                            }
                        });
                    } catch (Exception e) {

                    }
                } else {
                    Picasso.get().load(R.drawable.avtar).into(thirdProfilePic);
                }

            } else {
                thirdLeaderLayout.setVisibility(View.INVISIBLE);
            }
            usersRecyclerView.setVisibility(View.VISIBLE);
            top3LeadersLayout.setVisibility(View.VISIBLE);

            // The list holds entries from index 3 on. Example: 10 entries give 7 rows; with 3 or
            // fewer entries the list is hidden. subList is a view of leadUsers, which the next
            // conversion replaces rather than mutates.
            if (leadUsers.size() > 3) {
                usersRecyclerView.setAdapter(new LeaderboardAdapter(leadUsers.subList(3, leadUsers.size()), this));
            } else
                usersRecyclerView.setVisibility(View.GONE);

        } else {
            // An empty array hides the podium, the list and the personal band.
            usersRecyclerView.setVisibility(View.GONE);
            top3LeadersLayout.setVisibility(View.GONE);
            yourBand.setVisibility(View.GONE);
        }

    }

    // WebSocket Functions

    private void start() {
        // The listener forwards every text frame to output(); getSocketRequest builds the request
        // for Globals.Server_url.
        SocketAPIListener listener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                output(text);
            }
        };
        Request request = listener.getSocketRequest(Globals.Server_url);
        // Closes any existing socket with code 1000 (normal closure) before replacing it, so only
        // one socket is kept.
        if (ws != null) ws.close(1000, null);
        ws = client.newWebSocket(request, listener);
    }

    /**
     * Runs on OkHttp's socket thread. It expects a JSON object with "open", "combined" and "iql"
     * objects. The view changes are posted to the main thread, because views may only be touched
     * there.
     */
    private void output(final String txt) {
        JsonElement json = JsonParser.parseString(txt);
        JsonObject jsonObject = json.getAsJsonObject();
        if (!json.isJsonNull()) {
            openJson = jsonObject.get("open").getAsJsonObject();
            combinedJson = jsonObject.get("combined").getAsJsonObject();
            iqlJson = jsonObject.get("iql").getAsJsonObject();
            // The first message hides the loader and reveals the tab bars. Every message redraws
            // using the saved headerTab and subTab.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    headerTabLayout.setVisibility(View.VISIBLE);
                    subLayout.setVisibility(View.VISIBLE);
                    animationView.pauseAnimation();
                    animationView.setVisibility(View.GONE);
                    setHeaderTab(headerTab);
                    setSubTab(subTab);
                    convertUserList();
                }
            });
        }
    }

    /**
     * Highlights the chosen header button with the selected colour and background, resets the
     * other two, and points currentTabJson at the matching group. Any value other than 1 or 2
     * selects combined.
     */
    private void setHeaderTab(int i) {
        headerTab = i;
        switch (i) {
            case 1:
                iqlButton.setTextColor(Color.parseColor("#374BBC"));
                openButton.setTextColor(Color.parseColor("#CDFFFFFF"));
                combinedButton.setTextColor(Color.parseColor("#CDFFFFFF"));
                iqlButton.setBackgroundResource(R.drawable.school_selected);
                openButton.setBackgroundResource(R.drawable.open_unselected);
                combinedButton.setBackgroundResource(R.drawable.combined_unselected);
                currentTabJson = iqlJson;
                break;
            case 2:
                iqlButton.setTextColor(Color.parseColor("#CDFFFFFF"));
                openButton.setTextColor(Color.parseColor("#374BBC"));
                combinedButton.setTextColor(Color.parseColor("#CDFFFFFF"));
                iqlButton.setBackgroundResource(R.drawable.school_unselected);
                openButton.setBackgroundResource(R.drawable.open_selected);
                combinedButton.setBackgroundResource(R.drawable.combined_unselected);
                currentTabJson = openJson;
                break;
            default:
                iqlButton.setTextColor(Color.parseColor("#CDFFFFFF"));
                openButton.setTextColor(Color.parseColor("#CDFFFFFF"));
                combinedButton.setTextColor(Color.parseColor("#374BBC"));
                iqlButton.setBackgroundResource(R.drawable.school_unselected);
                openButton.setBackgroundResource(R.drawable.open_unselected);
                combinedButton.setBackgroundResource(R.drawable.combined_selected);
                currentTabJson = combinedJson;
                break;
        }
    }

    /**
     * Highlights the chosen sub button and takes the matching array from currentTabJson, so
     * setHeaderTab must have set that first. Gson returns null here if the key is missing. Any
     * value other than 1 or 2 selects ongoing.
     */
    private void setSubTab(int i) {
        subTab = i;
        switch (i) {
            case 1:
                dailyButton.setTextColor(Color.parseColor("#374BBC"));
                weeklyButton.setTextColor(Color.parseColor("#CDFFFFFF"));
                ongoingButton.setTextColor(Color.parseColor("#CDFFFFFF"));
                dailyButton.setBackgroundResource(R.drawable.tabs_selected);
                weeklyButton.setBackgroundResource(R.drawable.tabs_unselected);
                ongoingButton.setBackgroundResource(R.drawable.round_tabs_unselected);
                currentTabArray = currentTabJson.getAsJsonArray("daily");
                break;
            case 2:
                dailyButton.setTextColor(Color.parseColor("#CDFFFFFF"));
                weeklyButton.setTextColor(Color.parseColor("#374BBC"));
                ongoingButton.setTextColor(Color.parseColor("#CDFFFFFF"));
                dailyButton.setBackgroundResource(R.drawable.tabs_unselected);
                weeklyButton.setBackgroundResource(R.drawable.tabs_selected);
                ongoingButton.setBackgroundResource(R.drawable.round_tabs_unselected);
                currentTabArray = currentTabJson.getAsJsonArray("weekly");
                break;
            default:
                dailyButton.setTextColor(Color.parseColor("#CDFFFFFF"));
                weeklyButton.setTextColor(Color.parseColor("#CDFFFFFF"));
                ongoingButton.setTextColor(Color.parseColor("#374BBC"));
                dailyButton.setBackgroundResource(R.drawable.tabs_unselected);
                weeklyButton.setBackgroundResource(R.drawable.tabs_unselected);
                ongoingButton.setBackgroundResource(R.drawable.round_tabs_selected);
                currentTabArray = currentTabJson.getAsJsonArray("ongoing");
                break;
        }
    }

    /**
     * Builds the share text from the Share string resource plus a store link with this package
     * name, and opens the system chooser. Any exception is only logged.
     */
    private void share_App() {
        try {
            String shareBody = getResources().getString(R.string.Share) + " Installing the App here:\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(share, "Share Via"));
        } catch (Exception e) {
            Log.d("Error", String.valueOf(e));
        }
    }
    /**
     * Concatenating with "" turns a null message into the text "null" instead of passing null to
     * the toast.
     */
    private void showToast(Context context, String data) {
        Toast.makeText(context, "" + data, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pauses the music when the activity leaves the foreground, if the player is playing or set to
     * loop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null && (mediaPlayer.isPlaying() || mediaPlayer.isLooping()))
            mediaPlayer.pause();
    }

    /**
     * Resumes the music only when the preference is on. This also runs right after onCreate, when
     * the player may already be playing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (musicPrefManager.getIngameMusicState() == true) {
            if (mediaPlayer != null && (!mediaPlayer.isPlaying() || !mediaPlayer.isLooping()))
                mediaPlayer.start();
        }
    }

    /**
     * Stops and releases the player, then nulls it so the null checks in onPause and onResume skip
     * it. The socket is closed with the normal-closure code.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (ws != null) ws.close(1000, null);
    }

    /**
     * Back always goes to game selection. FLAG_ACTIVITY_CLEAR_TOP reuses an existing
     * SelectGameActivity in the task and removes the activities above it, and finish() removes
     * this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Leaderboard_activity.this, SelectGameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
