/*
 * Shows the signed-in student's profile, lets the user edit part of it, and sends changes to the
 * server over a WebSocket. onCreate binds the views, opens the socket through start(), and fills
 * the fields from the user stored in SharedPrefManager, or sends the user to HomeScreen when no
 * session is stored. Save builds a "userUpdate" JSON message holding only changed or always-sent
 * fields, and server replies arrive on the socket listener and go to output(). output() refreshes
 * the views and the stored user on the UI thread. A new picture comes either as a URL from the
 * Avatar activity or from the gallery through crop, compression and an S3 upload started in
 * onResume; either way it lands in profilePictureUrl, which the next Save sends.
 */
package com.ralrelin.digitokiql.iql.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iceteck.silicompressorr.FileUtils;
import com.iceteck.silicompressorr.SiliCompressor;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.HomeScreen;
import com.ralrelin.digitokiql.iql.Main_Leaderboard.Leaderboard_activity;
import com.ralrelin.digitokiql.iql.MusicBaseActivity;
import com.ralrelin.digitokiql.iql.NoticeboardActivity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.NetConnectionDetector;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.iql.navigation_drawer.model.HeaderModel;
import com.ralrelin.digitokiql.iql.navigation_drawer.ui.NavigationListView;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.settings.SettingActivity;
import com.ralrelin.digitokiql.socket.SocketAPIListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

/**
 * Screen mode is kept only through view state: initilize() sets view mode (fields disabled, edit
 * and close shown), the edit button switches to edit mode, and cancel or a server reply switches
 * back.
 */
public class StudentProfile extends MusicBaseActivity {

    /**
     * Request code used when the picture dialog asks only for write-storage access before opening
     * the gallery.
     */
    public static final int PERMISSION_FILE = 23;
    /**
     * Request code of the gallery chooser; onActivityResult matches it and hands the picked image
     * to the cropper.
     */
    public static final int ACCESS_FILE = 43;
    /**
     * Request code of the combined camera and storage request from checkAndRequestPermissions,
     * matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    public static final String TAG = StudentProfile.class.getSimpleName();
    /**
     * Their visibility is swapped between view mode (edit, close) and edit mode (save, cancel).
     */
    public Button edit, save, cancel, close;
    /**
     * Editable profile fields; only personame and email are ever enabled, by the edit button,
     * while the rest stay read-only.
     */
    public EditText personame, email, contact, grade, schoolname, city;
    /**
     * The activity itself, set in onCreate and used for dialogs, toasts, Picasso targets and the
     * compressor.
     */
    public Context context;
    public Toolbar toolbar;
    public ImageView profilepic;
    public TextView headerName, iqlCodeText;
    /**
     * Snapshot of the stored user, loaded in onCreate; Save compares input against it, cancel
     * restores from it, and output() overwrites it with server values before persisting it again.
     */
    public User user;
    /**
     * profilePictureUrl is set by the avatar result or by a finished S3 upload, and Save sends it
     * whenever it is non-empty.
     */
    public String authToken, profilePictureUrl;
    /**
     * URI of the last cropped image.
     */
    public Uri filepath;
    public ProgressDialog progressDialog;
    /**
     * Supplies credentials to the S3 client built in uploadWithTransferUtility.
     */
    public CognitoCachingCredentialsProvider credentialsProvider;
    /**
     * Connectivity check consulted by Save before sending.
     */
    public NetConnectionDetector check;
    /**
     * sessionPrefs holds login state, token, user and IQL code; profilePrefs is used only to store
     * the avatar URL.
     */
    public SharedPrefManager sessionPrefs;
    public SharedPrefManager profilePrefs;
    /**
     * Shared by every socket opened in start().
     */
    public OkHttpClient httpClient;
    /**
     * Current socket; start() closes and replaces it, and onDestroy closes it.
     */
    public WebSocket webSocket;
    public GoogleSignInClient googleSignInClient;
    /**
     * Info rows hidden in onCreate depending on the stored IQL code.
     */
    public LinearLayout linearLayout, linearLayout5, linearLayout9;
    public NavigationListView navigationlistView;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle toggle;
    /**
     * Row showing the IQL code; hidden only when no code is stored.
     */
    public LinearLayout iqlLayout;
    public NavigationView navigationView;
    /**
     * Opens the picture chooser dialog; shown only in edit mode.
     */
    public FloatingActionButton cameraButton;
    /**
     * Compressed output of the last crop; onResume uploads it and then clears it so the same file
     * is not uploaded twice.
     */
    public File uploadFile; //upload file
    /**
     * Checked for null before cropping when the cropper's own chooser permission result arrives.
     */
    public Uri mCropImageUri;

