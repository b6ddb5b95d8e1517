/*
 * Shows the screen between questions: it draws the numbered image for the coming question with the
 * animation named in shared preferences, plays a separator sound after half a second if in-game
 * music is on, and after three seconds calls send_data on the host so it can show the
 * QuestionFragment. The host context must implement Countdown_Fragment.sendinfo. onDestroyView
 * frees the sound pool and cancels the pending hand-off. A separate WebSocket path asks the server
 * for user counts per game and keeps the count for this game in usersOnline.
 */
package com.ralrelin.digitokiql.iql.GamePlay.Fragments;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.socket.SocketAPIListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class RequestQuestion_fragment extends Fragment {

    public SharedPrefManager sharedPrefManager;
    public String authToken;
    public int gameId;
    public int stackId;
    /**
     * Set only by the three-argument constructor; when above zero it overrides the number read
     * from the arguments.
     */
    public int QuestionNo;
    /**
     * One-based number of the coming question; it is also how many images the loop steps through
     * and the value passed to send_data.
     */
    public int questionNumber;
    public SoundPool soundPool;
    public int question_seprator_sound;
    public int[] imageArray;
    {
        // These animation IDs are replaced by the twenty question drawables in onViewCreated
        // before any image is shown.
        imageArray=new int[]{R.anim.anim, R.anim.slide_left_animation, R.anim.slide_right_animation};
    }

    public ImageView ques_seprator_imgview;
    public OkHttpClient client;
    public WebSocket ws;

    /**
     * Written only on the UI thread, from output.
     */
    public long usersOnline;
    public Handler handler;
    public Runnable runnable;
    /**
     * A field rather than a local, so it keeps the last index reached by the image loop.
     */
    public int currentIndex = 0;

    public String anim;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try{
            // The cast fails unless the host implements the interface, and it is rethrown so the
            // error appears at attach time rather than when the delayed send runs.
            sendInfo=(Countdown_Fragment.sendinfo) context;
        }catch (ClassCastException e){
            throw new ClassCastException("Error in retrieving data. Please try again");        }

    }

    public Countdown_Fragment.sendinfo sendInfo;

    /**
     * The framework re-creates fragments through this constructor, so every value must also be in
     * the arguments.
     */
    public RequestQuestion_fragment() {

    }

    /**
     * Example: (7, 3, 5) stores Question1 = 4, and onViewCreated turns that back into
     * questionNumber 5.
     */
    public RequestQuestion_fragment(int GameId, int StackId, int QuestionNo) {

       this.gameId=GameId;
       this.stackId=StackId;
       this.QuestionNo=QuestionNo;
       // The values travel in the arguments too, so a fragment re-created through the empty
       // constructor keeps them; Question1 is the number before, as send_data gives it.
       Bundle bundle = new Bundle();
       bundle.putInt("GameId", GameId);
       bundle.putInt("StackId", StackId);
       bundle.putInt("Question1", QuestionNo - 1);
       setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_request_question, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulling the pool makes the delayed sound runnable skip play if it fires after the view
        // is gone.
        if(soundPool!=null){
            soundPool.release();
            soundPool=null;
        }

        // Cancels the delayed send_data, so the host is not asked to switch fragments from a
        // fragment whose view is destroyed.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The view has to be focusable and focused, or the key listener below receives no events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Back is consumed on release, so the player cannot leave this screen with it;
                // other keys pass through.
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {
                    // handle back button
                    return true;
                }
                return false;
            }
        } );


    }

    /**
     * Sets the drawable at index and then starts the animation named by animName on the same view.
     */
    private void showNumberImage(int index, String animName) {

        // An index of 20 or more throws; the exception is swallowed and the previous image stays.
        try {
            ques_seprator_imgview.setImageResource(imageArray[index]);
        }catch (Exception ex){

        }

        // A name that matches no case starts no animation, and the image is still shown.
        switch (animName) {
            case "anim": {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim);
                ques_seprator_imgview.startAnimation(animation);
                break;
            }

            case "slide_left_animation":
                Animation slideLeftAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_animation);
                ques_seprator_imgview.startAnimation(slideLeftAnimation);
                break;

            case "slide_right_animation": {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_animation);
                ques_seprator_imgview.startAnimation(animation);
                break;
            }

            case "slide_up_animation": {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_animation);
                ques_seprator_imgview.startAnimation(animation);
                break;
            }

            case "blink": {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
                ques_seprator_imgview.startAnimation(animation);
                break;
            }

            case "down_to_up": {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.down_to_up);
                ques_seprator_imgview.startAnimation(animation);
                break;
            }

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ques_seprator_imgview = view.findViewById(R.id.img_sepertor_ques);
try {
    // Twenty entries, so only questions 1 to 20 have their own image.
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
}catch (Exception ex){

}

        client = new OkHttpClient.Builder().build();
        // Created on the main thread, so posted runnables run on the UI thread.
        handler = new Handler();

        sharedPrefManager = SharedPrefManager.getInstance(getContext());

        anim=sharedPrefManager.getAnim();
        authToken = sharedPrefManager.getAuthToken();

        AudioAttributes audioAttributesSEP = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder()
                .setMaxStreams(16)
                .setAudioAttributes(audioAttributesSEP)
                .build();
        // Load is asynchronous; the 500 ms delay before play gives it time to finish.
        question_seprator_sound = soundPool.load(getContext(), R.raw.question_seprator_sound_new, 1);


        // A shared counter raised once each time this view is created.
        Globals.Questionindex++;
        Animation in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(1000);


        if (getArguments() != null) {
            Bundle bundle = getArguments();
            gameId = bundle.getInt("GameId", -1);
            stackId = bundle.getInt("StackId", -1);
            // Question1 holds the number before, so one is added back; with no arguments
            // questionNumber stays 0.
            questionNumber = bundle.getInt("Question1", 0) + 1;

        }
        if (QuestionNo > 0) {
            questionNumber = QuestionNo;
        }
        // Steps through each index below questionNumber and animates each one. For questionNumber
        // 5 it shows q1 through q5, so q5 is left showing; for 0 it does nothing.
        while (true) {
            if (currentIndex == questionNumber) {
                break;
            }
            showNumberImage(currentIndex,anim);
            currentIndex++;

        }

        runnable = () -> {
            // The auth token is read again here instead of using the field read at view creation.
            sendInfo.send_data("QuestionFragment", gameId, stackId, sharedPrefManager.getAuthToken(), questionNumber, 1l, false, 0);
        };
        // Three seconds on the separator screen before the hand-off.
        handler.postDelayed(runnable, 3000);


        // The sound is played only when in-game music is on; the image and the hand-off run either
        // way.
        if (sharedPrefManager.getIngameMusicState()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (soundPool != null) {
                        // Full volume on both channels, priority 0, no loop and normal rate.
                        soundPool.play(question_seprator_sound, 1f, 1f, 0, 0, 1f);
                        soundPool.autoResume();
                    }
                }
            }, 500);

        }

    }

    /**
     * Sends a totalUsers request with stage and auth token; ws must already be set by start().
     */
    private void checkUsersOnline() {
        JsonObject jsonData = new JsonObject();
        JsonObject jsonDataValues = new JsonObject();
        jsonDataValues.addProperty("stage", Globals.STAGE);
        jsonDataValues.addProperty("authToken", authToken);
        jsonData.addProperty("action", "totalUsers");
        jsonData.add("data", jsonDataValues);
        // OkHttp's send returns false when the message cannot be queued; start() then opens a new
        // socket.
        if (!ws.send(jsonData.toString())) {
            start();
        }
    }

    private void output(String msg) {
        // Malformed JSON or a non-object message throws here.
        JsonObject json = JsonParser.parseString(msg).getAsJsonObject();

        // Only the user-count reply is handled; a missing or null msg is skipped.
        if (json.has("msg") && !json.get("msg").isJsonNull() && json.get("msg").getAsString().equalsIgnoreCase("number of users found")) {
            JsonArray jsonArray = json.get("data").getAsJsonArray();
            for (JsonElement e : jsonArray) {
                int gId = e.getAsJsonObject().get("GameId").getAsInt();
                if (gId == gameId) {
                    // Socket callbacks run off the UI thread, so the write is posted to it.
                    ThreadUtils.runOnUiThread(() -> {
                        usersOnline = e.getAsJsonObject().get("totalUsers").getAsLong();

                    });

                }
                Log.d("GameId", "GameId:" + e.getAsJsonObject().get("GameId").getAsString() + " totalUsers:" + e.getAsJsonObject().get("totalUsers").getAsInt());
            }
        }
    }

    private void start() {
        SocketAPIListener listener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                // Every text frame from the socket goes to output.
                RequestQuestion_fragment.this.output(text);
            }
        };

        // The listener builds the request for Globals.Server_url; each call opens a new socket and
        // replaces ws.
        Request request = listener.getSocketRequest(Globals.Server_url);
        ws = client.newWebSocket(request, listener);
    }


}
