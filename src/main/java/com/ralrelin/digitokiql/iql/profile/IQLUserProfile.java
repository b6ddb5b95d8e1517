/*
 * Lets a signed-in player view and edit their profile, then sends the changes to the game server
 * over a WebSocket. onCreate opens the socket through start(), binds the views, fills them from
 * the UserRegistration_model in the launching intent, and loads the stored User from
 * SharedPrefManager. A new picture comes either as a URL from the Avatar screen or as a gallery
 * image. A gallery image is cropped, compressed into the cache and uploaded to S3 from onResume,
 * and the upload fills ImageURL. UpdateUser packs the fields and ImageURL into a userUpdate
 * message. output() handles the server's reply, stores the updated user and, on success, moves on
 * to SelectGameActivity.
 */
package com.ralrelin.digitokiql.iql.profile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.ralrelin.digitokiql.iql.extras.NetConnectionDetector;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.iql.iql_model.UserRegistration_model;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.socket.SocketAPIListener;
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

public class IQLUserProfile extends MusicBaseActivity {
    public static final String TAG = IQLUserProfile.class.getSimpleName();
    public TextView dobField, iqlCodeView;
    public FloatingActionButton cameraButton;
    public EditText nameField, classField, schoolField, cityField, phoneField, emailField;
    public ImageView profilePicView;
    /**
     * Uri of the cropped image from the crop result; it is null when the crop screen returned no
     * result object.
     */
    public Uri filepath;
    /**
     * Compressed copy of the cropped image waiting to be uploaded; onResume uploads it when
     * non-null and then clears it.
     */
    public File file;
    /**
     * Cognito credentials built in onCreate and used by the AmazonS3Client created for each
     * upload.
     */
    public CognitoCachingCredentialsProvider credentialsProvider;

    public Button editButton, cancelButton, saveButton;

    /**
     * Taken from the "UserRegistrationData" intent extra; when it is absent the fields are not
     * prefilled and output() leaves the stored grade alone.
     */
    public UserRegistration_model registrationModel;
    /**
     * Set to today's date on each tap of the date field, so the picker opens on today rather than
     * the previous choice.
     */
    public int mDay, mMonth, mYear;
    /**
     * Request code for the storage permission asked by the gallery option;
     * onRequestPermissionsResult has no branch for it, so after granting, the gallery option must
     * be picked again to open the chooser.
     */
    public static final int PERMISSION_FILE = 23;
    /**
     * Request code for the gallery chooser; its result starts the oval crop in onActivityResult.
     */
    public static final int ACCESS_FILE = 43;
    public NetConnectionDetector check;
    /**
     * Shown during an S3 upload and dismissed only by the transfer listener on completion or
     * error.
     */
    public android.app.ProgressDialog progressDialog;
    /**
     * Set only when SharedPrefManager reports a login; UpdateUser and output() read and write it.
     */
    public User user;
    /**
     * iqlCode comes from the "IQLCode" extra and is saved on a successful update; ImageURL is the
     * picture URL sent with the next save, set by the avatar result or by a finished upload.
     */
    public String iqlCode, ImageURL;
    /**
     * Read only when the crop library's chooser permission result arrives; the crop starts only if
     * it is non-null.
     */
    public Uri mCropImageUri;
    /**
     * Request code shared by the combined camera and storage request and its result handler.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    public SharedPrefManager prefManager;
    /**
     * Builds every socket opened by start(); webSocket always holds the latest one, which
     * onDestroy closes.
     */
    public OkHttpClient okhttpClient;
    public WebSocket webSocket;

