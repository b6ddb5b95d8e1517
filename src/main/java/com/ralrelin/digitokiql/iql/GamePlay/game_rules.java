/*
 * Shows the contest rules in a list, with a side navigation drawer for moving to other screens.
 * onCreate loads stored rules through SharedPrefManager, removes duplicates, and falls back to
 * builtInRules() when none are stored; RulesAdapter then feeds the list. The drawer has eleven
 * headers. The group-click listener starts activities, opens web pages, shares the app or signs
 * out. The child-click listener shows scorecard toasts. Back presses, the GIF tap and the toolbar
 * button all work through the same drawer: each first closes it or opens it before anything else
 * happens.
 */
package com.ralrelin.digitokiql.iql.GamePlay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.Main_Leaderboard.Leaderboard_activity;
import com.ralrelin.digitokiql.iql.MusicBaseActivity;
import com.ralrelin.digitokiql.iql.NoticeboardActivity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.iql.navigation_drawer.model.HeaderModel;
import com.ralrelin.digitokiql.iql.navigation_drawer.ui.NavigationListView;
import com.ralrelin.digitokiql.iql.profile.StudentProfile;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.settings.SettingActivity;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Activity whose views are looked up once in Ids() and then shared as fields by onCreate and every
 * drawer listener, so those fields are null until onCreate has called Ids().
 */
