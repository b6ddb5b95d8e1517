/*
 * Runs a single quiz question. onCreate reads the question number and game details from the
 * launching intent, and showQuestion loads that row from a local database picked by language and
 * lays out up to four options. Optional pre-question media, typed by file extension as audio,
 * video or image, plays first; its end, or straight away for images and for questions without
 * media, leads to ShowTimer, which after timeLimit seconds reveals the options and starts the
 * countdown and tick sound. A pick, or the countdown's end, reaches showAnswer, which marks
 * options, adds to the shared score in Globals, chooses the next screen and starts it after a
 * delay. Two OkHttp web sockets run beside this: ws carries game logs and leaderboard requests,
 * and wsanalytics fetches per-option counts. State travels through public fields and static
 * Globals, so onCreate's order matters: sockets before any send, Ids before showQuestion, and
 * showQuestion before the icon and listener setup.
 */
package com.ralrelin.digitokiql.iql.GamePlay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.database.DBManager;
import com.ralrelin.digitokiql.iql.AlphaQuiz.Alpha_Gameover;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.model.NumberWithSuffix;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.socket.SocketAPIListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.vincan.medialoader.MediaLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

import pl.droidsonroids.gif.GifImageView;

/**
 * Activity keeping every piece of per-question state in public fields; the static forwarders
 * further down let anonymous listeners and the Player task call its private methods through an
 * explicit activity reference.
 */
public class Question1 extends AppCompatActivity {
    /**
     * Set by playPreMedia to "audio", "video" or "image" from getMediaType; stays null when the
     * question has no pre-question media, which startTimer checks before deciding on the reopen
     * button.
     */
    public String mediaType;
    public Animation fadeInAnimation;
    /**
     * streamAudioPlayer plays the pre-question audio prepared by Player; questionAudioPlayer is a
     * second player on the same URI, used by replay; tickPlayer loops the countdown sound and is
     * rebuilt each time ShowTimer's runnable runs.
     */
    public MediaPlayer streamAudioPlayer, questionAudioPlayer, tickPlayer;
    public SharedPrefManager ingameMusicPrefManager;
    public Runnable timerRunnable;
    /**
     * Column 14 of the question row: seconds showAnswer waits before opening the next screen,
     * except in practice games, which wait a flat 3 seconds.
     */
    public int answerTimeSeconds;
    /**
     * Column 18: forwarded to the next screen and, after a wrong answer on the final question,
     * chooses between SelectGameActivity (zero or less) and Alpha_Gameover (above zero).
     */
    public int descriptionTime;
    /**
     * mediaUrl (column 7) and description (column 8) are only forwarded to the next screen;
     * preMediaUrl (column 10) is played before the question and wins over secondaryMediaUrl
     * (column 11) when both are set.
     */
    public String description, mediaUrl, secondaryMediaUrl, preMediaUrl;
    public ProgressBar option1ProgressBar, option2ProgressBar, option3ProgressBar, option4ProgressBar;

    public ProgressBar questionTimerBar;
    public RelativeLayout optionAButton, optionBButton, optionCButton, optionDButton, seePhotoLayout, optionALayout, optionBLayout, optionCLayout, optionDLayout;
    public TextView questionCountText, optionAText, optionBText, optionCText, optionDText, questionNumberText, usernameText, usersOnlineText,
            questionTextView, userScoreText, customToastText;
    public TextView optionACount, optionBCount, optionCCount, optionDCount;
    public String correctAnswer, optionAValue, optionBValue, optionCValue, optionDValue;
    public int[] optionsProgress;
    public LinearLayout optionLayout, questionLayout;
    public ImageView replayButton, reOpenButton, rightAnswerIcon, wrongAnswerIcon, doubleXIcon, spectatorIcon, lifeIcon, seePhotoView;
    public GifImageView audioGifView;
    public ImageView profilePicView, rulesGifView;
    /**
     * Non-empty option texts of the current question; only its size is read, to decide whether 2x
     * can be offered.
     */
    public ArrayList<String> optionList;
    /**
     * ws carries leaderboard requests and game logs, with replies going to output(); wsanalytics
     * carries option-count requests, with replies going to outputAnalytics(). Each is replaced by
     * a new connection when a send on it fails.
     */
    public WebSocket ws, wsanalytics;
    /**
     * Chosen by showAnswer, which also puts the extras for the next screen on it before launching
     * it after a delay.
     */
    public Intent nextIntent = null;
    public Context context = this;
    public Runnable startNextRunnable;
    /**
     * Reassigned by ShowTimer and again by showAnswer; onBackPressed and onDestroy remove
     * callbacks from whichever handler was assigned last.
     */
    public Handler handler;
    /**
     * Wall-clock milliseconds when the countdown started, set in startTimer; timeTaken is a
     * click's time minus this, e.g. a start at 100000 and a click at 104500 gives 4500 ms.
     */
    public long questionStartTime = 0;
    public long timeTaken = 0;
    /**
     * correctPoints and wrongPoints come from columns 16 and 17; pointsScored is this question's
     * value, reset in showAnswer and sent in the game log.
     */
    public float correctPoints, wrongPoints, pointsScored;
    /**
     * Sample ids returned by SoundPool.load in onCreate; playSound and the timer play them by id.
     */
    public int soundIdClick, soundIdRight, soundIdWrong, soundIdQuestionAppear, optionsSound;
    /**
     * Text of the first option picked, not a letter; the empty string means nothing has been
     * picked yet, which the 2x handlers use to tell a first pick from a second.
     */
    public String choosenOption = "";
    /**
     * Text of the second option picked under 2x; stays empty when only one pick was made.
     */
    public String secondChoice = "";
    /**
     * Read from the intent extra "FinalQuestion" and also set to true by getQuestion when this row
     * is the last in the cursor; it steers the next-screen choice in showAnswer.
     */
    public boolean isFinalQuestion;
    public TextView dialogTitle;
    public TextView dialogMessage;
    public TextView noButtonText, yesButtonText;
    public OkHttpClient client;
    public Bitmap questionBitmap;
    public DBManager dbManager;
    /**
     * Column 0 of the question row; sent with every log and count request.
     */
    public int questionId;
    public VideoView preQuestionVideo;
    public String questionText;
    public int gameId;
    public String language;
    /**
     * Set when the user confirms leaving and in onDestroy; media completion callbacks check it so
     * a late completion does not start the timer.
     */
    public boolean isActivityDestroyed = false;
    /**
     * Both come from SharedPrefManager.getInstance(this) in onCreate; settingsPrefManager is read
     * for language and the 2x-used flag, gamePrefManager for the auth token, practice mode and 2x
     * availability.
     */
    public SharedPrefManager settingsPrefManager, gamePrefManager;
    /**
     * Users-online count passed in the intent, or -1 when the extra is absent; shown in the header
     * and forwarded to the next screen.
     */
    public long usersOnline = 1;
    public SoundPool soundPool;
    /**
     * Stays true until the delayed tick start in ShowTimer runs with in-game music on; onPause,
     * onResume, onDestroy and replay only touch tickPlayer once it is false.
     */
    public boolean mIsPlayerRelease = true;
    /**
     * remainingSeconds and totalSeconds both start at column 15 of the row; totalSeconds sets the
     * countdown length and remainingSeconds is what each tick shows before it is decremented.
     */
    public int remainingSeconds;
    public int totalSeconds;
    /**
     * Created by startTimer and cancelled on exit, so its onFinish cannot call showAnswer after
     * the user leaves.
     */
    public CountDownTimer countDownTimer;
    /**
     * Read from the "Lastquestion" preferences; after a wrong answer in a timed game it is parsed
     * and compared with questionNumber.
     */
    public String lastQuestionId;
    public String authToken;
    public SharedPrefManager prefManager;

    /**
     * Column 13. Above zero the question is timed: ShowTimer waits this many seconds before
     * revealing options, picks are only logged, and the countdown's end reveals the answer. Zero
     * or below shows options at once and reveals the answer on the pick itself.
     */
    public int timeLimit;
    /**
     * One-based position of the question in the cursor, from the intent extra "Question1" (default
     * 0), and sent on to the next screen under the same key.
     */
    public int questionNumber;

    public String hindiexplanation = "स्पष्टीकरण";

    public String practiceGame;
    /**
     * Millisecond position saved by onPause while the pre-question video plays; onPrepared seeks
     * there when it is above zero.
     */
    public int videoResumePosition;

    private void HideQuestion() {
        questionTextView.setVisibility(View.GONE);
        questionNumberText.setVisibility(View.GONE);
    }

    /**
     * Fetches the cursor for the saved language, compared case-insensitively, with any language
     * other than English or Hindi using the practice set, then lets getQuestion fill fields and
     * views from the requested row.
     */
    private void showQuestion(final int questionNo) {
        Random random = new Random();
        // Options A and B start as the same random-number text; getQuestion overwrites both when
        // it finds the row.
        optionAValue = String.valueOf(random.nextInt());
        optionBValue = optionAValue;

        if (language.toUpperCase().equals("ENGLISH")) {
            Cursor cursor = dbManager.FetchEnglishQuestion();
            getQuestion(cursor, questionNo);
        } else if (language.toUpperCase().equals("HINDI")) {
            Cursor cursor = dbManager.FetchHindiQuestion();
            getQuestion(cursor, questionNo);

        } else {
            Cursor cursor = dbManager.FetchPracticeQuestion();
            getQuestion(cursor, questionNo);
        }
        // Closes the database opened in onCreate once the row has been read.
        dbManager.close();

    }