    /**
     * Setup order matters: httpClient must exist before start() opens the socket, and Ids() must
     * bind the views before initilize() and everything else touch them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_profile);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Created before start(), which calls newWebSocket on it.
        httpClient = new OkHttpClient();
        context = StudentProfile.this;
        // Opens the socket early so Save can send as soon as the user taps it.
        start();
        Ids();
        initilize();
        // Asks for camera and storage permissions on launch when the platform uses runtime
        // permissions.
        checkAndroidVersion();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Kept so the Logout drawer entry can sign out of the Google account as well.
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        check = new NetConnectionDetector(context);
        // Shown for the duration of an S3 upload.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Uploading...");
        sessionPrefs = SharedPrefManager.getInstance(StudentProfile.this);
        profilePrefs = SharedPrefManager.getInstance(StudentProfile.this);
        // isLoggedIn returns a string; a non-empty value is treated as an existing session.
        if (!sessionPrefs.isLoggedIn().isEmpty()) {
            authToken = sessionPrefs.getAuthToken();
            user = sessionPrefs.getUser();
            Log.d("ProfileLog", "Value of name is :" + user.getName());
            Log.d("ProfileLog", "Value of getUsername is :" + user.getUsername());
            Log.d("ProfileLog", "Value of getPerson_name is :" + user.getPerson_name());
            // No IQL code hides all four info rows including the code row. A code whose first
            // letter is q in either case, such as "Q123" lowercased to 'q', hides three rows but
            // keeps the code visible. Any other code hides nothing.
            if (sessionPrefs.getIQLCode().isEmpty()) {
                linearLayout5.setVisibility(View.GONE);
                linearLayout.setVisibility(View.GONE);
                linearLayout9.setVisibility(View.GONE);
                iqlLayout.setVisibility(View.GONE);
            }else{
                // charAt(0) is reached only in the else branch, where the code is known to be
                // non-empty.
                char first = sessionPrefs.getIQLCode().toLowerCase().charAt(0);
                if(first == 'q'){
                    linearLayout5.setVisibility(View.GONE);
                    linearLayout.setVisibility(View.GONE);
                    linearLayout9.setVisibility(View.GONE);
                }
            }
            personame.setText(user.getPerson_name());
            headerName.setText(user.getName());
            email.setText(user.getEmail());
            contact.setText(user.getPhone());
            ShowProfilePicture(user.getProfilePicture());
            schoolname.setText(user.getSchoolName());
            city.setText(user.getCity());
            // Grade and IQL code come straight from prefs, not from the user object, so output()
            // never changes them.
            grade.setText(sessionPrefs.getiqlgrade());
            iqlCodeText.setText(sessionPrefs.getIQLCode());
        } else {
            // Without a session the user is sent to the home screen; finish() only schedules the
            // close, so the setup below still runs.
            startActivity(new Intent(getApplicationContext(), HomeScreen.class));
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        // Registers the save click listener; called again from inside Save when a send fails.
        Save();
        // The item index from the dialog follows the order of the options array: 0 avatar, 1
        // gallery, 2 cancel.
        cameraButton.setOnClickListener(v -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Choose Your Profile Picture");
            builder.setItems(options, (dialog, item) -> {
                if (item == 0) {
                    Intent chooseAvatar = new Intent(context, Avatar.class);
                    // Request code 2 is matched in onActivityResult, which reads the chosen avatar
                    // from the "URL" extra.
                    startActivityForResult(chooseAvatar, 2);
                } else if (item == 1) {

                    // Without write-storage access only the permission request is made; no branch
                    // for its result opens the gallery, so the user taps the option again once
                    // access is granted.
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(StudentProfile.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_FILE);
                    } else {
                        //the crop activity is started from onActivityResult once a picture is selected from the gallery
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // The chosen image returns to onActivityResult under ACCESS_FILE, which
                        // starts the oval crop.
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), ACCESS_FILE);
                    }
                } else if (item == 2) {
                    dialog.dismiss();
                }

            });
            builder.show();
        });

        // Discards edits by returning to view mode and refilling the fields from the stored user;
        // grade and IQL code are not touched because editing never enables them.
        cancel.setOnClickListener(view -> {
            initilize();
            personame.setText(user.getPerson_name());
            headerName.setText(user.getName());
            email.setText(user.getEmail());
            contact.setText(user.getPhone());
            schoolname.setText(user.getSchoolName());
            city.setText(user.getCity());
            cameraButton.setVisibility(View.GONE);
        });
        close.setOnClickListener(v -> {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });
        // Enters edit mode: only name and email become editable, and contact, grade, school and
        // city are explicitly kept disabled.
        edit.setOnClickListener(view -> {
            cameraButton.setVisibility(View.VISIBLE);
            save.setVisibility(View.VISIBLE);
            edit.setVisibility(View.GONE);
            personame.setEnabled(true);
            contact.setEnabled(false);
            email.setEnabled(true);
            grade.setEnabled(false);
            schoolname.setEnabled(false);
            city.setEnabled(false);
            cancel.setVisibility(View.VISIBLE);
            close.setVisibility(View.GONE);
        });
        // TransferUtility in uploadWithTransferUtility relies on this service to carry out
        // transfers.
        getApplicationContext().startService(new Intent(getApplicationContext(), TransferService.class));
        // Initialize the Amazon Cognito credentials provider
        credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                "YOUR_IDENTITY_POOL_ID", // Identity pool ID
                Regions.US_EAST_2 // Region
        );
        // The toolbar becomes the action bar, with its home button showing the menu icon instead
        // of a title.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white);
        }
        // Links the toolbar icon to the drawer's open and close state; syncState makes the icon
        // match the current state.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // The click branches below follow the order these headers are added: Home 0 through Logout
        // 10.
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
                .addHeaderModel(new HeaderModel("Logout", R.drawable.icon_logout)).build()
                .addOnGroupClickListener((parent, v, groupPosition, id) -> {
            // Marks the tapped entry as selected before acting on it.
            navigationlistView.setSelected(groupPosition);
            if (id == 0) {
                startActivity(new Intent(StudentProfile.this, SelectGameActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                drawerLayout.closeDrawer(Gravity.START);
            } else if (id == 1) {
                drawerLayout.closeDrawer(Gravity.START);
                // Starts a fresh instance of this same screen on top of the current one.
                startActivity(new Intent(StudentProfile.this, StudentProfile.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                drawerLayout.closeDrawer(Gravity.START);
            } else if (id == 2) {
                startActivity(new Intent(StudentProfile.this, SettingActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                drawerLayout.closeDrawer(Gravity.START);

            } else if (id == 3) {
                // Web entries are opened in an external viewer through an ACTION_VIEW intent.
                String url = "https://www.edu-portal.example/quiz-league2020/Results.html ";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                drawerLayout.closeDrawer(Gravity.START);
            } else if (id == 4) {
                String url = "https://www.edu-portal.example/quiz-league2020/Elgibility.html#Prizes ";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                drawerLayout.closeDrawer(Gravity.START);
            } else if (id == 5) {
                startActivity(new Intent(StudentProfile.this, NoticeboardActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                drawerLayout.closeDrawer(Gravity.START);
            } else if (id == 6) {
                startActivity(new Intent(StudentProfile.this, Leaderboard_activity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                drawerLayout.closeDrawer(Gravity.START);

            } else if (id == 7) {
                String url = "https://www.edu-portal.example/quiz-league2020/Elgibility.html#sgp";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                drawerLayout.closeDrawer(Gravity.START);
            } else if (id == 8) {
                String url = "https://www.edu-portal.example/quiz-league2020/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                drawerLayout.closeDrawer(Gravity.START);
            } else if (id == 9) {
                // Hands the share text to the system chooser.
                share_App();
                drawerLayout.closeDrawer(Gravity.START);
            } else if (id == 10) {
                // Google sign-out completes asynchronously and only logs; local prefs are cleared
                // immediately and the screen closes without waiting for it.
                googleSignInClient.signOut().addOnCompleteListener(StudentProfile.this, task -> Log.d(TAG, "onComplete: logged out "));
                sessionPrefs.logout();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                drawerLayout.closeDrawer(Gravity.START);
            }

            // Returning false does not mark the click as consumed, so the list keeps its default
            // handling.
            return false;
        })
                .addOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // Child entries only show a toast for ids 0 and 1; any other child just closes the
            // drawer.
            navigationlistView.setSelected(groupPosition, childPosition);
            if (id == 0) {
                showToast(context, "Your Scorecard");
            } else if (id == 1) {
                showToast(context, "Your School's Scorecard");
            }
            drawerLayout.closeDrawer(Gravity.START);

            return false;
        });
    }

    /**
     * Order must match the item indexes handled in the picture dialog.
     */
    public final CharSequence[] options = {"Set Avatar", "Choose from Gallery", "Cancel"};

