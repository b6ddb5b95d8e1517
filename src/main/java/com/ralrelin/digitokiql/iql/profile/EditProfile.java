/*
 * Shows the logged-in user's stored profile read-only, lets the user edit it, and sends only the
 * changed fields to the server as a "userUpdate" WebSocket message. onCreate binds the views,
 * locks them, opens the socket and fills the fields from the session user. The save button then
 * builds the message, and each text reply is passed to output, which updates the fields, the user
 * object and the saved session. Picture changes take one of two paths that both end in
 * profilePictureUrl. An avatar pick sets it directly. A gallery pick goes through cropping and
 * compression into compressedFile, which onResume uploads to S3, and the upload sets the URL when
 * it completes; Save then sends it.
 */
package com.ralrelin.digitokiql.iql.profile;

import android.Manifest;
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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class EditProfile extends MusicBaseActivity {

    /**
     * Set to this activity in onCreate before the connectivity detector, dialogs and toasts use
     * it.
     */
    public Context context;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public NavigationListView navigationlistView;

    /**
     * Request code used when the gallery option asks for write-storage permission on its own.
     */
    public static final int PERMISSION_FILE = 23;
    /**
     * Request code for the gallery chooser; onActivityResult matches it to open the cropper on the
     * picked image.
     */
    public static final int ACCESS_FILE = 43;
    /**
     * Request code for the combined storage and camera request made by checkAndRequestPermissions;
     * onRequestPermissionsResult checks all three grants under this code.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    public static final String TAG = EditProfile.class.getSimpleName();

    /**
     * Built in onCreate and used by uploadWithTransferUtility to sign the S3 client. onCreate
     * always runs before onResume, so it exists before any upload starts.
     */
    public CognitoCachingCredentialsProvider credentialsProvider;
    /**
     * Read by onRequestPermissionsResult: when it is non-null and the chooser permission is
     * granted, it is passed to startCropImageActivity.
     */
    public Uri mCropImageUri;
    /**
     * name, personame, email, contact, schoolname and city are filled from user, compared against
     * user on save, and overwritten from server replies in output.
     */
    public EditText firstname, lastname, personame, email, contact, schoolname, city, name, gender, userDOBView;
    public Button edit, save, cancel, close;
    public FloatingActionButton cameraButton;
    public ImageView profilepic;
    /**
     * Compressed copy of the cropped picture, set in onActivityResult; onResume uploads it and
     * then clears it.
     */
    public File compressedFile;
    /**
     * URI of the last successful crop result.
     */
    public Uri filepath;
    /**
     * Shown, non-cancelable, while an upload runs; dismissed when the upload completes or fails.
     */
    public ProgressDialog progressDialog;
    public NetConnectionDetector check;
    /**
     * Current socket; start replaces it and closes the previous one first, so only one socket
     * feeds output at a time.
     */
    public WebSocket webSocket;
    /**
     * sessionManager supplies the login check, token and user, and receives the updated user after
     * each server reply.
     */
    public SharedPrefManager sessionManager;
    /**
     * Used only to store the avatar URL chosen on the avatar screen.
     */
    public SharedPrefManager preferences;
    /**
     * Session copy of the profile. Save uses it as the baseline for change detection, cancel
     * restores the fields from it, and output overwrites it with the server's record.
     */
    public User user;
    /**
     * Sent with every update message and passed back to userLogin when the session is re-saved.
     */
    public String authToken;
    /**
     * Set by an avatar pick or by a completed upload; Save adds it as "profilePicture" whenever it
     * is non-empty.
     */
    public String profilePictureUrl;
    /**
     * Shared OkHttp client; it must exist before start calls newWebSocket.
     */
    public OkHttpClient httpClient;
    public ActionBarDrawerToggle toggle;
    public GoogleSignInClient googleSignInClient;
    /**
     * The dialog handler matches the chosen item by its text, so any change to these strings must
     * be matched in that handler.
     */
    public final CharSequence[] options = {"Set Avatar", "Choose from Gallery", "Cancel"};

    public Toolbar toolbar;

    /**
     * Setup order matters. The client and context come first, then the socket, the view binding
     * and the read-only state, and only then the session data and listeners that use the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        httpClient = new OkHttpClient();

        context = this;

        // Opens the socket early so a reply to the first save can reach output.
        this.start();

        // Ids must run before initilize and before any listener or setText, since every step after
        // it dereferences the bound views.
        Ids();

        // Starts in view mode: fields disabled, only edit and close visible.
        initilize();

        // On API 23 and above, asks at startup for whichever of write storage, camera and read
        // storage are still missing.
        checkAndroidVersion();

        // Google sign-in client, used here only by the Logout drawer entry to sign out.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        check = new NetConnectionDetector(context);

        // Prepared once here; uploadWithTransferUtility shows it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Uploading...");

        //check if the User is logged In. If not redirect them to the home screen
        sessionManager = SharedPrefManager.getInstance(this);
        preferences = SharedPrefManager.getInstance(this);

        // isLoggedIn returns a string, and a non-empty value is taken to mean a session exists;
        // the stored user then fills every field and the picture.
        if (!sessionManager.isLoggedIn().isEmpty()) {
            this.authToken = sessionManager.getAuthToken();
            this.user = sessionManager.getUser();
            this.name.setText(user.getName());
            this.personame.setText(user.getPerson_name());
            this.email.setText(user.getEmail());
            this.contact.setText(user.getPhone());
            // Tries the cached copy of the stored picture first; see ShowProfilePicture.
            ShowProfilePicture(user.getProfilePicture());
            this.schoolname.setText(user.getSchoolName());
            this.city.setText(user.getCity());
        } else {
            //Redirecting User to the home screen
            Intent intent = new Intent(getApplicationContext(), HomeScreen.class);
            // No session: the user is sent to HomeScreen. finish only schedules the close, so the
            // rest of onCreate still runs.
            startActivity(intent);
            EditProfile.this.finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }


        // Only registers the save button's listener; nothing is sent until the button is tapped.
        this.Save();

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EditProfile.this.context);
                builder.setTitle("Choose Your Profile Picture");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Avatar choice opens the avatar screen with request code 2;
                        // onActivityResult reads its "URL" extra.
                        if (options[item].equals("Set Avatar")) {
                            Intent chooseAvatar = new Intent(EditProfile.this.context, Avatar.class);
                            EditProfile.this.startActivityForResult(chooseAvatar, 2);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else if (options[item].equals("Choose from Gallery")) {
                            //  Check for SDK Permission
                            if (ContextCompat.checkSelfPermission(EditProfile.this.context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // Gallery choice without write permission only makes the request
                                // and does not open the picker, so the user has to choose the
                                // option again once permission is granted.
                                ActivityCompat.requestPermissions(EditProfile.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSION_FILE);

                            } else {
                                // Any image type through a chooser; onActivityResult reads only
                                // data.getData(), so a single picked URI is used.
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                EditProfile.this.startActivityForResult(Intent.createChooser(intent, "Select Picture"), ACCESS_FILE);
                            }
                        } else if (options[item].equals("Cancel")) {
                            // Cancel only closes the dialog.
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            }
        });

        // Discards unsaved edits: returns to view mode and refills every field from the current
        // user object.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfile.this.initilize();
                personame.setText(EditProfile.this.user.getPerson_name());
                name.setText(EditProfile.this.user.getName());
                email.setText(EditProfile.this.user.getEmail());
                contact.setText(EditProfile.this.user.getPhone());
                schoolname.setText(EditProfile.this.user.getSchoolName());
                city.setText(EditProfile.this.user.getCity());
                cameraButton.setVisibility(View.GONE);
            }
        });

        // Leaves the screen with a fade.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfile.this.finish();
                EditProfile.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        // Enters edit mode. The fields become editable except contact, which stays disabled, so
        // the phone usually matches user on save and is left out of the update.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraButton.setVisibility(View.VISIBLE);
                save.setVisibility(View.VISIBLE);
                edit.setVisibility(View.GONE);
                name.setEnabled(true);
                personame.setEnabled(true);
                contact.setEnabled(false);
                email.setEnabled(true);
                schoolname.setEnabled(true);
                city.setEnabled(true);
                cancel.setVisibility(View.VISIBLE);
                close.setVisibility(View.GONE);
            }
        });

        // Starts the service that TransferUtility runs its transfers in.
        getApplicationContext().startService(new Intent(getApplicationContext(), TransferService.class));
        // Cognito identity pool credentials in region US_EAST_2; these sign the S3 client built
        // for each upload.
        this.credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                "YOUR_COGNITO_IDENTITY_POOL_ID", // Identity pool ID
                Regions.US_EAST_2 // Region
        );
        // Uses the toolbar as the action bar, hides its title and shows the menu icon as the home
        // indicator.
        setSupportActionBar(this.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white);
        }

        // assign variable
        this.toggle = new ActionBarDrawerToggle(EditProfile.this, this.drawerLayout,
                this.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // add drawable layout listener
        this.drawerLayout.addDrawerListener(this.toggle);
        // Brings the drawer indicator into line with the drawer's current open or closed state.
        toggle.syncState();
        // The order of these header entries is the order the group handler below assumes: ids 0 to
        // 9 map to Home through Logout.
        this.navigationlistView.init(this)
                .addHeaderModel(new HeaderModel("Home", R.drawable.icon_home))
                .addHeaderModel(new HeaderModel("Profile", R.drawable.icon_prof))
                .addHeaderModel(new HeaderModel("Settings", R.drawable.icon_settings))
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
                        // Home opens the game selection screen.
                        if (id == 0) {
                            Intent intent = new Intent(EditProfile.this, SelectGameActivity.class);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 1) {
                            // Profile is this screen, so the drawer is only closed.
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 2) {
                            Intent intent = new Intent(EditProfile.this, SettingActivity.class);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            showToast(context, "Settings");
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 3) {
                            // Prizes, Contest Format and About open pages in the browser through
                            // ACTION_VIEW.
                            Uri uri2 = Uri.parse("https://www.contest-host.example/contest2020/Elgibility.html#Prizes ");
                            Intent openUserWebsite = new Intent(Intent.ACTION_VIEW, uri2);
                            startActivity(openUserWebsite);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 4) {
                            Intent intent = new Intent(EditProfile.this, NoticeboardActivity.class);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 5) {
                            Intent intent = new Intent(EditProfile.this, Leaderboard_activity.class);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 6) {
                            Uri uri2 = Uri.parse("https://www.contest-host.example/contest2020/Elgibility.html#sgp");
                            Intent ContestFormat = new Intent(Intent.ACTION_VIEW, uri2);
                            startActivity(ContestFormat);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 7) {
                            Uri uri2 = Uri.parse("https://www.contest-host.example/contest2020/");
                            Intent openUserWebsite = new Intent(Intent.ACTION_VIEW, uri2);
                            startActivity(openUserWebsite);
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 8) {
                            // Share opens the system share chooser with the app link.
                            EditProfile.this.share_App();
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (id == 9) {
                            // Logout: the Google sign-out runs asynchronously and only logs when
                            // it completes. The session logout and finish below run at once
                            // without waiting for it.
                            googleSignInClient.signOut().addOnCompleteListener(EditProfile.this, new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    Log.d(TAG, "onComplete: logged out ");
                                }
                            });
                            sessionManager.logout();
                            EditProfile.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            EditProfile.this.finish();
                            EditProfile.this.showToast(EditProfile.this.context, "Logout");
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                        // Returning false leaves the default expand and collapse handling to
                        // ExpandableListView.
                        return false;
                    }
                }).addOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Child entries only mark the selection and show a toast for ids 0 and 1, then
                // close the drawer.
                navigationlistView.setSelected(groupPosition, childPosition);
                if (id == 0) {
                    EditProfile.this.showToast(EditProfile.this.context, "Your Scorecard");
                } else if (id == 1) {
                    EditProfile.this.showToast(EditProfile.this.context, "Your School's Scorecard");
                }
                drawerLayout.closeDrawer(Gravity.START);
                return false;
            }
        });

    }

    /**
     * Loads from Picasso's cache only (OFFLINE) so a stored picture appears at once. On a cache
     * hit it loads the same URL again from the network to refresh it. On a miss it loads from the
     * network with the placeholder. Any exception thrown while building the request falls back to
     * the bundled avatar drawable.
     */
    private void ShowProfilePicture(final String imageUrl) {
        try {
            Picasso.get()
                    .load(imageUrl)
                    .placeholder(R.drawable.avtar)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(profilepic, new Callback() {
                        @Override
                        public void onSuccess() {
                            Picasso.get()
                                    .load(imageUrl)
                                    .into(profilepic);
                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get()
                                    .load(imageUrl)
                                    .placeholder(R.drawable.avtar)
                                    .into(profilepic);
                        }
                    });
        } catch (Exception e) {
            Picasso.get()
                    .load(R.drawable.avtar)
                    .into(profilepic);
        }
    }

    /**
     * Takes a View so it fits the click-handler signature; closes the screen with a fade.
     */
    public void back_button(View view) {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Binds every view field this class uses; all other methods assume this has run.
     */
    private void Ids() {
        this.drawerLayout = findViewById(R.id.drawer_layout);
        this.navigationView = findViewById(R.id.navigation);
        this.toolbar = findViewById(R.id.toolbar);
        this.navigationlistView = findViewById(R.id.expandable_navigation);
        this.firstname = findViewById(R.id.first_Name);
        lastname = findViewById(R.id.last_Name);
        name = findViewById(R.id.Name);
        personame = findViewById(R.id.name);
        email = findViewById(R.id.email);
        contact = findViewById(R.id.mobileNum);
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
     * View mode: disables the six profile fields, shows edit and close, hides save, cancel and the
     * camera button. Used at startup, on cancel and after each server reply.
     */
    private void initilize() {
        name.setEnabled(false);
        personame.setEnabled(false);
        contact.setEnabled(false);
        email.setEnabled(false);
        schoolname.setEnabled(false);
        city.setEnabled(false);
        edit.setVisibility(View.VISIBLE);
        close.setVisibility(View.VISIBLE);
        save.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        cameraButton.setVisibility(View.GONE);
    }

    /**
     * Each tap reads the six fields, trims them, and drops any value that equals the current
     * user's value ignoring case. For example, a stored username "Asha" and a typed "asha " trim
     * to the same text and count as unchanged, so a case-only edit is never sent.
     */
    private void Save() {
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JsonObject data = new JsonObject();
                JsonObject dataFields = new JsonObject();
                String user_name = EditProfile.this.name.getText().toString().trim();
                String person_name = EditProfile.this.personame.getText().toString().trim();
                String phone = EditProfile.this.contact.getText().toString().trim();
                String Email_id = EditProfile.this.email.getText().toString().trim();
                String school_name = EditProfile.this.schoolname.getText().toString().trim();
                String city_name = EditProfile.this.city.getText().toString().trim();

                // If the stored value is null, equalsIgnoreCase returns false and the typed value
                // is kept as a change.
                if (user_name.equalsIgnoreCase(EditProfile.this.user.getName())) {
                    user_name = null;
                }
                if (person_name.equalsIgnoreCase(EditProfile.this.user.getPerson_name())) {
                    person_name = null;
                }
                if (phone.equalsIgnoreCase(EditProfile.this.user.getPhone())) {
                    phone = null;
                }
                if (Email_id.equalsIgnoreCase(EditProfile.this.user.getEmail())) {
                    Email_id = null;
                }
                if (school_name.equalsIgnoreCase(EditProfile.this.user.getSchoolName())) {
                    school_name = null;
                }
                if (city_name.equalsIgnoreCase(EditProfile.this.user.getCity())) {
                    city_name = null;
                }

                // An invalid changed email aborts the whole save: the field shows an error and
                // nothing is sent, even if other fields changed.
                if (Email_id != null) {
                    if (Patterns.EMAIL_ADDRESS.matcher(Email_id).matches()) {
                        dataFields.addProperty("email", Email_id);
                    } else {
                        EditProfile.this.runOnUiThread(() -> EditProfile.this.email.setError("Invalid Email"));
                        return;
                    }
                }
                if (user_name != null) {
                    dataFields.addProperty("username", user_name);
                }
                if (person_name != null) {
                    dataFields.addProperty("name", person_name);
                }
                // A changed phone must be longer than 9 characters. A shorter one, such as
                // "98765", only shows a toast, and the save goes on without the phone field. The
                // email check differs: it stops the save.
                if (phone != null) {
                    if (!phone.isEmpty() && phone.length() > 9) {
                        dataFields.addProperty("phone", phone);
                    } else {
                        Toasty.custom(EditProfile.this.context, " Please Enter 10 digit Mobile Number ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                                getResources().getColor(R.color.toast7),
                                getResources().getColor(R.color.white),
                                Toasty.LENGTH_SHORT, false, true).show();
                    }
                }
                if (school_name != null) {
                    dataFields.addProperty("school", school_name);
                }
                if (city_name != null) {
                    dataFields.addProperty("city", city_name);
                }
                // The picture URL is not compared with user's current picture, so once it is set
                // it is sent on every later save.
                if (EditProfile.this.profilePictureUrl != null && !EditProfile.this.profilePictureUrl.matches("")) {
                    dataFields.addProperty("profilePicture", EditProfile.this.profilePictureUrl);
                }
                // With no changed fields, the tap does nothing, with no message and no toast.
                if (dataFields.size() != 0) {
                    // Message shape:
                    // {"action":"userUpdate","data":{"id","fields","authToken","stage"}}; "fields"
                    // holds only the changed keys.
                    JsonObject socket = new JsonObject();
                    socket.addProperty("action", "userUpdate");
                    data.addProperty("id", EditProfile.this.user.get_id());
                    data.add("fields", dataFields);
                    data.addProperty("authToken", EditProfile.this.authToken);
                    data.addProperty("stage", Globals.STAGE);
                    socket.add("data", data);
                    // When offline, only a toast is shown and nothing is queued.
                    if (check.isConnected()) {
                        // send returns false when OkHttp could not enqueue the frame, for example
                        // on a closed socket. This message is not resent then: start opens a new
                        // socket and Save re-registers the listener, so the user must tap save
                        // again.
                        if (webSocket.send(socket.toString())) {
                            // The reply arrives asynchronously through the socket listener into
                            // output.
                            Toasty.custom(EditProfile.this.context, " Please Wait!", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                                    getResources().getColor(R.color.toast7),
                                    getResources().getColor(R.color.white),
                                    Toasty.LENGTH_SHORT, false, true).show();
                        } else {
                            EditProfile.this.start();
                            Save();
                        }
                    } else {
                        EditProfile.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toasty.custom(EditProfile.this.context, " Make Sure you are connected to Internet ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                                        getResources().getColor(R.color.toast7),
                                        getResources().getColor(R.color.white),
                                        Toasty.LENGTH_SHORT, false, true).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Called on OkHttp's socket thread, so every view change is posted with runOnUiThread. text
     * must be a JSON object, since getAsJsonObject is applied directly.
     */
    private void output(final String text) {
        JsonObject jsonObject = JsonParser.parseString(text).getAsJsonObject();
        // get("msg").toString() yields the JSON form with its quotes, which is why contains is
        // used instead of equals.
        if (jsonObject.has("msg") && jsonObject.get("msg").toString().contains("User Updated")) {
            // A success reply carries the saved record under "user"; without an object there,
            // nothing happens.
            if (jsonObject.get("user").isJsonObject()) {
                final JsonObject _user = jsonObject.getAsJsonObject("user");

                // Returns to view mode and copies the server's record into the fields and the user
                // object.
                EditProfile.this.runOnUiThread(() -> {
                    EditProfile.this.save.setVisibility(View.GONE);
                    EditProfile.this.edit.setVisibility(View.VISIBLE);
                    EditProfile.this.close.setVisibility(View.VISIBLE);
                    EditProfile.this.cancel.setVisibility(View.GONE);
                    EditProfile.this.cameraButton.setVisibility(View.GONE);
                    // A missing key makes get return null, and the resulting exception is caught
                    // here. The fields and setters before that key keep their new values and the
                    // ones after it are skipped.
                    try {
                        EditProfile.this.email.setText(_user.get("email").getAsString());
                        EditProfile.this.contact.setText(_user.get("phone").getAsString());
                        EditProfile.this.name.setText(_user.get("username").getAsString());
                        EditProfile.this.personame.setText(_user.get("name").getAsString());
                        EditProfile.this.schoolname.setText(_user.get("school").getAsString());
                        EditProfile.this.city.setText(_user.get("city").getAsString());
                        //Passing all the data to user Object.
                        EditProfile.this.user.setEmail(_user.get("email").getAsString());
                        EditProfile.this.user.setPerson_name(_user.get("name").getAsString());
                        EditProfile.this.user.setName(_user.get("username").getAsString());
                        EditProfile.this.user.setPhone(_user.get("phone").getAsString());
                        EditProfile.this.user.setGender(_user.get("gender").getAsString());
                        EditProfile.this.user.setSchoolName(_user.get("school").getAsString());
                        EditProfile.this.user.setCity(_user.get("city").getAsString());
                        EditProfile.this.user.setProfilePicture(_user.get("profilePicture").getAsString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Reloads the picture from the updated user; ProfilePictureLoader reads
                        // user's URL again when its callback runs.
                        Picasso.get()
                                .load(user.getProfilePicture())
                                .placeholder(R.drawable.avtar)
                                .networkPolicy(NetworkPolicy.OFFLINE)
                                .into(EditProfile.this.profilepic, new ProfilePictureLoader(EditProfile.this));
                    } catch (Exception e) {
                        // Fallback when building the request throws: shows the bundled avatar.
                        Picasso.get()
                                .load(R.drawable.avtar)
                                .into(EditProfile.this.profilepic);
                    }

                    // Repeats the visibility changes above and also disables the fields again.
                    EditProfile.this.initilize();

                    // Saves the updated user with the unchanged token so the stored session
                    // matches the screen.
                    EditProfile.this.sessionManager.userLogin(EditProfile.this.user, EditProfile.this.authToken);

                    Toasty.custom(EditProfile.this.context, " Profile Updated Successfully ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                            getResources().getColor(R.color.toast7),
                            getResources().getColor(R.color.white),
                            Toasty.LENGTH_SHORT, false, true).show();
                });
            }
        } else if (jsonObject.has("msg") && jsonObject.get("msg").toString().contains("Could not update the user.")) {
            // A rejected update carries the server's current record under "data"; the screen and
            // user are reset to it, so the rejected edits are dropped.
            if (jsonObject.get("data").isJsonObject()) {
                final JsonObject _user = jsonObject.getAsJsonObject("data");
                // Same steps as the success branch except the final toast, and userLogin is called
                // after that toast instead of before it.
                EditProfile.this.runOnUiThread(() -> {
                    EditProfile.this.save.setVisibility(View.GONE);
                    EditProfile.this.edit.setVisibility(View.VISIBLE);
                    EditProfile.this.close.setVisibility(View.VISIBLE);
                    EditProfile.this.cancel.setVisibility(View.GONE);
                    try {
                        EditProfile.this.personame.setText(_user.get("name").getAsString());
                        EditProfile.this.email.setText(_user.get("email").getAsString());
                        EditProfile.this.contact.setText(_user.get("phone").getAsString());
                        EditProfile.this.name.setText(_user.get("username").getAsString());
                        EditProfile.this.schoolname.setText(_user.get("school").getAsString());
                        EditProfile.this.city.setText(_user.get("city").getAsString());
                        //Passing all the data to user Object.
                        EditProfile.this.user.setEmail(_user.get("email").getAsString());
                        EditProfile.this.user.setPerson_name(_user.get("name").getAsString());
                        EditProfile.this.user.setName(_user.get("username").getAsString());
                        EditProfile.this.user.setPhone(_user.get("phone").getAsString());
                        EditProfile.this.user.setGender(_user.get("gender").getAsString());
                        EditProfile.this.user.setSchoolName(_user.get("school").getAsString());
                        EditProfile.this.user.setCity(_user.get("city").getAsString());
                        // As above, a missing key stops the remaining assignments; earlier ones
                        // stay applied.
                        EditProfile.this.user.setProfilePicture(_user.get("profilePicture").getAsString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Picasso.get()
                                .load(user.getProfilePicture())
                                .placeholder(R.drawable.avtar)
                                .networkPolicy(NetworkPolicy.OFFLINE)
                                .into(EditProfile.this.profilepic, new ProfilePictureLoader(EditProfile.this));
                    } catch (Exception e) {
                        Picasso.get()
                                .load(R.drawable.avtar)
                                .into(EditProfile.this.profilepic);
                    }

                    // Returns to view mode and hides the camera button, which this branch does not
                    // hide directly.
                    EditProfile.this.initilize();

                    Toasty.custom(EditProfile.this.context, " Could not update the user , Already exist! ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                            getResources().getColor(R.color.toast7),
                            getResources().getColor(R.color.white),
                            Toasty.LENGTH_SHORT, false, true).show();

                    // Stores the server's record in the session so later screens do not keep the
                    // rejected values.
                    EditProfile.this.sessionManager.userLogin(EditProfile.this.user, EditProfile.this.authToken);
                });
            }
        }
    }

    //Start Listen to websockets
    private void start() {

        // WebSocket Connectivity

        SocketAPIListener listener = new SocketAPIListener() {
            // Every text frame is forwarded to output; only text frames are handled in this
            // anonymous listener.
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                EditProfile.this.output(text);

            }
        };

        // The handshake request is built by the listener from Globals.Server_url.
        Request request = listener.getSocketRequest(Globals.Server_url);
        // Closes any previous socket with normal-closure code 1000 before replacing it, so two
        // sockets never both deliver replies.
        if (webSocket != null) webSocket.close(1000, null);
        // OkHttp connects asynchronously; frames sent before the connection opens are queued by
        // the library.
        webSocket = httpClient.newWebSocket(request, listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the socket with code 1000 so no reply reaches output after the activity is
        // destroyed.
        if (webSocket != null) webSocket.close(1000, null);
    }

    /**
     * Handles the combined request from checkAndRequestPermissions and the crop chooser code;
     * other request codes fall through with no effect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        HashMap<String, Integer> perms = new HashMap<String, Integer>();

        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {

            // Each entry is seeded with 0, which equals PERMISSION_GRANTED. Permissions that were
            // already granted, and so were not in this request, therefore count as granted in the
            // check below.
            perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
            perms.put(android.Manifest.permission.CAMERA, 0);
            perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, 0);

            // An empty result means the request was interrupted, so nothing is done.
            if (grantResults.length > 0) {

                // Overwrites the seeded values with the actual result for each permission in this
                // request.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("in fragment on request", "CAMERA & WRITE_EXTERNAL_STORAGE READ_EXTERNAL_STORAGE permission granted");

                } else {
                    // If the system would show a rationale for any of the three, an explanation
                    // dialog is shown, and OK requests the missing ones again. Otherwise the user
                    // is pointed to system settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showDialogOK("Camera and Storage Permission required for this app",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button acts; Cancel just closes the
                                        // dialog.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                EditProfile.this.checkAndRequestPermissions();
                                                break;
                                        }
                                    }
                                });
                    } else {
                        Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        }
        // Crop-chooser path: cropping starts only when a URI is waiting and the first permission
        // in the result was granted.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            if (this.mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(this.mCropImageUri);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted . .", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showToast(Context context, String msg) {
        // The "" + msg concatenation turns a null msg into the text "null" instead of throwing.
        Toast.makeText(context, "" + msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runtime permission requests only exist from API 23; below that, permissions are granted at
     * install.
     */
    private void checkAndroidVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermissions();
        }

    }

    /**
     * Builds a list of only the permissions not yet granted and requests them together; if all
     * three are granted, no request is made.
     */
    private void checkAndRequestPermissions() {
        int writePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        int readPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA);
        }
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
    }

    /**
     * The same listener handles both buttons; callers tell them apart by the which argument.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Three results are handled in turn. A gallery pick with a URI opens the cropper with
        // guidelines, an oval shape and a fixed aspect ratio. Its result comes back under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE, and code 2 returns from the avatar screen.
        super.onActivityResult(requestCode, resultCode, data);

        // handle result of pick image chooser
        if (requestCode == ACCESS_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // start cropping activity for pre-acquired image saved on the device


            CropImage.activity(data.getData())
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .setActivityTitle("Crop image")
                    .setFixAspectRatio(true)
                    .setCropMenuCropButtonTitle("Done")
                    .start(this);


        }

        // The cropper's result: success prepares the compressed file for upload, and the library's
        // error code shows the error message.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                final Uri resultUri = result.getUri();
                this.filepath = resultUri;

                try {
                    // Compresses the cropped image into a "temp" folder under the cache directory
                    // and keeps the returned path as compressedFile. onResume uploads it, because
                    // Android delivers activity results before onResume. If this fails,
                    // compressedFile is not set here and a toast and log explain why.
                    this.compressedFile = new File(SiliCompressor.with(this.context).compress(FileUtils.getPath(this.context, resultUri), new File(this.context.getCacheDir(), "temp")));
                } catch (Exception e) {
                    Toast.makeText(this.context,"Unable to find selected file. See error log for details", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Unable to upload file from the given uri", e);
                }

                // The preview shows the cropped image at once, before any upload finishes.
                this.profilepic.setImageURI(resultUri);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(this.context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }


        // Avatar result: takes the "URL" extra when data exists, otherwise keeps the previous
        // value, and stores that value in preferences either way.
        if (requestCode == 2) {
            if (data != null) {
                this.profilePictureUrl = data.getStringExtra("URL");
            }
            this.preferences.setProfilePicture(this.profilePictureUrl);
            // A non-empty URL is previewed and the user is told to save; it is only sent to the
            // server by the save button.
            if (this.profilePictureUrl != null && !this.profilePictureUrl.matches("")) {
                //Showing SetProfilePicture
                ShowProfilePicture(this.profilePictureUrl);

                Toasty.custom(context, "Avatar Selected , Save to Proceed Further", getResources().getDrawable(R.drawable.ic_avtar),
                        getResources().getColor(R.color.toast7),
                        getResources().getColor(android.R.color.white),
                        Toasty.LENGTH_SHORT, true, true).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // compressedFile is cleared once its upload starts, so a later resume does not upload it
        // again.
        if (this.compressedFile != null) {
            // Runs when the activity returns from the cropper, after onActivityResult has set
            // compressedFile.
            uploadWithTransferUtility();
            this.compressedFile = null;
        }
    }


    //Starting the image cropping Activity
    private void startCropImageActivity(Uri imageUri) {
        // Crops with guidelines and multi-touch but none of the oval or aspect settings used on
        // the gallery path; called only from the permission result handler.
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .start(this);
    }

    /**
     * Uploads compressedFile to S3 under a key built from the current date, time and file name.
     * When the upload completes, its URL becomes profilePictureUrl. Requires compressedFile to be
     * non-null, which onResume checks.
     */
    private void uploadWithTransferUtility() {
        AmazonS3 s3 = new AmazonS3Client(this.credentialsProvider);

        // Non-cancelable so the user cannot save before the upload finishes or fails.
        progressDialog.show();
        progressDialog.setCancelable(false);

        TransferUtility transferUtility = new TransferUtility(s3, EditProfile.this.context);

        Calendar rightNow = Calendar.getInstance();
        final int year = rightNow.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so the key adds 1 to it below.
        final int month = rightNow.get(Calendar.MONTH);// 0 - 11
        final int day = rightNow.get(Calendar.DAY_OF_MONTH);// 1 - 31
        String timeStamp = new SimpleDateFormat("HH:mm").format(rightNow.getTime());

        // For example, day 9 with month index 0 gives "9/1/" followed by the year; at 14:07 the
        // key becomes that date, then "/14:07/", then the file name.
        final String date = day + "/" + (month + 1) + "/" + year;
        String localURL = date + "/" + timeStamp + "/" + this.compressedFile.getName();

        // Starts the upload right away; the observer reports state, progress and errors back to
        // this activity.
        final TransferObserver observer = transferUtility.upload(
                "YOUR_S3_BUCKET_NAME",
                localURL,
                this.compressedFile
        );
        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                // Acts only on COMPLETED: closes the dialog and records the object's URL for the
                // next save.
                if (TransferState.COMPLETED == (observer.getState())) {
                    progressDialog.dismiss();

                    EditProfile.this.profilePictureUrl = String.valueOf(s3.getUrl("YOUR_S3_BUCKET_NAME",
                            localURL));
                }

            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Progress is only logged. For example, 512 of 2048 bytes gives 0.25 and logs 25%.
                float percentaged = (float) bytesCurrent / (float) bytesTotal;
                int percentage = (int) (percentaged * 100);
                Log.d(TAG, "ID:" + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " " + percentage + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                // On failure the dialog closes and profilePictureUrl keeps its previous value.
                progressDialog.dismiss();
                Log.d(TAG, "onError File Uploaded :" + observer.getState().toString());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first, then finish and the fade transition are applied
        // explicitly.
        super.onBackPressed();
        EditProfile.this.finish();
        EditProfile.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void share_App() {

        try {
            // The message is the R.string.Share text plus a store link built from this app's
            // package name.
            String shareMessage = getResources().getString(R.string.Share) + " Installing the App here:\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            // The system chooser lets the user pick any app that accepts plain text; a failure is
            // only logged.
            startActivity(Intent.createChooser(shareIntent, "Share Via"));

        } catch (Exception e) {
            Log.d("Error", String.valueOf(e));

        }
    }
}