    /**
     * This opens the main game socket, and every reply goes to output(). Each call replaces ws
     * with a new connection; the previous one is closed first.
     */
    private void start() {

        // Replies on the main socket pass through the static forwarder to output().
        SocketAPIListener listener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                handleServerOutput(Question1.this, text);
            }
        };

        Request request = listener.getSocketRequest(Globals.Server_url);
        // 1000 is the WebSocket normal-closure status code.
        if (ws != null) ws.close(1000, null);
        ws = client.newWebSocket(request, listener);

    }

    /**
     * Asks the server, over ws, for the logged-in user's own leaderboard entry; the reply is
     * handled by output(). When send returns false, which OkHttp does for a socket that is closing
     * or closed, start() opens a fresh socket and the request is sent again; a new OkHttp socket
     * queues messages until it connects, so the retry normally goes through.
     */
    private void FetchUserData() {
        JsonObject object = new JsonObject();
        JsonObject data = new JsonObject();

        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", gamePrefManager.getAuthToken());
        data.addProperty("getOwnResult", true);

        object.addProperty("action", "fetchLeaderboard");
        object.add("data", data);

        boolean sent = ws.send(object.toString());
        if (!sent) {
            start();
            FetchUserData();
        }
    }

    /**
     * Sends the "getBuncerQuestion" request for the current game and question ids over ws, with
     * the same reconnect-and-resend on a failed send as FetchUserData; replies land in output().
     */
    private void Bouncerlog() {
        JsonObject object = new JsonObject();
        JsonObject data = new JsonObject();

        data.addProperty("stage", Globals.STAGE);
        data.addProperty("GameId", gameId);
        data.addProperty("QuestionId", questionId);
        data.addProperty("authToken", authToken);

        object.addProperty("action", "getBuncerQuestion");
        object.add("data", data);

        boolean sent = ws.send(object.toString());
        if (!sent) {
            start();
            Bouncerlog();
        }
    }


    /**
     * Installs single-pick handlers on the four option buttons and the 2x handler; tapping 2x
     * replaces all four handlers with the two-pick versions defined inside it. It needs the views
     * bound by Ids, and the handlers read timeLimit when clicked.
     */
    private void OptionClickListener() {
        optionAButton.setOnClickListener(view -> {
            // Time from countdown start to this click, in milliseconds, sent in the game log.
            timeTaken = System.currentTimeMillis() - questionStartTime;

            // Stops any pre-question audio or video so it does not keep playing over the answer.
            stopMediaPlayback();
            // The option's displayed text becomes the pick; showAnswer compares texts, ignoring
            // case, with correctAnswer.
            choosenOption = optionAText.getText().toString();
            optionAButton.setBackgroundResource(R.drawable.option_select);

            // Locks every option so the pick cannot change.
            optionAButton.setClickable(false);
            optionBButton.setClickable(false);
            optionCButton.setClickable(false);
            optionDButton.setClickable(false);

            // Once a single pick is made, 2x can no longer be switched on.
            doubleXIcon.setClickable(false);
            playSound("Click");
            replayButton.setVisibility(View.GONE);
            reOpenButton.setVisibility(View.GONE);

            // Timed question: the pick is logged and the leaderboard requested now, and the answer
            // is shown only when the countdown's onFinish calls showAnswer.
            if(timeLimit > 0){
                sendAnalyticsLog();

                FetchUserData();
            }
            // Untimed question: no countdown runs, so the answer is shown straight away.
            if (timeLimit <= 0) {
                showAnswer();
            }
        });

        // Same steps as option A's handler, recording B's text.
        optionBButton.setOnClickListener(view -> {

            timeTaken = System.currentTimeMillis() - questionStartTime;

            stopMediaPlayback();
            choosenOption = optionBText.getText().toString();
            optionBButton.setBackgroundResource(R.drawable.option_select);

            // Disable clicking on all buttons
            optionAButton.setClickable(false);
            optionBButton.setClickable(false);
            optionCButton.setClickable(false);
            optionDButton.setClickable(false);

            // Disable clicking on the DoubleX icon
            doubleXIcon.setClickable(false);

            playSound("Click");
            replayButton.setVisibility(View.GONE);
            reOpenButton.setVisibility(View.GONE);
            if(timeLimit > 0){
                sendAnalyticsLog();
                FetchUserData();

            }

            if (timeLimit <= 0) {
                showAnswer();
            }
        });


        // Same steps as option A's handler, recording C's text.
        optionCButton.setOnClickListener(view -> {
            timeTaken = System.currentTimeMillis() - questionStartTime;
            stopMediaPlayback();
            choosenOption = optionCText.getText().toString();
            optionCButton.setBackgroundResource(R.drawable.option_select);

            // Disable clicking on all buttons
            optionAButton.setClickable(false);
            optionBButton.setClickable(false);
            optionCButton.setClickable(false);
            optionDButton.setClickable(false);

            // Disable clicking on the DoubleX icon
            doubleXIcon.setClickable(false);

            playSound("Click");
            replayButton.setVisibility(View.GONE);
            reOpenButton.setVisibility(View.GONE);

            if(timeLimit > 0){

                sendAnalyticsLog();
                FetchUserData();

            }


            if (timeLimit <= 0) {
                showAnswer();
            }
        });

        // Same steps as option A's handler, recording D's text.
        optionDButton.setOnClickListener(view -> {
            timeTaken = System.currentTimeMillis() - questionStartTime;

            stopMediaPlayback();
            choosenOption = optionDText.getText().toString();
            optionDButton.setBackgroundResource(R.drawable.option_select);

            // Disable clicking on all buttons
            optionAButton.setClickable(false);
            optionBButton.setClickable(false);
            optionCButton.setClickable(false);
            optionDButton.setClickable(false);

            // Disable clicking on the DoubleX icon
            doubleXIcon.setClickable(false);

            playSound("Click");
            replayButton.setVisibility(View.GONE);
            reOpenButton.setVisibility(View.GONE);

            if(timeLimit > 0){
                sendAnalyticsLog();
                FetchUserData();
            }
            if (timeLimit <= 0) {
                showAnswer();
            }
        });


        // Turning on 2x records its use in preferences, so getQuestion stops offering it on later
        // questions, logs the "2X" lifeline, shows a 3-second prompt in the user's language and
        // swaps in two-pick handlers. The first pick locks only its own button; the second locks
        // all four and, for an untimed question, reveals the answer.
        doubleXIcon.setOnClickListener(view -> {
            settingsPrefManager.set2xUsed(true);
            sendLifelineLog("2X");

            if (settingsPrefManager.getLanguage().toUpperCase().equals("HINDI")) {
                // The hide is posted before the text is set, but both run on the main thread, so
                // the prompt disappears 3 seconds after it appears.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        customToastText.setVisibility(View.INVISIBLE);
                    }
                }, 3000);
                customToastText.setVisibility(View.VISIBLE);
                customToastText.setText("2 विकल्प का चयन करें ");
            } else {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        customToastText.setVisibility(View.INVISIBLE);
                    }
                }, 3000);
                customToastText.setVisibility(View.VISIBLE);
                customToastText.setText("Select 2 Choices Appears in Options");
            }

            doubleXIcon.setBackgroundResource(R.drawable.twox_selected);
            // All four buttons are made clickable for the two-pick handlers below.
            optionAButton.setClickable(true);
            optionBButton.setClickable(true);
            optionCButton.setClickable(true);
            optionDButton.setClickable(true);


            // Two-pick handler for A; like the others it plays the click and stops media before
            // checking whether this is the first or the second pick.
            optionAButton.setOnClickListener(view12 -> {

                playSound("Click");
                stopMediaPlayback();
                optionAButton.setBackgroundResource(R.drawable.option_select);

                // A non-empty choosenOption means a first pick exists, so this click is the
                // second.
                if (!choosenOption.equals("")) {

                    secondChoice = optionAText.getText().toString();

                    if (!choosenOption.equals("a")) {

                        timeTaken = System.currentTimeMillis() - questionStartTime;

                        optionAButton.setBackgroundResource(R.drawable.main_button_background);

                        optionAButton.setClickable(false);
                        optionBButton.setClickable(false);
                        optionCButton.setClickable(false);
                        optionDButton.setClickable(false);
                        // Untimed question: the second pick reveals the answer at once; a timed
                        // one waits for the countdown.
                        if (timeLimit <= 0) {
                            showAnswer();
                        }

                    }
                } else {
                    // First pick: only this button is locked, leaving the other three open for the
                    // second pick. timeTaken is measured again on the second pick, so the later
                    // time is the one kept.
                    timeTaken = System.currentTimeMillis() - questionStartTime;
                    choosenOption = optionAText.getText().toString();
                    optionAButton.setBackgroundResource(R.drawable.option_select);
                    optionAButton.setClickable(false);
                }
                // Logs after each click, so a two-pick answer produces two createGameLog messages;
                // the payload carries choosenOption, not secondChoice.
                sendAnalyticsLog();
            });

            // Two-pick handler for B, following the same steps as A's.
            optionBButton.setOnClickListener(view1 -> {

                playSound("Click");
                stopMediaPlayback();
                optionBButton.setBackgroundResource(R.drawable.option_select);

                if (!choosenOption.equals("")) {

                    secondChoice = optionBText.getText().toString();

                    if (!choosenOption.equals("b")) {
                        timeTaken = System.currentTimeMillis() - questionStartTime;
                        optionBButton.setBackgroundResource(R.drawable.main_button_background);

                        optionAButton.setClickable(false);
                        optionBButton.setClickable(false);
                        optionCButton.setClickable(false);
                        optionDButton.setClickable(false);
                        if (timeLimit <= 0) {
                            showAnswer();
                        }

                    }
                } else {
                    timeTaken = System.currentTimeMillis() - questionStartTime;
                    choosenOption = optionBText.getText().toString();
                    optionBButton.setBackgroundResource(R.drawable.option_select);
                    optionBButton.setClickable(false);
                }
                sendAnalyticsLog();
            });

            // Two-pick handler for C; its second-pick branch leaves C highlighted as selected.
            optionCButton.setOnClickListener(view1 -> {

                playSound("Click");
                stopMediaPlayback();
                optionCButton.setBackgroundResource(R.drawable.option_select);

                if (!choosenOption.equals("")) {

                    secondChoice = optionCText.getText().toString();

                    if (!choosenOption.equals("c")) {
                        timeTaken = System.currentTimeMillis() - questionStartTime;
                        optionCButton.setBackgroundResource(R.drawable.option_select);

                        optionAButton.setClickable(false);
                        optionBButton.setClickable(false);
                        optionCButton.setClickable(false);
                        optionDButton.setClickable(false);
                        if (timeLimit <= 0) {
                            showAnswer();
                        }

                    }
                } else {
                    timeTaken = System.currentTimeMillis() - questionStartTime;
                    choosenOption = optionCText.getText().toString();
                    optionCButton.setBackgroundResource(R.drawable.option_select);
                    optionCButton.setClickable(false);
                }
                sendAnalyticsLog();
            });

            // Two-pick handler for D, with the same steps as C's.
            optionDButton.setOnClickListener(view1 -> {

                playSound("Click");
                stopMediaPlayback();
                optionDButton.setBackgroundResource(R.drawable.option_select);


                if (!choosenOption.equals("")) {

                    secondChoice = optionDText.getText().toString();

                    if (!choosenOption.equals("d")) {
                        timeTaken = System.currentTimeMillis() - questionStartTime;
                        optionDButton.setBackgroundResource(R.drawable.option_select);

                        optionAButton.setClickable(false);
                        optionBButton.setClickable(false);
                        optionCButton.setClickable(false);
                        optionDButton.setClickable(false);
                        if (timeLimit <= 0) {
                            showAnswer();
                        }

                    }
                } else {
                    timeTaken = System.currentTimeMillis() - questionStartTime;
                    choosenOption = optionDText.getText().toString();
                    optionDButton.setBackgroundResource(R.drawable.option_select);
                    optionDButton.setClickable(false);
                }
                sendAnalyticsLog();
            });
            // Clearing the flag means later code, such as ShowTimer's reminder and onCreate's icon
            // setup, treats 2x as no longer available.
            Globals.doublex = false;

        });

    }

    /**
     * Reads one question row into fields and views, then decides how the question opens:
     * pre-question media, a delayed timer or options shown at once. It also settles whether 2x and
     * the spectator icon apply and hides option rows whose text is empty. Columns are read by
     * position, so the query behind the cursor must return them in the order read below.
     */
    private void getQuestion(Cursor cursor, final int questionNo) {
        if (cursor.move(questionNo - 1)) {

            // The last row of the set is the final question, e.g. 10 rows with questionNo 10; this
            // only ever sets the flag true, otherwise leaving the intent's value.
            if (cursor.getCount() == questionNo)
                isFinalQuestion = true;

            // Columns 0 to 8 hold id, question text, answer, options A to D, media URL and
            // description; the answer and options are trimmed so stored spaces do not break the
            // text comparisons in showAnswer.
            questionId = cursor.getInt(0);
            questionText = cursor.getString(1);
            correctAnswer = cursor.getString(2).trim();
            optionAValue = cursor.getString(3).trim();
            optionBValue = cursor.getString(4).trim();
            optionCValue = cursor.getString(5).trim();
            optionDValue = cursor.getString(6).trim();
            mediaUrl = cursor.getString(7);
            description = cursor.getString(8);
            String bouncer = cursor.getString(9);

            preMediaUrl = cursor.getString(10);
            secondaryMediaUrl = cursor.getString(11);
            cursor.getString(12);
            timeLimit = cursor.getInt(13);
            answerTimeSeconds = cursor.getInt(14);
            int optionTime = cursor.getInt(15);
            // Before the countdown starts, the count shows its full length.
            questionCountText.setText(String.valueOf(optionTime));

            correctPoints = cursor.getFloat(16);
            wrongPoints = cursor.getFloat(17);

            descriptionTime = cursor.getInt(18);

            // Both counters start at the full length, e.g. 30 for a 30-second countdown, and
            // startTimer counts remainingSeconds down.
            remainingSeconds = optionTime;
            totalSeconds = optionTime;


            // The bar runs in whole seconds, one unit per tick.
            questionTimerBar.setMax(optionTime);

            // The per-option progress bars stay hidden for the whole question.
            option1ProgressBar.setVisibility(View.GONE);
            option2ProgressBar.setVisibility(View.GONE);
            option3ProgressBar.setVisibility(View.GONE);
            option4ProgressBar.setVisibility(View.GONE);


            // Media choice: preMediaUrl first, then secondaryMediaUrl. With neither, a timed
            // question goes straight to ShowTimer and an untimed one shows its options now. With
            // media, playPreMedia starts the timer itself, after playback for audio and video or
            // right away for an image.
            if (preMediaUrl == null || preMediaUrl.trim().isEmpty()) {
                if (secondaryMediaUrl == null || secondaryMediaUrl.trim().isEmpty()) {
                    if (timeLimit > 0) {
                        questionCountText.setVisibility(View.VISIBLE);
                        questionTimerBar.setVisibility(View.VISIBLE);
                        ShowTimer(timeLimit);
                    } else {
                        optionLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    playPreMedia(secondaryMediaUrl, timeLimit);
                    if (timeLimit > 0) {
                        questionCountText.setVisibility(View.VISIBLE);
                        questionTimerBar.setVisibility(View.VISIBLE);
                    } else {
                        optionLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                playPreMedia(preMediaUrl, timeLimit);
                if (timeLimit > 0) {
                    questionCountText.setVisibility(View.VISIBLE);
                    questionTimerBar.setVisibility(View.VISIBLE);
                } else {
                    optionLayout.setVisibility(View.VISIBLE);
                }

            }

            // One fade-in is loaded and shared by all four option texts.
            fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

            questionNumberText.setText(String.valueOf(questionNo));
            questionTextView.setText(questionText);

            // matches("") is true only for the empty string, so every option with text is added;
            // e.g. A and B filled with C and D empty gives a list of two.
            optionList = new ArrayList<>();
            if (!optionAValue.matches("") && optionAValue != null) {
                if (optionAValue != null)
                    optionList.add(optionAValue);
            }
            if (!optionBValue.matches("") && optionBValue != null) {
                if (optionBValue != null)
                    optionList.add(optionBValue);
            }
            if (!optionCValue.matches("") && optionCValue != null) {
                if (optionCValue != null)
                    optionList.add(optionCValue);
            }
            if (!optionDValue.matches("") && optionDValue != null) {
                if (optionDValue != null)
                    optionList.add(optionDValue);
            }

            // 2x depends on option count, earlier use (get2x) and finality. Only three or four
            // options on a non-final question with 2x unused take availability from getTwoXLIFE.
            // Two options with 2x unused, or a final question with three or four, turn it off.
            // Combinations no branch matches, such as two options after 2x was used, leave
            // Globals.doublex unchanged.
            if (optionList.size() == 2 && !settingsPrefManager.get2x()) {
                Globals.doublex = false;
            } else if (optionList.size() > 2 && !settingsPrefManager.get2x() && isFinalQuestion) {
                // On a final question a negative lifeLine switches to the spectator icon and hides
                // 2x; otherwise lifeLine is set to 0.
                if (Globals.lifeLine < 0) {
                    Globals.doublex = false;
                    spectatorIcon.setVisibility(View.VISIBLE);
                    doubleXIcon.setVisibility(View.GONE);
                } else {
                    Globals.doublex = false;
                    Globals.lifeLine = 0;
                }
            } else if (optionList.size() > 2 && !settingsPrefManager.get2x() && !isFinalQuestion) {
                // Non-final question, three or four options, 2x unused: availability comes from
                // the saved game preference.
                Globals.doublex = gamePrefManager.getTwoXLIFE();
            } else if (optionList.size() > 2 && settingsPrefManager.get2x() && !isFinalQuestion) {
                Globals.doublex = false;
            } else if (optionList.size() > 2 && settingsPrefManager.get2x() && isFinalQuestion) {
                if (Globals.lifeLine < 0) {
                    Globals.doublex = false;
                    spectatorIcon.setVisibility(View.VISIBLE);
                    doubleXIcon.setVisibility(View.GONE);
                } else {
                    Globals.doublex = false;
                    Globals.lifeLine = 0;
                }
            }


            // A filled option is shown with the fade; an empty one hides both its button and its
            // row, so a two-option question shows only rows A and B.
            if (!optionAValue.matches("") && optionAValue != null) {
                if (optionAValue != null) {
                    optionAText.setText(optionAValue);
                    optionAText.setAnimation(fadeInAnimation);
                    optionAButton.setVisibility(View.VISIBLE);
                    optionALayout.setVisibility(View.VISIBLE);
                }
            } else {
                optionAButton.setVisibility(View.GONE);
                optionALayout.setVisibility(View.GONE);

            }
            if (!optionBValue.matches("") && optionBValue != null) {
                if (optionBValue != null) {
                    optionBText.setText(optionBValue);
                    optionBText.setAnimation(fadeInAnimation);
                    optionBButton.setVisibility(View.VISIBLE);
                    optionBLayout.setVisibility(View.VISIBLE);
                }
            } else {
                optionBButton.setVisibility(View.GONE);
                optionBLayout.setVisibility(View.GONE);

            }
            if (!optionCValue.matches("") && optionCValue != null) {
                if (optionCValue != null) {
                    optionCText.setText(optionCValue);
                    optionCText.setAnimation(fadeInAnimation);
                    optionCButton.setVisibility(View.VISIBLE);
                    optionCLayout.setVisibility(View.VISIBLE);
                }
            } else {
                optionCButton.setVisibility(View.GONE);
                optionCLayout.setVisibility(View.GONE);

            }
            if (!optionDValue.matches("") && optionDValue != null) {
                if (optionDValue != null) {
                    optionDText.setText(optionDValue);
                    optionDText.setAnimation(fadeInAnimation);
                    optionDButton.setVisibility(View.VISIBLE);
                    optionDLayout.setVisibility(View.VISIBLE);
                }
            } else {
                optionDButton.setVisibility(View.GONE);
                optionDLayout.setVisibility(View.GONE);

            }

            if (bouncer.equalsIgnoreCase("yes")) {
            }


        } else {
            // No row at that position: only a toast appears, and the fields keep their earlier
            // values.
            Toast.makeText(this, "All Question Finished", Toast.LENGTH_SHORT).show();
        }

        dbManager.close();
    }

    /**
     * Handles main-socket replies on the OkHttp listener's thread; when a reply carries a non-null
     * "msg", its text is stored in the shared Globals.gameovermessage. Replies without "msg"
     * change nothing.
     */
    private void output(final String text) {

        JsonObject jsonObject = JsonParser.parseString(text).getAsJsonObject();
        if (jsonObject.has("msg") && !jsonObject.get("msg").isJsonNull()) {
            JsonObject userresult = jsonObject.get("result").getAsJsonObject();
            Globals.gameovermessage = jsonObject.get("msg").getAsString();
        }
    }

    /**
     * Handles option-count replies from wsanalytics, shaped as a "data" array of objects with
     * "label" and "count". Each label is matched, ignoring case, against the four option texts,
     * and each match updates that option's count label. View updates go through runOnUiThread
     * because the socket listener calls this off the main thread; a parse error, such as a missing
     * "data" array, is caught and printed.
     */
    private void outputAnalytics(final String text) {

        try {
            JsonObject jsonObject = JsonParser.parseString(text).getAsJsonObject();
            JsonArray jsonResult = jsonObject.getAsJsonArray("data");

            for (int i = 0; i < jsonResult.size(); i++) {
                String option = jsonResult.get(i).getAsJsonObject().get("label").getAsString();
                int count = jsonResult.get(i).getAsJsonObject().get("count").getAsInt();

                int value = count / (int) usersOnline *100;

                // Separate ifs rather than else-ifs, so a label equal to two option texts updates
                // both counts.
                if (optionAValue.toLowerCase().equalsIgnoreCase(option)) {

                    runOnUiThread(() -> {
                        optionACount.setText(NumberWithSuffix.withSuffix(count));
                        Log.d("Analyticcount", "Count is :" + count + " label is :" + option);
                        Log.d("Analyticcount", "value of analytic in option1 is :" + NumberWithSuffix.withSuffix(count));
                    });

                }

                if (optionBValue.toLowerCase().equalsIgnoreCase(option)) {
                    runOnUiThread(() -> {
                        optionBCount.setText(NumberWithSuffix.withSuffix(count));
                        Log.d("Analyticcount", "Count is :" + count + " label is :" + option);
                        Log.d("Analyticcount", "value of analytic in option2 is :" + value);

                    });

                }

                if (optionCValue.toLowerCase().equalsIgnoreCase(option)) {
                    runOnUiThread(() -> {
                        optionCCount.setText(NumberWithSuffix.withSuffix(count));
                        Log.d("Analyticcount", "Count is :" + count + " label is :" + option);
                        Log.d("Analyticcount", "value of analytic in option3 is :" + value);

                    });
                }


                if (optionDValue.toLowerCase().equalsIgnoreCase(option)) {
                    runOnUiThread(() -> {
                        optionDCount.setText(NumberWithSuffix.withSuffix(count));
                        Log.d("Analyticcount", "Count is :" + count + " label is :" + option);
                        Log.d("Analyticcount", "value of analytic in option4 is :" + value);


                    });
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Makes the question number and text visible again and refills them from questionNumber and
     * questionText, undoing HideQuestion.
     */
    private void ShowQuestion() {
        questionNumberText.setVisibility(View.VISIBLE);
        questionTextView.setVisibility(View.VISIBLE);
        questionNumberText.setText(String.valueOf(questionNumber));
        questionTextView.setText(questionText);
    }

    /**
     * Plays the pre-question media and arranges when the timer starts. The type comes from the
     * text after the last dot, lowercased: "clip.MP4" gives ".mp4" and video, while "song.mp3?x=1"
     * gives ".mp3?x=1" and is treated as an image. A URL with no dot, or whose only dot is its
     * first character, skips every branch, so neither media nor timer is started here.
     */
    private void playPreMedia(final String mediaUrl, int timelimit) {
        int dotIndex = mediaUrl.lastIndexOf('.');
        if (dotIndex > 0) {
            String extension = mediaUrl.substring(dotIndex).toLowerCase();
            mediaType = getMediaType(extension);
            if (mediaType.equals("audio")) {

                // Audio: Player prepares and plays streamAudioPlayer off the main thread, and its
                // completion starts the timer for a timed question; an untimed question shows its
                // options at once. questionAudioPlayer is a second player on the same URI, kept
                // for replay.
                if (timelimit > 0) {
                    questionLayout.setVisibility(View.VISIBLE);
                    streamAudioPlayer = new MediaPlayer();
                    audioGifView.setVisibility(View.VISIBLE);
                    new Player().execute(mediaUrl);
                    // MediaPlayer.create returns null when the player cannot be set up, hence the
                    // null check; it prepares synchronously on the main thread, which the
                    // permissive StrictMode policy from onCreate does not flag.
                    questionAudioPlayer = MediaPlayer.create(context, Uri.parse(mediaUrl));
                    if (questionAudioPlayer != null) questionAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                } else {
                    questionLayout.setVisibility(View.VISIBLE);
                    streamAudioPlayer = new MediaPlayer();
                    audioGifView.setVisibility(View.VISIBLE);
                    new Player().execute(mediaUrl);
                    questionAudioPlayer = MediaPlayer.create(context, Uri.parse(mediaUrl));
                    if (questionAudioPlayer != null) questionAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    optionLayout.setVisibility(View.VISIBLE);
                }

            } else if (mediaType.equals("video")) {
                // The view plays MediaLoader's proxy URL for the media rather than the source URL.
                MediaLoader mLoader = MediaLoader.getInstance(this);
                String proxyUrl = mLoader.getProxyUrl(mediaUrl);
                preQuestionVideo.setVideoURI(Uri.parse(proxyUrl));
                questionLayout.setVisibility(View.VISIBLE);

                preQuestionVideo.setVisibility(View.VISIBLE);

                // Puts the video's surface above the window so it draws over the other views.
                preQuestionVideo.setZOrderOnTop(true);
                // VideoView holds this start request until the video is prepared; onPrepared below
                // seeks and starts again.
                preQuestionVideo.start();

                preQuestionVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {

                        // Handle resuming playback progress
                        if (videoResumePosition > 0) {
                            // Position saved by onPause; with none, playback begins 1 ms in.
                            preQuestionVideo.seekTo(videoResumePosition);
                        } else {
                            preQuestionVideo.seekTo(1);
                        }
                        preQuestionVideo.start();
                    }
                });

                preQuestionVideo.setOnCompletionListener(mp -> {
                    preQuestionVideo.setVisibility(View.GONE);
                    replayButton.setVisibility(View.VISIBLE);
                    // Handle video completion
                    if (!isActivityDestroyed) {

                        // As on the audio path, only a timed question starts the timer. The check
                        // on isActivityDestroyed keeps a completion that arrives after the user
                        // leaves from starting a timer.
                        if (timelimit > 0) {
                            questionCountText.setVisibility(View.VISIBLE);
                            questionTimerBar.setVisibility(View.VISIBLE);
                            ShowTimer(timelimit);
                        }
                    }

                    // The player is released through the view after completion, so the view
                    // keeps no released player and replaying needs setVideoURI again, which
                    // replay() does.
                    preQuestionVideo.stopPlayback();
                });


            } else {

                // Image: Picasso's synchronous get() may not run on the main thread, so the
                // download runs on a new thread and views are updated back on the UI thread. The
                // bitmap is kept in questionBitmap for the zoom dialog; on any failure the photo
                // views are hidden.
                Runnable runnable = () -> {
                    try {
                        questionBitmap = Picasso.get().load(mediaUrl).get();
                        runOnUiThread(() -> {
                            seePhotoView.setImageBitmap(questionBitmap);
                            seePhotoLayout.setVisibility(View.VISIBLE);
                            seePhotoView.setVisibility(View.VISIBLE);
                        });

                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                seePhotoLayout.setVisibility(View.GONE);
                                seePhotoView.setVisibility(View.GONE);
                            }
                        });
                        e.printStackTrace();
                    }
                };
                new Thread(runnable).start();

                // The timer is scheduled without waiting for the image, so with timeLimit 5 the
                // options appear 5 seconds after this call whether or not the image has loaded.
                if (timelimit > 0) {
                    ShowTimer(timelimit);

                }
            }
        }

    }

    /**
     * Static forwarders, one per private step, used by listeners, the countdown and the Player
     * task to call back into a given activity.
     */
    public static void startTimerFrom(Question1 activity) {
        activity.startTimer();
    }

    public static void showAnswerFrom(Question1 activity) {
        activity.showAnswer();
    }

    public static void handleServerOutput(Question1 activity, String text) {
        activity.output(text);
    }

    public static void handleAnalyticsOutput(Question1 activity, String text) {
        activity.outputAnalytics(text);
    }

    public static void showTimerFrom(Question1 activity, int timeLimit) {
        activity.ShowTimer(timeLimit);
    }

    /**
     * Maps a lowercase extension, dot included, to a media kind; anything not listed, such as
     * ".png" or ".m4a", is treated as an image.
     */
    private String getMediaType(String s) {

        List audioExtensions = Arrays.asList(".mp3", ".wav", ".ogg", ".flac", ".aac");
        List videoExtensions = Arrays.asList(".3gp",".mp4", ".webm", ".mkv");

        if (audioExtensions.contains(s))
            return "audio";
        else if (videoExtensions.contains(s))
            return "video";
        return "image";
    }

    /**
     * Schedules timerRunnable on a new Handler after timeInseconds seconds. When it runs, the
     * options fade in, startTimer begins the countdown, a lifeline or 2x reminder appears half a
     * second later for 5 seconds, and 400 ms in the tick loop and option sound start if in-game
     * music is on. The runnable is kept in timerRunnable so leaving the screen can cancel it.
     */
    private void ShowTimer(int timeInseconds) {
        handler = new Handler();

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                optionLayout.setVisibility(View.VISIBLE);
                // Fades the options from invisible to opaque over one second, once.
                Animation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(1000);
                fadeIn.setInterpolator(new LinearInterpolator());  // do not alter animation rate
                fadeIn.setRepeatMode(0);
                fadeIn.setRepeatCount(0);
                optionLayout.startAnimation(fadeIn);
                // The countdown begins only once the options are visible, so answer time counts
                // from that moment.
                startTimerFrom(Question1.this);
                Handler handlerForToast = new Handler();
                Handler handlerForTwoXOption = new Handler();
                Handler handlerForTwoXOptiontoast = new Handler();

                // Reminder table, checked 500 ms later: 2x but no life shows the 2x text, life but
                // no 2x shows the life text, both show the combined text, neither shows nothing.
                // E.g. lifeLine 1 with doublex true fails the first two tests and reaches the
                // inner check of the third. This branch uses Hindi text, the else branch English.
                if(settingsPrefManager.getLanguage().toUpperCase().equals("HINDI")){

                    handlerForTwoXOption.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Globals.lifeLine <= 0 && Globals.doublex) {
                                // Hides the reminder 5 seconds after it is shown.
                                handlerForTwoXOptiontoast.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        customToastText.setVisibility(View.INVISIBLE);
                                    }
                                }, 5000);
                                customToastText.setVisibility(View.VISIBLE);
                                customToastText.setText("आपके पास 2x विकल्प उपलब्ध है");

                            } else if (Globals.lifeLine > 0 && !Globals.doublex) {
                                handlerForTwoXOptiontoast.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        customToastText.setVisibility(View.INVISIBLE);
                                    }
                                }, 5000);
                                customToastText.setVisibility(View.VISIBLE);
                                customToastText.setText("आपके पास जीवन उपलब्ध है");

                            } else if (Globals.lifeLine > 0 || Globals.doublex) {
                                if (Globals.lifeLine > 0 && Globals.doublex) {
                                    handlerForTwoXOptiontoast.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            customToastText.setVisibility(View.INVISIBLE);
                                        }
                                    }, 5000);
                                    customToastText.setVisibility(View.VISIBLE);
                                    customToastText.setText("आपके पास जीवन और 2x विकल्प उपलब्ध है");

                                }

                            }
                        }
                    }, 500);
                }else{

                    // Same table as the Hindi branch, with English text.
                    handlerForToast.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Globals.lifeLine <= 0 && Globals.doublex) {

                                handlerForTwoXOptiontoast.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        customToastText.setVisibility(View.INVISIBLE);
                                    }
                                }, 5000);
                                customToastText.setVisibility(View.VISIBLE);
                                customToastText.setText("2x Option is Available");

                            } else if (Globals.lifeLine > 0 && !Globals.doublex) {
                                handlerForTwoXOptiontoast.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        customToastText.setVisibility(View.INVISIBLE);
                                    }
                                }, 5000);
                                customToastText.setVisibility(View.VISIBLE);
                                customToastText.setText("Life is Available");
                            } else if (Globals.lifeLine > 0 || Globals.doublex) {
                                if (Globals.lifeLine > 0 && Globals.doublex) {
                                    handlerForTwoXOptiontoast.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            customToastText.setVisibility(View.INVISIBLE);
                                        }
                                    }, 5000);
                                    customToastText.setVisibility(View.VISIBLE);
                                    customToastText.setText("Life and 2x option is Available");
                                }
                            }
                        }
                    }, 500);
                }


                // A new tick player is built from the raw resource each time this runnable runs.
                tickPlayer = MediaPlayer.create(context, R.raw.tiktok_timer_sound_new);
                tickPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                tickPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);


                SharedPrefManager ingamePrefMusic = SharedPrefManager.getInstance(Question1.this);


                // 400 ms later, with in-game music on: if question audio is absent, or exists and
                // is neither playing nor looping, the tick loops and the option sound plays; if
                // question audio is still playing, the tick stays paused.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (ingamePrefMusic.getIngameMusicState()) {
                            if (questionAudioPlayer != null) {


                                if (!questionAudioPlayer.isPlaying() && !questionAudioPlayer.isLooping()) {
                                    tickPlayer.start();
                                    tickPlayer.setLooping(true);
                                    soundPool.play(optionsSound, 1, 1, 0, 0, 1);
                                    soundPool.autoResume();
                                } else {
                                    tickPlayer.pause();
                                }
                            } else if (questionAudioPlayer == null) {

                                tickPlayer.start();
                                tickPlayer.setLooping(true);
                                soundPool.play(optionsSound, 1, 1, 0, 0, 1);
                                soundPool.autoResume();


                            }

                            // From here on the lifecycle methods manage tickPlayer; with music off
                            // the flag stays true and the unstarted player is left alone.
                            mIsPlayerRelease =false;

                        }

                    }
                }, 400);


            }
        };
        // Delay in milliseconds, e.g. a limit of 5 gives 5000.
        handler.postDelayed(timerRunnable, timeInseconds * 1000);

    }

    /**
     * Makes a tap on the question photo open a black dialog sized to match the screen, holding a
     * zoomable PhotoView of questionBitmap; the close button or a touch outside dismisses it.
     */
    private void ZoomImage() {
        seePhotoView.setOnClickListener(v -> {

            View dialogLayout = View.inflate(this, R.layout.image_dialog_view, null);
            ImageButton closePopup = dialogLayout.findViewById(R.id.closeImage);
            PhotoView zoomImage = dialogLayout.findViewById(R.id.view_image);
            // questionBitmap is set only when the background download in playPreMedia succeeds,
            // which is also when the photo view is first shown.
            zoomImage.setImageBitmap(questionBitmap);

            zoomImage.setBackgroundColor(Color.TRANSPARENT);
            final Dialog builder = new Dialog(this);
            builder.setContentView(dialogLayout);
            builder.setCanceledOnTouchOutside(true);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            builder.show();
            builder.getWindow().setBackgroundDrawableResource(android.R.color.black);
            builder.getWindow().setAttributes(lp);

            closePopup.setOnClickListener(view -> {
                builder.dismiss();
            });

        });
    }


    //Analytics Socket Data Sync
    private void sendAnalyticsLog() {
        // Sends a createGameLog message over the main socket ws with the user, game, question,
        // quiz number, picked text, time taken in milliseconds and pointsScored. A failed send
        // reconnects through start() and sends again, as in FetchUserData.
        JsonObject object = new JsonObject();
        JsonObject data = new JsonObject();

        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", authToken);
        data.addProperty("UserId", user.get_id());
        data.addProperty("GameId", gameId);
        data.addProperty("QuestionId", questionId);
        data.addProperty("choosenOption", choosenOption);
        data.addProperty("QuizNo", Globals.QuizNo);
        data.addProperty("timeTakenToChooseOption", timeTaken);
        data.addProperty("pointsScored", pointsScored);


        object.addProperty("action", "createGameLog");
        object.add("data", data);
        boolean sent = ws.send(object.toString());
        if (sent) {
            Log.d("AnalyticsSent", "sendAnalyticsLog: Sent");
        } else {
            start();
            sendAnalyticsLog();
        }
    }

    /**
     * Reveals the result; called on the pick for an untimed question and from the countdown's
     * onFinish for a timed one. It stops the tick, makes the correct option blink, marks wrong
     * picks, updates the score, then picks the next screen from the picks, finality, timing mode,
     * descriptionTime and lifeLine. nextIntent is launched after a delay, and option counts are
     * requested so replies arriving before the launch fill the count labels.
     */
    private void showAnswer() {
        // Cleared first, so a question answered wrong or not at all starts from zero.
        pointsScored = 0;


        option1ProgressBar.setVisibility(View.GONE);
        option2ProgressBar.setVisibility(View.GONE);
        option3ProgressBar.setVisibility(View.GONE);
        option4ProgressBar.setVisibility(View.GONE);

        // With in-game music on, the tick is released only while playing and then nulled, so later
        // checks skip it.
        if (ingameMusicPrefManager.getIngameMusicState()) {
            if (tickPlayer != null) {
                if (tickPlayer.isPlaying()) {
                    tickPlayer.pause();
                    tickPlayer.stop();
                    tickPlayer.release();
                    tickPlayer = null;

                }
            }
        }


        // The correct option is found by comparing each displayed text with correctAnswer,
        // ignoring case; only the first match blinks, fading from opaque to clear every second
        // without end.
        if (optionAText.getText().toString().equalsIgnoreCase(correctAnswer)) {
            Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeInAnimation.setDuration(1000);
            fadeInAnimation.setRepeatCount(Animation.INFINITE);
            fadeInAnimation.setRepeatMode(0);
            optionAButton.setBackgroundResource(R.drawable.option_right);
            optionAButton.startAnimation(fadeInAnimation);
        } else if (optionBText.getText().toString().equalsIgnoreCase(correctAnswer)) {
            Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeInAnimation.setDuration(1000);
            fadeInAnimation.setRepeatCount(Animation.INFINITE);
            fadeInAnimation.setRepeatMode(0);
            optionBButton.setBackgroundResource(R.drawable.option_right);
            optionBButton.startAnimation(fadeInAnimation);
        } else if (optionCText.getText().toString().equalsIgnoreCase(correctAnswer)) {
            Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeInAnimation.setDuration(1000);
            fadeInAnimation.setRepeatCount(Animation.INFINITE);
            fadeInAnimation.setRepeatMode(0);
            optionCButton.setBackgroundResource(R.drawable.option_right);
            optionCButton.startAnimation(fadeInAnimation);
        } else if (optionDText.getText().toString().equalsIgnoreCase(correctAnswer)) {
            Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeInAnimation.setDuration(1000);
            fadeInAnimation.setRepeatCount(Animation.INFINITE);
            fadeInAnimation.setRepeatMode(0);
            optionDButton.setBackgroundResource(R.drawable.option_right);
            optionDButton.startAnimation(fadeInAnimation);
        }

        // First pick right. Next screen: RequestQuestion when questionCountText is missing; a
        // timed question goes to Alpha_Gameover if final and RequestQuestion otherwise; an untimed
        // one to SelectGameActivity if final and RequestQuestion otherwise.
        if (choosenOption.equalsIgnoreCase(correctAnswer)) {
            if (questionCountText == null) {
                nextIntent = new Intent(this, RequestQuestion.class);
            } else if (timeLimit > 0) {
                if (isFinalQuestion) {
                    Log.d("GameFlow", "ans = correct Answer > final Question > Game Over");
                    nextIntent = new Intent(this, Alpha_Gameover.class);
                } else if (!isFinalQuestion) {
                    Log.d("GameFlow", "ans = correct Answer > not a final Question > Request Question");
                    nextIntent = new Intent(this, RequestQuestion.class);
                }
            } else if (timeLimit <= 0) {
                if (isFinalQuestion) {
                    nextIntent = new Intent(this, SelectGameActivity.class);

                } else {
                    nextIntent = new Intent(this, RequestQuestion.class);
                }
            }

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Under 2x with a right first pick, the second pick is shown as wrong with a faster
            // blink.
            if (!secondChoice.equals("")) {
                if (secondChoice.equalsIgnoreCase(optionAValue)) {
                    Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
                    fadeInAnimation.setDuration(400);
                    fadeInAnimation.setRepeatCount(Animation.INFINITE);
                    fadeInAnimation.setRepeatMode(0);
                    optionAButton.setBackgroundResource(R.drawable.option_wrong);
                    optionAButton.startAnimation(fadeInAnimation);

                } else if (secondChoice.equalsIgnoreCase(optionBValue)) {
                    Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
                    fadeInAnimation.setDuration(400);
                    fadeInAnimation.setRepeatCount(Animation.INFINITE);
                    fadeInAnimation.setRepeatMode(0);
                    optionBButton.setBackgroundResource(R.drawable.option_wrong);
                    optionBButton.startAnimation(fadeInAnimation);
                } else if (secondChoice.equalsIgnoreCase(optionCValue)) {
                    Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
                    fadeInAnimation.setDuration(400);
                    fadeInAnimation.setRepeatCount(0);
                    fadeInAnimation.setRepeatMode(0);
                    optionCButton.setBackgroundResource(R.drawable.option_wrong);
                    optionCButton.startAnimation(fadeInAnimation);
                } else if (secondChoice.equalsIgnoreCase(optionDValue)) {
                    Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
                    fadeInAnimation.setDuration(400);
                    fadeInAnimation.setRepeatCount(Animation.INFINITE);
                    fadeInAnimation.setRepeatMode(0);
                    optionDButton.setBackgroundResource(R.drawable.option_wrong);
                    optionDButton.startAnimation(fadeInAnimation);
                }

            }

            // Full points for the question; addition truncates the float, e.g. a score of 10 with
            // 2.5 points becomes 12.
            pointsScored = correctPoints;
            Globals.UserScore = addition(Globals.UserScore, pointsScored);
            userScoreText.setText(String.valueOf(Globals.UserScore));
            playSound("Right");

            lifeIcon.setVisibility(View.GONE);
            spectatorIcon.setVisibility(View.GONE);

            this.rightAnswerIcon.setVisibility(View.GONE);
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0.0f);
            fadeOutAnimation.setDuration(400);
            fadeOutAnimation.setRepeatCount(Animation.INFINITE);
            fadeOutAnimation.setRepeatMode(0);

            rightAnswerIcon.startAnimation(fadeOutAnimation);

        } else {
            // First pick wrong, or no pick at all; a wrong first pick is marked with one 400 ms
            // fade.
            if (choosenOption.equalsIgnoreCase(optionAValue)) {
                Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeInAnimation.setDuration(400);
                fadeInAnimation.setRepeatCount(0);
                fadeInAnimation.setRepeatMode(Animation.ABSOLUTE);
                optionAButton.setBackgroundResource(R.drawable.option_wrong);
                optionAButton.startAnimation(fadeInAnimation);
            } else if (choosenOption.equalsIgnoreCase(optionBValue)) {
                Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeInAnimation.setDuration(400);
                fadeInAnimation.setRepeatCount(0);
                fadeInAnimation.setRepeatMode(Animation.REVERSE);
                optionBButton.setBackgroundResource(R.drawable.option_wrong);
                optionBButton.startAnimation(fadeInAnimation);
            } else if (choosenOption.equalsIgnoreCase(optionCValue)) {
                Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeInAnimation.setDuration(400);
                fadeInAnimation.setRepeatCount(0);
                fadeInAnimation.setRepeatMode(Animation.ABSOLUTE);
                optionCButton.setBackgroundResource(R.drawable.option_wrong);
                optionCButton.startAnimation(fadeInAnimation);
            } else if (choosenOption.equalsIgnoreCase(optionDValue)) {
                Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeInAnimation.setDuration(400);
                fadeInAnimation.setRepeatCount(0);
                fadeInAnimation.setRepeatMode(Animation.ABSOLUTE);
                optionDButton.setBackgroundResource(R.drawable.option_wrong);
                optionDButton.startAnimation(fadeInAnimation);
            } else {
                // E.g. the countdown ran out without any pick.
                if (secondChoice.equalsIgnoreCase("") && choosenOption.equals("")) {
                    Toast.makeText(this, "No Options Selected", Toast.LENGTH_SHORT).show();
                }
            }
            // A right second pick under 2x routes like a right first pick and earns the same full
            // points; e.g. B wrong then A right adds correctPoints once.
            if (secondChoice.equalsIgnoreCase(correctAnswer)) {
                if (questionCountText == null) {
                    nextIntent = new Intent(this, RequestQuestion.class);
                } else if (timeLimit > 0) {
                    if (isFinalQuestion) {
                        Log.d("GameFlow", "ansB = correct Answer > final Question > Game Over");

                        nextIntent = new Intent(this, Alpha_Gameover.class);
                    } else if (!isFinalQuestion) {
                        Log.d("GameFlow", "ansB = correct Answer > not a final Question > Request Question ");
                        nextIntent = new Intent(this, RequestQuestion.class);
                    }

                } else if (timeLimit <= 0) {
                    if (isFinalQuestion) {
                        nextIntent = new Intent(this, SelectGameActivity.class);

                    } else {
                        nextIntent = new Intent(this, RequestQuestion.class);
                    }
                }

                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                playSound("Right");
                lifeIcon.setVisibility(View.GONE);
                spectatorIcon.setVisibility(View.GONE);

                this.rightAnswerIcon.setVisibility(View.GONE);
                pointsScored = correctPoints;
                Globals.UserScore = addition(Globals.UserScore, pointsScored);
                userScoreText.setText(String.valueOf(Globals.UserScore));
            } else {
                // Both picks wrong, or a single wrong pick: any second pick is marked wrong too,
                // and the wrong sound plays.
                if (secondChoice.equalsIgnoreCase(optionAValue)) {
                    Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
                    fadeInAnimation.setDuration(700);
                    fadeInAnimation.setRepeatCount(0);
                    fadeInAnimation.setRepeatMode(Animation.ABSOLUTE);
                    optionAButton.setBackgroundResource(R.drawable.option_wrong);
                    optionAButton.startAnimation(fadeInAnimation);

                } else if (secondChoice.equalsIgnoreCase(optionBValue)) {
                    Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
                    fadeInAnimation.setDuration(700);
                    fadeInAnimation.setRepeatCount(0);
                    fadeInAnimation.setRepeatMode(Animation.ABSOLUTE);
                    optionBButton.setBackgroundResource(R.drawable.option_wrong);
                    optionBButton.startAnimation(fadeInAnimation);
                } else if (secondChoice.equalsIgnoreCase(optionCValue)) {
                    Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
                    fadeInAnimation.setDuration(700);
                    fadeInAnimation.setRepeatCount(0);
                    fadeInAnimation.setRepeatMode(Animation.ABSOLUTE);
                    optionCButton.setBackgroundResource(R.drawable.option_wrong);
                    optionCButton.startAnimation(fadeInAnimation);
                } else if (secondChoice.equalsIgnoreCase(optionDValue)) {
                    Animation fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
                    fadeInAnimation.setDuration(700);
                    fadeInAnimation.setRepeatCount(0);
                    fadeInAnimation.setRepeatMode(Animation.ABSOLUTE);
                    optionDButton.setBackgroundResource(R.drawable.option_wrong);
                    optionDButton.startAnimation(fadeInAnimation);
                }
                playSound("Wrong");
                lifeIcon.setVisibility(View.GONE);
                spectatorIcon.setVisibility(View.GONE);

                this.wrongAnswerIcon.setVisibility(View.GONE);
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0.0f);
                fadeOutAnimation.setDuration(400);
                fadeOutAnimation.setRepeatCount(Animation.INFINITE);
                fadeOutAnimation.setRepeatMode(Animation.REVERSE);
                wrongAnswerIcon.startAnimation(fadeOutAnimation);

                // After a wrong answer, the next screen is chosen in two stages. This first stage
                // uses descriptionTime. The lifeline checks below can override it.
                if (descriptionTime <= 0) {

                    // With descriptionTime zero or less, the final question leads to
                    // SelectGameActivity and any other to RequestQuestion.
                    if (isFinalQuestion) {
                        nextIntent = new Intent(this, SelectGameActivity.class);

                    } else {
                        nextIntent = new Intent(this, RequestQuestion.class);
                    }

                } else {
                    // With descriptionTime above zero, the final question leads to Alpha_Gameover
                    // instead.
                    if (isFinalQuestion) {
                        Log.d("GameFlow", "DescriptionTime > final Question = true > Game over called");
                        nextIntent = new Intent(this, Alpha_Gameover.class);

                    } else {
                        Log.d("GameFlow", "DescriptionTime > final Question = false > Request Question called");

                        nextIntent = new Intent(this, RequestQuestion.class);
                    }
                }

                // Second stage for lifeLine zero or more. Untimed: a final question outside
                // practice mode goes to SelectGameActivity. Timed: when questionNumber equals the
                // stored last question id, the game ends; e.g. "10" stored and question 10 lead to
                // Alpha_Gameover.
                if (Globals.lifeLine >= 0) {

                    if (timeLimit <= 0) {
                        if (isFinalQuestion && !gamePrefManager.getPracticeGame()) {
                            nextIntent = new Intent(this, SelectGameActivity.class);

                        } else if (gamePrefManager.getPracticeGame() && Globals.lifeLine < 0) {
                            if (isFinalQuestion) {
                                nextIntent = new Intent(this, SelectGameActivity.class);
                            } else {
                                nextIntent = new Intent(this, RequestQuestion.class);
                            }

                        }
                    } else {
                        // This requires lastQuestionId to be a numeric string. The stored default
                        // is "0", which matches no question number.
                        if ((questionNumber == Integer.parseInt(lastQuestionId))) {
                            nextIntent = new Intent(this, Alpha_Gameover.class);
                        } else if ((questionNumber == Integer.parseInt(lastQuestionId)) && gamePrefManager.getPracticeGame()) {
                            nextIntent = new Intent(this, SelectGameActivity.class);

                        }
                    }


                } else if (Globals.lifeLine == -1) {
                    // lifeLine exactly -1. Untimed: the final question goes to SelectGameActivity,
                    // others to RequestQuestion. Timed: the final question goes to Alpha_Gameover,
                    // others to RequestQuestion. Values below -1 keep the first-stage choice.
                    if (timeLimit <= 0) {

                        if (isFinalQuestion) {
                            nextIntent = new Intent(this, SelectGameActivity.class);
                        } else {
                            nextIntent = new Intent(this, RequestQuestion.class);

                        }
                    } else {
                        if (isFinalQuestion) {
                            nextIntent = new Intent(this, Alpha_Gameover.class);
                        }
                        else if (isFinalQuestion && gamePrefManager.getPracticeGame()) {
                            nextIntent = new Intent(this, SelectGameActivity.class);

                        }
                        else {
                            Log.d("GameFlow", "life line = -1 > final Question = false > Request Question called");

                            nextIntent = new Intent(this, RequestQuestion.class);
                        }
                    }
                }
                // The wrong-answer value is recorded in pointsScored; Globals.UserScore is not
                // changed on this path.
                pointsScored = wrongPoints;
            }
        }

        // Every branch above sets nextIntent, so it is non-null here; the question number travels
        // under the key "Question1", the same key onCreate reads.
        nextIntent.putExtra("Question1", questionNumber);
        nextIntent.putExtra("Answer", correctAnswer);
        nextIntent.putExtra("Description", description);
        nextIntent.putExtra("DescriptionTime", descriptionTime);
        nextIntent.putExtra("MediaURL", mediaUrl);
        nextIntent.putExtra("Final", isFinalQuestion);
        nextIntent.putExtra("GameId", gameId);
        nextIntent.putExtra("UsersOnline", usersOnline);
        nextIntent.putExtra("QuestionId", questionId);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Kept in startNextRunnable so onBackPressed and onDestroy can cancel the launch.
                startNextRunnable = () -> {
                    startActivity(nextIntent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                };
                // A fresh Handler replaces ShowTimer's. Practice games wait 3 seconds, others
                // answerTimeSeconds, e.g. 4 gives 4000 ms.
                handler = new Handler();
                if (gamePrefManager.getPracticeGame()) {
                    handler.postDelayed(startNextRunnable, 3000);
                } else {
                    handler.postDelayed(startNextRunnable, answerTimeSeconds * 1000);
                }
            }
        });
        // Requests option counts on wsanalytics; replies are shown through outputAnalytics.
        sendselectanswerratio();

    }


    /**
     * This prepares the stream audio on a background thread and starts it in onPostExecute once
     * prepared. The player must have been created with a fresh instance before execute().
     */
    public class Player extends AsyncTask<String, Void, Boolean> {
        /**
         * Runs on a background thread: points streamAudioPlayer at MediaLoader's proxy URL,
         * attaches the completion handling, then prepares synchronously. Only an IOException is
         * caught, and it leaves the result false.
         */
        @Override
        public Boolean doInBackground(String... url) {
            boolean prepared = false;
            try {

                MediaLoader mLoader = MediaLoader.getInstance(Question1.this);
                String proxyUrl = mLoader.getProxyUrl(url[0]);
                streamAudioPlayer.setDataSource(proxyUrl);

                // Completion hops to the UI thread, hides the audio animation, offers replay and,
                // for a timed question on a live screen, starts the timer.
                streamAudioPlayer.setOnCompletionListener(mp -> runOnUiThread(() -> {
                    audioGifView.setVisibility(View.GONE);
                    replayButton.setVisibility(View.VISIBLE);

                    if (!isActivityDestroyed) {

                        if (timeLimit > 0) {
                            questionCountText.setVisibility(View.VISIBLE);
                            questionTimerBar.setVisibility(View.VISIBLE);
                            showTimerFrom(Question1.this, timeLimit);
                        }
                    }
                    // stop then reset returns the player to its idle state after playback.
                    streamAudioPlayer.stop();
                    streamAudioPlayer.reset();
                }));
                streamAudioPlayer.prepare();
                prepared = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return prepared;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The player starts only when prepared; without it the timer comes as after playback.
            if (aBoolean) {
                streamAudioPlayer.start();
            } else if (!isActivityDestroyed && timeLimit > 0) {
                questionCountText.setVisibility(View.VISIBLE);
                questionTimerBar.setVisibility(View.VISIBLE);
                showTimerFrom(Question1.this, timeLimit);
            }
        }
    }

    /**
     * Binds every view field to the activity layout, so it must follow setContentView. The dialog
     * text fields are bound again in onBackPressed to the exit dialog's own views.
     */
    private void Ids() {
        seePhotoLayout = findViewById(R.id.see_photo_layout);
        lifeIcon = findViewById(R.id.life);
        doubleXIcon = findViewById(R.id.double_x);
        spectatorIcon = findViewById(R.id.spectator);
        wrongAnswerIcon = findViewById(R.id.wrong_ans);
        rightAnswerIcon = findViewById(R.id.right_ans);
        audioGifView = findViewById(R.id.audio_photo);
        usersOnlineText = findViewById(R.id.usersOnline);
        questionLayout = findViewById(R.id.questionLayout);
        seePhotoView = findViewById(R.id.see_photo);
        questionNumberText = findViewById(R.id.questionNo);
        questionTextView = findViewById(R.id.question_text);
        optionLayout = findViewById(R.id.option_layout);
        replayButton = findViewById(R.id.replay);
        reOpenButton = findViewById(R.id.reOpen);
        optionAButton = findViewById(R.id.option_a);
        optionBButton = findViewById(R.id.option_b);
        optionCButton = findViewById(R.id.option_c);
        optionDButton = findViewById(R.id.option_d);
        optionAText = findViewById(R.id.atv);
        optionBText = findViewById(R.id.btv);
        optionCText = findViewById(R.id.ctv);
        optionDText = findViewById(R.id.dtv);
        questionCountText = findViewById(R.id.count_question);
        questionTimerBar = findViewById(R.id.question_timer);
        optionACount = findViewById(R.id.option_a_count);
        optionBCount = findViewById(R.id.option_b_count);
        optionCCount = findViewById(R.id.option_c_count);
        optionDCount = findViewById(R.id.option_d_count);
        optionALayout = findViewById(R.id.layout_option_a);
        optionBLayout = findViewById(R.id.layout_option_b);
        optionCLayout = findViewById(R.id.layout_option_c);
        optionDLayout = findViewById(R.id.layout_option_d);
        customToastText = findViewById(R.id.text_custom_toast);
        dialogTitle = findViewById(R.id.tv1);
        dialogMessage = findViewById(R.id.tv2);
        noButtonText = findViewById(R.id.tv_No);
        yesButtonText = findViewById(R.id.tv_Yes);
        profilePicView = findViewById(R.id.profilepic);
        rulesGifView = findViewById(R.id.image_rules_gif);
        preQuestionVideo = findViewById(R.id.preQuestionVideo);
        userScoreText = findViewById(R.id.userScore);
        usernameText = findViewById(R.id.username);

    }

    /**
     * Loads the saved background URL into the screen's root layout through a Picasso Target. With
     * a Target, the placeholder and error drawables go to onPrepareLoad and onBitmapFailed, which
     * do nothing here, so a failed load leaves the layout's current background. The catch covers
     * exceptions thrown while the request is set up, falling back to bg_bubble.
     */
    private void Loadbackground() {
        LinearLayout layout = findViewById(R.id.questionsScreen_Layout);
        String url = prefManager.loadBackgroundURL();

        try {
            Picasso.get().load(url)
                    .placeholder(R.drawable.quizitok_bg)
                    .error(R.drawable.quizitok_bg).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    layout.setBackground(new BitmapDrawable(getResources(), bitmap));
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
        } catch (Exception e) {
            layout.setBackgroundResource(R.drawable.bg_bubble);
            e.printStackTrace();

        }
    }

    /**
     * Logged-in user read from preferences in onCreate; its id goes into game logs and its name
     * and picture into the header.
     */
    public User user;

    /**
     * Sets up the screen in a fixed order: HTTP client and both sockets, layout and views, sounds,
     * preferences and user, intent extras, then database and showQuestion, followed by icons and
     * listeners that depend on the row just read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One OkHttpClient serves both sockets.
        client = new OkHttpClient.Builder()
                .build();
        ingameMusicPrefManager = SharedPrefManager.getInstance(Question1.this);
        start();
        startanalytics();
        // Lifts StrictMode checks on the main thread, so blocking work there, such as
        // MediaPlayer.create on a remote URI in playPreMedia, is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.activity_question);
        Ids();

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Short effect sounds share one SoundPool of up to 16 streams.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(16)
                .setAudioAttributes(audioAttributes)
                .build();

        // load is asynchronous; play on a sample not yet loaded returns 0 and stays silent.
        soundIdClick = soundPool.load(this, R.raw.click_sound_new, 1);
        soundIdRight = soundPool.load(this, R.raw.right_ans_new, 1);
        soundIdWrong = soundPool.load(this, R.raw.wrong_ans_new, 1);
        soundIdQuestionAppear = soundPool.load(this, R.raw.question_appear_new, 1);
        optionsSound = soundPool.load(this, R.raw.option_appear_new, 1);


        // Mode 0 is MODE_PRIVATE.
        SharedPreferences secondLastPrefs = getSharedPreferences("Secondlast", 0);
        SharedPreferences lastQuestionPrefs = getSharedPreferences("Lastquestion", 0);

        String secondlastquestionId = secondLastPrefs.getString("secondlastQues", "");
        lastQuestionId = lastQuestionPrefs.getString("verylastquestion", "0");
        settingsPrefManager = SharedPrefManager.getInstance(this);
        gamePrefManager = SharedPrefManager.getInstance(this);

        // Keeps the screen on while the question is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        prefManager = SharedPrefManager.getInstance(this);
        language = prefManager.getLanguage();
        String background = prefManager.loadBackgroundURL();
        user = prefManager.getUser();
        authToken = prefManager.getAuthToken();
        usernameText.setText(user.getName());

        // Tapping the rules image, or the profile picture below, opens the exit dialog.
        rulesGifView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onBackPressed();
            }

        });

        if (user.getProfilePicture() != null && !user.getProfilePicture().trim().isEmpty()) {

            profilePicView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }

            });

            // First tries Picasso's local cache only; a hit then loads again with network allowed,
            // and a miss loads from the network with the avatar placeholder.
            Picasso.get().load(user.getProfilePicture()).placeholder(R.drawable.avtar).networkPolicy(NetworkPolicy.OFFLINE)
                    .into(profilePicView, new Callback() {
                        @Override
                        public void onSuccess() {
                            Picasso.get().load(user.getProfilePicture()).into(profilePicView);
                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(user.getProfilePicture())
                                    .placeholder(R.drawable.avtar).into(profilePicView);
                        }
                    });
        }

        // The question-appear sound plays half a second after creation when in-game music is on.
        if (ingameMusicPrefManager.getIngameMusicState()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundPool.play(soundIdQuestionAppear, 1, 1, 0, 0, 1);
                    soundPool.autoResume();
                }
            }, 500);
        }


        // Extras from the previous screen; missing ones fall back to 0, false, -1 and -1.
        questionNumber = getIntent().getIntExtra("Question1", 0);

        isFinalQuestion = getIntent().getBooleanExtra("FinalQuestion", false);
        gameId = getIntent().getIntExtra("GameId", -1);
        usersOnline = getIntent().getLongExtra("UsersOnline", -1);

        option1ProgressBar = findViewById(R.id.progressBar_option1);
        option2ProgressBar = findViewById(R.id.progressBar_option2);
        option3ProgressBar = findViewById(R.id.progressBar_option3);
        option4ProgressBar = findViewById(R.id.progressBar_option4);

        userScoreText.setText(String.valueOf(Globals.UserScore));
        dbManager = new DBManager(this);
        dbManager = dbManager.open();
        // Needs the database open, the views bound and language set; it fills the row fields that
        // everything below reads.
        showQuestion(questionNumber);
        ZoomImage();

        // Untimed questions show a single user online.
        if(timeLimit <= 0){
            usersOnlineText.setText("1");
        }
        // Icons follow the lifeline and 2x state, which getQuestion may just have changed.
        if (Globals.lifeLine <= 0) {
            lifeIcon.setVisibility(View.GONE);
        }
        if (!Globals.doublex) {
            doubleXIcon.setVisibility(View.GONE);
        }
        // A negative lifeLine turns 2x off and hides both the spectator and 2x icons.
        if (Globals.lifeLine < 0) {
            Globals.doublex = false;
            spectatorIcon.setVisibility(View.GONE);
            doubleXIcon.setVisibility(View.GONE);

        }
        doubleXIcon.setBackgroundResource(R.drawable.twox);


        // -1 means the extra was absent.
        if (usersOnline != -1) {
            usersOnlineText.setText(NumberWithSuffix.withSuffix(usersOnline));
        } else {
            usersOnlineText.setText("1");
        }

        // Installed after showQuestion so the views and fields the handlers use are already set.
        OptionClickListener();

        // Until startTimer stores the clock time, questionStartTime holds the countdown length in
        // milliseconds, e.g. 30000 for 30 seconds.
        int progress = remainingSeconds;
        questionStartTime = progress * 1000;
        questionTimerBar.setMax(progress);
        questionTimerBar.setIndeterminate(false);


        // Practice languages show a single user online.
        if (!language.toUpperCase().equals("ENGLISH") && !language.toUpperCase().equals("HINDI")) {

            usersOnlineText.setText("1");
        }

    }


    /**
     * Back shows an exit confirmation, in Hindi or English, instead of leaving. The dialog ignores
     * back and outside touches; No dismisses it, and Yes cancels the countdown and pending
     * runnables, marks the screen destroyed so late media completions do not start the timer, then
     * opens SelectGameActivity with CLEAR_TOP and finishes.
     */
    @Override
    public void onBackPressed() {

        if (settingsPrefManager.getLanguage().toUpperCase().equals("HINDI")) {
            View dialogLayout = View.inflate(Question1.this, R.layout.dialog_layout, null);
            Dialog dialog = new Dialog(Question1.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(dialogLayout);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The dialog text fields are rebound from the activity's views to this dialog's views
            // before being set.
            dialogTitle = dialogLayout.findViewById(R.id.tv1);
            dialogMessage = dialogLayout.findViewById(R.id.tv2);
            noButtonText = dialogLayout.findViewById(R.id.tv_No);
            yesButtonText = dialogLayout.findViewById(R.id.tv_Yes);

            dialogTitle.setText("क्या आप");
            dialogMessage.setText(" खेल से बाहर निकलना चाहते हैं ?");
            noButtonText.setText("नहीं");
            yesButtonText.setText("हाँ");
            FrameLayout buttonNo = dialog.findViewById(R.id.frmNo);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            FrameLayout buttonYes = dialog.findViewById(R.id.frmOk);
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(Question1.this, SelectGameActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Cleanup errors are swallowed so the exit still happens.
                    try {
                        isActivityDestroyed = true;
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        if (startNextRunnable != null) {
                            handler.removeCallbacks(startNextRunnable);
                        }
                        if (timerRunnable != null) {
                            handler.removeCallbacks(timerRunnable);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    startActivity(intent);
                    Question1.this.finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    dialog.cancel();
                }

            });
            dialog.show();
        } else {
            // Same dialog with English text.
            View dialogLayout = View.inflate(Question1.this, R.layout.dialog_layout, null);
            Dialog dialog = new Dialog(Question1.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(dialogLayout);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialogTitle = dialogLayout.findViewById(R.id.tv1);
            dialogMessage = dialogLayout.findViewById(R.id.tv2);
            noButtonText = dialogLayout.findViewById(R.id.tv_No);
            yesButtonText = dialogLayout.findViewById(R.id.tv_Yes);

            dialogTitle.setText("Are You Sure");
            dialogMessage.setText("You Want to Exit?");
            noButtonText.setText("NO");
            yesButtonText.setText("YES");
            FrameLayout buttonNo = dialog.findViewById(R.id.frmNo);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            FrameLayout buttonYes = dialog.findViewById(R.id.frmOk);
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(Question1.this, SelectGameActivity.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        isActivityDestroyed = true;
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        if (startNextRunnable != null) {
                            handler.removeCallbacks(startNextRunnable);
                        }
                        if (timerRunnable != null) {
                            handler.removeCallbacks(timerRunnable);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    startActivity(intent);
                    Question1.this.finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    dialog.cancel();
                }

            });
            dialog.show();
        }
    }

    /**
     * Tears down media, sounds, pending timers and both sockets; each media player is torn down
     * only while it is still playing or looping.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();


        if (tickPlayer != null) {

            if (!mIsPlayerRelease && (tickPlayer.isLooping() || tickPlayer.isPlaying())) {
                tickPlayer.reset();
                tickPlayer.stop();
                tickPlayer.release();

            }
        }

        if (questionAudioPlayer != null) {
            if (questionAudioPlayer.isLooping() || questionAudioPlayer.isPlaying()) {
                questionAudioPlayer.reset();
                questionAudioPlayer.stop();
                questionAudioPlayer.release();
            }
        }

        if (streamAudioPlayer != null) {
            if (streamAudioPlayer.isLooping() || streamAudioPlayer.isPlaying()) {
                streamAudioPlayer.reset();
                streamAudioPlayer.stop();
                streamAudioPlayer.release();
            }
        }
        // With soundPool null, a later playSound throws inside its try block, where the exception
        // is caught and printed.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        // Late media completions check this flag and skip starting the timer.
        isActivityDestroyed = true;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (startNextRunnable != null) {
            handler.removeCallbacks(startNextRunnable);
        }
        if (timerRunnable != null) {
            handler.removeCallbacks(timerRunnable);
        }
        // Both sockets close with the normal-closure code 1000.
        if (ws != null) ws.close(1000, null);
        if (wsanalytics != null) wsanalytics.close(1000, null);
    }

    /**
     * Pauses the tick once started, the question audio and the pre-question video, saving the
     * video's position for onPrepared.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (tickPlayer != null) {
            if (!mIsPlayerRelease) {
                if (tickPlayer.isLooping() || tickPlayer.isPlaying()) {
                    tickPlayer.pause();
                }
            }
        }
        if (questionAudioPlayer != null) {
            if (questionAudioPlayer.isLooping() || questionAudioPlayer.isPlaying()) {
                questionAudioPlayer.pause();
            }
        }

        if (preQuestionVideo != null) {
            if (preQuestionVideo.isPlaying()) {
                videoResumePosition = preQuestionVideo.getCurrentPosition();
                preQuestionVideo.pause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (tickPlayer != null) {
            if (!mIsPlayerRelease) {
                // Restarts the tick unless it is both looping and playing; e.g. a looping tick
                // paused by onPause has isPlaying false, so it starts again.
                if (!tickPlayer.isLooping() || !tickPlayer.isPlaying()) {
                    tickPlayer.start();

                }
            }
        }
        if (preQuestionVideo != null) {
            if (preQuestionVideo.isPlaying()) {
                preQuestionVideo.start();
                preQuestionVideo.seekTo(videoResumePosition);

            }
        }
    }

    /**
     * Public with a View parameter, the form android:onClick expects: shows the question photo
     * again and hides the button; startTimer makes this button visible only for image media with a
     * secondary URL.
     */
    public void reOpen(View view) {
        seePhotoView.setVisibility(View.VISIBLE);
        reOpenButton.setVisibility(View.GONE);

    }

    /**
     * Click handler that plays the pre-question media again. Audio restarts questionAudioPlayer
     * and pauses a running tick; video sets the URI again, preferring preMediaUrl, because
     * stopPlayback on completion released the earlier player. Neither completion listener here
     * starts the timer, and the audio one also hides the replay button.
     */
    public void replay(View view) {
        if (mediaType.equals("audio")) {
            audioGifView.setVisibility(View.VISIBLE);
            replayButton.setVisibility(View.GONE);
            if (questionAudioPlayer != null) {
                questionAudioPlayer.start();
            }
            if (tickPlayer != null) {
                if (!mIsPlayerRelease && (tickPlayer.isLooping() || tickPlayer.isPlaying())) {
                    tickPlayer.pause();

                }
            }

            if (questionAudioPlayer != null) questionAudioPlayer.setOnCompletionListener(mp -> {
                audioGifView.setVisibility(View.GONE);
                replayButton.setVisibility(View.GONE);
            });

        } else if (mediaType.equals("video")) {
            replayButton.setVisibility(View.GONE);
            MediaLoader mLoader = MediaLoader.getInstance(this);
            if (preMediaUrl != null && !preMediaUrl.matches("")) {
                String proxyUrl = mLoader.getProxyUrl(preMediaUrl);
                preQuestionVideo.setVideoURI(Uri.parse(proxyUrl));
            } else if (secondaryMediaUrl != null && !secondaryMediaUrl.matches("")) {
                String proxyUrl = mLoader.getProxyUrl(secondaryMediaUrl);
                preQuestionVideo.setVideoURI(Uri.parse(proxyUrl));

            }
            questionLayout.setVisibility(View.VISIBLE);
            preQuestionVideo.setVisibility(View.VISIBLE);
            preQuestionVideo.start();
            preQuestionVideo.setOnCompletionListener(mp -> {
                preQuestionVideo.setVisibility(View.GONE);
                preQuestionVideo.stopPlayback();
            });
        }
    }


    /**
     * Starts the answer countdown: fills the bar, records the start time, hides the photo and sets
     * the reopen button, then runs a CountDownTimer of totalSeconds with one-second ticks. The
     * shown number comes from remainingSeconds, not millisUntilFinished; CountDownTimer ticks at
     * once on start, so a 10-second countdown shows 10, then 9 and so on.
     */
    private void startTimer() {
        questionTimerBar.setProgress(totalSeconds);
        questionTimerBar.setMax(totalSeconds);
        questionStartTime = System.currentTimeMillis();
        seePhotoView.setVisibility(View.GONE);
        // Only non-audio, non-video media with a non-empty secondaryMediaUrl gets the reopen
        // button; with no media type the button is left as it is.
        if (mediaType != null) {
            if (mediaType.equals("audio")) {
                reOpenButton.setVisibility(View.GONE);
            } else if (mediaType.equals("video")) {
                reOpenButton.setVisibility(View.GONE);

            } else if (secondaryMediaUrl != null && !secondaryMediaUrl.matches("")) {
                reOpenButton.setVisibility(View.VISIBLE);
            } else {
                reOpenButton.setVisibility(View.GONE);
            }
        }
        countDownTimer = new CountDownTimer(totalSeconds * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                questionCountText.setText(String.valueOf(remainingSeconds));
                questionTimerBar.setProgress(remainingSeconds);
                remainingSeconds--;
            }

            @Override
            public void onFinish() {
                // Time is up: options are locked, questionStartTime returns to 0, the display
                // shows 0 whatever the counter reached, the tick stops and showAnswer runs.
                optionAButton.setClickable(false);
                optionBButton.setClickable(false);
                optionCButton.setClickable(false);
                optionDButton.setClickable(false);
                questionStartTime = 0;
                questionCountText.setText(String.valueOf(0));
                questionTimerBar.setProgress(0);
                if (ingameMusicPrefManager.getIngameMusicState()) {
                    if (tickPlayer != null) {
                        if (tickPlayer.isPlaying() || tickPlayer.isLooping()) {
                            tickPlayer.stop();
                        }
                    }
                }
                showAnswerFrom(Question1.this);
            }
        }.start();
    }

    /**
     * Sends a createGameLog message naming the lifeline used, e.g. "2X", with the same
     * reconnect-and-resend as sendAnalyticsLog; the log tag text is shared with it.
     */
    public void sendLifelineLog(String lifelines) {
        JsonObject object = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", authToken);
        data.addProperty("UserId", user.get_id());
        data.addProperty("GameId", gameId);
        data.addProperty("QuestionId", questionId);
        data.addProperty("lifelines", lifelines);
        object.addProperty("action", "createGameLog");
        object.add("data", data);
        boolean sent = ws.send(object.toString());
        if (sent) {
            Log.d("AnalyticsSent", "sendAnalyticsLog: Sent");
        } else {
            start();
            sendLifelineLog(lifelines);
        }
    }

    /**
     * Stops whichever pre-question media is playing. Stopping the stream offers replay, while
     * stopping question audio hides it; the video's stopPlayback releases its player, so replay
     * must set the URI again.
     */
    public void stopMediaPlayback() {
        // Stop audio playback if it's playing
        if (streamAudioPlayer != null && streamAudioPlayer.isPlaying()) {
            streamAudioPlayer.pause();
            streamAudioPlayer.stop();
            audioGifView.setVisibility(View.GONE);
            replayButton.setVisibility(View.VISIBLE);
        }

        if (questionAudioPlayer != null && questionAudioPlayer.isPlaying()) {
            questionAudioPlayer.pause();
            questionAudioPlayer.stop();
            audioGifView.setVisibility(View.GONE);
            replayButton.setVisibility(View.GONE);
        }
        // Stop video playback if it's playing
        if (preQuestionVideo != null && preQuestionVideo.isPlaying()) {
            preQuestionVideo.pause();
            preQuestionVideo.stopPlayback();
            preQuestionVideo.setVisibility(View.GONE);
        }
    }

    /**
     * Asks wsanalytics for the per-option counts of this game and question; replies go to
     * outputAnalytics. A failed send reopens the analytics socket and sends again.
     */
    public void sendselectanswerratio() {


        JsonObject object = new JsonObject();
        JsonObject data = new JsonObject();
        object.addProperty("action", "optionCount");


        data.addProperty("stage", Globals.STAGE);
        data.addProperty("GameId", gameId);
        data.addProperty("QuestionId", questionId);
        data.addProperty("authToken", authToken);


        object.add("data", data);
        boolean sent = wsanalytics.send(object.toString());
        if (sent) {
            Log.d("AnalyticRatio", "sendRatioselectedAns: Sent" + object);

        } else {
            startanalytics();
            sendselectanswerratio();

        }


    }

    /**
     * This opens the second socket, used only for option counts. Each call replaces wsanalytics
     * with a new connection; the previous one is closed first.
     */
    private void startanalytics() {
        // Both sockets use the same server request; they differ only in which method handles
        // replies.
        SocketAPIListener listener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                handleAnalyticsOutput(Question1.this, text);
            }
        };
        Request request = listener.getSocketRequest(Globals.Server_url);
        if (wsanalytics != null) wsanalytics.close(1000, null);
        wsanalytics = client.newWebSocket(request, listener);
    }

    /**
     * Adds points to an integer score, truncating the fraction toward zero: 10 with 2.9 gives 12,
     * and 10 with -1.5 gives 9.
     */
    public int addition(int score, float points) {
        return score + (int) points;
    }

    /**
     * Plays "Click", "Wrong" or "Right" at full volume, priority 0, no loop, normal rate, only
     * when in-game music is on; any other type plays nothing. autoResume resumes streams the pool
     * had paused, and exceptions, such as after onDestroy nulls the pool, are caught.
     */
    private void playSound(String type) {

        SharedPrefManager ingameclickSound = SharedPrefManager.getInstance(this);

        if (ingameclickSound.getIngameMusicState()) {

            try {
                switch (type) {

                    case "Click":
                        soundPool.play(soundIdClick, 1, 1, 0, 0, 1);
                        soundPool.autoResume();
                        break;

                    case "Wrong":
                        soundPool.play(soundIdWrong, 1, 1, 0, 0, 1);
                        soundPool.autoResume();
                        break;
                    case "Right":
                        soundPool.play(soundIdRight, 1, 1, 0, 0, 1);
                        soundPool.autoResume();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
