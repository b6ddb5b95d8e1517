/*
 * Shows a player's earlier quizzes and hosts the app's side drawer. onCreate reads the launching
 * intent, turns each element of the "weekArray" JSON array into its JSON text, and hands that list
 * to Previous_Quiz_Adapter together with startTime, stackId, the intent's auth token and gameId.
 * The same method builds the drawer, whose group clicks open other screens, web pages, a share
 * chooser or the logout flow. A click SoundPool is created in onCreate and released in onDestroy.
 * onResume sends the user to MainActivity whenever the stored login flag is empty, and Back
 * returns to Alpha_RulesActivity with the game's identifiers.
 */
package com.ralrelin.digitokiql.iql.AlphaQuiz;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.AlphaQuiz.Previous_Quiz.Previous_Quiz_Adapter;
import com.ralrelin.digitokiql.iql.MainActivity;
import com.ralrelin.digitokiql.iql.Main_Leaderboard.Leaderboard_activity;
import com.ralrelin.digitokiql.iql.MusicBaseActivity;
import com.ralrelin.digitokiql.iql.NoticeboardActivity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.iql.navigation_drawer.model.GroupModel;
import com.ralrelin.digitokiql.iql.navigation_drawer.model.HeaderModel;
import com.ralrelin.digitokiql.iql.navigation_drawer.model.V1ChildModel;
import com.ralrelin.digitokiql.iql.navigation_drawer.ui.NavigationListView;
import com.ralrelin.digitokiql.iql.profile.StudentProfile;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.settings.SettingActivity;

import java.util.ArrayList;

public class Previous_Quiz_Activity extends MusicBaseActivity {

    /**
     * weekArray holds the raw JSON array text from the "weekArray" extra; startTime is passed to
     * the adapter unchanged and is not read anywhere else here.
     */
    private String startTime,weekArray;
    /**
     * Log tag used only by the sign-out callback; its text is the simple name of
     * SelectGameActivity, not of this class.
     */
    public static  final String TAG= SelectGameActivity.class.getSimpleName();
    /**
     * Each entry is the JSON serialisation of one array element, so an object element {"week":1}
     * is stored as that text with its braces, and a string element keeps its surrounding quotes.
     */
    private ArrayList<String> previousQuizzes;
    private RecyclerView recyclerView;
    Context context;
    private TextView versionText;
    private String  gameName;
    /**
     * Both ids default to 0 when the extra is absent; they go to the adapter and are sent back to
     * the rules screen on Back.
     */
    private int gameId ;
    private   int stackId;
    private SharedPrefManager prefManager;

    /**
     * Starts as the intent's token, which the adapter receives; later in onCreate it is replaced
     * by the token stored in SharedPrefManager.
     */
    private String authToken;
    private User user;
    /**
     * Created in onCreate and released and cleared in onDestroy, so it is non-null only while the
     * activity is alive.
     */
    private  SoundPool soundPool;
    private GoogleSignInClient googleSignInClient;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle toggle;
    private NavigationView navigationView;
    private  NavigationListView navigationlistView;
    private Toolbar toolbar;

