/*
 * Shows the answer and explanation for one quiz question, then moves on to the next screen after a
 * timed delay. onCreate reads the question data from the launching Intent, starts background music
 * if enabled, and posts one navigation Runnable whose target depends on the remaining lives,
 * whether the question is final, practice mode and stored question ids. Optional media is shown
 * from the URL's extension; a video holds back that Runnable until playback ends. A WebSocket
 * opened by start() asks for online user counts, and replies reach output() through relayOutput,
 * which updates the counter on the UI thread.
 */
package com.ralrelin.digitokiql.Digitok;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.GamePlay.RequestQuestion;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.model.NumberWithSuffix;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.socket.SocketAPIListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

import pl.droidsonroids.gif.GifImageView;

public class Answer1 extends AppCompatActivity {
    public MediaPlayer mediaPlayer;
    public Handler handler;
    public ScaleGestureDetector mScaleGestureDetector;
    /**
     * Running pinch-zoom factor for answerImage, multiplied on each scale event and kept between
     * 0.1 and 10.
     */
    public float mScaleFactor = 1.f;
    public int questionNumber,questionId, descriptionTime,gameId;
    public long onlineUsers;
    public String answer, description, mediaUrl;
    /**
     * lastQuestion holds a stored question id as text, parsed with Integer.parseInt when deciding
     * whether to end the game.
     */
    public String authToken, lastQuestion;
    public boolean isFinal;
    public TextView descriptionText, answerHead, yesText, noText,subtitleText,titleText;
    public VideoView descVideo;
    /**
     * Last bitmap fetched by loadImage; the zoom dialog reads this field, so it shows nothing
     * until a load has finished.
     */
    public Bitmap bitmap;
    /**
     * Set to true only by displayImage and displayVideo, once a media load or playback has been
     * started.
     */
    public boolean hasMedia;

    public SharedPrefManager prefManager,userPrefManager;
    public ImageView answerImage, plusButton;
    /**
     * The single pending navigation step; it is kept in a field so displayVideo and onDestroy can
     * remove it from handler.
     */
    public Runnable delayedRunnable;
    public LinearLayout mediaLayout;
    public ImageView profilePic;
    public User user;
    public GifImageView rulesGif;
    public TextView usersOnlineText;
    public WebSocket ws;
    public OkHttpClient client;

    /**
     * Binds the layout views to fields; the layout and image-view locals are looked up but not
     * kept.
     */
    private void Ids() {
        answerHead = findViewById(R.id.answer_head);
        answerImage = findViewById(R.id.image_ans);
        plusButton = findViewById(R.id.plus);
        descriptionText = findViewById(R.id.description_text);
        titleText = findViewById(R.id.tv1);
        subtitleText = findViewById(R.id.tv2);
        noText = findViewById(R.id.tv_No);
        yesText = findViewById(R.id.tv_Yes);
        descVideo = findViewById(R.id.desc_video);
        RelativeLayout relativeLayout = findViewById(R.id.answer_Layout);
        ImageView imageView = findViewById(R.id.image_view_answer);
        usersOnlineText = findViewById(R.id.usersOnline);
        mediaLayout = findViewById(R.id.display_media_layout);
        profilePic = findViewById(R.id.profilepic);
        rulesGif = findViewById(R.id.image_rules_gif);
    }

