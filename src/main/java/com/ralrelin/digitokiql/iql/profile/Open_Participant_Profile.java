/*
 * Lets the logged-in user view and edit their name, phone, email and profile picture, and sends
 * the changes to the server as a "userUpdate" action over a WebSocket. onCreate opens the socket
 * and fills the fields from the stored user. It leaves every field read-only until Edit is tapped,
 * and Save builds the JSON request. The server's reply arrives on the socket listener and goes to
 * output, which copies the returned user into the views and stored prefs and then moves on to game
 * selection. A picture comes either as a URL from the avatar screen or from gallery, crop and
 * compress steps, after which onResume uploads the file to S3. Either way the picture's URL lands
 * in ImageURL, which the next Save includes.
 */
package com.ralrelin.digitokiql.iql.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iceteck.silicompressorr.FileUtils;
import com.iceteck.silicompressorr.SiliCompressor;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.MusicBaseActivity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.UserType;
import com.ralrelin.digitokiql.iql.extras.NetConnectionDetector;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.model.User;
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
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class Open_Participant_Profile extends MusicBaseActivity {

    /**
     * Log tag used when compressing the cropped image fails and when reporting S3 upload progress
     * and errors.
     */
    public static final String TAG = Open_Participant_Profile.class.getSimpleName();
    /**
     * Request code for the gallery chooser; onActivityResult matches it to send the picked image
     * into the cropper.
     */
    public static  final int ACCESS_FILE=43;
    public Uri filepath;
    /**
     * Compressed cropped image waiting to be uploaded; set in onActivityResult and cleared in
     * onResume once its upload has started.
     */
    public File file;
    public Uri mCropImageUri;
    /**
     * Built once in onCreate and reused for every upload; shown when an upload starts and
     * dismissed on completion or error.
     */
    public ProgressDialog progressDialog;
    /**
     * Request code for the combined camera and storage request made at startup, handled in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Request code used when storage permission is missing before opening the gallery; no branch
     * in onRequestPermissionsResult checks it, so the picker opens only on a later tap once the
     * permission is granted.
     */
    public static final int PERMISSION_FILE = 23;
    public EditText nameEditText;
    public EditText phoneEditText;
    public EditText pincodeEditText;
    public EditText emailEditText;
    public Button editButton;
    public Button cancelButton;
    public Button saveButton;
    public ImageView profileImageView;
    public FloatingActionButton cameraButton;
    /**
     * Assigned from SharedPrefManager only when a login is stored. SaveUser reads its id, and
     * output writes the server's fields into it before persisting it.
     */
    public User user;
    /**
     * Picture URL from the avatar screen or from a finished S3 upload; SaveUser sends it as
     * "profilePicture" only when it is non-empty.
     */
    public String ImageURL;
    /**
     * Current server connection, replaced on each call to start(); its listener hands every text
     * message to output.
     */
    public WebSocket webSocket;
    public OkHttpClient okhttpClient;

    public SharedPrefManager prefManager;
    public NetConnectionDetector check;

    public CognitoCachingCredentialsProvider credentialsProvider;

    /**
     * Positions 0, 1 and 2 are the `which` values handled in the camera button's dialog.
     */
    public final CharSequence[] dialogOptions = new CharSequence[]{"Set Avatar" , "Choose from Gallery" , "Cancel"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_participant_profile);

        // The client has to exist before start(), which uses it to open the socket.
        okhttpClient = new OkHttpClient();
        start();

        // Views have to be looked up before the stored user is written into them below and before
        // SetOnClickListener attaches handlers; initilize also leaves the fields read-only.
        initilize();

        check=new NetConnectionDetector(this);

        // Asks for camera and storage permissions at startup, on API 23 and higher only.
        checkAndroidVersion();


        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Uploading...");


        // User already logged in
        prefManager = SharedPrefManager.getInstance(this);
        // A non-empty value from isLoggedIn means a login is stored; only then are user and the
        // fields filled.
        if(!prefManager.isLoggedIn().isEmpty()){
            user=prefManager.getUser();
            nameEditText.setText(user.getName());
            emailEditText.setText(user.getEmail());
            phoneEditText.setText(user.getPhone());
            ShowProfilePicture(user.getProfilePicture());
        }

        // The AWS TransferUtility used in uploadWithTransferUtility needs this service running to
        // carry out transfers.
        startService(new Intent(this, TransferService.class));


        // Initialize the Amazon Cognito credentials provider
        credentialsProvider = new CognitoCachingCredentialsProvider(
                this,
                "us-east-2:00000000-0000-0000-0000-000000000000", // Identity pool ID
                Regions.US_EAST_2 // Region
        );

        // Runs last, so every view and field the handlers touch is already set.
        SetOnClickListener();

    }

    /**
     * Wires the four buttons. Edit and Cancel switch between editable and read-only modes, Save
     * starts the update request, and the camera button asks where the new picture should come
     * from.
     */
    private void SetOnClickListener() {

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(Open_Participant_Profile.this);
                builder.setTitle("Choose Your Profile Picture");
                builder.setItems(dialogOptions, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the avatar screen with request code 2; onActivityResult reads its
                        // "URL" extra.
                        if (which==0) {
                            Intent intent = new Intent(Open_Participant_Profile.this, Avatar.class);
                            startActivityForResult(intent, 2);
                        } else if (which == 1)
                        {
                            // Without storage permission this tap only asks for it under
                            // PERMISSION_FILE, and the picker is not opened.
                            if (ContextCompat.checkSelfPermission(Open_Participant_Profile.this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(Open_Participant_Profile.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSION_FILE);
                            } else {
                                //if permission already granted
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                // onActivityResult reads only intent.getData(), so the primary URI
                                // is the one that reaches the cropper.
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                // The chosen image comes back in onActivityResult under
                                // ACCESS_FILE.
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), ACCESS_FILE);
                            }
                        }else if(which==2) {
                            dialog.dismiss();
                        }
                    }

                });

                builder.show();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlocks the fields and shows Save and Cancel in place of Edit.
                enable_edit();
                nameEditText.requestFocus();
                editButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locks the fields again but keeps whatever text was typed; nothing is reverted or
                // sent.
                disable_edit();
                editButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveUser();
            }
        });

    }

    /**
     * Read-only mode; hiding the camera button means the picture can be changed only while
     * editing.
     */
    private void disable_edit() {
        nameEditText.setEnabled(false);
        phoneEditText.setEnabled(false);
        emailEditText.setEnabled(false);
        pincodeEditText.setEnabled(false);
        cameraButton.setVisibility(View.GONE);
    }

    private void enable_edit() {
        nameEditText.setEnabled(true);
        phoneEditText.setEnabled(true);
        emailEditText.setEnabled(true);
        pincodeEditText.setEnabled(true);
        cameraButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds {"action":"userUpdate","data":{"id","fields","authToken","stage"}} from the fields
     * and sends it over the socket. The reply comes back asynchronously through output, not
     * through this method.
     */
    private void SaveUser() {
        JsonObject Action = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject fields = new JsonObject();

        // Values are trimmed, so surrounding spaces are neither sent nor counted in the phone
        // length check.
        String name = this.nameEditText.getText().toString().trim();
        String phoneno = this.phoneEditText.getText().toString().trim();
        String email = this.emailEditText.getText().toString().trim();
        String pincode = this.pincodeEditText.getText().toString().trim();

        if(name!=null){
            fields.addProperty("name", name);
        }

        if(phoneno!=null){
            // "9876543210" (10 characters) is added, while "12345" only shows the toast; the save
            // then goes on without a phone field.
            if (!phoneno.isEmpty() && phoneno.length() > 9) {
                fields.addProperty("phone", phoneno);
            } else {
                Toasty.custom(Open_Participant_Profile.this, " Please Enter 10 digit Mobile Number ",
                        getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().getColor(R.color.toast7),
                        getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();
            }
        }

        if(email!=null){
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                this.runOnUiThread(() -> emailEditText.setError("Invalid Email"));
                return;
            }else {
                fields.addProperty("email", email);
            }
        }

        // matches("") is true only for an empty string, so an empty URL is left out just like a
        // null one.
        if (ImageURL!=null && !ImageURL.matches("")) {
            fields.addProperty("profilePicture", ImageURL);
        }

        // Sent on every save, and the local flag is set here before any server reply arrives.
        fields.addProperty("isFlowCompleted", "true");
        prefManager.SetFlowCompleted();

        // fields always holds at least isFlowCompleted, so this branch runs on every save that
        // gets past the email check.
        if (fields.size() != 0) {
            Action.addProperty("action", "userUpdate");
            data.addProperty("id", user.get_id());
            data.add("fields", fields);
            data.addProperty("authToken",prefManager.getAuthToken());

            data.addProperty("stage", Globals.STAGE);


            Action.add("data", data);

            if(check.isConnected())
            {
                // OkHttp's send returns false once the socket is failing, closing or closed. In
                // that case start() opens a new socket and the save is retried on it.
                if(webSocket.send(Action.toString())) {
                    Toasty.custom(Open_Participant_Profile.this, " Please Wait! ",
                            getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().getColor(R.color.toast7),
                            getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();
                }
                else {
                    // A newly created OkHttp socket queues messages until it opens, so the retried
                    // send is normally accepted.
                    start();
                    SaveUser();
                }

            }else {
                // Offline: the request is dropped, and tapping Save again is the only way to
                // resend it.
                Toasty.custom(Open_Participant_Profile.this,"Make Sure you are connected to Internet ",
                        this.getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), this.getResources().getColor(R.color.toast7),
                        this.getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();
            }
        }
    }


    /**
     * Lists only the permissions not yet granted, so already granted ones are not asked again, and
     * requests them all in one system dialog.
     */
    private void checkAndRequestPermissions() {
        int camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (storage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (camera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (readStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // The answer arrives in onRequestPermissionsResult under
            // REQUEST_ID_MULTIPLE_PERMISSIONS.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            // Initialize the map with all three permissions
            Map<String, Integer> perms = new HashMap<>();
            // Pre-filling all three as granted lets permissions left out of the request, because
            // they were already granted, count as granted when the results are checked.
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE,PackageManager.PERMISSION_GRANTED);
            // An empty grantResults means the request was interrupted, and nothing further is
            // done.
            if (grantResults.length > 0) {
                // Overwrites the defaults with the actual answers for the permissions that were
                // asked.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check that all permissions are granted
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED&&perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("in fragment on request", "CAMERA & WRITE_EXTERNAL_STORAGE READ_EXTERNAL_STORAGE permission granted");
                } else {
                    //permission is denied but may still be asked for, so explain the usage and ask again
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)|| ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // Both buttons share one listener. OK asks again through
                        // checkAndRequestPermissions and Cancel does nothing.
                        showDialogOK("Camera and Storage Permission required for this app", (dialog, which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    checkAndRequestPermissions();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        });
                    }
                    //permission is denied (and never ask again is checked)
                    else {
                        // No rationale for any of the three means the system will not show the
                        // request again, so only the settings screen can grant them.
                        Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            // Cropping starts only if a pending image URI is set and the first requested
            // permission was granted.
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted . .", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void checkAndroidVersion() {
        // Runtime permission requests exist only from API 23; below that, permissions are granted
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermissions();
        }
    }

    /**
     * Both buttons use the same listener, which tells them apart by the `which` value.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(Open_Participant_Profile.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    /**
     * Binds the layout's views and starts in read-only mode.
     */
    private void initilize() {
        nameEditText = findViewById(R.id.name_et);
        phoneEditText = findViewById(R.id.phone_no);
        pincodeEditText = findViewById(R.id.pincode_et);
        emailEditText = findViewById(R.id.mail_et);
        editButton = findViewById(R.id.edit_button);
        cancelButton = findViewById(R.id.cancel_button);
        saveButton = findViewById(R.id.save_button);
        profileImageView=findViewById(R.id.profile_pic);
        cameraButton= findViewById(R.id.camera_btn);

        disable_edit();

    }

    /**
     * Called from the socket listener rather than the main thread, so every view change is posted
     * with runOnUiThread. get("msg").toString() gives the JSON form including quotes, and
     * contains() still finds the phrase inside it. A success reply, a failure reply and any other
     * message each take a different branch.
     */
    private void output(final String text) {
        // A reply that is not a JSON object makes getAsJsonObject throw.
        JsonObject jsonObject = JsonParser.parseString(text).getAsJsonObject();
        if (jsonObject.has("msg") && jsonObject.get("msg").toString().contains("User Updated")) {
            // Only a reply whose "user" is an object updates the screen; otherwise the success
            // message is ignored.
            if (jsonObject.get("user").isJsonObject()) {
                JsonObject user = jsonObject.getAsJsonObject("user");
                this.runOnUiThread (() -> {
                    saveButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    cameraButton.setVisibility(View.GONE);

                    // A missing key makes get return null and getAsString throw, which ends the
                    // assignments at that point. For example, a user without "gender" still
                    // updates email, phone and name in the views and in user, but leaves gender,
                    // school, city and picture as they were.
                    try {
                        emailEditText.setText(user.get("email").getAsString());
                        phoneEditText.setText(user.get("phone").getAsString());
                        nameEditText.setText(user.get("name").getAsString());
                        this.user.setEmail(user.get("email").getAsString());
                        this.user.setName(user.get("name").getAsString());
                        this.user.setPhone(user.get("phone").getAsString());
                        this.user.setGender(user.get("gender").getAsString());
                        this.user.setSchoolName(user.get("school").getAsString());
                        this.user.setCity(user.get("city").getAsString());
                        this.user.setProfilePicture(user.get("profilePicture").getAsString());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Shows whichever picture user now holds, which is the old one if the
                    // assignments stopped before "profilePicture".
                    ShowProfilePicture(this.user.getProfilePicture());
                    // Persists the merged user with the existing auth token, so a later launch
                    // shows the updated profile.
                    prefManager.userLogin(this.user,prefManager.getAuthToken());

                    Toasty.custom(Open_Participant_Profile.this, " Profile Updated Successfully ",
                            this.getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), this.getResources().getColor(R.color.toast7),
                            this.getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();

                    // On success the screen closes and game selection opens.
                    Intent intent = new Intent(this, SelectGameActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    });
            }
        } else if (jsonObject.has("msg") && jsonObject.get("msg").toString().contains("Could not update the User.")) {
            if (jsonObject.get("data").isJsonObject()) {
                // On failure the server's "data" object is copied back into the fields and user
                // with the same stop-on-missing-key behaviour as above.
                JsonObject user = jsonObject.getAsJsonObject("data");
                this.runOnUiThread (() -> {
                    saveButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);

                    try {
                        emailEditText.setText(user.get("email").getAsString());
                        phoneEditText.setText(user.get("phone").getAsString());
                        nameEditText.setText(user.get("name").getAsString());
                        this.user.setEmail(user.get("email").getAsString());
                        this.user.setName(user.get("name").getAsString());
                        this.user.setPhone(user.get("phone").getAsString());
                        this.user.setGender(user.get("gender").getAsString());
                        this.user.setSchoolName(user.get("school").getAsString());
                        this.user.setCity(user.get("city").getAsString());
                        this.user.setProfilePicture(user.get("profilePicture").getAsString());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    ShowProfilePicture(this.user.getProfilePicture());

                    Toasty.custom(Open_Participant_Profile.this, " User Not Updated , Already exist! ",
                            this.getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), this.getResources().getColor(R.color.toast7),
                            this.getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();

                    // The user is stored and the flow moves on to game selection even though the
                    // update was rejected.
                    SharedPrefManager.getInstance(this).userLogin(this.user, prefManager.getAuthToken());
                    Intent intent = new Intent(this, SelectGameActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any other reply just shows its "msg" text.
                    Toast.makeText(Open_Participant_Profile.this, jsonObject.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Tries Picasso's cache alone first (NetworkPolicy.OFFLINE) so a cached picture appears
     * without waiting. Either callback then loads the URL again with the default policy. Picasso
     * throws on an empty path, and the catch turns that into the avatar drawable set as
     * background.
     */
    private void ShowProfilePicture(final String imageURL) {
        try {
            Picasso
                    .get()
                    .load(imageURL)
                    .placeholder(R.drawable.avtar)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(profileImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // After a cache hit the image is loaded again with the default policy,
                            // which lets Picasso revalidate or refresh it.
                            Picasso
                                    .get()
                                    .load(imageURL)
                                    .into(profileImageView);
                        }

                        @Override
                        public void onError(Exception e) {
                            // A cache miss leads to a normal load, keeping the placeholder until
                            // the download finishes.
                            Picasso
                                    .get()
                                    .load(imageURL)
                                    .placeholder(R.drawable.avtar)
                                    .into(profileImageView);
                        }
                    });
        } catch (Exception e) {

            profileImageView.setBackgroundResource(R.drawable.avtar);

        }
    }

    @Override
    public void onBackPressed() {
        // The default back action finishes this activity; UserType is then opened in its place.
        super.onBackPressed();
        Intent intent = new Intent(this, UserType.class);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    private void start() {
        // The listener overrides only onMessage, so every text frame from the server goes to
        // output.
        SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                output(text);
            }


        };
        // Each call replaces webSocket with a new connection and a new listener, closing the
        // previous socket.
        if (webSocket != null) webSocket.close(1000, null);
        // OkHttp connects in the background and returns at once, so the socket can be used
        // straight away for queued sends.
        webSocket = okhttpClient.newWebSocket(socketAPIListener.getSocketRequest(Globals.Server_url), socketAPIListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Close code 1000 is a normal closure; it stops replies from reaching output after the
        // screen is gone.
        if (webSocket != null) webSocket.close(1000, null);
    }


    @Override
    public void onResume() {
        super.onResume();
        // A non-null file means a cropped image was compressed in onActivityResult. That callback
        // runs just before onResume, so the upload starts on return from the crop screen. file is
        // cleared once its upload starts, so a later resume does not upload it again.
        if(file!=null){
            uploadWithTransferUtility();
            file = null;
        }

    }

    /**
     * Handles three results: a gallery pick goes to the cropper, a finished crop is compressed
     * into file for upload, and the avatar screen (code 2) supplies a ready URL.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled pick or one with no data URI is ignored.
        if (requestCode == ACCESS_FILE && resultCode == RESULT_OK && intent != null && intent.getData() != null) {
            Uri data = intent.getData();

            // Opens the oval, fixed-aspect cropper. Its result returns to this method under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity(data)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .setActivityTitle("Crop Image")
                    .setFixAspectRatio(true)
                    .setCropMenuCropButtonTitle("Done")
                    .start(this);
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(intent);
            if (resultCode == RESULT_OK) {

                Uri resultUri = result.getUri();

                filepath = resultUri;

                // If compression throws, file is not assigned, so onResume has nothing new to
                // upload, though the preview below still shows the crop.
                try {
                    // Compress the cropped image into the cache directory
                    file = new File(SiliCompressor.with(Open_Participant_Profile.this)
                            .compress(FileUtils.getPath(Open_Participant_Profile.this, resultUri), new File(getCacheDir(), "temp")));
                } catch (Exception e) {
                    Toast.makeText(Open_Participant_Profile.this, "Unable to find selected file. See error log for details", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Unable to upload file from the given uri", e);
                }

                // The preview uses the local crop right away, before any upload has finished.
                profileImageView.setImageURI(resultUri);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, result.getError().getMessage(), Toast.LENGTH_SHORT).show();
            }
        }


        // Returning from the avatar screen without a result intent leaves ImageURL as it was.
        if(requestCode==2){
            if (intent != null) {
              ImageURL = intent.getStringExtra("URL");
            }

            // Stored even when null or empty; only the preview and toast depend on a non-empty
            // URL.
            prefManager.setProfilePicture(ImageURL);
            if(ImageURL != null && !ImageURL.matches("")) {
                ShowProfilePicture(ImageURL);
                Toasty.custom(Open_Participant_Profile.this, "Avatar Selected , Save to Proceed Further",
                        this.getResources().getDrawable(R.drawable.ic_avtar), this.getResources().getColor(R.color.toast7),
                        this.getResources().getColor(android.R.color.white), Toasty.LENGTH_SHORT, true, true).show();
            }

        }
    }

    /**
     * Plain cropper without the oval shape or fixed aspect, used only from the permission-result
     * path.
     */
    private void startCropImageActivity(Uri imageUri) {

        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .start(this);
    }

    /**
     * Uploads file to the fixed bucket under a key built from the current date and time, using a
     * new S3 client over the Cognito credentials. On completion it only sets ImageURL, so the
     * server sees the new picture when Save is next tapped.
     */
    private void uploadWithTransferUtility() {

        AmazonS3 s3Client = new AmazonS3Client(credentialsProvider);

        progressDialog.show();
        // Not cancelable, so the user waits for the upload's outcome.
        progressDialog.setCancelable(false);

        TransferUtility transferUtility =
                new TransferUtility(s3Client, Open_Participant_Profile.this);

        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);

        // HH is the 24-hour hour, so the key keeps afternoon and morning apart.
        String timeStamp = new SimpleDateFormat("HH:mm").format(calendar.getTime());

        // Calendar months count from 0, hence the +1, and nothing is zero-padded. For day 5, MONTH
        // index 2 and year Y, DateStamp is "5/3/Y".
        String DateStamp = String.valueOf(date).concat("/").concat(String.valueOf(month+1)).concat("/").concat(String.valueOf(year));

        // At 14:07 on that day, with a file named temp.jpg, Key is "5/3/Y/14:07/temp.jpg". The
        // slashes nest the object under day, month, year and minute.
        String Key = DateStamp.concat("/").concat(timeStamp).concat("/").concat(file.getName());

        // Initiate the upload
        TransferObserver transferObserver = transferUtility.upload("foobucketlambdanew",Key, file);

        transferObserver.setTransferListener(new TransferListener() {

            @Override
            public void onError(int id, Exception e) {
                progressDialog.dismiss();
                Log.d(TAG, "onError File Uploaded :" + transferObserver.getState().toString());
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                Log.d(TAG, "ID:" + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " " + (int)(((float)bytesCurrent / (float)bytesTotal) * 100) + "%");

            }

            @Override
            public void onStateChanged(int id, TransferState newState) {
                // The observer's own state is checked; only COMPLETED dismisses the dialog and
                // records the URL.
                if (TransferState.COMPLETED == transferObserver.getState()) {

                    progressDialog.dismiss();

                    // getUrl only forms the object's address from the bucket and key; it becomes
                    // the profile picture once Save sends it.
                    ImageURL = String.valueOf(s3Client.getUrl("foobucketlambdanew",Key));

                }

            }

        });
    }
}
