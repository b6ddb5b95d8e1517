/*
 * Shows a short numbered separator between quiz questions, then opens the Question1 screen for the
 * next question. onCreate opens a web socket through start() and sends a totalUsers request on it;
 * output() stores this game's count when the reply arrives. The question-number image is then set,
 * an optional separator sound is posted for 500 ms later, and after 1500 ms a runnable hands the
 * next question number, the game id and the user count to Question1 and finishes this screen.
 * onDestroy cancels both delayed posts, releases the sound pool and closes the socket.
 */
package com.ralrelin.digitokiql.iql.GamePlay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.socket.SocketAPIListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class RequestQuestion extends AppCompatActivity {

    /**
     * onCreate replaces this array with twenty drawable ids, q1 to q20, before showNumberImage
     * reads it, so index n shows the image for question n+1.
     */
    public int[] imageArray = {R.anim.anim,R.anim.slide_left_animation,R.anim.slide_right_animation};
    public ImageView separatorImage;
    public int currentIndex  ;
    public int gameId;
    public String animName;
    public SharedPrefManager prefManager;
    /**
     * Written on the main thread by output() and read when the 1500 ms runnable fires; it stays 0
     * if no matching reply has arrived by then.
     */
    public long totalUsers;
    public ConstraintLayout layout;


    // Audio
    public SoundPool soundPool;
    public int soundId;

    /**
     * Kept as fields so onDestroy can cancel the delayed posts if the screen closes early.
     */
    public Runnable pendingRunnable;
    public Handler handler ;

    public Intent nextIntent;
    public WebSocket webSocket;
    public OkHttpClient client;

    public String backgroundUrl;

    /**
     * Left empty so the back key does nothing; the screen closes itself through the delayed
     * runnable instead.
     */
    @Override
    public void onBackPressed() {
        // Override to prevent the default back button behavior
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_question);

        client = new OkHttpClient.Builder().build();

            // Must run before the send further down, because start() is what assigns webSocket.
            start();
        separatorImage = findViewById(R.id.img_sepertor_ques);
        imageArray = new int[20];
        imageArray[0] = R.drawable.q1;
        imageArray[1] = R.drawable.q2;
        imageArray[2] = R.drawable.q3;
        imageArray[3] = R.drawable.q4;
        imageArray[4] = R.drawable.q5;
        imageArray[5] = R.drawable.q6;
        imageArray[6] = R.drawable.q7;
        imageArray[7] = R.drawable.q8;
        imageArray[8] = R.drawable.q9;
        imageArray[9] = R.drawable.q10;
        imageArray[10] = R.drawable.q11;
        imageArray[11] = R.drawable.q12;
        imageArray[12] = R.drawable.q13;
        imageArray[13] = R.drawable.q14;
        imageArray[14] = R.drawable.q15;
        imageArray[15] = R.drawable.q16;
        imageArray[16] = R.drawable.q17;
        imageArray[17] = R.drawable.q18;
        imageArray[18] = R.drawable.q19;
        imageArray[19] = R.drawable.q20;
        currentIndex = 0;
        layout = findViewById(R.id.request_Layout) ;
        prefManager = SharedPrefManager.getInstance(this);
        animName =  prefManager.getAnim();
        String token = prefManager.getAuthToken();

        AudioAttributes audioAttr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

        // A SoundPool plays the single separator clip; load works asynchronously, so playback is
        // delayed below.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(16)
                .setAudioAttributes(audioAttr).build();

        soundId = soundPool.load(this, R.raw.question_seprator_sound_new, 1);

        AlphaAnimation inAnima = new AlphaAnimation(0, 1);
        inAnima.setDuration(1000);

        // The incoming extra is the question just finished. For example, Question1 = 2 gives quest
        // 3, which is passed on to Question1 and also used as the image count.
        int tempQuestionNo = getIntent().getIntExtra("Question1", 0);
        int quest = tempQuestionNo + 1;
        gameId = getIntent().getIntExtra("GameId", -1);
        // Asks for the number of users on this screen's socket; output() keeps it in totalUsers.
        JsonObject usersRequest = new JsonObject();
        JsonObject usersData = new JsonObject();
        usersData.addProperty("stage", Globals.STAGE);
        usersData.addProperty("authToken", token);
        usersRequest.addProperty("action", "totalUsers");
        usersRequest.add("data", usersData);
        webSocket.send(usersRequest.toString());
        handler = new Handler();

        // The Intent is built now, but pendingRunnable starts it later and adds UsersOnline at
        // that point.
        nextIntent = new Intent(RequestQuestion.this, Question1.class);
        nextIntent.putExtra("Question1", quest);
        nextIntent.putExtra("GameId", gameId);

        // This runs showNumberImage for indexes 0 to quest-1, leaving the image for question quest
        // shown last. If quest is 21 or more, imageArray[20] throws. If quest is 0 or less, the
        // loop never ends.
        while (currentIndex != quest) {
            // Every call runs in one pass on the main thread, so only the last image and its
            // animation are seen; earlier ones are replaced before a frame is drawn.
            showNumberImage(currentIndex, animName);
            currentIndex++;
        }

        pendingRunnable = () -> {
            // totalUsers is read here, after the socket's reply has had time to arrive.
            nextIntent.putExtra("UsersOnline", totalUsers);
            startActivity(nextIntent);
            finish();
            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        };

        // The 1500 ms delay gives the separator animation and the totalUsers reply time to finish
        // before moving on.
        handler.postDelayed(pendingRunnable, 1500);

        if(prefManager.getIngameMusicState()){
            // This goes on the field's handler, so onDestroy cancels it with the pending runnable.
            // The delay lets the sound finish loading before play is called.
            handler.postDelayed(new Runnable() {
                public void run() {
                    soundPool.play(soundId, 1, 1, 0, 0, 1);
                    soundPool.autoResume();
                }
            }, 500);
        }



    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release the SoundPool resources
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        // Remove the pending runnables if the activity is destroyed
        if (pendingRunnable != null) {
            // Passing null removes every callback and message on this handler, clearing both the
            // navigation runnable and the sound post.
            handler.removeCallbacksAndMessages(null);
        }
        // Code 1000 is the normal-closure status in the WebSocket protocol.
        if (webSocket != null) webSocket.close(1000, null);
    }

    private void backgroundImage() {
        prefManager.loadBackgroundURL();
        backgroundUrl = prefManager.loadBackgroundURL();
        Picasso.get().load(backgroundUrl).placeholder(R.drawable.bg_bubble).error(R.drawable.bg_bubble).into(new Target() {
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.e("backgroundUrl", "Error in Picasso Library" + e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                layout.setBackground(new BitmapDrawable(getResources(), bitmap));
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });
    }

    private void start() {
        // OkHttp calls onMessage on its socket thread, not the main thread, which is why output()
        // hands the field write to runOnUiThread.
        SocketAPIListener socketListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                // Handle the received socket message
                output(text);
            }
        };

        Request request = socketListener.getSocketRequest(Globals.Server_url);
        webSocket = client.newWebSocket(request, socketListener);
    }

    private void output(String txt) {

        // Each message must parse as a JSON object; for any other JSON, getAsJsonObject throws.
        JsonObject json = JsonParser.parseString(txt).getAsJsonObject();

        if(json.has("msg") && !json.get("msg").isJsonNull()){

            // Only the users-count reply is handled. Its data is an array of entries, each holding
            // GameId and totalUsers, and only the entry whose GameId equals this screen's gameId
            // updates totalUsers.
            if(json.get("msg").getAsString().equals("number of users found")) {

                JsonArray data = json.get("data").getAsJsonArray();
                for (JsonElement gameIds : data) {
                    JsonObject jsonObject = gameIds.getAsJsonObject();

                    if (jsonObject.get("GameId").getAsInt() == gameId) {

                        // The value is set on the main thread, where the delayed runnable also
                        // reads it.
                        runOnUiThread(() -> {
                            totalUsers = jsonObject.get("totalUsers").getAsLong();
                        });

                    }
                    Log.d("GameId", "GameId:" + jsonObject.get("GameId").getAsString() + " totalUsers:" + jsonObject.get("totalUsers").getAsInt());
                }
            }
        }
    }

    /**
     * Sets the image for index number and starts the animation named by animName; a name matching
     * no case sets the image without animating it.
     */
    private void showNumberImage(int number,String animName){
        separatorImage.setImageResource(imageArray[number]);
        switch (animName) {
            case "anim":
            {
                //animation
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim);
                separatorImage.startAnimation(anim);
                break;
            }case "down_to_up":
            {
                //animation
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.down_to_up);
                separatorImage.startAnimation(anim);
                break;
            }
            case "slide_left_animation":
            {
                //animation
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left_animation);
                separatorImage.startAnimation(anim);
                break;
            }
            case "slide_right_animation":
            {
                //animation
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right_animation);
                separatorImage.startAnimation(anim);
                break;
            }
            case "slide_up_animation":
            {
                //animation
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_animation);
                separatorImage.startAnimation(anim);
                break;
            }
            case "blink":
            {
                    //animation
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.blink);
                separatorImage.startAnimation(anim);
                break;
            }
        }
    }
}