    /**
     * Opens a full-screen dialog with a PhotoView over the current bitmap when the answer image is
     * tapped, and the close button dismisses it.
     */
    private void ZoomImage() {
        answerImage.setOnClickListener((view)->{
            View v = View.inflate(this,R.layout.image_dialog_view,null);
            ImageButton button = v.findViewById(R.id.closeImage);
            PhotoView photoView = v.findViewById(R.id.view_image);
            photoView.setImageBitmap(bitmap);
            photoView.setBackgroundColor(Color.TRANSPARENT);
            Dialog dialog = new Dialog(this);
            dialog.setContentView(v);
            dialog.setCanceledOnTouchOutside(true);
            // The MATCH_PARENT size is applied after show(), because the dialog window uses its
            // own size until then.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.show();
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.black);
            dialog.getWindow().setAttributes(params);
            button.setOnClickListener((v1)->{
                dialog.dismiss();
            });
        });
    }

    /**
     * Static bridge so the socket listener created in start() can pass each text message into this
     * activity's output().
     */
    public static void relayOutput(Answer1 gameSession, String message) {
        gameSession.output(message);
    }
    /**
     * Builds the screen and schedules the only way forward: a Runnable posted for descriptionTime
     * seconds that finishes this activity and starts the next one.
     */
    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_answer);

        Ids();
        // The client must exist before start(), which opens the socket with it.
        client = new OkHttpClient.Builder().build();

        // start() runs here so that ws is set before the totalUsers request is sent further down.
        start();

        // Lifts StrictMode thread restrictions for the main thread with permitAll.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);

        // Keeps the display awake while the timed explanation runs, since nothing here needs a
        // touch to continue.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        prefManager = SharedPrefManager.getInstance(this);
        authToken = prefManager.getAuthToken();
        String bankon = prefManager.getBankon();
        userPrefManager = SharedPrefManager.getInstance(this);
        user = userPrefManager.getUser();

        // Nothing stores this or "secondlastQues" below; the default "0" parses and matches no question.
        lastQuestion = getSharedPreferences("Lastquestion",MODE_PRIVATE).getString("verylastquestion","0");

        // With a stored picture URL the avatar replaces the rules GIF, and tapping it opens the
        // exit dialog.
        if (!user.getProfilePicture().matches("")){
            profilePic.setVisibility(View.VISIBLE);
            rulesGif.setVisibility(View.GONE);
            profilePic.setOnClickListener((v)->{
                onBackPressed();
            });
            try {

                // Tries Picasso's cache first with NetworkPolicy.OFFLINE; on a cache hit a second
                // normal load follows, and on a miss onError loads from the network with the
                // placeholder.
                Picasso.get().load(user.getProfilePicture()).placeholder(R.drawable.avtar).networkPolicy(NetworkPolicy.OFFLINE).into(profilePic, new Callback() {
                    @Override
                    public void onSuccess() {
                        profilePic.setVisibility(View.VISIBLE);
                        Picasso.get().load(user.getProfilePicture()).into(profilePic);
                    }

                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(user.getProfilePicture()).placeholder(R.drawable.avtar).into(profilePic);
                    }
                });
            } catch (Exception e){
                // If setting up the avatar load throws, the rules GIF is shown again and takes
                // over the exit-dialog tap.
                rulesGif.setOnClickListener((v)->{
                    onBackPressed();
                });
                profilePic.setVisibility(View.GONE);
                rulesGif.setVisibility(View.VISIBLE);
            }
        }

        prefManager.loadBackgroundURL();
        // -1 marks a missing "UsersOnline" extra, and the counter then shows "1" until the socket
        // reports a real count.
        onlineUsers = getIntent().getLongExtra("UsersOnline", -1);
        if (onlineUsers != -1)
            usersOnlineText.setText(NumberWithSuffix.withSuffix(onlineUsers));
        else
            usersOnlineText.setText("1");

        String secondlastQues = getSharedPreferences("Secondlast",MODE_PRIVATE).getString("secondlastQues","0");

        // The looping explanation track is created each time but only started when the in-game
        // music setting is on.
        mediaPlayer = MediaPlayer.create(this, R.raw.explaination_music_new);
        if (prefManager.getIngameMusicState() == true) {
            mediaPlayer.start();
            mediaPlayer.setLooping(true);
        }
        // Defaults when extras are missing: question 1, 5 seconds of explanation, not final, and
        // -1 for both ids.
        questionNumber = getIntent().getIntExtra("Question1", 1);
        answer = getIntent().getStringExtra("Answer");
        description = getIntent().getStringExtra("Description");
        descriptionTime = getIntent().getIntExtra("DescriptionTime",5);
        isFinal = getIntent().getBooleanExtra("Final",false);
        mediaUrl = getIntent().getStringExtra("MediaURL");
        gameId = getIntent().getIntExtra("GameId",-1);
        questionId = getIntent().getIntExtra("QuestionId",-1);
        descriptionText.isVerticalScrollBarEnabled();
        answerHead.setText(answer);
        descriptionText.setText(description);
        // ScrollingMovementMethod lets the description scroll inside its fixed height.
        descriptionText.setMovementMethod(new ScrollingMovementMethod());

        // hasMedia is read here, before the media code at the end of onCreate runs.
        if (hasMedia) {
            descriptionText.post(new Runnable() {
                @Override
                public void run() {
                    // Runs in post() so getLineCount is measured after layout; three lines or
                    // fewer hide the plus button, and four or more collapse the text to four lines
                    // and show it.
                    if (descriptionText.getLineCount() < 4) {
                        plusButton.setVisibility(View.GONE);
                    } else {
                        descriptionText.setMaxLines(4);
                        plusButton.setVisibility(View.VISIBLE);
                    }
                }
            });
            // The plus button lifts the line limit to Integer.MAX_VALUE and hides itself, so the
            // full description shows and scrolls.
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    descriptionText.setScroller(new Scroller(Answer1.this));
                    descriptionText.setMovementMethod(new ScrollingMovementMethod());
                    plusButton.setVisibility(View.GONE);
                    descriptionText.setMaxLines(Integer.MAX_VALUE);
                }
            });
        } else {
            plusButton.setVisibility(View.GONE);
        }
        // Pinch gestures from onTouchEvent go to ScaleListener, which scales answerImage.
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

        // A negative lifeLine takes the out-of-lives path; any value of zero or more takes the
        // normal path below.
        if (Globals.lifeLine < 0) {
            handler = new Handler();
            // Finishes first, then picks the next screen; finish() only marks the activity to
            // close, so the startActivity calls after it still run.
            delayedRunnable = ()->{
                finish();

                // && binds tighter than ||, so this reads as not practice and (final or questionId
                // equal to lastQuestion); e.g. final, not practice goes to the game-over screen
                // with the game id.
                if (isFinal && !prefManager.getPracticeGame() || questionId == Integer.parseInt(lastQuestion) && !prefManager.getPracticeGame()) {
                    Intent intent = new Intent(this, Game_Over_Screen.class);
                    intent.putExtra("GameId", gameId);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else if(isFinal && prefManager.getPracticeGame()){
                    Intent intent = new Intent(this, SelectGameActivity.class);
                    prefManager.setPracticeGame(false);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else{
                    // Not final: fetch the next question, passing the current number and a null
                    // Description.
                    Intent intent = new Intent(this, RequestQuestion.class);
                    intent.putExtra("Question1", questionNumber);
                    intent.putExtra("Answer", answer);
                    intent.putExtra("Description", (String) null);
                    intent.putExtra("Final", isFinal);
                    intent.putExtra("MediaURL", mediaUrl);
                    intent.putExtra("GameId", gameId);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            };
            // Seconds become milliseconds: a descriptionTime of 5 posts the step 5000 ms later.
            handler.postDelayed(delayedRunnable, descriptionTime * 1000);
            // The toast only appears at exactly zero; inside this branch lifeLine is negative, so
            // it never shows here.
            if (Globals.lifeLine == 0) {
                Toast.makeText(this, "OOPS!!! All Life Over", Toast.LENGTH_SHORT).show();
            }
        }else{
            handler = new Handler();
            // Normal path: the stored "bankon" id is compared with questionId, and the final
            // question always leads to the game-over screen.
            delayedRunnable = () -> {
                // The null and empty checks guard Integer.parseInt; when the ids match and the
                // question is not final, only the finish() at the end runs, so no next screen is
                // started here.
                if (bankon != null && !bankon.matches("") && questionId == Integer.parseInt(bankon)){
                    if (isFinal) {
                        Intent intent = new Intent(this, Game_Over_Screen.class);
                        intent.putExtra("GameId", gameId);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }else{
                    // A final question ends the game even when the bankon id does not match.
                    if (isFinal) {
                        Intent intent = new Intent(this, Game_Over_Screen.class);
                        intent.putExtra("GameId", gameId);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else if (questionNumber == Integer.parseInt(secondlastQues)) {
                        // On the second-last question the globals are reset (lifeLine to 0,
                        // doublex off) before the next question is requested.
                        Globals.lifeLine = 0;
                        Globals.doublex = false;
                        Intent intent = new Intent(this, RequestQuestion.class);
                        intent.putExtra("Question1", questionNumber);
                        intent.putExtra("Answer", answer);
                        intent.putExtra("Description", (String) null);
                        intent.putExtra("Final", isFinal);
                        intent.putExtra("MediaURL", mediaUrl);
                        intent.putExtra("GameId", gameId);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        Intent intent = new Intent(this, RequestQuestion.class);
                        intent.putExtra("Question1", questionNumber);
                        intent.putExtra("Answer", answer);
                        intent.putExtra("Description", (String) null);
                        intent.putExtra("Final", isFinal);
                        intent.putExtra("MediaURL", mediaUrl);
                        intent.putExtra("GameId", gameId);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }
                // Runs on every path of this Runnable, including the bankon match that started
                // nothing.
                finish();

            };
            handler.postDelayed(delayedRunnable, descriptionTime * 1000);
        }

        // Registered after the handler and Runnable exist, as is the media code below, since
        // displayVideo cancels and reposts delayedRunnable.
        ZoomImage();

        // Builds {"action":"totalUsers","data":{"stage":…,"authToken":…}}; the reply comes back
        // through output().
        JsonObject jsonObject = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("stage" , Globals.STAGE);
        data.addProperty("authToken",authToken);
        jsonObject.addProperty("action" , "totalUsers");
        jsonObject.add("data" , data);

        // OkHttp's send returns false when the message cannot be queued, for example after the
        // socket has been closed.
        boolean isSent = ws.send(jsonObject.toString());

        // On failure start() opens a new socket but the request is not sent again, so the count
        // only updates if the server sends one later.
        if (!isSent) {
            start();
        }
        // The text after the last '.' picks the display, e.g. "clip.MP4" gives ".mp4", which is a
        // video; ".jpg" or any other extension is handled as an image.
        if (mediaUrl != null && !mediaUrl.trim().isEmpty()) {
            int index = mediaUrl.lastIndexOf('.');
            String extension = mediaUrl.substring(index).toLowerCase();
            String type = getMediaType(extension);
            if (type.equals("video"))
                displayVideo(mediaUrl);
            else
                displayImage(mediaUrl);
        }

    }


    private void displayMedia(String mediaUrl) {

        if (mediaUrl != null && !mediaUrl.isEmpty()) {
            try {
                loadImage(mediaUrl);

            } catch (Exception e) {
                answerImage.setVisibility(View.GONE);
                e.printStackTrace();
            }
        } else {
            answerImage.setVisibility(View.GONE);
        }

        if (mediaUrl == null && mediaUrl.isEmpty()) {
            mediaLayout.setVisibility(View.GONE);
        } else if (mediaUrl != null && !mediaUrl.isEmpty()) {
            try {
                loadImage(mediaUrl);
                mediaLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                answerImage.setVisibility(View.GONE);
                e.printStackTrace();
            }
        } else {
            mediaLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Starts the background image load and shows answerImage right away; a later load failure
     * hides it again from loadImage.
     */
    private void displayImage(String mediaUrl) {

        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.matches("")) {
            try {
                loadImage(mediaUrl);
                answerImage.setVisibility(View.VISIBLE);
                hasMedia = true;

            } catch (Exception e) {
                answerImage.setVisibility(View.GONE);
                e.printStackTrace();
            }
        } else {
            mediaLayout.setVisibility(View.GONE);
            answerImage.setVisibility(View.GONE);
        }
    }

    /**
     * Matches the lower-cased extension, dot included, against four video types; anything else,
     * ".gif" too, counts as an image.
     */
    private String getMediaType(String extension) {
        List<String> video = Arrays.asList(new String[]
                {
                        ".3gp", ".mp4", ".webm", ".mkv"
                }
        );
        if (video.contains(extension))
            return "video";
        return "image";
    }
    /**
     * Plays the video in place of the timed advance: the pending navigation is removed and
     * reposted 1.5 s after playback ends.
     */
    private void displayVideo(String mediaUrl) {

        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.matches("")) {
            try {
                mediaLayout.setVisibility(View.VISIBLE);
                descVideo.setVisibility(View.VISIBLE);
                descVideo.setVideoURI(Uri.parse(mediaUrl));
                descVideo.start();
                // Background music pauses so it does not play over the video's sound, and resumes
                // on completion only if the music setting is on.
                mediaPlayer.pause();
                hasMedia = true;
                // Hold the pending navigation until the video has finished
                handler.removeCallbacks(delayedRunnable);
                descVideo.setOnCompletionListener((player) -> {
                    handler.postDelayed(delayedRunnable, 1500);
                    if (prefManager.getIngameMusicState() == true)
                        mediaPlayer.start();
                });
            } catch (Exception e) {
                e.printStackTrace();
                // If setting up the video throws, the same URL is tried as an image.
                displayImage(mediaUrl);
            }
        } else {
            mediaLayout.setVisibility(View.GONE);
            answerImage.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the socket's listener thread and expects {"msg":"number of users
     * found","data":[{"GameId":…,"totalUsers":…},…]}; other messages are ignored.
     */
    private void output(String message){
        JsonObject jsonResponse = JsonParser.parseString(message).getAsJsonObject();
        if(jsonResponse.has("msg") && !jsonResponse.get("msg").isJsonNull()) {
            if (Objects.equals(jsonResponse.get("msg").getAsString(),"number of users found")){
                JsonArray jsonArray = jsonResponse.get("data").getAsJsonArray();
                for(JsonElement element : jsonArray) {
                    // Only the entry whose GameId equals this game's id updates the counter; every
                    // entry is logged.
                    if(element.getAsJsonObject().get("GameId").getAsInt() == gameId) {
                        onlineUsers = element.getAsJsonObject().get("totalUsers").getAsLong();
                        // View changes must happen on the main thread, so the formatted count is
                        // posted there.
                        runOnUiThread(()->{
                            usersOnlineText.setText(NumberWithSuffix.withSuffix(onlineUsers));
                        });
                    }
                    Log.d("GameId","GameId:"+element.getAsJsonObject().get("GameId").getAsString()+" totalUsers:"+element.getAsJsonObject().get("totalUsers").getAsInt());
                }
            }
        }
    }

    /**
     * Opens the game-server WebSocket and routes its text messages to output() through
     * relayOutput.
     */
    private void start(){
        SocketAPIListener serverResponseListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String bytes) {
                relayOutput(Answer1.this, bytes);
            }
        };
        Request webSocketRequest = serverResponseListener.getSocketRequest(Globals.Server_url);
        // Closes any earlier socket with the normal-closure code 1000 before replacing it, so a
        // retry does not leave two connections open.
        if (ws != null) ws.close(1000, null);
        ws = client.newWebSocket(webSocketRequest, serverResponseListener);
    }

    /**
     * Replaces the default back action with a confirm dialog; its text is Hindi when the language
     * setting is "HINDI" and English otherwise, and both versions act the same.
     */
    @Override
    public void onBackPressed() {
        if (userPrefManager.getLanguage().toUpperCase().equals("HINDI")){
            View v = View.inflate(this,R.layout.dialog_layout,null);
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog cannot be cancelled by back or an outside tap, so only the two buttons
            // close it.
            dialog.setCancelable(false);
            dialog.setContentView(v);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // These lookups point the title and button fields at the dialog's views, replacing the
            // references taken in Ids().
            titleText = v.findViewById(R.id.tv1);
            subtitleText = v.findViewById(R.id.tv2);
            noText = v.findViewById(R.id.tv_No);
            yesText = v.findViewById(R.id.tv_Yes);

            titleText.setText("क्या आप");
            subtitleText.setText("खेल से बाहर निकलना चाहते हैं ?");
            noText.setText("नहीं");
            yesText.setText("हाँ");

            FrameLayout no = dialog.findViewById(R.id.frmNo);
            FrameLayout yes = dialog.findViewById(R.id.frmOk);
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Yes returns to game selection with CLEAR_TOP, so a SelectGameActivity
                    // already in the back stack is reused and the screens above it are cleared.
                    Intent intent = new Intent(Answer1.this, SelectGameActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    dialog.cancel();
                }
            });
            dialog.show();
        }else{
            View v = View.inflate(this,R.layout.dialog_layout,null);
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(v);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            titleText = v.findViewById(R.id.tv1);
            subtitleText = v.findViewById(R.id.tv2);
            noText = v.findViewById(R.id.tv_No);
            yesText = v.findViewById(R.id.tv_Yes);

            titleText.setText("Are You Sure ?");
            subtitleText.setText("Do You Want to Exit");
            noText.setText("NO");
            yesText.setText("YES");

            FrameLayout no = dialog.findViewById(R.id.frmNo);
            FrameLayout yes = dialog.findViewById(R.id.frmOk);
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    Intent intent = new Intent(Answer1.this, SelectGameActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
            dialog.show();
        }
    }

    /**
     * Stops the music, drops the pending navigation and closes the socket, so no screen is started
     * and no count arrives after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (prefManager.getIngameMusicState() == true) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        }
        // Removing the Runnable keeps a delayed step from starting the next screen after this
        // activity is destroyed.
        if (delayedRunnable != null)
            handler.removeCallbacks(delayedRunnable);
        if (ws != null) ws.close(1000, null);
    }

    /**
     * Pauses the music while the activity is in the background, only when the music setting is on.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (prefManager.getIngameMusicState() == true) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }
    }


    /**
     * Every touch goes to the scale detector and is always consumed by returning true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        mScaleGestureDetector.onTouchEvent(motionEvent);
        return true;
    }

    /**
     * Pinch-zoom handler: each step multiplies the running factor and applies it to answerImage on
     * both axes.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Example: from 8.0 a step of 1.5 gives 12.0, which the clamp below cuts to 10.0; from
            // 0.2 a step of 0.25 gives 0.05, raised to 0.1.
            mScaleFactor *= scaleGestureDetector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));

            answerImage.setScaleX(mScaleFactor);
            answerImage.setScaleY(mScaleFactor);
            return true;
        }
    }

    /**
     * Loads the bitmap on a new thread, because Picasso's get() blocks until the download
     * finishes.
     */
    public void loadImage(String mediaUrl) {
        Runnable imageLoader = () -> {
            try {
                // The result is kept in bitmap so the zoom dialog can show it at full size.
                bitmap = Picasso.get().load(mediaUrl).get();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mediaLayout.setVisibility(View.VISIBLE);
                        answerImage.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception e) {
                // On any load failure the image view is hidden, and the change is posted to the
                // main thread.
                runOnUiThread(()->answerImage.setVisibility(View.GONE));
                e.printStackTrace();
            }
        };
        Thread thread = new Thread(imageLoader);
        thread.start();
    }
}