    /**
     * Wires the picture, date, edit, cancel and save controls; it dereferences the views, so it
     * must run after initilize().
     */
    private void SetOnClickListener() {
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(IQLUserProfile.this);
                builder.setTitle("Choose Your Profile Picture");

                // The index follows avatarOptions: 0 opens the avatar picker, 1 the gallery, 2
                // only closes the dialog.
                builder.setItems(avatarOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 0) {
                            Intent intent = new Intent(IQLUserProfile.this, Avatar.class);
                            // Request code 2 matches the onActivityResult branch that reads the
                            // "URL" extra.
                            startActivityForResult(intent, 2);

                        } else if (which == 1) {
                            // Without storage permission this tap only asks for it; the chooser is
                            // not opened in the same tap.
                            if (ContextCompat.checkSelfPermission(IQLUserProfile.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(IQLUserProfile.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSION_FILE);

                            } else {

                                Intent intent = new Intent();
                                intent.setType("image/*");
                                // Multiple selection is allowed, but onActivityResult reads only
                                // data.getData(), the single Uri.
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), ACCESS_FILE);

                            }
                        } else if (which == 2) {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            }
        });
        dobField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar months are 0-based, which is why the picker's month is shifted by one
                // when shown.
                final Calendar cal = Calendar.getInstance();
                mYear = cal.get(Calendar.YEAR);
                mMonth = cal.get(Calendar.MONTH);
                mDay = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        IQLUserProfile.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int month, int dayOfMonth) {

                                // Choosing day 5 of the third month of year 2010 gives month 2
                                // here and shows "5/3/2010"; UpdateUser sends this text unchanged
                                // as dob.
                                dobField.setText(dayOfMonth + "/" + (month + 1) + "/" + year);

                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // enable_edit unlocks only name, phone, email and date; class, school and city
                // stay read-only.
                enable_edit();
                nameField.requestFocus();
                editButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only locks the fields; edited text is not restored, so a later save still sends
                // what was typed.
                disable_edit();
                editButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save reads the current text of every field, whether or not edit mode was
                // entered.
                UpdateUser();
            }
        });
    }

    /**
     * Tries Picasso's cache first with the OFFLINE policy; a cache hit then reloads from the
     * network to refresh a stale copy, and a miss loads normally with the placeholder. The catch
     * shows the default avatar as background if Picasso throws while building the request.
     */
    private void ShowProfilePicture(final String imageUrl) {
        try {
            Picasso.get().load(imageUrl).placeholder(R.drawable.avtar)
                    .networkPolicy(NetworkPolicy.OFFLINE).into(profilePicView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    Picasso.get().load(imageUrl).into(profilePicView);

                }
                @Override
                public void onError(Exception e) {

                    Picasso.get().load(imageUrl)
                            .placeholder(R.drawable.avtar)
                            .into(profilePicView);

                }
            });
        } catch (Exception e) {
            profilePicView.setBackgroundResource(R.drawable.avtar);
        }
    }

    /**
     * Builds {"action":"userUpdate","data":{"id","fields","authToken","stage"}} and sends it on
     * webSocket; the server's reply arrives later in output(). A phone shorter than 10 characters
     * is left out with a toast while the update continues, but an invalid email stops the update
     * before anything is sent.
     */
    private void UpdateUser() {
        JsonObject action = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject fields = new JsonObject();
        String name = nameField.getText().toString().trim();
        String phoneno = phoneField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String school = schoolField.getText().toString().trim();
        String city = cityField.getText().toString().trim();
        String dob = dobField.getText().toString().trim();

        // trim() never yields null, so these checks pass for any text and empty fields are still
        // sent as empty strings.
        if (name != null) {
            fields.addProperty("name", name);
        }
        if (phoneno != null) {
            // Only length is tested: "987654321" (9 characters) is rejected, while any 10 or more
            // characters, digits or not, are accepted.
            if (!phoneno.isEmpty() && phoneno.length() > 9) {
                fields.addProperty("phone", phoneno);
            } else {
                Toasty.custom(IQLUserProfile.this, " Please Enter 10 digit Mobile Number ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                        getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();
            }
        }
        if (email != null) {
            // An empty email fails this pattern, so a blank email field blocks saving.
            if (android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                fields.addProperty("email", email);
            } else {
                // Returning here also skips SetFlowCompleted, so the local flow flag stays as it
                // was.
                runOnUiThread(() -> emailField.setError("Invalid Email"));

                return;
            }
        }
        if (school != null) {
            fields.addProperty("school", school);
        }
        if (city != null) {
            fields.addProperty("city", city);
        }
        if (dob != null) {
            fields.addProperty("dob", dob);
        }
        // With no new picture the key is omitted entirely, rather than sent empty.
        if (ImageURL != null && !ImageURL.matches("")) {
            fields.addProperty("profilePicture", ImageURL);
        }
        // The flag is sent as the string "true", and it is also set locally before any send,
        // whatever the connectivity or the server's reply.
        fields.addProperty("isFlowCompleted", "true");
        prefManager.SetFlowCompleted();
        // fields already holds isFlowCompleted at this point, so this block runs on every call
        // that passes the email check.
        if (fields.size() != 0) {
            action.addProperty("action", "userUpdate");
            data.addProperty("id", user.get_id());
            data.add("fields", fields);
            data.addProperty("authToken", prefManager.getAuthToken());
            data.addProperty("stage", Globals.STAGE);
            action.add("data", data);
            if (check.isConnected()) {
                boolean sentmsg = webSocket.send(action.toString());
                if (sentmsg) {
                    Toasty.custom(IQLUserProfile.this, " Please Wait! ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                            getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();
                } else {
                    // A false send means the current socket cannot take messages; start() opens a
                    // fresh one and the retry re-reads the fields and sends on it, where OkHttp
                    // queues the message until the connection opens.
                    start();
                    UpdateUser();
                }
            } else {
                Toasty.custom(IQLUserProfile.this, "Make Sure you are connected to Internet ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                        getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();
            }

        }

    }

    /**
     * Collects whichever of storage write, camera and storage read are not granted and asks for
     * them in one dialog under REQUEST_ID_MULTIPLE_PERMISSIONS; when all are granted nothing
     * happens.
     */
    private void checkAndRequestPermissions() {
        int camerapermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        int WExternalStorePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int RExternalStorePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (WExternalStorePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (camerapermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (RExternalStorePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return;
        }
    }

    /**
     * The order of these labels fixes the indexes tested in the picture dialog.
     */
    public final CharSequence[] avatarOptions = new CharSequence[]{"Set Avatar", "Choose from Gallery", "Cancel"};

    /**
     * Runtime permission prompts exist from API 23 (M); on older releases the permissions are
     * granted at install.
     */
    private void checkAndroidVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermissions();
        }
    }

    /**
     * Locks all seven fields and hides the camera button; initilize() calls it, so the screen
     * starts read-only.
     */
    private void disable_edit() {
        nameField.setEnabled(false);
        classField.setEnabled(false);
        schoolField.setEnabled(false);
        cityField.setEnabled(false);
        phoneField.setEnabled(false);
        emailField.setEnabled(false);
        dobField.setEnabled(false);
        cameraButton.setVisibility(View.GONE);
    }

    private void enable_edit() {
        nameField.setEnabled(true);
        phoneField.setEnabled(true);
        emailField.setEnabled(true);
        dobField.setEnabled(true);
        cameraButton.setVisibility(View.VISIBLE);
    }

    /**
     * Binds every view; this must run before setData() and SetOnClickListener(), which use these
     * fields.
     */
    private void initilize() {
        nameField = findViewById(R.id.name_et);
        classField = findViewById(R.id.class_et);
        schoolField = findViewById(R.id.school_et);
        cityField = findViewById(R.id.city_et);
        phoneField = findViewById(R.id.phone_no);
        emailField = findViewById(R.id.mail_et);
        dobField = findViewById(R.id.dob_et);
        iqlCodeView = findViewById(R.id.iqlcode);
        editButton = findViewById(R.id.edit_button);
        cancelButton = findViewById(R.id.cancel_button);
        saveButton = findViewById(R.id.save_button);
        profilePicView = findViewById(R.id.profile_pic);
        cameraButton = findViewById(R.id.camera_btn);
        disable_edit();

    }

    /**
     * Called on OkHttp's listener thread, so all view work goes through runOnUiThread. The reply
     * is matched on its "msg" text: "User Updated" saves and leaves the screen, "Could not update
     * the User." shows the server's copy and stays, and anything else is toasted.
     */
    private void output(final String txt) {
        JsonObject jobj = JsonParser.parseString(txt).getAsJsonObject();
        // JsonElement.toString() gives the quoted JSON form, for example "\"User Updated\"", so
        // contains() still matches the message text.
        if (jobj.has("msg") && jobj.get("msg").toString().contains("User Updated")) {
            if (jobj.get("user").isJsonObject()) {
                final JsonObject userData = jobj.getAsJsonObject("user");
                runOnUiThread(() -> {
                    saveButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    cameraButton.setVisibility(View.GONE);
                    // getAsString throws on a missing or JSON-null key and the catch ends the copy
                    // at that point: without "gender", the five text fields and the email, name
                    // and phone are updated, but the school, city and picture in user keep their
                    // old values.
                    try {
                        emailField.setText(userData.get("email").getAsString());
                        phoneField.setText(userData.get("phone").getAsString());
                        nameField.setText(userData.get("name").getAsString());
                        schoolField.setText(userData.get("school").getAsString());
                        cityField.setText(userData.get("city").getAsString());
                        user.setEmail(userData.get("email").getAsString());
                        user.setName(userData.get("name").getAsString());
                        user.setPhone(userData.get("phone").getAsString());
                        user.setGender(userData.get("gender").getAsString());
                        user.setSchoolName(userData.get("school").getAsString());
                        user.setCity(userData.get("city").getAsString());
                        user.setProfilePicture(userData.get("profilePicture").getAsString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Uses the picture in user, which stays the previous one if the copy above
                    // stopped early.
                    ShowProfilePicture(user.getProfilePicture());
                    prefManager.setIQLCode(iqlCode);
                    // registrationModel comes from the launching intent; without that extra the
                    // stored grade is kept.
                    if (registrationModel != null) prefManager.setiqlgrade(registrationModel.getGrade());
                    // Persists the updated user with the existing auth token, so a later getUser()
                    // returns these values.
                    prefManager.userLogin(user, prefManager.getAuthToken());
                    Toasty.custom(IQLUserProfile.this, " Profile Updated Successfully ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                            getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();
                    // finish() removes this screen so back from the game list does not return to
                    // the profile.
                    IQLUserProfile.this.startActivity(new Intent(IQLUserProfile.this, SelectGameActivity.class));
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                });

            }
        } else if (jobj.has("msg") && jobj.get("msg").toString().contains("Could not update the User.")) {
            // The server's current record is under "data" here; the fields are reset to it, camera
            // visibility is left unchanged, and the screen stays open.
            if (jobj.get("data").isJsonObject()) {
                final JsonObject userData = jobj.getAsJsonObject("data");
                runOnUiThread(() -> {
                    saveButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    try {
                        emailField.setText(userData.get("email").getAsString());
                        phoneField.setText(userData.get("phone").getAsString());
                        nameField.setText(userData.get("name").getAsString());
                        schoolField.setText(userData.get("school").getAsString());
                        cityField.setText(userData.get("city").getAsString());
                        user.setEmail(userData.get("email").getAsString());
                        user.setName(userData.get("name").getAsString());
                        user.setPhone(userData.get("phone").getAsString());
                        user.setGender(userData.get("gender").getAsString());
                        user.setSchoolName(userData.get("school").getAsString());
                        user.setCity(userData.get("city").getAsString());
                        user.setProfilePicture(userData.get("profilePicture").getAsString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ShowProfilePicture(user.getProfilePicture());
                    Toasty.custom(IQLUserProfile.this, " User Not Updated , Already exist! ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                            getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();
                    prefManager.userLogin(user, prefManager.getAuthToken());
                });

            }
        } else {
            // Any other reply has its "msg" shown as a plain toast, with no change to fields or
            // stored user.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(IQLUserProfile.this, jobj.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * Fills the views from the registration model; the phone goes through String.valueOf so a
     * non-text phone value still displays, and a null picture keeps the layout's image.
     */
    private void setData(UserRegistration_model userData) {
        nameField.setText(userData.getName());
        classField.setText(userData.getGrade());
        schoolField.setText(userData.getSchool());
        cityField.setText(userData.getCity());
        phoneField.setText(String.valueOf(userData.getPhone()));
        emailField.setText(userData.getEmail());
        dobField.setText(userData.getDob());
        if (userData.getProfilePicture() != null) {
            ShowProfilePicture(String.valueOf(userData.getProfilePicture()));
        }
        if (iqlCodeView != null) {
            iqlCodeView.setText(iqlCode);
        }
    }

    /**
     * The same listener serves OK and Cancel; the caller tells them apart by the which argument.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create();
        alertDialog.show();
    }

    /**
     * Replaces webSocket with a new connection whose messages go to output(), closing the old one.
     */
    private void start() {
        // Each text frame from the server is handed to output() on OkHttp's thread.
        SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                output(text);
            }
        };
        Request request = socketAPIListener.getSocketRequest(Globals.Server_url);
        // 1000 is the WebSocket normal-closure code.
        if (webSocket != null) webSocket.close(1000, null);
        webSocket = okhttpClient.newWebSocket(request, socketAPIListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the current connection with a normal closure when the screen is destroyed.
        if (webSocket != null) webSocket.close(1000, null);
    }

    /**
     * Starts a rectangular, free-aspect crop, unlike the oval fixed-ratio crop used for gallery
     * results.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .start(this);
    }

    private void uploadWithTransferUtility() {
        AmazonS3 s3 = new AmazonS3Client(credentialsProvider);
        progressDialog.show();
        // Non-cancelable so the dialog stays up until the listener dismisses it on completion or
        // error.
        progressDialog.setCancelable(false);
        TransferUtility transferUtility = new TransferUtility(s3, this);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        String timeStamp = format.format(c.getTime());
        String date = day + "/" + (month + 1) + "/" + year;
        String location = date + "/" + timeStamp + "/" + file.getName();
        TransferObserver observer = transferUtility.upload(
                "foobucketlambdanew",
                location,
                file
        );
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // On completion the object's URL from getUrl becomes ImageURL, ready for the next
                // save.
                if (TransferState.COMPLETED == observer.getState()) {
                    progressDialog.dismiss();
                    ImageURL = String.valueOf(s3.getUrl("foobucketlambdanew", location));
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Used only in the log: 512 of 2048 bytes gives 25; with a zero total the float
                // result is NaN or infinite and the cast yields 0 or Integer.MAX_VALUE.
                int percentage = (int) ((float) bytesCurrent / bytesTotal * 100);
                Log.d(TAG, "ID:" + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " " + percentage + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                // An error closes the dialog and leaves ImageURL at its previous value.
                progressDialog.dismiss();
                Log.d(TAG, "onError File Uploaded :" + observer.getState().toString());
            }
        });
    }

    /**
     * Three independent checks on the request code: the gallery result starts a crop, the crop
     * result prepares file for upload, and request code 2 takes an avatar URL.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The crop screen reports back to this same method under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        if (requestCode == ACCESS_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            CropImage.activity(data.getData())
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .setActivityTitle("Crop Image")
                    .setFixAspectRatio(true)
                    .setCropMenuCropButtonTitle("Done")
                    .start(this);
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri;
                if (result != null) {
                    resultUri = result.getUri();
                } else
                    resultUri = null;
                filepath = resultUri;
                try {
                    // SiliCompressor writes a compressed copy into the cache's "temp" folder and
                    // returns its path; on any failure file keeps its old value and nothing new is
                    // uploaded.
                    file = new File(SiliCompressor.with(this).compress(FileUtils.getPath(this, filepath), new File(getCacheDir(), "temp")));
                } catch (Exception e) {
                    Toast.makeText(this, "Unable to find selected file. See error log for details", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Unable to upload file from the given uri", e);
                }
                // The preview uses the cropped Uri even when compression failed, so the picture
                // shown may not be the one uploaded.
                profilePicView.setImageURI(resultUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, result.getError().getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == 2) {
            if (data != null) {
                // If data is null, ImageURL keeps its previous value, and a non-empty one is shown
                // and announced again.
                ImageURL = data.getStringExtra("URL");
            }
            if (ImageURL != null && !ImageURL.matches("")) {
                ShowProfilePicture(ImageURL);
                Toasty.custom(IQLUserProfile.this, "Avatar Selected , Save to Proceed Further", getResources().getDrawable(R.drawable.ic_avtar),
                        getResources().getColor(R.color.toast7), getResources().getColor(android.R.color.white), Toasty.LENGTH_SHORT, true, true).show();
            }
        }
    }

    /**
     * Order matters: start() needs okhttpClient, initilize() must precede setData() and the
     * listeners, and the TransferService and Cognito credentials are ready before any upload can
     * begin in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iql_user_profile);
        okhttpClient = new OkHttpClient();
        start();
        initilize();
        check = new NetConnectionDetector(this);
        checkAndroidVersion();
        Intent i = getIntent();
        // getSerializableExtra returns null when the extra is missing, leaving the fields
        // unfilled.
        registrationModel = (UserRegistration_model) i.getSerializableExtra("UserRegistrationData");
        iqlCode = i.getStringExtra("IQLCode");
        progressDialog = new android.app.ProgressDialog(this);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Uploading...");
        if (registrationModel != null) {
            setData(registrationModel);
        }

        this.prefManager = SharedPrefManager.getInstance(IQLUserProfile.this);
        // isLoggedIn() returns a String; a non-empty value loads the stored user, otherwise user
        // stays null.
        if (!prefManager.isLoggedIn().isEmpty()) {
            user = prefManager.getUser();
        }

        // TransferUtility uploads run through TransferService, so it is started here before any
        // upload.
        startService(new Intent(IQLUserProfile.this, TransferService.class));
        credentialsProvider = new CognitoCachingCredentialsProvider(this,
                "us-east-2:YOUR_IDENTITY_POOL_ID", // Identity pool ID
                Regions.US_EAST_2 // Region
        );
        SetOnClickListener();

    }

    /**
     * perms starts with all three marked granted and is overwritten by the returned results, so a
     * permission that was not asked for counts as granted. For example, if only the camera was
     * requested and refused, both storage entries stay granted and the camera entry fails the
     * check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            HashMap<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

            if (grantResults.length > 0) {
                // Pairs each returned permission with its result by index.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("in fragment on request", "CAMERA & WRITE_EXTERNAL_STORAGE READ_EXTERNAL_STORAGE permission granted");

                } else {
                    // A rationale is shown only while some refused permission can still be asked;
                    // otherwise the user is sent to settings by a toast.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showDialogOK("Camera and Storage Permission required for this app",
                                (dialog, which) -> {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            checkAndRequestPermissions();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                });
                    } else {
                        Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            // Only the first result is checked, and the crop starts only when a Uri is already
            // set.
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted . .", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * onResume runs after onActivityResult when returning from the crop screen, so a freshly
     * compressed file is uploaded at that point.
     */
    @Override
    public void onResume() {
        super.onResume();
        // file is cleared once its upload starts, so a later resume does not upload it again.
        if (file != null) {
            uploadWithTransferUtility();
            file = null;
        }
    }
}