    /**
     * Must run after setContentView and before the toolbar and drawer setup in onCreate, because
     * those steps dereference these views.
     */
    private void Ids(){
        drawerLayout=findViewById(R.id.drawer_layout);
        navigationView=findViewById(R.id.navigation);
        toolbar=findViewById(R.id.toolbar);
        navigationlistView=findViewById(R.id.expandable_navigation);
    }
    /**
     * Releasing the pool frees its native audio resources; setting the field to null keeps a
     * second release from being attempted.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(soundPool!=null) {
            soundPool.release();
            soundPool = null;
        }
    }
    /**
     * Builds the sign-in client that the Logout entry needs; googleSignInClient stays null until
     * this runs from onCreate.
     */
    private void start(){
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }
    /**
     * super.onBackPressed already finishes this screen; a fresh rules screen is then started with
     * CLEAR_TOP, so an existing rules instance in the task is brought forward and anything above
     * it removed, and it gets the same game id, stack id and name this screen received.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, Alpha_RulesActivity.class).putExtra("GameId",gameId).putExtra("StackId",stackId).putExtra("GameName",gameName).
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    /**
     * Order matters here: the layout must be set before Ids and findViewById, the sign-in client
     * must exist before a Logout click, and the toolbar must be the action bar before the drawer
     * toggle is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_previous__quiz);
        prefManager=SharedPrefManager.getInstance(this);
        context=Previous_Quiz_Activity.this;
        Ids();
        recyclerView=findViewById(R.id.previous_quiz_rv);
        versionText=findViewById(R.id.version_tv);
        versionText.setText("v5.0");
        previousQuizzes=new ArrayList<>();

            Intent intent=getIntent();
            weekArray=intent.getStringExtra("weekArray");
            startTime =intent.getStringExtra("startTime");
            stackId=intent.getIntExtra("StackId",0);
            authToken=intent.getStringExtra("authToken");
            gameId=intent.getIntExtra("GameId",0);
            gameName=intent.getStringExtra("GameName");


        // Without the extra, the list stays empty and the RecyclerView gets neither a layout
        // manager nor an adapter.
        if (weekArray!=null) {

            // Gson throws if the text is not valid JSON or its root is not an array, and nothing
            // here catches that, so the extra must always be a JSON array.
            JsonArray weekJsonArray = JsonParser.parseString(weekArray).getAsJsonArray();

            for (int i=0;i<weekJsonArray.size();i++){
                previousQuizzes.add(weekJsonArray.get(i).toString());
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // An empty array such as [] leaves the RecyclerView with a layout manager but no
            // adapter, so nothing is listed.
            if (previousQuizzes.size()>0) {
                recyclerView.setAdapter(new Previous_Quiz_Adapter(startTime,previousQuizzes,this,stackId,authToken,gameId));
            }
        }
        start();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Up to 16 click sounds can play at once; load works asynchronously and the sound id it
        // returns is not kept in this class.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(16)
                .setAudioAttributes(audioAttributes)
                .build();
        soundPool.load(this, R.raw.click_sound_new,1);

        prefManager = SharedPrefManager.getInstance(this);
        user = prefManager.getUser();

        // The adapter was built earlier with the intent's token, so this replacement affects only
        // later uses of the field in this class.
        authToken = prefManager.getAuthToken();
        setSupportActionBar(toolbar);
         // The title is hidden and the up arrow is replaced by a menu icon, so the home button
         // acts as the drawer opener handled in onOptionsItemSelected.
         if (getSupportActionBar() != null) {
             getSupportActionBar().setHomeButtonEnabled(true);
             getSupportActionBar().setDisplayShowTitleEnabled(false);
             getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                   getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white);
            }
            // The toggle links drawer open and close to the toolbar icon; syncState matches the
            // icon to the drawer's current state, which matters after a configuration change.
            toggle=new ActionBarDrawerToggle(this,drawerLayout,toolbar,R.string.
                    navigation_drawer_open,R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
            // Ten groups are added, then the Logout header, and the click handler below tests the
            // id for 0 through 10 in that same order, Home as 0 through Share App as 9 and Logout
            // as 10. Reordering or inserting an entry here means renumbering those branches.
            navigationlistView.init(this) .

                    addGroupModel(new GroupModel("Home", R.drawable.icon_home, ((new ArrayList<V1ChildModel>() {{

                                      }})))).

                    addGroupModel(new GroupModel("Profile", R.drawable.icon_prof, ((new ArrayList<V1ChildModel>() {{


                                      }})))).

                    addGroupModel(new GroupModel("Settings", R.drawable.icon_settings, ((new ArrayList<V1ChildModel>() {{
                    }})))).

                    addGroupModel(new GroupModel("Results", R.drawable.icon_leaderbaord, ((new ArrayList<V1ChildModel>() {{
                    }})))).

                    addGroupModel(new GroupModel("Prizes", R.drawable.icon_prizes, ((new ArrayList<V1ChildModel>() {{
                    }})))).

                    addGroupModel(new GroupModel("Noticeboard", R.drawable.icon_notice, ((new ArrayList<V1ChildModel>() {{
                    }})))).

                    addGroupModel(new GroupModel("Leaderboard", R.drawable.icon_leaderbaord, ((new ArrayList<V1ChildModel>() {{
                    }})))).

                    addGroupModel(new GroupModel("Contest Format", R.drawable.icon_scorecard, ((new ArrayList<V1ChildModel>() {{
                    }})))).

                    addGroupModel(new GroupModel("About", R.drawable.icon_about, ((new ArrayList<V1ChildModel>() {{
                    }})))).

                    addGroupModel(new GroupModel("Share App", R.drawable.icon_share_vector, ((new ArrayList<V1ChildModel>() {{

                    }}))))
                    .addHeaderModel(new HeaderModel("Logout", R.drawable.icon_logout)).build()
                    .addOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                            // Marks the clicked row as selected in the navigation list before the
                            // branch for that id runs.
                            navigationlistView.setSelected(groupPosition);

                            // Home opens the game selection screen on top of this one without
                            // finishing it.
                            if (id == 0) {
                                startActivity(new Intent(Previous_Quiz_Activity.this, SelectGameActivity.class));
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                drawerLayout.closeDrawer(Gravity.START);

                            }

                            else if (id == 1) {
                                drawerLayout.closeDrawer(Gravity.START);
                                startActivity(new Intent(Previous_Quiz_Activity.this, StudentProfile.class));
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                drawerLayout.closeDrawer(Gravity.START);


                            }
                            else if (id == 2) {

                                startActivity(new Intent(Previous_Quiz_Activity.this, SettingActivity.class));
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                drawerLayout.closeDrawer(Gravity.START);

                            }
                            else if (id == 3) {
                                // Results, Prizes, Contest Format and About each open a web page
                                // through an ACTION_VIEW intent, leaving the choice of viewer to
                                // the system.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizpublisher.example/quiz-league2020/Results.html "));
                                startActivity(browserIntent);
                                drawerLayout.closeDrawer(Gravity.START);

                            }
                            else if (id == 4) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizpublisher.example/quiz-league2020/Elgibility.html#Prizes "));
                                startActivity(browserIntent);
                                drawerLayout.closeDrawer(Gravity.START);

                            }
                            else if (id == 5) {
                                startActivity(new Intent(Previous_Quiz_Activity.this, NoticeboardActivity.class));
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                drawerLayout.closeDrawer(Gravity.START);

                            }
                            else if (id == 6) {
                                startActivity(new Intent(Previous_Quiz_Activity.this, Leaderboard_activity.class));
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                drawerLayout.closeDrawer(Gravity.START);

                            }
                            else if (id == 7) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizpublisher.example/quiz-league2020/Elgibility.html#sgp"));
                                startActivity(browserIntent);
                                drawerLayout.closeDrawer(Gravity.START);

                            }
                            else if (id == 8) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.quizpublisher.example/quiz-league2020/"));
                                startActivity(browserIntent);
                                drawerLayout.closeDrawer(Gravity.START);

                            }
                            else if (id == 9) {

                                // The static helper calls the private share_App on this activity,
                                // which posts a chooser for the share text.
                                shareFromActivity(Previous_Quiz_Activity.this);
                                drawerLayout.closeDrawer(Gravity.START);
                            }

                            else if (id == 10) {
                                //logout process

                                googleSignInClient.signOut()
                                        .addOnCompleteListener(Previous_Quiz_Activity.this, new OnCompleteListener<Void>() {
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
                            // Returning false reports the click as unhandled, so the list view
                            // still performs its default expand or collapse for the group.
                            return false;
                        }
                    }).addOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Child ids 0 and 1 show scorecard toasts; any other child click only closes
                    // the drawer.
                    navigationlistView.setSelected(groupPosition, childPosition);
                    if (id == 0) {
                        showToastFrom(Previous_Quiz_Activity.this, context, "Your Scorecard");

                    } else if (id == 1) {
                        showToastFrom(Previous_Quiz_Activity.this, context, "Your School's Scorecard");

                    }

                    drawerLayout.closeDrawer(Gravity.START);
                    return false;
                }

            });

    }
    /**
     * Static bridge that lets the anonymous listeners reach the private showToast through the
     * activity instance they are given.
     */
    public static void showToastFrom(Previous_Quiz_Activity activity,Context context, String text) {
        activity.showToast(context, text);
    }

    /**
     * Builds the share text from the Share string resource followed by a store link ending in this
     * app's package name, then asks the system for a chooser; any exception is logged instead of
     * crashing the screen.
     */
    private void share_App() {
        try {
            String shareMessage= getResources().getString(R.string.Share)+
                    " Installing the App here:\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(intent, "Share Via"));
        } catch(Exception e) {
            Log.d("Error", String.valueOf(e));
        }
    }

    public static void shareFromActivity(Previous_Quiz_Activity activity) {
        activity.share_App();
    }

    private void showToast( Context context, String text){
        // Concatenating with an empty string turns a null text into the word "null" rather than
        // passing null to makeText.
        Toast.makeText(context, ""+text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // The home button opens the drawer instead of navigating up, and returning true keeps the
        // superclass from handling it too.
        if (item.getItemId()==android.R.id.home)
        {
            drawerLayout.openDrawer(GravityCompat.START);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Runs on every return to this screen, including after a logout done in another activity; an
     * empty login string finishes this screen and opens MainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();

        prefManager = SharedPrefManager.getInstance(this);
        String isLoggedIn = prefManager.isLoggedIn();
        if (isLoggedIn.isEmpty()){
            finish();
            startActivity(new Intent(this,MainActivity.class));

        }
    }
}