public class game_rules extends MusicBaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    public ActionBarDrawerToggle toggle;
    public ListView rulesListView;
    /**
     * Rules shown when storage has any; after onCreate it holds each stored rule once, in the
     * iteration order of uniqueRules.
     */
    public ArrayList<String> rules;
    public User user;
    public ImageView rulesGifView;
    public GoogleSignInClient googleSignInClient;
    public Toolbar toolbar;
    /**
     * Filled from builtInRules() only when no stored rules remain, so it stays empty whenever
     * stored rules are shown.
     */
    public ArrayList<String> defaultRules = new ArrayList<>();
    /**
     * Scratch set used only to strip repeated rule strings from rules.
     */
    public HashSet<String> uniqueRules;
    /**
     * This activity, used as the Context for the drawer toasts.
     */
    public Context context = this;
    /**
     * <h1>Shared preference manager</h1>
     * This class help us
     * to save something
     * in shared preference
     */
    public SharedPrefManager sharedPrefManager;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public NavigationListView navigationlistView;

    /**
     * Forwards to the private share_App() on the given activity; the drawer's Share App branch
     * calls it.
     */
    public static void triggerShareApp(game_rules game_rules) {
        game_rules.share_App();
    }

    /**
     * Forwards to the private showToast() on the given activity; the child-click listener uses it.
     */
    public static void showToastOn(game_rules game_rules, Context context, String message) {
        game_rules.showToast(context, message);
    }


    /**
     * Must run after setContentView, since findViewById returns null before the layout is
     * inflated; every view field used later in onCreate comes from here.
     */
    private void Ids() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation);
        toolbar = findViewById(R.id.toolbar);
        rulesListView = findViewById(R.id.rules_list_view);
        ImageView profilLogo = findViewById(R.id.profilepic);
        rulesGifView = findViewById(R.id.image_rules_gif);
        navigationlistView = findViewById(R.id.expandable_navigation);
    }

    /**
     * Builds the share text from the R.string.Share resource plus a store listing built from this
     * app's package name. It then offers it through a system chooser titled "Share Via". Any
     * exception is logged under the tag "Error" instead of ending the activity.
     */
    private void share_App() {
        try {
            //share app
            String SharedBody = getResources().getString(R.string.Share) + " Installing the App here:\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, SharedBody);
            startActivity(Intent.createChooser(sharingIntent, "Share Via"));

        } catch (Exception e) {
            Log.d("Error", String.valueOf(e));
        }
    }

    /**
     * Concatenating with "" turns a null message into the text "null" rather than failing.
     */
    private void showToast(Context context, String message) {
        Toast.makeText(context, "" + message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A first back press closes an open drawer and keeps the screen. Only when the drawer is
     * closed does the activity finish with a fade.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_rules);
        // The layout must be set and the views found before any listener or adapter below touches
        // them.
        Ids();

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        rules = new ArrayList<>();
        uniqueRules = new HashSet<>();
        // The same manager supplies the rules, the user and the logout used by the drawer.
        sharedPrefManager = SharedPrefManager.getInstance(this);
        getSharedPreferences("rules", MODE_PRIVATE);

        // This replaces the list made above with the stored rules, if any; with none stored the
        // empty list stays and the built-in rules below are shown.
        if (sharedPrefManager.getRules() != null) {
            rules = sharedPrefManager.getRules();
        }

        // Drop duplicate rules
        uniqueRules.addAll(rules);
        rules.clear();
        rules.addAll(uniqueRules);

        user = sharedPrefManager.getUser();

        // Tapping the GIF acts like the back key, so an open drawer is closed first.
        rulesGifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        navigationView.setNavigationItemSelectedListener(this);
        // The eleven headers are added in order; the group-click branches below pair ids 0 to 10
        // with them in that same order, from Home to Logout.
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
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                        navigationlistView.setSelected(groupPosition);

                        // An id outside 0 to 10 matches no branch and only marks the header
                        // selected. Returning false lets the list carry out its own group click
                        // handling.
                        if (id == 0) {
                            startActivity(new Intent(game_rules.this, SelectGameActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else if (id == 1) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                            startActivity(new Intent(game_rules.this, StudentProfile.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else if (id == 2) {
                            startActivity(new Intent(game_rules.this, SettingActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else if (id == 3) {
                            // Results, Prizes, Contest Format and About open web pages in whatever
                            // app handles ACTION_VIEW, rather than activities inside this app.
                            Intent result = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizportal.example/contest2020/Results.html "));
                            startActivity(result);
                            drawerLayout.closeDrawer(GravityCompat.START);

                        }else if (id == 4) {
                            Intent result = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizportal.example/contest2020/Elgibility.html#Prizes "));
                            startActivity(result);
                            drawerLayout.closeDrawer(GravityCompat.START);

                        }else if (id == 5) {
                            startActivity(new Intent(game_rules.this, NoticeboardActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else if (id == 6) {
                            startActivity(new Intent(game_rules.this, Leaderboard_activity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }else if (id == 7) {
                            Intent result = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizportal.example/contest2020/Elgibility.html#sgp"));
                            startActivity(result);
                            drawerLayout.closeDrawer(GravityCompat.START);

                        } else if (id == 8) {
                            Intent result = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizportal.example/contest2020/"));
                            startActivity(result);
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else if (id == 9) {
                        // Goes through the static forwarder, which calls share_App() on this
                        // activity.
                        triggerShareApp(game_rules.this);
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else if (id == 10) {
                            /**
                             * SignOut code for
                             * google account sign out
                             */
                            googleSignInClient.signOut().addOnCompleteListener(game_rules.this, new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                }
                            });

                            sharedPrefManager.logout();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }
                        return false;
                    }

                })
                .addOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {

                        // Marks the exact child as selected. Child id 0 shows the personal
                        // scorecard toast and child id 1 the school scorecard toast; other ids
                        // only close the drawer.
                        navigationlistView.setSelected(groupPosition, childPosition);

                        if (id == 0) {
                            showToastOn(game_rules.this, context, "Your Scorecard");

                        } else if (id == 1) {
                            showToastOn(game_rules.this, context, "Your School's Scorecard");

                        }

                        drawerLayout.closeDrawer(GravityCompat.START);
                        return false;
                    }

                });
        
        // rules is never null at this point, because it is either the new list or a non-null
        // stored one. An empty list falls to the built-in rules, so the screen always shows
        // something.
        if (rules != null && rules.size() > 0) {
            RulesAdapter adapter = new RulesAdapter(game_rules.this, rules);
            rulesListView.setAdapter(adapter);
        } else {
            defaultRules.addAll(builtInRules());


            RulesAdapter adapter = new RulesAdapter(game_rules.this, defaultRules);
            rulesListView.setAdapter(adapter);
        }

        // The toolbar must become the action bar before getSupportActionBar() returns it. The home
        // button settings then apply to this toolbar, with the title hidden and a white menu icon.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white);
        }
        // Links the toolbar's navigation button to the drawer. syncState sets the indicator to
        // match whether the drawer is open, which is why it runs last.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        int id = menuItem.getItemId();
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home button opens the drawer rather than navigating up. Other items go to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The built-in rules, shown when none are stored (here and on the rules screens).
     */
    public static ArrayList<String> builtInRules() {
        ArrayList<String> defaultRules = new ArrayList<>();
        defaultRules.add("There will be 10 questions in each episodes.");
        defaultRules.add("15 seconds for each question.");
        defaultRules.add("Once a question is asked, there will be a timer of 10 seconds running, or as required, for the participant to answer within.");
        defaultRules.add("One question having 4 options in which you have to select 1 correct options related to question.");
        defaultRules.add("Participant can choose whichever answer (s)he thinks is right by tapping on it.");
        defaultRules.add("The answer will be revealed after the timer runs out, and right/wrong result will be shown along with number of answerers for each option.");
        defaultRules.add("If answer is Correct then you will get next question.");
        defaultRules.add("If your answer is wrong then you will get one extra life only once.");
        defaultRules.add("Participant can use 2X in once using this participant can choose two options.");
        defaultRules.add("After the seventh question, participants will have the option to bank their earned points or prizes/winnings and leave the game there itself.");
        defaultRules.add("The participant will have one bonus question which will be asked in each episode.");
        return defaultRules;
    }
}
