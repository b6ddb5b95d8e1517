/*
 * Shows the signed-in user's stored profile in read-only fields, lets the user switch to an edit
 * mode, and sends only the changed fields over a WebSocket as a "userUpdate" action. A new picture
 * comes from one of two places. The avatar screen (request code 2) returns a URL directly. A
 * gallery image is cropped to an oval, compressed into the cache directory and uploaded to S3 on
 * the next onResume. Either way the picture URL waits in ImageURL until Save sends it. Server
 * replies reach output, which refreshes the fields, the shared User object and the stored session,
 * then returns the screen to read-only mode.
 */
package com.ralrelin.digitokiql.iql;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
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
import com.ralrelin.digitokiql.iql.extras.NetConnectionDetector;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.iql.profile.Avatar;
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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class Information extends Fragment {
    /**
     * Read from the stored session in onViewCreated, or null when there is none. It is put in
     * every update message and handed back to userLogin after each server reply.
     */
    public String finalAuthToken;
    /**
     * Both fields are filled from SharedPrefManager.getInstance with the same context. The login
     * one supplies the session, and the profile one stores the chosen avatar URL.
     */
    public SharedPrefManager loginPrefManager, profilePrefManager;
    /**
     * Request code for the batch permission request made at startup, which
     * onRequestPermissionsResult matches to evaluate all three permissions together.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Bound in Id. initilize disables the profile boxes, and the edit button enables them again,
     * except contact, which stays disabled in both modes.
     */
    public EditText firstname, lastname, name, personame, email, contact, city,
            schoolname, gender;
    public Button close, save, cancel, edit;
    public ImageView profilepic;
    public FloatingActionButton cameraButton;
    /**
     * Set by the gender spinner's selection listener to the label of the chosen item.
     */
    public String genderChoiceString;
    public User user;
    public Spinner genderSpinner;
    /**
     * Replaced by each call to start. Save sends through whichever socket is current at click
     * time.
     */
    public WebSocket webSocket;
    public OkHttpClient httpClient;
    /**
     * When non-null, the permission result for request code 200 starts a crop of this image.
     */
    public Uri mCropImageUri;
    public NetConnectionDetector check;
    /**
     * Used when the gallery option finds storage write permission missing; the chooser is not
     * opened on that tap.
     */
    public static final int PERMISSION_FILE = 23;
    /**
     * Request code for the gallery chooser; onActivityResult matches it to begin cropping the
     * picked image.
     */
    public static final int ACCESS_FILE = 43;
    public static final String TAG = Information.class.getSimpleName();
    /**
     * Uri of the last successful crop. It is kept alongside file, which holds the compressed copy.
     */
    public Uri filepath;
    /**
     * Compressed copy of the cropped image waiting for upload. A non-null value is what makes
     * onResume start the S3 transfer.
     */
    public File file;
    /**
     * Built at the end of onViewCreated. uploadWithTransferUtility wraps it in an S3 client.
     */
    public CognitoCachingCredentialsProvider credentialsProvider;
    /**
     * Shown while an S3 upload runs and made non-cancelable. The transfer listener dismisses it on
     * completion or error.
     */
    public ProgressDialog progressDialog;

    // Picture URL sent with the next profile update
    public String ImageURL;
    /**
     * The click handler matches items by comparing these exact labels, so renaming one here means
     * changing the matching equals check too.
     */
    public final CharSequence[] options = {"Set Avatar", "Choose from Gallery", "Cancel"};

    /**
     * Binds the view fields. It must run before initilize, Save and the listener setup in
     * onViewCreated, all of which dereference these fields.
     */
    private void Id(View view) {
        firstname = view.findViewById(R.id.first_Name);
        lastname = view.findViewById(R.id.last_Name);
        name = view.findViewById(R.id.Name);
        personame = view.findViewById(R.id.name);
        email = view.findViewById(R.id.email);
        contact = view.findViewById(R.id.mobileNum);
        schoolname = view.findViewById(R.id.school_name);
        city = view.findViewById(R.id.city);
        edit = view.findViewById(R.id.edit);
        save = view.findViewById(R.id.Save);
        cancel = view.findViewById(R.id.cancel);
        close = view.findViewById(R.id.Close);
        profilepic = view.findViewById(R.id.profilepic);
        cameraButton = view.findViewById(R.id.camera_btn);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_information, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The client must exist before start, which opens the WebSocket through it.
        httpClient = new OkHttpClient();
        // Opening the socket before the views are bound is harmless, because output only touches
        // views when a server reply arrives, and replies follow a Save.
        start();
        Id(view);
        // Puts the screen into read-only mode: inputs disabled, Edit and Close shown, Save, Cancel
        // and the camera button hidden.
        initilize(view);
        // Asks up front for camera and storage permissions on API 23 and later.
        checkAndroidVersion();
        check = new NetConnectionDetector(getContext());
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Uploading...");

        loginPrefManager = SharedPrefManager.getInstance(getContext());
        profilePrefManager = SharedPrefManager.getInstance(getContext());
        // isLoggedIn returns a string, and any non-empty value is taken as a stored session from
        // which the token and User are loaded.
        if (!loginPrefManager.isLoggedIn().isEmpty()) {
            finalAuthToken = loginPrefManager.getAuthToken();
            user = loginPrefManager.getUser();
            name.setText(user.getName());
            personame.setText(user.getPerson_name());
            email.setText(user.getEmail());
            contact.setText(user.getPhone());
            // Tries the cached copy of the picture first, then the network; see
            // ShowProfilePicture.
            ShowProfilePicture(user.getProfilePicture());

            schoolname.setText(user.getSchoolName());
            city.setText(user.getCity());
        } else {
            // With no session, user stays null; the edit button then returns early, so Save and
            // Cancel are not shown.
            finalAuthToken = null;
        }
        // Only registers the Save click listener; nothing is sent until the button is pressed.
        Save();
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Choose Your Profile Picture");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Chooses the branch by label text, so the order of the options array does
                        // not matter here.
                        if (options[item].equals("Set Avatar")) {
                            Intent intent = new Intent(getContext(), Avatar.class);
                            startActivityForResult(intent, 2);
                        } else if (options[item].equals("Choose from Gallery")) {
                            // Only write permission is checked. When it is missing, the request
                            // goes through the host activity and the user has to tap the option
                            // again once it is granted.
                            if (ContextCompat.checkSelfPermission(getContext(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_FILE);
                            } else {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                // onActivityResult reads only data.getData(), so a single picked
                                // image is cropped even though multiple selection is allowed.
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                // The result comes back to this fragment's onActivityResult with
                                // request code ACCESS_FILE.
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), ACCESS_FILE);
                            }
                        } else if (options[item].equals("Cancel")) {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel discards unsaved edits: it returns to read-only mode and refills each box
                // from user. ImageURL is not cleared, so a picture already chosen still goes out
                // with the next Save.
                initilize(getView());
                personame.setText(user.getPerson_name());
                name.setText(user.getName());
                email.setText(user.getEmail());
                contact.setText(user.getPhone());
                schoolname.setText(user.getSchoolName());
                city.setText(user.getCity());
                cameraButton.setVisibility(View.GONE);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close ends the host activity and swaps its exit animation for a fade.
                getActivity().finish();
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a stored session there is no user for Save or Cancel to compare with.
                if (user == null) return;
                cameraButton.setVisibility(View.VISIBLE);
                save.setVisibility(View.VISIBLE);
                edit.setVisibility(View.GONE);
                name.setEnabled(true);
                personame.setEnabled(true);
                // The phone number remains read-only even in edit mode.
                contact.setEnabled(false);
                email.setEnabled(true);
                schoolname.setEnabled(true);
                city.setEnabled(true);
                cancel.setVisibility(View.VISIBLE);
                close.setVisibility(View.GONE);
            }
        });
        // TransferService is started before any upload, because TransferUtility relies on this
        // service running to carry out transfers.
        getContext().startService(new Intent(getContext(), TransferService.class));
        // The provider obtains and caches credentials from the Cognito identity pool in the
        // US_EAST_2 region, for the S3 client built at upload time.
        credentialsProvider = new CognitoCachingCredentialsProvider(
                getContext(),
                "us-east-2:YOUR_IDENTITY_POOL_ID", // Identity pool ID
                Regions.US_EAST_2
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the crop activity resumes the fragment, and that is what starts the
        // upload of the compressed image. file is then cleared, so a later resume does not upload
        // it again.
        if (file != null) {
            // The upload runs asynchronously; only the file reference is cleared here, and the
            // transfer keeps its own reference to the file.
            uploadWithTransferUtility();
            file = null;
        }
    }

    /**
     * Registers the Save handler. Each box is compared with the stored user case-insensitively,
     * and unchanged values become null and are left out. For example, typing "ABC" over a stored
     * "abc" counts as unchanged, so "username" is not sent.
     */
    private void Save() {
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JsonObject message = new JsonObject();
                JsonObject data = new JsonObject();
                // getText on an EditText returns an Editable, so these strings are non-null and
                // equalsIgnoreCase can be called on them safely.
                String nameS = name.getText().toString();
                String personnameS = personame.getText().toString();
                String contactNum = contact.getText().toString();
                String emailS = email.getText().toString();
                String schoolNameS = schoolname.getText().toString();
                String cityS = city.getText().toString();

                if (nameS.equalsIgnoreCase(user.getName())) {
                    nameS = null;
                }
                if (personnameS.equalsIgnoreCase(user.getPerson_name())) {
                    personnameS = null;
                }
                if (contactNum.equalsIgnoreCase(user.getPhone())) {
                    contactNum = null;
                }
                if (emailS.equalsIgnoreCase(user.getEmail())) {
                    emailS = null;
                }
                if (schoolNameS.equalsIgnoreCase(user.getSchoolName())) {
                    schoolNameS = null;
                }
                if (cityS.equalsIgnoreCase(user.getCity())) {
                    cityS = null;
                }
                // Email is validated only when it changed. An invalid address sets an error on the
                // box, and the return aborts the whole save, so no other field is sent either.
                if (emailS != null) {
                    if (!Patterns.EMAIL_ADDRESS.matcher(emailS).matches()) {
                        ThreadUtils.runOnUiThread(() -> {
                            email.setError("Invalid Email");
                        });
                        return;
                    } else {
                        data.addProperty("email", emailS);
                    }
                }
                if (nameS != null) {
                    // The keys in the fields object use the server's names: username for the name
                    // box and name for the person-name box.
                    data.addProperty("username", nameS);
                }
                if (personnameS != null) {
                    data.addProperty("name", personnameS);
                }
                if (contactNum != null) {
                    // Only length is checked: "98765" (5 characters) fails and shows the toast,
                    // while "9876543210" (10) passes. When it fails, the phone is dropped but the
                    // other changed fields are still sent.
                    if (!contactNum.isEmpty() && contactNum.length() > 9) {
                        data.addProperty("phone", contactNum);
                    } else {
                        Toasty.custom(getActivity(), " Please Enter 10 digit Mobile Number ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toast.LENGTH_SHORT, false, true).show();
                    }
                }
                if (schoolNameS != null) {
                    data.addProperty("school", schoolNameS);
                }
                if (cityS != null) {
                    data.addProperty("city", cityS);
                }
                // matches("") is true only for the empty string, so a picture URL is sent only
                // when it is non-null and non-empty.
                if (ImageURL != null && !ImageURL.matches("")) {
                    data.addProperty("profilePicture", ImageURL);
                }
                // When nothing changed and no picture is waiting, no message is built or sent.
                if (data.size() != 0) {
                    // Resulting shape:
                    // {"action":"userUpdate","data":{"id":…,"fields":{…},"authToken":…,"stage":…}}.
                    JsonObject messageToServer = new JsonObject();
                    messageToServer.addProperty("action", "userUpdate");
                    message.addProperty("id", user.get_id());
                    message.add("fields", data);
                    message.addProperty("authToken", finalAuthToken);
                    message.addProperty("stage", Globals.STAGE);
                    messageToServer.add("data", message);
                    boolean isMessageSent;
                    // Connectivity is checked first, so the offline toast is shown instead of
                    // trying to send.
                    if (check.isConnected()) {
                        // OkHttp's send returns false when the message cannot be queued, for
                        // example after the socket has closed or failed.
                        isMessageSent = webSocket.send(messageToServer.toString());
                        if (isMessageSent) {
                            Toasty.custom(getActivity(), " Please Wait!", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toast.LENGTH_SHORT, false, true).show();

                        } else {
                            // A new socket is opened and the Save listener re-registered. This
                            // message is not resent, so pressing Save again sends it through the
                            // new socket.
                            start();
                            Save();
                        }
                    } else {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toasty.custom(getActivity(), " Make Sure you are connected to Internet ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toast.LENGTH_SHORT, false, true).show();
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Loads in two passes. The first, with the OFFLINE policy, reads only Picasso's cache. If that
     * succeeds, the picture is loaded again from the network to refresh it; if it fails, the
     * network load shows the avatar placeholder meanwhile. An exception while building the request
     * falls back to the avatar drawable as a background.
     */
    private void ShowProfilePicture(final String imageUrl) {
        try {
            Picasso.get().load(imageUrl).placeholder(R.drawable.avtar).networkPolicy(NetworkPolicy.OFFLINE).into(profilepic, new Callback() {
                @Override
                public void onSuccess() {
                    Picasso.get().load(imageUrl).into(profilepic);
                }

                @Override
                public void onError(Exception e) {
                    Picasso.get().load(imageUrl).placeholder(R.drawable.avtar).into(profilepic);
                }
            });

        } catch (Exception e) {
            profilepic.setBackgroundResource(R.drawable.avtar);
        }
    }

    private void checkAndroidVersion() {

        // Runtime permission requests exist only from API 23; on older versions permissions are
        // granted at install time.
        if (Build.VERSION.SDK_INT >= 23) {
            checkAndRequestPermissions();
        }
    }

    /**
     * The view parameter is not read; the method works on the fields already bound by Id.
     */
    private void initilize(View view) {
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
     * Collects only the permissions not yet granted, and sends a single request only when that
     * list is non-empty.
     */
    private void checkAndRequestPermissions() {
        int camerapermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        int WRPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int READPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (WRPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (camerapermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (READPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {

            // Each entry starts as granted, so a permission absent from this response counts as
            // granted; entries present in the response are then overwritten with their actual
            // results.
            HashMap<String, Integer> perms = new HashMap<>();
            // Initialize the map with all requested permissions
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            // Fill with actual results from user
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for all permissions
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("in fragment on request", "CAMERA & WRITE_EXTERNAL_STORAGE READ_EXTERNAL_STORAGE permission granted");

                } else {
                    // Permission Denied
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)
                            || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showDialogOK("Camera and Storage Permission required for this app",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                checkAndRequestPermissions();
                                                break;
                                        }
                                    }
                                });
                    }
                    // Permission is denied and never asked again:
                    // tell the user to go to the settings
                    else {
                        Toast.makeText(getContext(), "Go to settings and enable permissions",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        // Handles the crop-permission request, code 200. Only the first result is checked, and the
        // crop starts only if an image Uri is waiting in mCropImageUri.
        if (requestCode == 200) {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri);
            } else {
                Toast.makeText(getContext(), "Cancelling, required permissions are not granted . .", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Both buttons share one listener, and the caller's switch acts only on BUTTON_POSITIVE, so
     * Cancel just closes the dialog.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACCESS_FILE && resultCode == Activity.RESULT_OK && null != data && null != data.getData()) {
            // Passing this fragment to start sends the crop result back here under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE. The fixed aspect ratio with an oval shape gives a
            // circular cut.
            CropImage.activity(data.getData())
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .setActivityTitle("Crop image")
                    .setFixAspectRatio(true)
                    .setCropMenuCropButtonTitle("Done")
                    .start(getContext(), this);
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop library reads its result back out of the returned intent.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                filepath = resultUri;
                try {
                    // FileUtils.getPath turns the content Uri into a file path, and SiliCompressor
                    // writes the smaller image into the cache directory's "temp" folder, returning
                    // its path. On any failure the toast is shown and file keeps its previous
                    // value.
                    String newPath = SiliCompressor.with(getContext()).compress(FileUtils.getPath(getContext(), resultUri), new File(getContext().getCacheDir(), "temp"));
                    // Setting file is what makes the next onResume, which runs as the crop screen
                    // closes, start the upload.
                    file = new File(newPath);
                } catch (Exception e) {
                    Toast.makeText(getContext(),
                            "Unable to find selected file. See error log for details",
                            Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Unable to upload file from the given uri", e);
                }
                // The preview uses the cropped image even when compression failed and nothing will
                // be uploaded.
                profilepic.setImageURI(resultUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        // Result of the avatar screen. When data is null, ImageURL keeps any earlier value, and
        // that value is still written to preferences on the next line.
        if (requestCode == 2) {
            if (data != null) {
                ImageURL = data.getStringExtra("URL");
            }
            // The avatar URL is stored in preferences at once, before Save sends it to the server.
            profilePrefManager.setProfilePicture(ImageURL);
            if (ImageURL != null && !ImageURL.matches("")) {
                ShowProfilePicture(ImageURL);
                Toasty.custom(getContext(), "Avatar Selected , Save to Proceed Further", getResources().getDrawable(R.drawable.ic_avtar), getResources().getColor(R.color.toast7),
                        getResources().getColor(android.R.color.white), Toast.LENGTH_SHORT, true, true).show();
            }
        }
    }

    //Try to start the WebSocket Connection
    private void start() {
        // onMessage runs on OkHttp's WebSocket thread, which is why output posts every view change
        // to the UI thread.
        SocketAPIListener socketListener = new SocketAPIListener() {

            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull final String text) {
                output(text);
            }
        };
        // The listener builds the connection request from Globals.Server_url.
        Request request = socketListener.getSocketRequest(Globals.Server_url);
        webSocket = httpClient.newWebSocket(request, socketListener);
    }

    private void output(final String text) {
        Log.d("Devon", "value of text is :" + text);
        // A reply that is not a JSON object throws here, and the method ends without changing the
        // screen.
        JsonObject messageFromServer = JsonParser.parseString(text).getAsJsonObject();
        // toString on a JSON string keeps its quotes, but the contains check still matches text
        // inside them.
        if (messageFromServer.has("msg") && (messageFromServer.get("msg").toString().contains("User Updated"))) {
            // The success reply carries the saved user under "user". When that is not an object,
            // the reply is ignored.
            if (messageFromServer.get("user").isJsonObject()) {
                final JsonObject user_Data = messageFromServer.getAsJsonObject("user");
                ThreadUtils.runOnUiThread(() -> {
                    save.setVisibility(View.GONE);
                    edit.setVisibility(View.VISIBLE);
                    close.setVisibility(View.VISIBLE);
                    cancel.setVisibility(View.GONE);
                    cameraButton.setVisibility(View.GONE);
                    // One try block covers every field, so the first missing or null key stops the
                    // rest. If "gender" is absent, all six boxes and the user's email, person
                    // name, name and phone are already updated, but school, city and picture on
                    // user are not.
                    try {
                        email.setText(user_Data.get("email").getAsString());
                        contact.setText(user_Data.get("phone").getAsString());
                        name.setText(user_Data.get("username").getAsString());
                        personame.setText(user_Data.get("name").getAsString());
                        schoolname.setText(user_Data.get("school").getAsString());
                        city.setText(user_Data.get("city").getAsString());
                        user.setEmail(user_Data.get("email").getAsString());
                        user.setPerson_name(user_Data.get("name").getAsString());
                        user.setName(user_Data.get("username").getAsString());
                        user.setPhone(user_Data.get("phone").getAsString());
                        user.setGender(user_Data.get("gender").getAsString());
                        user.setSchoolName(user_Data.get("school").getAsString());
                        user.setCity(user_Data.get("city").getAsString());
                        user.setProfilePicture(user_Data.get("profilePicture").getAsString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The same cache-first, then network, load as ShowProfilePicture, here
                        // using the picture now held by user.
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
                        profilepic.setBackgroundResource(R.drawable.avtar);
                    }
                    // Returns the screen to read-only mode after the reply has been applied.
                    initilize(getView());
                    // Saves the refreshed User with the existing token, so the next start of this
                    // screen shows the updated values.
                    SharedPrefManager.getInstance(getContext()).userLogin(user, finalAuthToken);

                    Toasty.custom(getActivity(), " Profile Updated Successfully ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toast.LENGTH_SHORT, false, true).show();
                });
            }
        } else if (messageFromServer.has("msg") && (messageFromServer.get("msg").toString().contains("Could not update the user."))) {
            // The failure reply carries the server's current values under "data"; the boxes and
            // user are reset to them, discarding the attempted change.
            if (messageFromServer.get("data").isJsonObject()) {
                final JsonObject user_Data = messageFromServer.getAsJsonObject("data");

                ThreadUtils.runOnUiThread(() -> {

                    save.setVisibility(View.GONE);
                    edit.setVisibility(View.VISIBLE);
                    close.setVisibility(View.VISIBLE);
                    cancel.setVisibility(View.GONE);
                    // As in the success branch, the first missing or null key stops the remaining
                    // assignments in this block.
                    try {
                        personame.setText(user_Data.get("name").getAsString());
                        email.setText(user_Data.get("email").getAsString());
                        contact.setText(user_Data.get("phone").getAsString());
                        name.setText(user_Data.get("username").getAsString());
                        schoolname.setText(user_Data.get("school").getAsString());
                        city.setText(user_Data.get("city").getAsString());
                        user.setEmail(user_Data.get("email").getAsString());
                        user.setPerson_name(user_Data.get("name").getAsString());
                        user.setName(user_Data.get("username").getAsString());
                        user.setPhone(user_Data.get("phone").getAsString());
                        user.setGender(user_Data.get("gender").getAsString());
                        user.setSchoolName(user_Data.get("school").getAsString());
                        user.setCity(user_Data.get("city").getAsString());
                        user.setProfilePicture(user_Data.get("profilePicture").getAsString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Reloads the picture the server reports, replacing any preview the user
                        // chose before the failed update.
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
                        profilepic.setBackgroundResource(R.drawable.avtar);
                    }
                    // initilize also hides the camera button, which this branch does not hide
                    // itself.
                    initilize(getView());
                    Toasty.custom(getActivity(), " User Not Updated , Already exist! ", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp), getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toast.LENGTH_SHORT, false, true).show();
                    // Stores the server's values so the saved session matches what the screen now
                    // shows.
                    SharedPrefManager.getInstance(getContext()).userLogin(user, finalAuthToken);

                });

            }
        }
    }

    /**
     * Fills the spinner with three fixed labels. On each selection it restyles the shown text,
     * records the label in genderChoiceString and enables Save.
     */
    public void setGenderSpinner(View view) {
        final List<String> genderChoice = new ArrayList<String>();
        genderChoice.add("Male");
        genderChoice.add("Female");
        genderChoice.add("Others");
        final ArrayAdapter<String> genderChoiceArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, genderChoice);
        genderSpinner.setAdapter(genderChoiceArrayAdapter);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Style the selected item's text
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                ((TextView) parent.getChildAt(0)).setTextSize(18);
                genderSpinner.setSelection(position);
                // Reading the selected item after setSelection yields the label at position, such
                // as "Female" for position 1.
                genderChoiceString = genderSpinner.getSelectedItem().toString();
                save.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Crops with the library's default shape. Because start receives the activity, the result goes
     * to the host activity rather than this fragment's onActivityResult.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .start(getActivity());
    }

    /**
     * Uploads the compressed file to S3 under a key of day/month/year/HH:mm/filename. When the
     * transfer completes, it stores the object's URL in ImageURL for the next Save to send.
     */
    private void uploadWithTransferUtility() {
        AmazonS3 s3Client = new AmazonS3Client(credentialsProvider);
        progressDialog.show();
        // Making the dialog non-cancelable keeps the user on this screen until the transfer
        // listener dismisses it.
        progressDialog.setCancelable(false);
        TransferUtility transferUtility = new TransferUtility(s3Client, getContext());
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String date;
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String timeString = sdf.format(cal.getTime());
        // Calendar.MONTH counts from 0, so 1 is added: a MONTH value of 0 is written as 1.
        date = day + "/" + (month + 1) + "/" + year;
        String url = date + "/" + timeString + "/" + file.getName();
        final TransferObserver uploadObserver =
                transferUtility.upload("example-bucket", url, file);
        uploadObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {

                // The observer's current state is read here instead of the state argument; the
                // branch acts only on COMPLETED.
                if (TransferState.COMPLETED == uploadObserver.getState())

                {
                    progressDialog.dismiss();

                    // getUrl builds the object's URL from the bucket and key. The picture reaches
                    // the profile only when Save is pressed afterwards.
                    ImageURL = String.valueOf(s3Client.getUrl("example-bucket", url));


                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Float division keeps fractions: 512 of 2048 bytes gives 25. With a bytesTotal of
                // 0, 0/0 is NaN, which the int cast turns into 0.
                int percentage = (int) ((float) bytesCurrent / bytesTotal * 100.0F);
                Log.d(TAG, "ID:" + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " " + percentage + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                // On failure the dialog closes and ImageURL keeps its previous value, so a later
                // Save sends no new picture.
                progressDialog.dismiss();
                Log.d(TAG, "onError File Uploaded :" + uploadObserver.getState().toString());
            }

        });
    }

}
