/*
 * Collects a new player's profile (username, contact details and an optional picture) and
 * registers it with the game server over a WebSocket. onCreate binds the form, opens the socket
 * through start(), and tries a silent Google sign-in whose result pre-fills the name, email and
 * photo. Each username edit sends a checkUser request, and submitting validates the fields and
 * sends userSignup. Every server reply goes through onSocketMessage into output(), which marks
 * form errors or, after a signup, opens the OTP screen. A picked picture is cropped and
 * compressed, then uploaded to S3 on the next onResume, and its URL is preferred for the signup.
 */
package com.ralrelin.digitokiql.iql.profile;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iceteck.silicompressorr.FileUtils;
import com.iceteck.silicompressorr.SiliCompressor;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.LoginActivity;
import com.ralrelin.digitokiql.iql.MainActivity;
import com.ralrelin.digitokiql.iql.MusicBaseActivity;
import com.ralrelin.digitokiql.iql.OTPActivity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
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
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

/**
 * Implements OnConnectionFailedListener because enableAutoManage in onCreate needs a listener for
 * Google API connection failures.
 */
public class ProfileSetupActivity extends MusicBaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = ProfileSetupActivity.class.getSimpleName();
    /**
     * Name of the SharedPreferences file whose "mobile" entry onCreate copies into the phone
     * field.
     */
    public static final String mypreference = "mypref";
    public Context activityContext = ProfileSetupActivity.this;
    public EditText usernameInput, cityInput, schoolInput, nameInput, emailInput, phoneInput;
    public ProgressDialog progressDialog;
    public GoogleSignInOptions signInOptions;
    public GoogleApiClient googleApiClient;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Both objects are built once in onCreate with the action and stage, then reused by every
     * availability check, which only overwrites the username and re-attaches the data object.
     */
    public JsonObject checkUserRequest;
    public JsonObject checkUserData;
    /**
     * Set when a signup is sent and cleared by error replies; output() treats a reply that carries
     * data as a completed signup only while this is true.
     */
    public boolean isLogin = false;
    public OkHttpClient client;
    /**
     * The live socket. start() replaces it and closes the previous one first, so replies come from
     * one connection at a time.
     */
    public WebSocket ws;
    public TextView availabilityText, termsText;
    /**
     * Compressed crop waiting for upload; set in onActivityResult, then uploaded and cleared by
     * onResume.
     */
    public File selectedFile;
    public Uri filepath;
    /**
     * uploadedImageUrl stays null until an S3 upload reaches COMPLETED; socketSignUp reads it to
     * pick the profile picture.
     */
    public String Time, Date, uploadedImageUrl;
    public int mYear;
    public int mMonth;
    public int mDay;
    public CognitoCachingCredentialsProvider credentialsProvider;
    public ImageView profilePic, backLogo, gameLogoView;
    /**
     * Photo of the Google account from HandleSignInResult; used as the profile picture only when
     * no upload URL exists.
     */
    public Uri photoUri;
    public ProgressBar loader;
    public CheckBox termsCheckbox;
    public FloatingActionButton cameraButton;
    /**
     * Picked image kept while read-storage permission is asked, so onRequestPermissionsResult can
     * still crop it afterwards.
     */
    public Uri mCropImageUri;
    public SharedPrefManager loginPrefs;
    public SharedPrefManager gamePrefs;
    public RelativeLayout submitLayout;

    /**
     * Binds every view field; must run right after setContentView and before any code touches
     * these views, which is the order onCreate keeps.
     */
    private void Ids() {
        loader = findViewById(R.id.loader);
        backLogo = findViewById(R.id.back_logo);
        termsCheckbox = findViewById(R.id.terms_checkbox);
        submitLayout = findViewById(R.id.relative_submit_profile);
        usernameInput = findViewById(R.id.username);
        cityInput = findViewById(R.id.usercity);
        schoolInput = findViewById(R.id.userschool);
        nameInput = findViewById(R.id.nme);
        emailInput = findViewById(R.id.user_email);
        phoneInput = findViewById(R.id.userPhone);
        profilePic = findViewById(R.id.profilepic);
        availabilityText = findViewById(R.id.checkAvailability);
        gameLogoView = findViewById(R.id.image_gif);
        cameraButton = findViewById(R.id.camera_btn);
        termsText = findViewById(R.id.tc_tv);
    }

    /**
     * If the API already holds a result, for example from a cached account, it is handled at once;
     * otherwise the callback handles it later. Both paths end in HandleSignInResult.
     */
    private void StartGoogleSignin() {
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        if (opr.isDone()) {
            GoogleSignInResult result = opr.get();
            HandleSignInResult(result);
        } else {
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                    HandleSignInResult(googleSignInResult);
                }
            });
        }
    }

    /**
     * Builds the consent line with two tappable spans at fixed character offsets. The prefix, with
     * its doubled spaces, is 38 characters, so "Terms of Use" spans 38 to 50 (12 characters); "
     * and " moves to 55, and "Privacy Policy" spans 55 to 69 (14 characters). Any edit to the
     * wording means recomputing these offsets.
     */
    private void TermsofService() {
        String termandprivacy = "By  signing  in,  you  agree  to  the " + "Terms of Use" + " and " + "Privacy Policy";
        SpannableString spannableString = new SpannableString(termandprivacy);

        ClickableSpan termsofuse = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Without an app that can open the link, startActivity throws
                // ActivityNotFoundException; it is logged and the tap does nothing.
                try {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse("https://legal.example/terms.html"));
                    startActivity(webIntent);
                } catch (ActivityNotFoundException ex) {
                    Log.d("error", ex.getMessage());
                }
            }
        };
        ClickableSpan privacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                try {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse("https://drive.google.com/file/d/PRIVACY_POLICY_FILE_ID/view"));
                    startActivity(webIntent);
                } catch (ActivityNotFoundException ex) {
                    Log.d("error", ex.getMessage());
                }
            }
        };
        spannableString.setSpan(termsofuse, 38, 50, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacyPolicy, 55, 69, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsText.setText(spannableString);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity; the screen named in Globals.screenName is
        // then reopened, and any other name just finishes.
        super.onBackPressed();
        if ((Globals.screenName).equals("LoginActivity")) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if ((Globals.screenName).equals("MainActivity")) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * Order matters here: views are bound before use, the OkHttp client is built before start()
     * opens the socket, and the socket and checkUser request both exist before the username
     * watcher and Google sign-in can trigger a check.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setup);
        Ids();
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Uploading...");
        loginPrefs = SharedPrefManager.getInstance(ProfileSetupActivity.this);

        // A stored login only launches SelectGameActivity on top; this activity is not finished
        // and carries on setting itself up.
        if (!loginPrefs.isLoggedIn().isEmpty()) {
            startActivity(new Intent(ProfileSetupActivity.this, SelectGameActivity.class));
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        client = new OkHttpClient.Builder().build();
        start();
        // Built before the TextWatcher is registered, because every username edit mutates these
        // objects.
        checkUserRequest = new JsonObject();
        checkUserData = new JsonObject();
        checkUserData.addProperty("stage", Globals.STAGE);
        checkUserRequest.addProperty("action", "checkUser");
        MediaPlayer.create(activityContext, R.raw.click_sound_new);

        gamePrefs = SharedPrefManager.getInstance(ProfileSetupActivity.this);

        // Requests camera and storage permissions at startup on devices that use runtime
        // permissions.
        checkAndroidVersion();

        String logoURL = gamePrefs.loadGameURL();

        // The saved game logo is loaded as an animated GIF scaled to 720 by 720 and cached on
        // disk; with no saved URL only a log line is written.
        if (logoURL != null) {
            Log.d("gameLogo", "Game Logo Url Found" + logoURL);
            Glide.with(this)
                    .asGif()
                    .load(logoURL)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(720, 720)
                    .into(gameLogoView);
        } else {
            Log.d("gameLogo", "Game Logo Url or Method Wrong");
        }
        // Yellow sync icon shown next to the availability text while a username check is pending.
        Drawable img = getApplicationContext().getResources().getDrawable(android.R.drawable.stat_notify_sync_noanim, null);
        DrawableCompat.setTint(img, Color.YELLOW);

        backLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the image source chooser; the choice returns to onActivityResult with
                // PICK_IMAGE_CHOOSER_REQUEST_CODE.
                CropImage.startPickImageActivity(ProfileSetupActivity.this);
            }
        });

        SharedPreferences prefs = getSharedPreferences(mypreference, MODE_PRIVATE);
        // Missing entry yields an empty string, leaving the phone field blank.
        String phoneNumber = prefs.getString("mobile", "");
        phoneInput.setText(phoneNumber);

        // Every change, including the setText from Google sign-in, shows "Checking" before the
        // edit and sends one checkUser request after it, so typing three characters sends three
        // requests; output() later replaces the label.
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                availabilityText.setText("Checking");
                availabilityText.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                triggerUsernameCheck(ProfileSetupActivity.this);
            }
        });

        // The loader is shown first; socketSignUp hides it again on any validation failure, and
        // output() hides it on replies.
        submitLayout.setOnClickListener(v -> {
            loader.setVisibility(View.VISIBLE);

            Log.d(TAG, "onCreate: submitclicked profile activity");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                socketSignUp();
            } else socketSignUp();
        });

        // Email is requested so HandleSignInResult can fill the email field; enableAutoManage ties
        // the client's connection to this activity's lifecycle.
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions).build();
        StartGoogleSignin();

        // Starts the service TransferUtility runs transfers in and creates the Cognito credentials
        // the S3 client signs uploads with, both before any upload can begin.
        getApplicationContext().startService(new Intent(getApplicationContext(), TransferService.class));
        credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                "YOUR_IDENTITY_POOL_ID", // Identity pool ID
                Regions.US_EAST_2); // Region
        // Runs after Ids because it writes into termsText.
        TermsofService();
    }

    /**
     * Static forwarders let anonymous listeners and callbacks reach the activity's private
     * methods.
     */
    public static void triggerUsernameCheck(ProfileSetupActivity activity) {
        activity.checkUserName();
    }

    public static void requestPermissionsAgain(ProfileSetupActivity activity) {
        activity.checkAndRequestPermissions();
    }

    /**
     * Called from the socket listener, off the UI thread, which is why output() posts its view
     * changes with runOnUiThread.
     */
    public static void onSocketMessage(ProfileSetupActivity activity, String text) {
        activity.output(text);
    }

    /**
     * Only missing permissions are collected, so nothing is requested when all three are already
     * granted; the answer arrives in onRequestPermissionsResult under
     * REQUEST_ID_MULTIPLE_PERMISSIONS.
     */
    private void checkAndRequestPermissions() {
        int camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storageWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int storageRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (storageWrite != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (camera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (storageRead != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
    }

    /**
     * Runtime permission prompts exist from API 23 (M); older versions grant them at install time.
     */
    private void checkAndroidVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermissions();
        }
    }

    /**
     * Connection failures are ignored, so a failed sign-in just leaves the form unfilled.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Writes the current username into the shared data object; add replaces the earlier "data"
     * member, so each request carries only the latest text. Typing "ab" then "abc" sends two
     * requests, the second with "abc".
     */
    private void checkUserName() {
        String signupUserName = usernameInput.getText().toString();
        checkUserData.addProperty("username", signupUserName);
        checkUserRequest.add("data", checkUserData);
        // send returns false when the socket can no longer take messages. With an active network
        // the socket is rebuilt and the check retried; offline, the loader is hidden. The toast is
        // shown after any failed send, whichever branch ran.
        if (!ws.send(checkUserRequest.toString())) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = null;
            if (cm != null) {
                networkinfo = cm.getActiveNetworkInfo();
            }
            if (networkinfo != null && networkinfo.isConnected()) {
                start();
                checkUserName();
            } else {
                loader.setVisibility(View.GONE);
            }

            Toast.makeText(this, "Please connect to Internet!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches every server reply. A "msg" with non-null data means a duplicate phone or email,
     * or a successful signup while isLogin is set. A "msg" with null data is a username
     * availability answer or another error shown on the phone field. A reply with no "msg" is a
     * generic failure.
     */
    private void output(String txt) {
        JsonObject responseJson = JsonParser.parseString(txt).getAsJsonObject();
        if (responseJson.has("msg")) {
            // Replies carrying "msg" are expected to also carry a "data" member, which may be JSON
            // null.
            if (!responseJson.get("data").isJsonNull()) {
                if (responseJson.get("msg").getAsString().equals("phone must be unique")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loader.setVisibility(View.GONE);
                            phoneInput.setError("You might have already registered. Please sign in.");
                        }
                    });
                } else if (responseJson.get("msg").getAsString().equals("email must be unique")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loader.setVisibility(View.GONE);
                            emailInput.setError("You might have already registered. Please sign in.");
                        }
                    });
                } else if (isLogin) {
                    // Nullable fields become empty strings, while id, phone, email,
                    // isFlowCompleted and authToken are read directly and must be present and
                    // non-null.
                    JsonObject data = responseJson.getAsJsonObject("data");
                    String phone = data.get("phone").getAsString();
                    Globals.isFlowCompleted = data.get("isFlowCompleted").getAsBoolean();
                    User user = new User(data.get("id").getAsInt(),
                            data.get("username").isJsonNull() ? "" : data.get("username").getAsString(),
                            phone,
                            data.get("email").getAsString(),
                            data.get("gender").isJsonNull() ? "" : data.get("gender").getAsString(),
                            data.get("school").isJsonNull() ? "" : data.get("school").getAsString(),
                            data.get("city").isJsonNull() ? "" : data.get("city").getAsString(),
                            data.get("profilePicture").isJsonNull() ? "" : data.get("profilePicture").getAsString(),
                            data.get("name").isJsonNull() ? "" : data.get("name").getAsString());
                    // The OTP screen gets the serialized User, the phone, the auth token and
                    // loginUser=true.
                    Intent intent = new Intent(this, OTPActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("UserData", user);
                    intent.putExtras(bundle);
                    intent.putExtra("phone", phone);
                    intent.putExtra("authToken", data.get("authToken").getAsString());
                    intent.putExtra("loginUser", true);
                    // Navigation runs on the UI thread; finish removes this screen from the back
                    // stack, so going back from the OTP screen does not return here.
                    runOnUiThread(() -> {
                        loader.setVisibility(View.GONE);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    });
                }
            } else {
                // Any null-data message containing "Username" is an availability answer; only the
                // two exact texts below change the label, and any other text leaves "Checking" in
                // place.
                if (responseJson.get("msg").getAsString().contains("Username")) {

                    // Icons are loaded and tinted here on the socket thread; only the view updates
                    // are posted to the UI thread.
                    Drawable unavailableIcon = getApplicationContext().getResources().getDrawable(android.R.drawable.ic_delete, null);
                    DrawableCompat.setTint(unavailableIcon, Color.RED);

                    Drawable availableIcon = getApplicationContext().getResources().getDrawable(R.drawable.ic_check, null);
                    DrawableCompat.setTint(availableIcon, Color.GREEN);

                    if (responseJson.get("msg").getAsString().equals("Username is available!")) {
                        runOnUiThread(() -> {
                            availabilityText.setText("Available");
                            availabilityText.setCompoundDrawablesWithIntrinsicBounds(null, null, availableIcon, null);
                        });

                    } else if (responseJson.get("msg").getAsString().equals("Username not available!")) {
                        runOnUiThread(() -> {
                            loader.setVisibility(View.GONE);
                            availabilityText.setText("Not Available");
                            availabilityText.setCompoundDrawablesWithIntrinsicBounds(null, null, unavailableIcon, null);
                        });
                    }

                } else {
                    // Any other null-data message is a rejected signup: isLogin is cleared so a
                    // later data reply is not taken as a login, and the server text is shown on
                    // the phone field.
                    isLogin = false;
                    runOnUiThread(() -> {
                        loader.setVisibility(View.GONE);
                        phoneInput.requestFocus();
                        phoneInput.setError(responseJson.get("msg").getAsString());
                    });
                }
            }
        } else {
            // A reply without "msg" also clears isLogin and shows a generic failure toast.
            isLogin = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loader.setVisibility(View.GONE);
                    Toast.makeText(ProfileSetupActivity.this, "Sign Up Error, Please Try again", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Both buttons share one listener, so callers tell them apart by the which argument.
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
     * Short custom toast with the game icon, toast7 background and white text.
     */
    private void showToast(Context context, String message) {
        Toasty.custom(ProfileSetupActivity.this, message, getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().getColor(R.color.toast7),
                getResources().getColor(R.color.white), Toast.LENGTH_SHORT, false, true).show();
    }

    /**
     * Validates in order: username, phone, email, email format, terms. It stops at the first
     * failure with the loader hidden and the field marked, and only then builds the userSignup
     * message.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void socketSignUp() {
        String name_s = nameInput.getText().toString();
        String city_s = cityInput.getText().toString();
        String school_s = schoolInput.getText().toString();
        String email_s = emailInput.getText().toString();
        String phone_s = phoneInput.getText().toString();
        String username_s = usernameInput.getText().toString();

        if (TextUtils.isEmpty(username_s)) {
            runOnUiThread(() -> {
                loader.setVisibility(View.GONE);
                usernameInput.setError("Please enter your Name");
                usernameInput.requestFocus();
            });
            return;
        }
        if (TextUtils.isEmpty(phone_s)) {
            runOnUiThread(() -> {
                loader.setVisibility(View.GONE);
                phoneInput.setError("Please enter your Phone Number");
                phoneInput.requestFocus();
            });
            return;
        }
        // Rejects anything under 10 characters, so a 9-character entry fails and a 10-character
        // one passes; the characters themselves are not checked.
        if (phone_s.equals("") || phone_s.length() < 10) {
            loader.setVisibility(View.GONE);
            phoneInput.setError("Enter a valid phone number");
            return;
        }
        if (TextUtils.isEmpty(email_s)) {
            runOnUiThread(() -> {
                loader.setVisibility(View.GONE);
                emailInput.setError("Please enter your Email");
                emailInput.requestFocus();
            });
            return;
        }
        // Format is checked against the platform's Patterns.EMAIL_ADDRESS.
        if (!Patterns.EMAIL_ADDRESS.matcher(email_s).matches()) {
            loader.setVisibility(View.GONE);
            runOnUiThread(() -> {
                emailInput.setError("Email ID is not valid");
                emailInput.requestFocus();
            });
            return;
        }
        if (!termsCheckbox.isChecked()) {
            loader.setVisibility(View.GONE);
            Toasty.custom(ProfileSetupActivity.this, "Accept terms and conditions",
                    getResources().getDrawable(R.drawable.ic_baseline_info), getResources().getColor(R.color.toast7),
                    getResources().getColor(android.R.color.white), Toast.LENGTH_SHORT, true, true).show();
            return;
        }
        JsonObject signUpMain = new JsonObject();
        JsonObject signUpData = new JsonObject();
        signUpData.addProperty("username", username_s);
        signUpData.addProperty("stage", Globals.STAGE);
        // Gender is always sent as "male", and the phone goes out with "91" put in front of the
        // typed digits.
        signUpData.addProperty("gender", "male");
        signUpData.addProperty("email", email_s);
        signUpData.addProperty("phone", "91" + phone_s);
        signUpData.addProperty("name", name_s);
        signUpData.addProperty("city", city_s);
        signUpData.addProperty("school", school_s);
        // The uploaded URL wins whenever it is set; otherwise the Google photo URI is used; with
        // neither, a single space is sent. Example: Google sign-in plus a finished upload sends
        // the uploaded URL, and no sign-in and no upload sends " ".
        if (photoUri != null && uploadedImageUrl == null) {
            signUpData.addProperty("profilePicture", photoUri.toString());
        } else if (uploadedImageUrl != null && photoUri == null) {
            signUpData.addProperty("profilePicture", uploadedImageUrl);
        } else {
            if (photoUri != null && uploadedImageUrl != null) {

                signUpData.addProperty("profilePicture", uploadedImageUrl);
            } else signUpData.addProperty("profilePicture", " ");
        }
        signUpMain.addProperty("action", "userSignup");
        signUpMain.add("data", signUpData);
        // On a failed send the connection is rebuilt and the whole signup is retried, with the
        // same unbounded recursion as checkUserName. On the offline path the loader is left
        // visible.
        // isLogin is set before the message is queued, so output() knows a data-bearing reply
        // belongs to this signup even when it arrives before send() returns.
        isLogin = true;
        if (!ws.send(signUpMain.toString())) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = null;
            if (cm != null) {
                networkinfo = cm.getActiveNetworkInfo();
            }
            if (networkinfo != null && networkinfo.isConnected()) {
                start();
                socketSignUp();
            } else {
                Toast.makeText(this, "Please connect to Internet!", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Logs the full signup JSON after it was queued.
            Log.d(TAG, "socketSignUp: " + signUpMain.toString() + "  Phonenumber");
        }
    }

    private void start() {
        // Each call makes a new listener that forwards every text message to onSocketMessage.
        SocketAPIListener listener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                onSocketMessage(ProfileSetupActivity.this, text);
            }
        };
        // The listener builds the connection request from Globals.Server_url.
        Request request = listener.getSocketRequest(Globals.Server_url);
        // Code 1000 is a normal WebSocket closure; the old socket is closed before the new one
        // replaces ws.
        if (ws != null) ws.close(1000, null);
        ws = client.newWebSocket(request, listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing here stops replies from reaching an activity that is being destroyed.
        if (ws != null) ws.close(1000, null);
    }

    /*---------------------------------Image upload functionality----------------------------------------*/

    private void startCropImageActivity(Uri imageUri) {
        // Opens the crop screen with guidelines and multi-touch; its result returns with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .start(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // One callback handles both stages: the picker result leads to cropping, and the crop
        // result leads to compression.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {

            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            // When reading the picked content needs storage permission, the Uri is kept and
            // cropping waits for the permission answer.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                mCropImageUri = imageUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Same request code that onRequestPermissionsResult resumes cropping on
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
                }
            } else {
                startCropImageActivity(imageUri);
            }
        }
        // A cancelled crop returns a non-OK result and changes nothing.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                filepath = result.getUri();
                try {
                    // Resolves the cropped Uri to a path and compresses it into the cache's "temp"
                    // directory; if that throws, selectedFile keeps its earlier value and a toast
                    // explains.
                    String filePath = FileUtils.getPath(this, filepath);
                    selectedFile = new File(SiliCompressor.with(this).compress(filePath, new File(this.getCacheDir(), "temp")));
                } catch (Exception e) {
                    Toast.makeText(this, "Unable to find selected file. See error log for details", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Unable to upload file from the given uri", e);
                }

                // The preview comes from the crop Uri, so it appears even when compression failed.
                profilePic.setImageURI(result.getUri());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Two request codes land here: the startup batch from checkAndRequestPermissions and the
        // single read-storage request for a pending crop.
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS:

                // Defaults are set to granted so permissions left out of the request, because they
                // were already granted, count as granted. If only CAMERA was requested and denied,
                // the map holds CAMERA denied and the other two granted, which leads to the denial
                // branch. An empty grantResults does nothing.
                Map<String, Integer> perms = new HashMap<>();
// Initialize the map with all three permissions
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
// Fill with actual results from user
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
// Check for all three permissions

                    if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Log.d("in fragment on request", "CAMERA & WRITE_EXTERNAL_STORAGE READ_EXTERNAL_STORAGE permission granted");
                    } else {
                        // permission is denied (and "never ask again" is not checked), so ask again explaining the usage
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            // OK asks again through requestPermissionsAgain; Cancel only closes
                            // the dialog.
                            showDialogOK("Camera and Storage Permission required for this app",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    requestPermissionsAgain(ProfileSetupActivity.this);
                                                    break;
                                            }
                                        }
                                    });
                        }
                        //permission is denied (and never ask again is  checked)
                        //shouldShowRequestPermissionRationale will return false
                        else {
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
                break;
            case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
                // Cropping resumes only when a picked image is pending and the first, and only,
                // requested permission was granted.
                if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCropImageActivity(mCropImageUri);
                } else {
                    Toast.makeText(this, "Cancelling, required permissions are not granted . .", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Needs selectedFile and credentialsProvider to be set, which onResume and onCreate ensure.
     * The object key is day/month/year/HH:mm/filename, with Calendar's zero-based month shifted by
     * one. The progress dialog cannot be cancelled until the upload completes or fails.
     */
    private void uploadWithTransferUtility() {
        AmazonS3 s3Client = new AmazonS3Client(credentialsProvider);
        progressDialog.show();
        progressDialog.setCancelable(false);
        TransferUtility transferUtility = new TransferUtility(s3Client, getApplicationContext());
        final Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR); // current year
        mMonth = calendar.get(Calendar.MONTH); // current month
        mDay = calendar.get(Calendar.DAY_OF_MONTH); // current day
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        Time = timeFormat.format(calendar.getTime());
        Date = mDay + "/" + (mMonth + 1) + "/" + mYear;
        String objectKey = Date + "/" + Time + "/" + selectedFile.getName();
        final TransferObserver observer = transferUtility.upload("YOUR_S3_BUCKET", objectKey, selectedFile);
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState transferState) {
                // Only COMPLETED acts: the dialog closes and the object's S3 URL is stored for
                // socketSignUp. On error the dialog closes and uploadedImageUrl stays null, so the
                // signup falls back to the Google photo or " ".
                if (TransferState.COMPLETED == observer.getState()) {
                    progressDialog.dismiss();
                    uploadedImageUrl = String.valueOf(s3Client.getUrl("YOUR_S3_BUCKET", objectKey));
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Percent is bytesCurrent over bytesTotal times 100, truncated: 512 of 2048 bytes
                // logs 25%. A zero total gives NaN, which the int cast turns into 0.
                Log.d(TAG, "ID:" + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " " + (int) ((float) (bytesCurrent) / (float) (bytesTotal) * 100) + "%");
            }

            @Override
            public void onError(int id, Exception e) {
                progressDialog.dismiss();
                Log.d(TAG, "onError File Uploaded :" + observer.getState().toString());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs after the crop screen returns, which starts the upload. selectedFile
        // is cleared once its upload starts, so a later resume does not upload it again.
        if (selectedFile != null) {
            uploadWithTransferUtility();
            selectedFile = null;
        }
    }

    /**
     * Only a successful sign-in changes anything. Setting the username fires the TextWatcher and
     * sends a checkUser request, which relies on start() having already run in onCreate. photoUri
     * set here feeds the profile picture choice in socketSignUp.
     */
    public void HandleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            usernameInput.setText(account.getDisplayName());
            emailInput.setText(account.getEmail());
            photoUri = account.getPhotoUrl();
            // Picasso tries the offline cache first; on a hit it loads again normally, and on a
            // miss it fetches from the network with the avatar placeholder.
            Picasso.get()
                    .load(photoUri)
                    .placeholder(R.drawable.avtar)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(profilePic, new Callback() {
                        @Override
                        public void onSuccess() {
                            Picasso.get().load(photoUri).into(profilePic);
                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(photoUri).placeholder(R.drawable.avtar).into(profilePic);
                        }
                    });
        }
    }
}