    /**
     * Binds every view field; all later code assumes these lookups found their views in
     * activity_student_profile.
     */
    private void Ids() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation);
        toolbar = findViewById(R.id.toolbar);
        headerName = findViewById(R.id.header_name);
        iqlCodeText = findViewById(R.id.tv_iql_code);
        iqlLayout = findViewById(R.id.iql_layout);
        linearLayout5 = findViewById(R.id.linear_layout_info_5);
        linearLayout = findViewById(R.id.linear_layout_info_4);
        linearLayout9 = findViewById(R.id.linear_layout_info_9);
        navigationlistView = findViewById(R.id.expandable_navigation);
        personame = findViewById(R.id.name);
        email = findViewById(R.id.email);
        contact = findViewById(R.id.mobileNum);
        grade = findViewById(R.id.grade);
        schoolname = findViewById(R.id.school_name);
        city = findViewById(R.id.city);
        edit = findViewById(R.id.edit);
        save = findViewById(R.id.Save);
        cancel = findViewById(R.id.cancel);
        close = findViewById(R.id.Close);
        profilepic = findViewById(R.id.profilepic);
        cameraButton = findViewById(R.id.camera_btn);
    }

    /**
     * Builds and sends the update on tap. Each trimmed field equal to the stored value, ignoring
     * case, is dropped. An invalid email aborts the whole save. The rest goes into "fields",
     * wrapped with the user id, auth token and stage under an "action" of "userUpdate".
     */
    private void Save() {
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonObject userJson = new JsonObject();
                JsonObject fields = new JsonObject();

                String personName = personame.getText().toString().trim();
                String phone = contact.getText().toString().trim();
                String emailAddress = email.getText().toString().trim();
                String schoolName = schoolname.getText().toString().trim();
                String cityName = city.getText().toString().trim();

                // A case-only change counts as unchanged: typing "asha" when the stored name is
                // "Asha" sends no name.
                if (personName.equalsIgnoreCase(user.getPerson_name())) {
                    personName = null;
                }
                if (phone.equalsIgnoreCase(user.getPhone())) {
                    phone = null;
                }
                if (emailAddress.equalsIgnoreCase(user.getEmail())) {
                    emailAddress = null;
                }
                // A changed but malformed email sets the field error and returns before anything
                // is sent.
                if (emailAddress != null) {
                    if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                        fields.addProperty("email", emailAddress);
                    } else {
                        runOnUiThread(() -> email.setError("Invalid Email"));
                        return;
                    }
                }
                if (personName != null) {
                    fields.addProperty("name", personName);
                }
                if (phone != null) {
                    // Requires more than nine characters: "0123456789" (10) is sent. A shorter or
                    // emptied number only shows the toast and is left out, while the other fields
                    // are still sent.
                    if (!phone.isEmpty() && phone.length() > 9) {
                        fields.addProperty("phone", phone);
                    } else {
                        Toasty.custom(context, " Please Enter 10 digit Mobile Number ",
                                getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();
                    }
                }
                // These two are never compared with the stored user and trim() never yields null,
                // so school and city are included in every request, which also keeps fields
                // non-empty.
                if (schoolName != null) {
                    fields.addProperty("school", schoolName);
                }
                if (cityName != null) {
                    fields.addProperty("city", cityName);
                }
                // matches("") is true only for an empty string, so any URL set by the avatar or
                // upload path is sent.
                if (profilePictureUrl != null && !profilePictureUrl.matches("")) {
                    fields.addProperty("profilePicture", profilePictureUrl);
                }
                // The payload becomes
                // {"action":"userUpdate","data":{"id","fields","authToken","stage"}}; the reply is
                // handled by output() through the socket listener.
                if (fields.size() != 0) {
                    userJson.addProperty("action", "userUpdate");
                    JsonObject update = new JsonObject();
                    update.addProperty("id", user.get_id());
                    update.add("fields", fields);
                    update.addProperty("authToken", authToken);
                    update.addProperty("stage", Globals.STAGE);
                    userJson.add("data", update);
                    if (check.isConnected()) {
                        // OkHttp's send returns false when the socket is closing, closed or
                        // failed, or its outgoing queue is full.
                        boolean isSuccess = webSocket.send(userJson.toString());
                        if (isSuccess) {
                            Toasty.custom(context, " Please Wait!",
                                    getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();
                        } else {
                            // Opens a new socket and re-registers this listener; nothing is
                            // resent, so the user taps save again.
                            StudentProfile.this.start();
                            Save();
                        }
                    } else {
                        StudentProfile.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toasty.custom(context, " Make Sure you are connected to Internet ",
                                        getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Tries Picasso's cache first with NetworkPolicy.OFFLINE. On a hit it loads the URL again
     * normally to refresh the image, and on a miss it loads from the network behind the avatar
     * placeholder. If building the request throws, the bundled avatar drawable is shown instead.
     */
    private void ShowProfilePicture(final String url) {

        try {
            Picasso.get().load(url).placeholder(R.drawable.avtar).networkPolicy(NetworkPolicy.OFFLINE).into(profilepic, new Callback() {
                @Override
                public void onSuccess() {
                    Picasso.get().load(url).into(profilepic);
                }

                @Override
                public void onError(Exception e) {
                    Picasso.get().load(url).placeholder(R.drawable.avtar).into(profilepic);
                }
            });

        } catch (Exception e) {
            Picasso.get().load(R.drawable.avtar).into(profilepic);
        }
    }

    /**
     * Collects whichever of write storage, camera and read storage are not yet granted and asks
     * for them in one request; nothing is asked when all three are held.
     */
    private void checkAndRequestPermissions() {
        int permissionCamera = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        int permissionWriteStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionReadStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA);
        }
        if (permissionReadStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
    }

    /**
     * Runtime permission requests only apply from Android 6.0 (API 23) on; older versions grant
     * them at install time.
     */
    private void checkAndroidVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermissions();
        }
    }

    /**
     * Puts the screen in view mode: every field disabled, edit and close shown, save, cancel and
     * the camera button hidden.
     */
    private void initilize() {
        personame.setEnabled(false);
        contact.setEnabled(false);
        email.setEnabled(false);
        grade.setEnabled(false);
        schoolname.setEnabled(false);
        city.setEnabled(false);
        edit.setVisibility(View.VISIBLE);
        close.setVisibility(View.VISIBLE);
        save.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        cameraButton.setVisibility(View.GONE);
    }

    /**
     * Runs on the socket's thread, so every view change is posted with runOnUiThread. The "msg"
     * value is matched with toString(), which keeps the JSON quotes, so contains() is used rather
     * than equals. A success copies the returned user into the views and the stored session, and a
     * failure restores the server's current record.
     */
    private void output(final String text) {
        JsonObject jsonObject = JsonParser.parseString(text).getAsJsonObject();
        if (jsonObject.has("msg") && jsonObject.get("msg").toString().contains("User Updated")) {
            // The local variable user shadows the field, so the stored user is reached as
            // this.user; inside the lambda this still means the activity.
            if (jsonObject.get("user").isJsonObject()) {
                JsonObject user = jsonObject.getAsJsonObject("user");
                runOnUiThread(() -> {
                    save.setVisibility(View.GONE);
                    edit.setVisibility(View.VISIBLE);
                    close.setVisibility(View.VISIBLE);
                    cancel.setVisibility(View.GONE);
                    cameraButton.setVisibility(View.GONE);
                    // All copies share one try block: a missing or null key throws at that point,
                    // so later fields keep their old values while the picture reload and
                    // persistence below still run.
                    try {
                        email.setText(user.get("email").getAsString());
                        contact.setText(user.get("phone").getAsString());
                        headerName.setText(user.get("username").getAsString());
                        personame.setText(user.get("name").getAsString());
                        schoolname.setText(user.get("school").getAsString());
                        city.setText(user.get("city").getAsString());
                        this.user.setEmail(user.get("email").getAsString());
                        this.user.setPerson_name(user.get("name").getAsString());
                        this.user.setName(user.get("username").getAsString());
                        this.user.setPhone(user.get("phone").getAsString());
                        this.user.setGender(user.get("gender").getAsString());
                        this.user.setSchoolName(user.get("school").getAsString());
                        this.user.setCity(user.get("city").getAsString());
                        this.user.setProfilePicture(user.get("profilePicture").getAsString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    try {
                        // Same cache-first loading as ShowProfilePicture, applied to the URL the
                        // server just returned.
                        Picasso.get().load(this.user.getProfilePicture()).placeholder(R.drawable.avtar).networkPolicy(NetworkPolicy.OFFLINE).into(profilepic, new Callback() {
                            @Override
                            public void onSuccess() {
                                Picasso.get().load(StudentProfile.this.user.getProfilePicture()).into(profilepic);
                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(StudentProfile.this.user.getProfilePicture()).placeholder(R.drawable.avtar).into(profilepic);
                            }
                        });

                    } catch (Exception e) {
                        Picasso.get().load(R.drawable.avtar).into(profilepic);

                    }

                    // Returns to view mode and persists the updated user with the existing token,
                    // so other screens reading SharedPrefManager see the new values.
                    initilize();
                    sessionPrefs.userLogin(this.user, authToken);
                    Toasty.custom(context, " Profile Updated Successfully ",
                            getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();
                });
            }
        } else if (jsonObject.has("msg") && jsonObject.get("msg").toString().contains("Could not update the user.")) {
            // On a rejected update the server's current record arrives under "data"; it replaces
            // both the displayed values and the stored user, discarding the user's edits.
            if (jsonObject.get("data").isJsonObject()) {
                JsonObject data = jsonObject.getAsJsonObject("data");
                runOnUiThread(() -> {
                    save.setVisibility(View.GONE);
                    edit.setVisibility(View.VISIBLE);
                    close.setVisibility(View.VISIBLE);
                    cancel.setVisibility(View.GONE);
                    try {
                        headerName.setText(data.get("username").getAsString());
                        personame.setText(data.get("name").getAsString());
                        email.setText(data.get("email").getAsString());
                        contact.setText(data.get("phone").getAsString());
                        schoolname.setText(data.get("school").getAsString());
                        city.setText(data.get("city").getAsString());
                        user.setEmail(data.get("email").getAsString());
                        user.setPerson_name(data.get("name").getAsString());
                        user.setName(data.get("username").getAsString());
                        user.setPhone(data.get("phone").getAsString());
                        user.setGender(data.get("gender").getAsString());
                        user.setSchoolName(data.get("school").getAsString());
                        user.setCity(data.get("city").getAsString());
                        user.setProfilePicture(data.get("profilePicture").getAsString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    try {
                        Picasso.get().load(user.getProfilePicture()).placeholder(R.drawable.avtar).networkPolicy(NetworkPolicy.OFFLINE).into(profilepic, new Callback() {
                            @Override
                            public void onSuccess() {

                                Picasso.get().load(user.getProfilePicture()).into(profilepic);
                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(user.getProfilePicture()).placeholder(R.drawable.avtar).into(profilepic);
                            }
                        });

                    } catch (Exception e) {
                        Picasso.get().load(R.drawable.avtar).into(profilepic);

                    }
                    // initilize also hides the camera button, which this branch does not hide
                    // itself.
                    initilize();
                    Toasty.custom(context, " Could not update the user , Already exist! ",
                            getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();
                    // Saves the server's version so the session matches what the server holds.
                    sessionPrefs.userLogin(user, authToken);
                });
            }
        }
    }

    /**
     * Closes the screen with the same fade used elsewhere.
     */
    public void back_button(View view) {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * For the combined request, every permission defaults to granted and is overwritten by the
     * returned results, so only permissions actually present in the arrays can fail the check. An
     * empty grantResults (an interrupted request) leaves everything untouched.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            Map<String, Integer> perms = new HashMap<>();
            // Default all three permissions to granted
            perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(android.Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            // Fill with actual results from user
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                // Check all three permissions
                if (perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("in fragment on request", "CAMERA & WRITE_EXTERNAL_STORAGE READ_EXTERNAL_STORAGE permission granted");
                    //else at least one of the permissions is not granted
                } else {
                    // shouldShowRequestPermissionRationale is true after a plain denial, which
                    // gets an explanation and a retry. It is false once the user chose not to be
                    // asked again, which only gets the settings hint.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)
                            || ActivityCompat.shouldShowRequestPermissionRationale
                            (this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showDialogOK("Camera and Storage Permission required for this app", (dialog, which) -> {
                            // Both buttons share this listener, but only OK re-requests; Cancel
                            // just closes the dialog.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    checkAndRequestPermissions();
                                    break;
                            }
                        });
                    } else {
                        Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        }
        // Handles the cropper's own chooser request code: cropping starts only with a pending URI
        // and the first permission granted.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted . .", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * One listener serves both buttons, so the caller tells them apart by the which argument.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    /**
     * Builds the share text from the Share string resource plus a Play Store link for this
     * package; any failure while starting the chooser is only logged.
     */
    private void share_App() {

        try {
            String shareMessage = getResources().getString(R.string.Share) + " Installing the App here:\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(i, "Share Via"));
        } catch (Exception e) {
            Log.d("Error", String.valueOf(e));
        }
    }

    /**
     * Concatenating with an empty string turns a null message into the text "null" instead of
     * failing.
     */
    private void showToast(Context context, String msg) {
        Toast.makeText(context, "" + msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every call creates a fresh listener that forwards incoming text to output(). Any previous
     * socket is closed with normal-closure code 1000 before the new one opens, so this activity
     * keeps at most one socket of its own open.
     */
    private void start() {
        SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull final String text) {
                output(text);
            }
        };
        // The request for the server URL is built by the listener itself.
        Request request = socketAPIListener.getSocketRequest(Globals.Server_url);
        if (webSocket != null) webSocket.close(1000, null);
        webSocket = httpClient.newWebSocket(request, socketAPIListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the socket so no reply reaches output() after the views are gone.
        if (webSocket != null) webSocket.close(1000, null);
    }

    //react to file selection
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Handles three results in turn: the gallery pick starts the cropper, the crop result is
        // compressed for upload, and request code 2 brings an avatar URL.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACCESS_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri resultUri = data.getData();
            // Oval, fixed-aspect crop; the result comes back to this method under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity(resultUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .setActivityTitle("Crop image")
                    .setFixAspectRatio(true)
                    .setCropMenuCropButtonTitle("Done")
                    .start(this);
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                filepath = resultUri;
                //compress the cropped file; onResume uploads it
                try {
                    // Compresses the crop into the app cache's temp folder. If this throws,
                    // uploadFile is not set, so onResume starts no upload even though the preview
                    // below still shows the image.
                    uploadFile = new File(SiliCompressor.with(context).compress(FileUtils.getPath(context, resultUri), new File(context.getCacheDir(), "temp")));
                } catch (Exception ex) {
                    Toast.makeText(context, "Unable to find selected file. See error log for details", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Unable to upload file from the given uri", ex);
                }
                // Previews the cropped image right away, before any upload finishes.
                profilepic.setImageURI(resultUri);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                // The cropper reports its failure through the result's exception.
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        // If the Avatar screen returns no data, the earlier profilePictureUrl is kept, and it is
        // stored in prefs either way. The preview and hint appear only for a non-empty URL, and
        // the server is updated only on Save.
        if (requestCode == 2) {
            if (data != null) {
                profilePictureUrl = data.getStringExtra("URL");
            }
            profilePrefs.setProfilePicture(profilePictureUrl);
            if (profilePictureUrl != null && !profilePictureUrl.matches("")) {
                StudentProfile.this.ShowProfilePicture(profilePictureUrl);
                Toasty.custom(context, "Avatar Selected , Save to Proceed Further",
                        getResources().getDrawable(R.drawable.ic_avtar), getResources().getColor(R.color.toast7), getResources().getColor(android.R.color.white), Toasty.LENGTH_SHORT, true, true).show();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity by default; the fade transition is applied
        // afterwards.
        super.onBackPressed();
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    //start cropping activity for pre-acquired image saved on the device
    private void startCropImageActivity(Uri imageUri) {
        // Unlike the gallery path, this crop uses the cropper's default shape and free aspect
        // ratio.
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .start(this);
    }

    @Override
    public void onResume() {
        // Activity results are delivered before onResume, so an upload starts right after the crop
        // screen returns.
        super.onResume();
        //if there is a image selected by the user then upload it
        if (uploadFile != null) {
            // uploadFile is cleared once its upload starts, so a later resume does not upload it again.
            uploadWithTransferUtility();
            // Cleared once the upload has started; a failed upload is not retried on a later
            // resume.
            uploadFile = null;
        }
    }

    /**
     * Uploads uploadFile to S3 under a key of day/month/year/HH:mm/file name. The day and month
     * are unpadded and the month is shifted by one because Calendar.MONTH is zero-based (January 0
     * becomes 1). The resulting object URL is stored only when the transfer completes.
     */
    private void uploadWithTransferUtility() {

        AmazonS3 s3Client = new AmazonS3Client(credentialsProvider);

        progressDialog.show();
        // The dialog cannot be dismissed by the user; only completion or an error closes it.
        progressDialog.setCancelable(false);
        TransferUtility transferUtility = new TransferUtility(s3Client, context);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        String timeStamp = timeFormat.format(calendar.getTime());
        String dateStamp = date + "/" + (month + 1) + "/" + year;
        String keyName = dateStamp + "/" + timeStamp + "/" + uploadFile.getName();
        String bucketName = "foobucketlambdanew";

        final TransferObserver observer = transferUtility.upload(
                bucketName,     /* The bucket to upload to */
                keyName,    /* The key for the uploaded object */
                uploadFile       /* The file where the data to upload exists */
        );
        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                // On completion the S3 object URL becomes profilePictureUrl; it reaches the server
                // only when the user then presses Save.
                if (TransferState.COMPLETED == observer.getState()) {
                    progressDialog.dismiss();
                    profilePictureUrl = String.valueOf(s3Client.getUrl(bucketName, keyName));
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Float division avoids integer truncation: 512 of 2048 bytes gives 0.25 × 100 =
                // 25. A zero total yields NaN or Infinity, which cast to 0 or Integer.MAX_VALUE,
                // but the value is only logged.
                int percentage = (int) ((float) bytesCurrent / bytesTotal * 100.0f);
                Log.d(TAG, "ID:" + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " " + percentage + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                // Closes the dialog on failure and leaves profilePictureUrl unchanged, so Save
                // sends no new picture.
                progressDialog.dismiss();

                Log.d(TAG, "onError File Uploaded :" + observer.getState().toString());
            }
        });
    }
}
