/*
 * Shows one quiz question read from the local question database, optionally plays audio, video or
 * an image before the options, then reveals the answer options with a countdown and settles the
 * answer. onViewCreated opens three WebSockets, binds views and calls showQuestion, which hands a
 * cursor to getQuestion. getQuestion fills the question fields and either calls ShowTimer directly
 * or goes through playPreMedia, whose completion paths call ShowTimer; ShowTimer's delayed
 * runnable calls startTimer. An option click, or the countdown's onFinish, leads to showAnswer,
 * which colours the options, updates the static Globals score and lifeline state, and posts a
 * delayed step that hands off to the next question through the host's sendinfo callback or starts
 * another activity. Much state is shared through public fields and Globals, so call order matters.
 */
package com.ralrelin.digitokiql.iql.GamePlay.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.database.DBManager;
import com.ralrelin.digitokiql.iql.AlphaQuiz.Alpha_Gameover;
import com.ralrelin.digitokiql.iql.BetaQuiz.Beta_GameOver;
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
 * Holds the state of a single question screen: views bound in Ids, the question row read in
 * getQuestion, the media players, three WebSockets, and the timers and posted runnables that must
 * be cancelled when the screen ends.
 */
public class QuestionFragment extends Fragment {
    public static final String TAG = QuestionFragment.class.getSimpleName();
    public TextView dtv;
    public ImageView wrongAns, rightAnswerIcon;
    public GifImageView audioImage;
    /**
     * Seconds still shown on the countdown label; getQuestion sets it from the option-time column,
     * and onTick lowers it by one per tick while it is above zero.
     */
    public int counter;
    /**
     * Full length of the option countdown in seconds, also from the option-time column; unlike
     * counter it is not lowered, so startTimer can use it for the bar's maximum and the timer's
     * duration.
     */
    public int totalSeconds;
    /**
     * Countdown created in startTimer; showAnswer cancels it for quiz type 1 once an answer
     * exists, and onDestroy and the quit dialog cancel it too.
     */
    public CountDownTimer progressTimer;
    public CountDownTimer downTimer;
    /**
     * mp plays the pre-question audio prepared by Player, mediaPlayer loops the timer sound
     * started in ShowTimer, and replaymusic is a second player on the same audio URL that the
     * replay icon restarts.
     */
    public MediaPlayer mp, mediaPlayer, replaymusic;
    public VideoView videoView;
    public ImageView replay_icon, reOpen_icon;
    public ProgressBar questionTimer;
    /**
     * Question number from the "Question1" argument; it is shown on screen, used as the cursor
     * offset in getQuestion and sent with the hand-off to the next question.
     */
    public int number;
    public int questionId;
    public String question;
    public RelativeLayout see_photo_layout, optionAContainer, optionBContainer, optionCContainer, optionDContainer, layout_option_a, layout_option_b, layout_option_c, layout_option_d;
    public TextView atv, btv, ctv, timer, option_a_count, option_b_count, option_c_count, option_d_count;
    public TextView tv_exit1, tvexit2, tv_yes, tv_no;
    public ImageView life, doubleXIcon, spectator, profilepic, rulesGifView;
    public Runnable runnable;
    public TextView questionNo, questionText, customToastText, username;
    public ImageView questionImage;
    public LinearLayout optionLayout, questionLayout;
    /**
     * Trimmed correct-answer text from the question row; showAnswer compares it with option texts
     * and with ans, ignoring case.
     */
    public String correctAnswer;
    /**
     * Points from the question row; showAnswer copies positivePoints or negativePoints into
     * pointsScored, and sendAnalyticsLog sends pointsScored.
     */
    public float positivePoints, negativePoints, pointsScored;
    /**
     * Game id from the "GameId" argument (-1 if absent); it goes into every socket message and
     * filters the online-user reply.
     */
    public int gameId;
    /**
     * ws carries game logs and leaderboard requests (replies go to output), wsanalytics carries
     * option-count requests (replies to outputAnalytics), and wsonlineuser carries online-user
     * requests (replies to outputOnlineUsers).
     */
    public WebSocket ws, wsanalytics, wsonlineuser;
    /**
     * True when this is the last question; it comes from the "FinalQuestion" argument, and
     * getQuestion also sets it when the cursor's row count equals the question number.
     */
    public boolean finalQuestion;
    /**
     * Seconds from the question row; in showAnswer a value of zero or less changes which screen
     * follows a wrong answer.
     */
    public int descriptionTime;
    /**
     * Bitmap loaded by loadImageInBackground and shown in the zoom dialog; it stays null until a
     * load succeeds.
     */
    public Bitmap image;
    /**
     * Texts of the options that are not empty; its size decides the 2x lifeline rules in
     * getQuestion.
     */
    public ArrayList<String> optionsList;
    public String optionA;
    public String optionB;
    public String optionC;
    public String optionD;
    public String secondlast;
    /**
     * Read from the "Lastquestion" preferences in onViewCreated; showAnswer parses it as an
     * integer and compares it with number.
     */
    public String lastquestion;
    /**
     * Start of the answering window in milliseconds; startTimer sets it to the current time and
     * setTimerToZero resets it to 0.
     */
    public long questionStartTime = 0;
    public int[] optionsProgress;
    public String description;
    /**
     * questiontimeint is the delay in seconds before the options appear; a value of zero or less
     * means the options are shown at once with no countdown start from getQuestion. analyticTime
     * is the delay in seconds before moving on after the answer.
     */
    public int questiontimeint, analyticTime;
    /**
     * Milliseconds from questionStartTime to the option click; sendAnalyticsLog sends it.
     */
    public long timeTakenToChoose = 0;
    public long timeTakenToChoose2 = 0;
    public long optionChooseTime = 0;
    /**
     * ans holds the text of the clicked option and stays empty if none was clicked; showAnswer and
     * onFinish treat an empty ans as no answer. ansB is checked alongside ans in showAnswer.
     */
    public String ans = "";
    public String ansB = "";
    /**
     * Set in onDestroy and by the quit dialog; media completion callbacks read it before starting
     * the option timer.
     */
    public boolean isFragmentDestroyed = false;
    /**
     * Replaced by ShowTimer and by showAnswer, so removeCallbacks in onDestroy and the quit path
     * act on the most recently created Handler.
     */
    public Handler handler;
    /**
     * True when the question row's bouncer column is "yes", ignoring case.
     */
    public boolean isBouncer = false;
    public boolean rightAns = true;
    public OkHttpClient client;
    public SoundPool soundPool;
    /**
     * Sample ids returned by soundPool.load in onViewCreated; playSound and the delayed runnables
     * pass them to soundPool.play.
     */
    public int button_tap, wrongAns_tap, rightAns_tap, question_appear_sound, option_appear_sound;
    /**
     * Video position in milliseconds saved by onPause; the video's onPrepared listener seeks to it
     * when it is above zero.
     */
    public int position;
    public DBManager dbManager;
    public SharedPrefManager prefManager, settingsPrefManager, sharedPrefManager;
    /**
     * Chooses the step after an answer: true hands off to the next question through sendInfo,
     * false starts the activity in intent and finishes the host.
     */
    public boolean isRequestQuestion = true;
    public TextView userOnlineText, userScore;
    /**
     * Host activity cast in onAttach; showAnswer's delayed runnable calls its send_data to request
     * the next question.
     */
    public Countdown_Fragment.sendinfo sendInfo;
    public int stackId;
    public String answerMedia;
    /**
     * "audio", "video" or "image" as returned by getMediaType in playPreMedia; it stays null if no
     * pre-media was played, and replay and startTimer branch on it.
     */
    public String mediaType;
    public User user;
    /**
     * URLs of media played before the question or before the options; getQuestion plays only the
     * first of the two that is set.
     */
    public String preQuestionsMedia;
    public String preOptionsMedia;
    public LinearLayout useronline_layout;
    /**
     * Runnable posted by ShowTimer that reveals the options and starts the countdown; onDestroy
     * and the quit dialog remove it.
     */
    public Runnable optionRunnable;
    /**
     * Activity to open after the answer when isRequestQuestion is false; showAnswer sets it, and
     * later branches there overwrite earlier ones.
     */
    public Intent intent = null;
    public String language;
    public String authToken;
    public SharedPrefManager sharedPrefInGameMusic;
    /**
     * Set by startTimer; onResume uses it to show or hide the option layouts.
     */
    public boolean timer_starts = false;
    /**
     * True while mediaPlayer is not started or has been released; every call site that pauses,
     * starts or releases mediaPlayer checks it first.
     */
    public boolean mIsPlayerRelease = true;
    /**
     * Online-user count from outputOnlineUsers, starting at 1; it is passed along with the
     * hand-off to the next question.
     */
    public long usersOnline = 1L;
    /**
     * Fade-in loaded in getQuestion and attached to the option texts in startTimer, so startTimer
     * must run after getQuestion.
     */
    public Animation animation;


    public QuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Binds every view field from the inflated layout; onViewCreated calls it before showQuestion,
     * because getQuestion and the listeners write to these views.
     */
    private void Ids(View view) {
        see_photo_layout = view.findViewById(R.id.see_photo_layout);
        life = view.findViewById(R.id.life);

        doubleXIcon = view.findViewById(R.id.double_x);

        spectator = view.findViewById(R.id.spectator);

        wrongAns = view.findViewById(R.id.wrong_ans);

        rightAnswerIcon = view.findViewById(R.id.right_ans);

        audioImage = view.findViewById(R.id.audio_photo);
        userOnlineText = view.findViewById(R.id.usersOnline);
        questionLayout = view.findViewById(R.id.questionLayout);
        questionImage = view.findViewById(R.id.see_photo);
        questionNo = view.findViewById(R.id.questionNo);
        questionText = view.findViewById(R.id.question_text);
        optionLayout = view.findViewById(R.id.option_layout);
        replay_icon = view.findViewById(R.id.replay);
        reOpen_icon = view.findViewById(R.id.reOpen);
        optionAContainer = view.findViewById(R.id.option_a);
        optionBContainer = view.findViewById(R.id.option_b);
        optionCContainer = view.findViewById(R.id.option_c);
        optionDContainer = view.findViewById(R.id.option_d);
        atv = view.findViewById(R.id.atv);
        btv = view.findViewById(R.id.btv);
        ctv = view.findViewById(R.id.ctv);
        dtv = view.findViewById(R.id.dtv);
        timer = view.findViewById(R.id.count_question);
        questionTimer = view.findViewById(R.id.question_timer);
        option_a_count = view.findViewById(R.id.option_a_count);
        option_b_count = view.findViewById(R.id.option_b_count);
        option_c_count = view.findViewById(R.id.option_c_count);
        option_d_count = view.findViewById(R.id.option_d_count);

        layout_option_a = view.findViewById(R.id.layout_option_a);
        layout_option_b = view.findViewById(R.id.layout_option_b);
        layout_option_c = view.findViewById(R.id.layout_option_c);
        layout_option_d = view.findViewById(R.id.layout_option_d);
        customToastText = view.findViewById(R.id.text_custom_toast);

        tv_exit1 = view.findViewById(R.id.tv1);
        tvexit2 = view.findViewById(R.id.tv2);
        tv_no = view.findViewById(R.id.tv_No);
        tv_yes = view.findViewById(R.id.tv_Yes);

        profilepic = view.findViewById(R.id.profilepic);
        rulesGifView = view.findViewById(R.id.image_rules_gif);

        videoView = view.findViewById(R.id.preQuestionVideo);
        userScore = view.findViewById(R.id.userScore);
        username = view.findViewById(R.id.username);
        useronline_layout = view.findViewById(R.id.useronline_layout);

    }

    private void OptionClickListener() {
        // Each of the four option listeners does the same work for its own label: it records the
        // time, stops any playing media, stores the chosen text in ans and locks the screen so
        // that only the first click counts.
        optionAContainer.setOnClickListener(v -> {
            // Elapsed time since the options appeared, in milliseconds. If the timer never
            // started, questionStartTime still holds the value from onViewCreated.
            timeTakenToChoose = System.currentTimeMillis() - questionStartTime;
            // Stops the question audio or video so that a late completion callback does not keep
            // playing over the answer.
            stopMediaIfPlaying();
            ans = atv.getText().toString();
            optionAContainer.setBackgroundResource(R.drawable.option_select);
            // All four options and the 2x icon become unclickable, so a second tap cannot change
            // ans or send a second log.
            optionAContainer.setClickable(false);
            optionBContainer.setClickable(false);
            optionCContainer.setClickable(false);
            optionDContainer.setClickable(false);
            doubleXIcon.setClickable(false);
            playSound("Click");
            replay_icon.setVisibility(View.GONE);
            reOpen_icon.setVisibility(View.GONE);

            // Only questions with a positive question time send the game log and the leaderboard
            // request over ws; both go out before showAnswer runs.
            if (questiontimeint > 0) {
                sendAnalyticsLog();

                FetchUserData();

            }

            // Quiz type 1 reveals the answer as soon as an option is clicked; other quiz types
            // wait for the countdown's onFinish to call showAnswer.
            if (Globals.Quiztype == 1) {

                showAnswer();

            }


        });
        // Same steps as option A, with btv's text as the answer.
        optionBContainer.setOnClickListener(v -> {
            timeTakenToChoose = System.currentTimeMillis() - questionStartTime;
            stopMediaIfPlaying();
            ans = btv.getText().toString();
            optionBContainer.setBackgroundResource(R.drawable.option_select);
            optionAContainer.setClickable(false);
            optionBContainer.setClickable(false);
            optionCContainer.setClickable(false);
            optionDContainer.setClickable(false);
            doubleXIcon.setClickable(false);
            playSound("Click");
            replay_icon.setVisibility(View.GONE);
            reOpen_icon.setVisibility(View.GONE);

            if (questiontimeint > 0) {
                sendAnalyticsLog();

                FetchUserData();

            }

            if (Globals.Quiztype == 1) {

                showAnswer();

            }
        });
        // Same steps as option A, with ctv's text as the answer.
        optionCContainer.setOnClickListener(v -> {
            timeTakenToChoose = System.currentTimeMillis() - questionStartTime;
            stopMediaIfPlaying();
            ans = ctv.getText().toString();
            optionCContainer.setBackgroundResource(R.drawable.option_select);
            optionAContainer.setClickable(false);
            optionBContainer.setClickable(false);
            optionCContainer.setClickable(false);
            optionDContainer.setClickable(false);
            doubleXIcon.setClickable(false);
            playSound("Click");
            replay_icon.setVisibility(View.GONE);
            reOpen_icon.setVisibility(View.GONE);

            if (questiontimeint > 0) {
                sendAnalyticsLog();

                FetchUserData();

            }

            if (Globals.Quiztype == 1) {

                showAnswer();

            }
        });
        // Same steps as option A, with dtv's text as the answer.
        optionDContainer.setOnClickListener(v -> {
            timeTakenToChoose = System.currentTimeMillis() - questionStartTime;
            stopMediaIfPlaying();
            ans = dtv.getText().toString();
            optionDContainer.setBackgroundResource(R.drawable.option_select);
            optionAContainer.setClickable(false);
            optionBContainer.setClickable(false);
            optionCContainer.setClickable(false);
            optionDContainer.setClickable(false);
            doubleXIcon.setClickable(false);
            playSound("Click");
            replay_icon.setVisibility(View.GONE);
            reOpen_icon.setVisibility(View.GONE);

            if (questiontimeint > 0) {
                sendAnalyticsLog();

                FetchUserData();

            }

            if (Globals.Quiztype == 1) {

                showAnswer();

            }
        });

    }

    /**
     * Posts optionRunnable after counts seconds, for example 5 seconds as a 5000 ms delay. When it
     * runs, it fades the options in over one second, starts the countdown, shows a lifeline
     * message after 500 ms for five seconds, and starts the looping timer sound after 400 ms if
     * in-game music is on.
     */
    private void ShowTimer(int counts) {

        // A new Handler is created on each call; only the latest one is kept in the handler field.
        handler = new Handler();

        optionRunnable = new Runnable() {
            @Override
            public void run() {
                optionLayout.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = new AlphaAnimation(0, 1);
                fadeInAnimation.setDuration(1000); // animation duration
                fadeInAnimation.setInterpolator(new LinearInterpolator());
                fadeInAnimation.setRepeatMode(0); // repeat mode
                fadeInAnimation.setRepeatCount(0);
                optionLayout.startAnimation(fadeInAnimation);
                // startTimer fills the option texts and starts progressTimer, so options become
                // clickable only from this point.
                startTimer();

                Handler handlerForToast = new Handler();
                Handler handlerForTwoXOption = new Handler();
                Handler handlerForTwoXOptiontoast = new Handler();

                // Picks the Hindi or the English message set from the language setting; both
                // branches test the same lifeline conditions.
                if (settingsPrefManager.getLanguage().toUpperCase().equals("HINDI")) {

                    handlerForTwoXOption.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // With no life left and 2x available it shows the 2x message; with a
                            // life and no 2x it shows the life message; with both it shows the
                            // combined message. With neither, for example lifeLine 0 and doublex
                            // false, no message is shown.
                            if ((Globals.lifeLine <= 0 && Globals.doublex == true)) {


                                // The hide is posted before the text is shown, and it clears the
                                // message 5000 ms later.
                                handlerForTwoXOptiontoast.postDelayed(new Runnable() {
                                    public void run() {
                                        customToastText.setVisibility(View.INVISIBLE);
                                    }
                                }, 5000);

                                customToastText.setVisibility(View.VISIBLE);

                                customToastText.setText("आपके पास 2x विकल्प उपलब्ध है");


                            } else if ((Globals.lifeLine > 0 && Globals.doublex == false)) {

                                handlerForTwoXOptiontoast.postDelayed(new Runnable() {
                                    public void run() {
                                        customToastText.setVisibility(View.INVISIBLE);
                                    }
                                }, 5000);

                                customToastText.setVisibility(View.VISIBLE);
                                customToastText.setText("आपके पास जीवन उपलब्ध है");


                            } else if ((Globals.lifeLine > 0 || Globals.doublex == true)) {

                                if (Globals.lifeLine > 0 && Globals.doublex == true) {

                                    handlerForTwoXOptiontoast.postDelayed(new Runnable() {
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

                } else {

                    // English messages under the same three conditions as the Hindi branch.
                    handlerForToast.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if ((Globals.lifeLine <= 0 && Globals.doublex == true)) {


                                handlerForTwoXOptiontoast.postDelayed(new Runnable() {
                                    public void run() {
                                        customToastText.setVisibility(View.INVISIBLE);
                                    }
                                }, 5000);

                                customToastText.setVisibility(View.VISIBLE);

                                customToastText.setText("2x Option is Available");


                            } else if ((Globals.lifeLine > 0 && Globals.doublex == false)) {

                                handlerForTwoXOptiontoast.postDelayed(new Runnable() {
                                    public void run() {
                                        customToastText.setVisibility(View.INVISIBLE);
                                    }
                                }, 5000);

                                customToastText.setVisibility(View.VISIBLE);
                                customToastText.setText("Life is Available");


                            } else if ((Globals.lifeLine > 0 || Globals.doublex == true)) {

                                if (Globals.lifeLine > 0 && Globals.doublex == true) {

                                    handlerForTwoXOptiontoast.postDelayed(new Runnable() {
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

                SharedPrefManager sharedPrefInGameMusic2 = SharedPrefManager.getInstance(getContext());
                // A fresh looping timer-sound player is created each time the runnable runs and is
                // stored in mediaPlayer, the player that showAnswer and the lifecycle methods
                // stop.
                mediaPlayer = MediaPlayer.create(getContext(), R.raw.tiktok_timer_sound_new);
                mediaPlayer.setWakeMode(getContext(), PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {


                        // If replaymusic exists and is neither playing nor looping, the timer loop
                        // and the option-appear sound start; if the replay audio is playing, the
                        // timer loop is paused so the two do not overlap. Without replaymusic they
                        // start directly.
                        if (sharedPrefInGameMusic2.getIngameMusicState() == true) {

                            if (replaymusic != null) {
                                if (!replaymusic.isPlaying() && !replaymusic.isLooping()) {
                                    mediaPlayer.start();
                                    mediaPlayer.setLooping(true);
                                    if (soundPool != null) {
                                        soundPool.play(option_appear_sound, 1, 1, 0, 0, 1);
                                        soundPool.autoResume();
                                    }
                                } else {
                                    mediaPlayer.pause();
                                }
                            } else {
                                mediaPlayer.start();
                                mediaPlayer.setLooping(true);
                                if (soundPool != null) {
                                    soundPool.play(option_appear_sound, 1, 1, 0, 0, 1);
                                    soundPool.autoResume();
                                }
                            }
                            // Marks mediaPlayer as live, so onPause, onResume, replay and
                            // onDestroy will act on it; this happens in the pause branch too.
                            mIsPlayerRelease = false;
                        }


                    }
                }, 400);

            }

        };

        handler.postDelayed(optionRunnable, 1000 * counts);
    }

    /**
     * Clicking the question image opens a full-screen dialog with a zoomable PhotoView showing the
     * bitmap from loadImageInBackground; the dialog closes on the close button or on a touch
     * outside it.
     */
    private void ZoomImage() {


        questionImage.setOnClickListener(v -> {


            View dialogView = View.inflate(getContext(), R.layout.image_dialog_view, null);
            ImageButton closeImage = dialogView.findViewById(R.id.closeImage);
            PhotoView view_image = dialogView.findViewById(R.id.view_image);

            view_image.setImageBitmap(image);
            view_image.setBackgroundColor(Color.TRANSPARENT);

            Dialog dialog = new Dialog(getContext());
            dialog.setContentView(dialogView);
            dialog.setCanceledOnTouchOutside(true);
            // A new LayoutParams with only width and height set to MATCH_PARENT is applied to the
            // dialog's window after show, with a black window background.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.show();
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.black);
            dialog.getWindow().setAttributes(lp);


            closeImage.setOnClickListener(v1 -> {


                dialog.dismiss();


            });


        });


    }

    /**
     * Makes the fragment root focusable and focused so it receives key events, then installs a key
     * listener that answers the back key with a quit-confirmation dialog. onResume calls it each
     * time, so the listener is set again after every resume.
     */
    private void backpress() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();


        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Reacts only to the key's release; returning true consumes the event, and every
                // other key returns false so normal handling continues.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {


                    View dialogLayout = View.inflate(getContext(), R.layout.dialog_layout, null);

                    Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(dialogLayout);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    // These fields, first bound in Ids, now point at the dialog's text views.
                    tv_exit1 = dialogLayout.findViewById(R.id.tv1);
                    tvexit2 = dialogLayout.findViewById(R.id.tv2);
                    tv_no = dialogLayout.findViewById(R.id.tv_No);
                    tv_yes = dialogLayout.findViewById(R.id.tv_Yes);

                    tv_exit1.setText("You are in an ongoing appointment quiz. If you leave now, you can’t join back and you will miss out on all the points.");
                    tvexit2.setText("You Want to Exit?");
                    tvexit2.setVisibility(View.GONE);

                    tv_no.setText("No, Continue");
                    tv_yes.setText("Yes, Quit");

                    FrameLayout frmNo = dialog.findViewById(R.id.frmNo);
                    frmNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Closes the dialog and stays in the game
                            dialog.dismiss();
                        }
                    });

                    // Confirming quit marks the fragment destroyed, cancels the countdown and both
                    // posted runnables, then opens SelectGameActivity with CLEAR_TOP, finishes the
                    // host activity and fades between them.
                    FrameLayout frmOk = dialog.findViewById(R.id.frmOk);
                    frmOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog.cancel();

                            // Quit the current game and go back to the game selection screen
                            Intent i = new Intent(getContext(), SelectGameActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // Cleanup errors are swallowed so that leaving the game still goes
                            // ahead.
                            try {
                                isFragmentDestroyed = true;
                                if (progressTimer != null) {
                                    progressTimer.cancel();
                                }
                                if (runnable != null) {
                                    handler.removeCallbacks(runnable);
                                }
                                if (optionRunnable != null) {
                                    handler.removeCallbacks(optionRunnable);
                                }

                            } catch (Exception e) {

                            }

                            getActivity().startActivity(i);
                            getActivity().finish();
                            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                        }
                    });

                    dialog.show();
                    return true;
                } else {
                    return false;
                }

            }
        });

    }

    /**
     * Sends a totalUsers request on wsonlineuser; outputOnlineUsers handles the reply. If send
     * returns false the socket is recreated, but the request itself is not sent again here.
     */
    private void checkUsersOnline() {

        JsonObject object = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", authToken);
        data.addProperty("GameId", gameId);
        data.addProperty("QuizNo", Globals.QuizNo);

        object.addProperty("action", "totalUsers");
        object.add("data", data);

        boolean result = wsonlineuser.send(object.toString());

        if (!result) {
            startonlineUser();
        }

    }

    /**
     * Classifies a lowercase extension that includes its dot: ".mp3" gives "audio", ".mp4" gives
     * "video", and anything else, such as ".jpg" or an unknown suffix, gives "image".
     */
    private String getMediaType(String ext) {
        //file has an extension
        List<String> audio = Arrays.asList(".mp3", ".wav", ".ogg", ".flac", ".aac");
        List<String> video = Arrays.asList(".3gp", ".mp4", ".webm", ".mkv");

        if (audio.contains(ext)) {
            return "audio";
        } else if (video.contains(ext)) {
            return "video";
        } else {
            return "image";
        }

    }

    /**
     * Reads one question row and turns it into screen state: the fields, the timer label and bar,
     * which media or options appear first, the option list and the 2x lifeline state. Column order
     * is fixed: id, question, answer, options A to D, answer media, description, bouncer,
     * pre-question media, pre-options media, an unused text column, question time, analytic time,
     * option time, positive points, negative points and description time.
     */
    private void getQuestion(Cursor curser, int questionNo) {
        try {
            // move is relative to the cursor's current position, which FetchEnglishQuestion leaves
            // on the first row. So questionNo 1 stays on row 0, and questionNo 3 lands on row 2.
            if (curser.move(questionNo - 1)) {
                // Marks the last row as final, for example questionNo 10 in a 10-row cursor;
                // otherwise finalQuestion keeps the value from the arguments.
                if (curser.getCount() == questionNo) {
                    finalQuestion = true;
                }
                questionId = curser.getInt(0);
                question = curser.getString(1);
                correctAnswer = curser.getString(2);
                correctAnswer = correctAnswer.trim();
                optionA = curser.getString(3).trim();
                optionB = curser.getString(4).trim();
                optionC = curser.getString(5).trim();
                optionD = curser.getString(6).trim();
                answerMedia = curser.getString(7);
                description = curser.getString(8);
                final String bouncer = curser.getString(9);
                preQuestionsMedia = curser.getString(10);
                preOptionsMedia = curser.getString(11);
                // Column 12 is read and its value is not used.
                curser.getString(12);
                final int questiontime = curser.getInt(13);
                analyticTime = curser.getInt(14);
                int optionTime = curser.getInt(15);
                timer.setText(String.valueOf(optionTime));
                positivePoints = curser.getFloat(16);
                negativePoints = curser.getFloat(17);
                descriptionTime = curser.getInt(18);
                // Both start at the option time: counter counts down on the label, while
                // totalSeconds stays fixed for startTimer.
                counter = optionTime;
                totalSeconds = optionTime;
                questiontimeint = (questiontime);
                questionTimer.setMax(optionTime);

                // Pre-question media takes priority and only one media item plays. With a positive
                // question time only the timer views are shown here, and the options arrive later
                // through ShowTimer from the media completion paths or the image branch; with zero
                // or less the options show at once.
                if (preQuestionsMedia != null && !preQuestionsMedia.trim().isEmpty()) {

                    playPreMedia(preQuestionsMedia, questiontimeint);
                    if (questiontimeint > 0) {
                        timer.setVisibility(View.VISIBLE);
                        questionTimer.setVisibility(View.VISIBLE);
                    } else {
                        optionLayout.setVisibility(View.VISIBLE);
                    }
                } else if (preOptionsMedia != null && !preOptionsMedia.trim().isEmpty()) {

                    playPreMedia(preOptionsMedia, questiontimeint);
                    if (questiontimeint > 0) {
                        timer.setVisibility(View.VISIBLE);
                        questionTimer.setVisibility(View.VISIBLE);
                    } else {
                        optionLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With no media, a positive question time starts the delayed option reveal
                    // directly; otherwise the options are visible immediately.
                    if (questiontimeint > 0) {
                        timer.setVisibility(View.VISIBLE);
                        questionTimer.setVisibility(View.VISIBLE);
                        ShowTimer(questiontimeint);
                    } else {
                        optionLayout.setVisibility(View.VISIBLE);

                    }
                }

                //Question appears Animation
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);

                this.questionNo.setText(String.valueOf(number));
                questionText.setText(question);

                // Only non-empty options are collected; matches("") is true only for an empty
                // string, and the options were trimmed above.
                optionsList = new ArrayList<>();
                if (!optionA.matches("") && optionA != null) {
                    optionsList.add(optionA);
                }
                if (!optionB.matches("") && optionB != null) {
                    optionsList.add(optionB);
                }
                if (!optionC.matches("") && optionC != null) {
                    optionsList.add(optionC);
                }
                if (!optionD.matches("") && optionD != null) {
                    optionsList.add(optionD);
                }

                // 2x rules: with two options and the 2x setting off, 2x is turned off. With more
                // than two options and the setting off on a non-final question, 2x comes from the
                // stored TwoXLIFE value. On a final question 2x is turned off, and lifeLine below
                // 0 shows the spectator icon, otherwise lifeLine is reset to 0. Fewer than two
                // options, or two with the setting on, leave Globals.doublex unchanged.
                if (optionsList.size() == 2 && settingsPrefManager.get2x() == false) {
                    Globals.doublex = false;
                } else if (optionsList.size() > 2 && settingsPrefManager.get2x() == false && finalQuestion == true) {
                    if (Globals.lifeLine < 0) {
                        Globals.doublex = false;
                        spectator.setVisibility(View.VISIBLE);
                        doubleXIcon.setVisibility(View.GONE);
                    } else {
                        Globals.doublex = false;
                        Globals.lifeLine = 0;
                    }
                } else if (optionsList.size() > 2 && settingsPrefManager.get2x() == false && finalQuestion == false) {
                    Globals.doublex = sharedPrefManager.getTwoXLIFE();
                } else if (optionsList.size() > 2 && settingsPrefManager.get2x() == true && finalQuestion == false) {
                    Globals.doublex = false;
                } else if (optionsList.size() > 2 && settingsPrefManager.get2x() == true && finalQuestion == true) {
                    if (Globals.lifeLine < 0) {
                        Globals.doublex = false;
                        spectator.setVisibility(View.VISIBLE);
                        doubleXIcon.setVisibility(View.GONE);
                    } else {
                        Globals.doublex = false;
                        Globals.lifeLine = 0;
                    }
                }

                // The bouncer column must be non-null here, since equalsIgnoreCase is called on
                // it.
                isBouncer = bouncer.equalsIgnoreCase("yes");


            } else {
                // move returns false when the offset runs past the rows, so no fields are filled
                // and only a toast appears.
                Toast.makeText(getContext(), "All Question Finished", Toast.LENGTH_SHORT).show();
            }
            // Closes the database once the row has been read; showQuestion closes it again
            // afterwards.
            dbManager.close();


        } catch (Exception e) {
            Toast.makeText(getContext(), "Error 1004. Unable to fetch any questions for you, please make sure you join on time or retry", Toast.LENGTH_LONG).show();
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(getContext(), SelectGameActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    try {

                        if (progressTimer != null) {
                            progressTimer.cancel();
                        }
                        if (runnable != null) {
                            handler.removeCallbacks(runnable);
                        }
                        if (optionRunnable != null) {
                            handler.removeCallbacks(optionRunnable);
                        }

                    } catch (Exception ex) {

                    }

                    getActivity().startActivity(i);
                    getActivity().finish();
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        }


    }

    /**
     * Picasso's get() blocks until the bitmap loads, so it runs on a new thread, and the view
     * changes are posted back to the main thread. On failure the image area is hidden and image
     * keeps its previous value.
     */
    private void loadImageInBackground(String imageurl) {
        Runnable imageLoader = () -> {
            try {
                image = Picasso.get().load(imageurl).get();

                ThreadUtils.runOnUiThread(() -> {

                    questionImage.setImageBitmap(image);

                    see_photo_layout.setVisibility(View.VISIBLE);
                    questionImage.setVisibility(View.VISIBLE);

                });
            } catch (Exception e) {

                ThreadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        see_photo_layout.setVisibility(View.GONE);
                        questionImage.setVisibility(View.GONE);


                    }
                });
                e.printStackTrace();
            }
        };
        new Thread(imageLoader).start();
    }

    /**
     * Handles messages on ws: when the reply has a non-null "msg", its text is stored in
     * Globals.gameovermessage. Text that is not a JSON object makes getAsJsonObject throw, and
     * nothing here catches it.
     */
    private void output(String text) {
        JsonObject response = JsonParser.parseString(text).getAsJsonObject();


        if (response.has("msg") && !response.get("msg").isJsonNull()) {
            Globals.gameovermessage = response.get("msg").getAsString();

        }
    }

    /**
     * Expects a "data" array of objects with "label" and "count". Each label is compared, ignoring
     * case, with each option's text, and the count goes to the matching option's counter label on
     * the main thread. A label equal to several option texts updates each of them; any parse error
     * is caught and printed.
     */
    private void outputAnalytics(String text) {
        try {

            JsonObject response = JsonParser.parseString(text).getAsJsonObject();
            JsonArray dataArray = response.getAsJsonArray("data");

            for (int i = 0; i < dataArray.size(); i++) {
                String label = dataArray.get(i).getAsJsonObject().get("label").getAsString();
                String count = dataArray.get(i).getAsJsonObject().get("count").getAsString();

                if (optionA.toLowerCase().equalsIgnoreCase(label)) {

                    ThreadUtils.runOnUiThread(() -> {
                        // The UI update runs only when the count is not null.
                        if (count != null){
                            option_a_count.setText(count);
                        }
                        Log.d("Arlen", "Count is :" + count + " label is :" + label);
                        Log.d("Arlen", "value of analytic in option1 is :" + count);

                    });

                }
                if (optionB.toLowerCase().equalsIgnoreCase(label)) {

                    ThreadUtils.runOnUiThread(() -> {
                        if (count != null){
                        option_b_count.setText(count);

                        }
                        Log.d("Arlen", "Count is :" + count + " label is :" + label);
                        Log.d("Arlen", "value of analytic in option2 is :" + count);

                    });

                }
                if (optionC.toLowerCase().equalsIgnoreCase(label)) {

                    ThreadUtils.runOnUiThread(() -> {
                        if (count != null){
                        option_c_count.setText(count);
                        }
                        Log.d("Arlen", "Count is :" + count + " label is :" + label);
                        Log.d("Arlen", "value of analytic in option4 is :" + count);

                    });

                }
                if (optionD.toLowerCase().equalsIgnoreCase(label)) {

                    ThreadUtils.runOnUiThread(() -> {
                        if (count != null){
                        option_d_count.setText(count);}
                        Log.d("Arlen", "Count is :" + count + " label is :" + label);
                        Log.d("Arlen", "value of analytic in option4 is :" + count);

                    });

                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when "msg" is exactly "number of users found". For each data entry whose GameId
     * equals gameId it updates usersOnline, the suffixed label text and Globals.useronline on the
     * main thread; every entry is logged.
     */
    private void outputOnlineUsers(String text) {
        JsonObject response = JsonParser.parseString(text).getAsJsonObject();

        if (response.has("msg") && !response.get("msg").isJsonNull() && response.get("msg").getAsString().equals("number of users found")) {
            JsonArray array = response.get("data").getAsJsonArray();

            for (JsonElement element : array) {
                if (element.getAsJsonObject().get("GameId").getAsInt() == gameId) {
                    ThreadUtils.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            usersOnline = element.getAsJsonObject().get("totalUsers").getAsLong();
                            userOnlineText.setText(NumberWithSuffix.withSuffix(usersOnline));
                            Globals.useronline = usersOnline;

                        }
                    });

                }
                Log.d("Arlen", "GameId:" + element.getAsJsonObject().get("GameId").getAsString() + " totalUsers:" + element.getAsJsonObject().get("totalUsers").getAsInt());
            }
        }

    }

    /**
     * Finds the extension after the last dot of the whole URL, so "a/b.mp3" gives ".mp3" and
     * audio, while "a/b.mp3?t=1" gives ".mp3?t=1" and is treated as an image. A URL whose only dot
     * is at index 0, or that has no dot, plays nothing and sets no mediaType.
     */
    private void playPreMedia(String mediaurl, int questiontimeint) {

        int mediaPosition = mediaurl.lastIndexOf('.');   //Getting extension of media file
        if (mediaPosition > 0) {
            String extension = mediaurl.substring(mediaPosition).toLowerCase();
            mediaType = getMediaType(extension);

            // Both audio branches prepare mp through Player and create replaymusic from the same
            // URL. The timed branch leaves the options hidden until Player's completion calls
            // ShowTimer, while the untimed branch shows them right away.
            if (mediaType.equals("audio")) {


                if (questiontimeint > 0) {
                    questionLayout.setVisibility(View.VISIBLE);
                    mp = new MediaPlayer();
                    audioImage.setVisibility(View.VISIBLE);
                    new Player().execute(mediaurl);
                    // MediaPlayer.create returns null when it cannot open the source, hence the
                    // null check.
                    replaymusic = MediaPlayer.create(getContext(), Uri.parse(mediaurl));
                    if (replaymusic != null) replaymusic.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } else {
                    questionLayout.setVisibility(View.VISIBLE);
                    mp = new MediaPlayer();
                    audioImage.setVisibility(View.VISIBLE);
                    new Player().execute(mediaurl);
                    replaymusic = MediaPlayer.create(getContext(), Uri.parse(mediaurl));
                    if (replaymusic != null) replaymusic.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else if (mediaType.equals("video")) {

                // The video plays through MediaLoader's proxy URL for the media.
                MediaLoader videoProxy = MediaLoader.getInstance(getContext());

                videoView.setVideoURI(Uri.parse(videoProxy.getProxyUrl(mediaurl)));

                questionLayout.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.VISIBLE);
                videoView.setZOrderOnTop(true);
                videoView.start();
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // After onPause the saved position is restored; otherwise playback seeks
                        // to 1 ms before starting.
                        if (position > 0) {
                            videoView.seekTo(position);
                        } else {
                            videoView.seekTo(1);
                        }
                        videoView.start();
                    }
                });
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        videoView.setVisibility(View.GONE);
                        replay_icon.setVisibility(View.VISIBLE);

                        // isFragmentDestroyed is set when the fragment is destroyed or the user quits. It stops
                        // a completing video from starting the option timer afterwards.
                        if (!isFragmentDestroyed) {

                            // This check uses >= 0, so a question time of 0 still calls
                            // ShowTimer(0) and posts the options with no delay, while the audio
                            // path requires a positive time.
                            if (questiontimeint >= 0) {
                                timer.setVisibility(View.VISIBLE);
                                questionTimer.setVisibility(View.VISIBLE);
                                ShowTimer(questiontimeint);
                            }
                        }
                        videoView.stopPlayback();

                    }
                });
            } else {
                // For images the delayed option reveal is scheduled at once for positive question
                // times, whether or not the image loads.
                loadImageInBackground(mediaurl);
                if (questiontimeint > 0) {
                    ShowTimer(questiontimeint);
                }
            }
        }
    }

    /**
     * Plays the tap, right or wrong sample for "Click", "Right" or "Wrong"; any other string plays
     * nothing. Nothing plays when in-game music is off or after onDestroy has nulled soundPool.
     */
    private void playSound(String click) {
        SharedPrefManager sharedPrefInGameMusic1 = SharedPrefManager.getInstance(getContext());

        if (sharedPrefInGameMusic1.getIngameMusicState() == true) {

            try {
                switch (click) {
                    case "Click":
                        if (soundPool != null) {
                            soundPool.play(button_tap, 1, 1, 0, 0, 1);
                            soundPool.autoResume();
                        }
                        break;
                    case "Right":
                        if (soundPool != null) {
                            soundPool.play(rightAns_tap, 1, 1, 0, 0, 1);
                            soundPool.autoResume();
                        }
                        break;
                    case "Wrong":
                        if (soundPool != null) {
                            soundPool.play(wrongAns_tap, 1, 1, 0, 0, 1);
                            soundPool.autoResume();
                        }
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The float is cast to int, so it is truncated toward zero: 10 plus 2.5 gives 12, and 10 plus
     * -1.5 gives 9.
     */
    private int addition(int score, float points) {

        return score + (int) points;
    }

    /**
     * Brings back the question image that startTimer hid; startTimer shows this icon only for
     * image media with pre-options media set.
     */
    private void reOpen() {
        reOpen_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                questionImage.setVisibility(View.VISIBLE);
                reOpen_icon.setVisibility(View.GONE);
            }
        });
    }

    /**
     * For audio, restarts replaymusic and pauses a live timer loop; when the replay ends both
     * icons are hidden. For video, reloads the pre-question or else the pre-options URL through
     * the proxy and plays it; this completion listener replaces the one from playPreMedia, so the
     * end of a replay does not call ShowTimer again.
     */
    private void replay() {
        replay_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaType.equals("audio")) {
                    audioImage.setVisibility(View.VISIBLE);
                    replay_icon.setVisibility(View.GONE);
                    if (replaymusic != null) {
                        replaymusic.start();
                    }
                    if (mediaPlayer != null) {
                        if (!mIsPlayerRelease && (mediaPlayer.isLooping() || mediaPlayer.isPlaying())) {
                            mediaPlayer.pause();
                        }
                    }

                    if (replaymusic != null) replaymusic.setOnCompletionListener(mp -> {
                        audioImage.setVisibility(View.GONE);
                        replay_icon.setVisibility(View.GONE);
                    });

                } else if (mediaType.equals("video")) {
                    replay_icon.setVisibility(View.GONE);
                    MediaLoader videoProxy = MediaLoader.getInstance(getContext());
                    if (preQuestionsMedia != null && !preQuestionsMedia.matches("")) {
                        videoView.setVideoURI(Uri.parse(videoProxy.getProxyUrl(preQuestionsMedia)));
                    } else if (preOptionsMedia != null && !preOptionsMedia.matches("")) {
                        videoView.setVideoURI(Uri.parse(videoProxy.getProxyUrl(preOptionsMedia)));
                    }

                    questionLayout.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.VISIBLE);
                    videoView.start();
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            videoView.setVisibility(View.GONE);
                            videoView.stopPlayback();

                        }
                    });
                }

            }
        });
    }

    /**
     * Sends a createGameLog action on ws with the chosen option, the choosing time in milliseconds
     * and pointsScored. If send returns false it recreates ws with start and calls itself again.
     */
    private void sendAnalyticsLog() {

        JsonObject object = new JsonObject();

        JsonObject data = new JsonObject();
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", authToken);
        data.addProperty("UserId", user.get_id());
        data.addProperty("GameId", gameId);
        data.addProperty("QuestionId", questionId);
        data.addProperty("choosenOption", ans);
        data.addProperty("QuizNo", Globals.QuizNo);
        data.addProperty("timeTakenToChooseOption", timeTakenToChoose);
        data.addProperty("pointsScored", pointsScored);

        object.addProperty("action", "createGameLog");
        object.add("data", data);

        boolean result = ws.send(object.toString());

        if (result) {
            Log.d("AnalyticsSent", "sendAnalyticsLog: Sent");
        } else {
            start();
            sendAnalyticsLog();
        }

    }

    /**
     * Sends a createGameLog action naming the lifeline type; the countdown's onFinish sends
     * "heart" when no option was chosen. A failed send recreates ws and calls itself again.
     */
    private void sendLifeLineUsed(String type) {

        JsonObject object = new JsonObject();

        JsonObject data = new JsonObject();
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", authToken);
        data.addProperty("UserId", user.get_id());
        data.addProperty("GameId", gameId);
        data.addProperty("QuestionId", questionId);
        data.addProperty("lifelines", type);
        data.addProperty("QuizNo", Globals.QuizNo);

        object.addProperty("action", "createGameLog");
        object.add("data", data);

        boolean result = ws.send(object.toString());

        if (result) {
            Log.d("AnalyticsSent", "sendAnalyticsLog: Sent");
        } else {

            start();
            sendLifeLineUsed(type);

        }

    }

    /**
     * Asks wsanalytics for the option counts of this question; outputAnalytics writes the reply
     * into the option count labels. A failed send recreates the socket and calls itself again.
     */
    private void sendselectanswerratio() {

        JsonObject object = new JsonObject();
        object.addProperty("action", "optionCount");


        JsonObject data = new JsonObject();
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("GameId", gameId);
        data.addProperty("QuizNo", Globals.QuizNo);
        data.addProperty("QuestionId", questionId);
        data.addProperty("authToken", authToken);

        object.add("data", data);

        boolean result = wsanalytics.send(object.toString());

        if (result) {
            Log.d(TAG, "sendRatioselectedAns: Sent");
        } else {

            startanalytics();
            sendselectanswerratio();

        }

    }

    /**
     * Locks all options and puts questionStartTime, the label and the bar to zero; both showAnswer
     * (for quiz type 1 with an answer) and the countdown's onFinish call it.
     */
    private void setTimerToZero() {
        optionAContainer.setClickable(false);
        optionBContainer.setClickable(false);
        optionCContainer.setClickable(false);
        optionDContainer.setClickable(false);
        questionStartTime = 0L;
        timer.setText(String.valueOf(0));
        questionTimer.setProgress(0);
    }

    /**
     * Settles the question: it stops the countdown and timer sound, highlights the correct option,
     * marks the wrong choice, updates Globals.UserScore, and decides through isRequestQuestion and
     * intent what follows. It then posts that step after a delay.
     */
    private void showAnswer() {

        pointsScored = 0;

        // Only quiz type 1 reaches here from a click, so only then does the countdown need to be
        // cancelled; in the other paths onFinish has already ended it.
        if (Globals.Quiztype == 1 && !ans.trim().isEmpty()) {
            progressTimer.cancel();
            setTimerToZero();
        }

        // The timer loop is stopped and released only when in-game music is on and it is playing;
        // mIsPlayerRelease then keeps the lifecycle methods away from the released player.
        if (sharedPrefInGameMusic.getIngameMusicState() == true) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mIsPlayerRelease = true;
                }
            }
        }
        // The first label whose text equals the correct answer, ignoring case, gets the right
        // background and blinks without end in one-second fades; the later labels are not checked.
        if (atv.getText().toString().equalsIgnoreCase(correctAnswer)) {
            optionAContainer.setBackgroundResource(R.drawable.option_right);
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(1000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(0);
            optionAContainer.startAnimation(animation);
        } else if (btv.getText().toString().equalsIgnoreCase(correctAnswer)) {
            optionBContainer.setBackgroundResource(R.drawable.option_right);
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(1000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(0);
            optionBContainer.startAnimation(animation);
        } else if (ctv.getText().toString().equalsIgnoreCase(correctAnswer)) {
            optionCContainer.setBackgroundResource(R.drawable.option_right);
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(1000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(0);
            optionCContainer.startAnimation(animation);
        } else if (dtv.getText().toString().equalsIgnoreCase(correctAnswer)) {
            optionDContainer.setBackgroundResource(R.drawable.option_right);
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(1000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(0);
            optionDContainer.startAnimation(animation);
        }


        // Correct answer. With no timer view the next screen is RequestQuestion as an activity.
        // With an untimed question the last question returns to SelectGameActivity and others hand
        // off. With a timed question the last question opens the game-over screen: Beta for quiz
        // types 2 and 3, Alpha for anything else. A timed non-final question hands off and leaves
        // intent as it was.
        if (ans.equalsIgnoreCase(correctAnswer)) {
            if (timer == null) {
                isRequestQuestion = false;
                intent = new Intent(getContext(), RequestQuestion.class);
            } else if (questiontimeint <= 0) {
                if (finalQuestion) {
                    isRequestQuestion = false;
                    intent = new Intent(getContext(), SelectGameActivity.class);
                } else {
                    isRequestQuestion = true;
                    intent = new Intent(getContext(), RequestQuestion.class);
                }
            } else {
                if (finalQuestion) {
                    Log.d(TAG, "ans = correct Answer > final Question > Game Over");
                    isRequestQuestion = false;
                    if (Globals.Quiztype == 1) {
                        intent = new Intent(getContext(), Alpha_Gameover.class);
                    } else if (Globals.Quiztype == 2 || Globals.Quiztype == 3) {
                        intent = new Intent(getContext(), Beta_GameOver.class);
                    } else {
                        intent = new Intent(getContext(), Alpha_Gameover.class);
                    }
                } else {
                    Log.d(TAG, "ans = correct Answer > not a final Question > Request Question");
                    isRequestQuestion = true;
                }
            }

            // A non-empty ansB has its option marked wrong even though ans was correct.
            if (!ansB.equals("")) {

                if (ansB.equalsIgnoreCase(optionA)) {
                    optionAContainer.setBackgroundResource(R.drawable.option_wrong);
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(400);
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setRepeatMode(0);
                    optionAContainer.startAnimation(animation);
                } else if (ansB.equalsIgnoreCase(optionB)) {
                    optionBContainer.setBackgroundResource(R.drawable.option_wrong);
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(400);
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setRepeatMode(0);
                    optionBContainer.startAnimation(animation);
                } else if (ansB.equalsIgnoreCase(optionC)) {
                    optionCContainer.setBackgroundResource(R.drawable.option_wrong);
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(400);
                    animation.setRepeatCount(0);
                    animation.setRepeatMode(0);
                    optionCContainer.startAnimation(animation);
                } else if (ansB.equalsIgnoreCase(optionD)) {
                    optionDContainer.setBackgroundResource(R.drawable.option_wrong);
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(400);
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setRepeatMode(0);
                    optionDContainer.startAnimation(animation);
                }
            }

            // Adds the truncated points to the running score, for example 40 plus 10 gives 50, and
            // saves the total to preferences only for game type 2.
            pointsScored = positivePoints;

            Globals.UserScore = addition(Globals.UserScore, pointsScored);
            if (Globals.Gametype == 2) {
                prefManager.setTotalScores(Globals.UserScore);
            }
            userScore.setText(String.valueOf(Globals.UserScore));

            playSound("Right");
            Animation fadeOutAnimation = new AlphaAnimation(1, 0);
            fadeOutAnimation.setDuration(400); // animation duration
            fadeOutAnimation.setInterpolator(new LinearInterpolator());
            fadeOutAnimation.setRepeatCount(Animation.INFINITE);
            fadeOutAnimation.setRepeatMode(0); // repeat mode
            rightAnswerIcon.startAnimation(fadeOutAnimation);

        } else {
            if (ans.equalsIgnoreCase(optionA)) {
                optionAContainer.setBackgroundResource(R.drawable.option_wrong);
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(400);
                animation.setRepeatCount(0);
                animation.setRepeatMode(0);
                optionAContainer.startAnimation(animation);
            } else if (ans.equalsIgnoreCase(optionB)) {
                optionBContainer.setBackgroundResource(R.drawable.option_wrong);
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(400);
                animation.setRepeatCount(0);
                animation.setRepeatMode(Animation.REVERSE);
                optionBContainer.startAnimation(animation);
            } else if (ans.equalsIgnoreCase(optionC)) {
                optionCContainer.setBackgroundResource(R.drawable.option_wrong);
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(400);
                animation.setRepeatCount(0);
                animation.setRepeatMode(0);
                optionCContainer.startAnimation(animation);
            } else if (ans.equalsIgnoreCase(optionD)) {
                optionDContainer.setBackgroundResource(R.drawable.option_wrong);
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(400);
                animation.setRepeatCount(0);
                animation.setRepeatMode(0);
                optionDContainer.startAnimation(animation);
            } else if (ansB.equalsIgnoreCase("") && ans.equals("")) {
                Toast.makeText(getContext(), "No Options Selected", Toast.LENGTH_SHORT).show();
            }


            // ansB matching the correct answer is scored as right, with the same destination rules
            // as a correct ans.
            if (ansB.equalsIgnoreCase(correctAnswer)) {

                if (timer == null) {
                    isRequestQuestion = true;
                    intent = new Intent(getContext(), RequestQuestion.class);
                } else if (questiontimeint <= 0) {
                    if (finalQuestion) {
                        intent = new Intent(getContext(), SelectGameActivity.class);
                    } else {
                        // Regular Condition
                        intent = new Intent(getContext(), RequestQuestion.class);
                    }

                } else {

                    if (finalQuestion) {
                        Log.d(TAG, "ansB = correct Answer > final Question > Game Over");
                        isRequestQuestion = false;
                        if (Globals.Quiztype == 2 || Globals.Quiztype == 3) {
                            intent = new Intent(getContext(), Beta_GameOver.class);
                        } else {
                            intent = new Intent(getContext(), Alpha_Gameover.class);
                        }
                    } else {
                        Log.d(TAG, "ansB = correct Answer > not a final Question > Request Question ");
                        isRequestQuestion = true;
                    }
                }

                rightAns = true;
                playSound("Right");
                pointsScored = positivePoints;
                Globals.UserScore = addition(Globals.UserScore, pointsScored);
                userScore.setText(String.valueOf(Globals.UserScore));
                if (Globals.Gametype == 2) {
                    prefManager.setTotalScores(Globals.UserScore);
                }
            } else {

                if (ansB.equalsIgnoreCase(optionA)) {
                    optionAContainer.setBackgroundResource(R.drawable.option_wrong);
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(700);
                    animation.setRepeatCount(0);
                    animation.setRepeatMode(0);
                    optionAContainer.startAnimation(animation);
                } else if (ansB.equalsIgnoreCase(optionB)) {
                    optionBContainer.setBackgroundResource(R.drawable.option_wrong);
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(700);
                    animation.setRepeatCount(0);
                    animation.setRepeatMode(0);
                    optionBContainer.startAnimation(animation);
                } else if (ansB.equalsIgnoreCase(optionC)) {
                    optionCContainer.setBackgroundResource(R.drawable.option_wrong);
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(700);
                    animation.setRepeatCount(0);
                    animation.setRepeatMode(0);
                    optionCContainer.startAnimation(animation);
                } else if (ansB.equalsIgnoreCase(optionD)) {
                    optionDContainer.setBackgroundResource(R.drawable.option_wrong);
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(700);
                    animation.setRepeatCount(0);
                    animation.setRepeatMode(0);
                    optionDContainer.startAnimation(animation);
                }

                playSound("Wrong");

                Animation fadeOutAnimation = new AlphaAnimation(1, 0);
                fadeOutAnimation.setDuration(400); // animation duration
                fadeOutAnimation.setInterpolator(new LinearInterpolator());
                fadeOutAnimation.setRepeatCount(Animation.INFINITE);
                fadeOutAnimation.setRepeatMode(Animation.REVERSE); // repeat mode
                wrongAns.startAnimation(fadeOutAnimation);

                // The destination is chosen in stages and later assignments win: first by
                // description time, then by the lifeline checks below.
                if (descriptionTime <= 0) {
                    if (finalQuestion) {
                        isRequestQuestion = false;
                        intent = new Intent(getContext(), SelectGameActivity.class);
                    }
                } else {

                    if (finalQuestion) {
                        Log.d(TAG, "DescriptionTime > final Question = true > Game over called");
                        isRequestQuestion = false;
                        if (Globals.Quiztype == 2 || Globals.Quiztype == 3) {
                            intent = new Intent(getContext(), Beta_GameOver.class);
                        } else {
                            intent = new Intent(getContext(), Alpha_Gameover.class);
                        }
                    } else {
                        Log.d(TAG, "DescriptionTime > final Question = false > Request Question called");
                        isRequestQuestion = true;
                        intent = new Intent(getContext(), RequestQuestion.class);
                    }
                }

                // With lifeLine 0 or more, an untimed last question of a non-practice game returns
                // to SelectGameActivity. A timed question whose number equals lastquestion opens
                // the game-over screen; lastquestion must hold an integer string, or parseInt
                // throws.
                if (Globals.lifeLine >= 0) {

                    if (questiontimeint <= 0) {
                        if (finalQuestion == true && sharedPrefManager.getPracticeGame() == false) {
                            intent = new Intent(getContext(), SelectGameActivity.class);
                        } else if (sharedPrefManager.getPracticeGame() == true && Globals.lifeLine < 0) {
                            if (finalQuestion) {
                                intent = new Intent(getContext(), SelectGameActivity.class);
                            } else {
                                intent = new Intent(getContext(), RequestQuestion.class);
                            }
                        }

                    } else {

                        if (number == Integer.parseInt(lastquestion)) {
                            if (Globals.Quiztype == 2 || Globals.Quiztype == 3) {
                                intent = new Intent(getContext(), Beta_GameOver.class);
                            } else {
                                intent = new Intent(getContext(), Alpha_Gameover.class);
                            }

                        } else if (number == Integer.parseInt(lastquestion) && sharedPrefManager.getPracticeGame() == true) {
                            intent = new Intent(getContext(), SelectGameActivity.class);
                        }

                    }


                } else if (Globals.lifeLine == -1) {
                    if (questiontimeint <= 0) {
                        if (finalQuestion) {
                            isRequestQuestion = false;
                            intent = new Intent(getContext(), SelectGameActivity.class);
                        } else {
                            isRequestQuestion = true;
                            intent = new Intent(getContext(), RequestQuestion.class);

                        }
                    } else {

                        if (finalQuestion) {
                            isRequestQuestion = false;
                            if (Globals.Quiztype == 2 || Globals.Quiztype == 3) {
                                intent = new Intent(getContext(), Beta_GameOver.class);
                            } else {
                                intent = new Intent(getContext(), Alpha_Gameover.class);
                            }
                        } else {
                            isRequestQuestion = true;
                            Log.d(TAG, "life line = -1 > final Question = false > Request Question called");
                        }

                    }


                }

                // pointsScored records the negative points, while Globals.UserScore is left
                // unchanged in this branch.
                rightAns = false;
                pointsScored = negativePoints;
            }
        }

        // The next step waits three seconds in practice games, otherwise analyticTime seconds when
        // positive (for example 5 gives 5000 ms), else three seconds. It then either hands off
        // through sendInfo or starts intent and finishes the host.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runnable = () -> {
                    if (isRequestQuestion) {
                        sendInfo.send_data("RequestQuestionFragment", gameId, stackId, sharedPrefManager.getAuthToken(), number, usersOnline,finalQuestion, questionId);
                    } else {
                        startActivity(intent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                };
                handler = new Handler();
                if (sharedPrefManager.getPracticeGame()) {
                    handler.postDelayed(runnable, 3 * 1000);
                } else if (analyticTime > 0) {
                    handler.postDelayed(runnable, analyticTime * 1000);
                } else {
                    handler.postDelayed(runnable, 3 * 1000);
                }
            }
        });


        //Analytics ---------------------------------------------------------------------------------------------------------------
        if (Globals.count) {
            if ((Globals.Quiztype == 2 || Globals.Quiztype == 3)) {
                sendselectanswerratio();
            }

        }
        //Analytics ---------------------------------------------------------------------------------------------------------------

    }

    /**
     * optionA and optionB first get the same random number string, which getQuestion replaces when
     * the row exists. Either language value reads from FetchEnglishQuestion.
     */
    private void showQuestion(int questionIndex) {

        Random random = new Random();
        int opt = random.nextInt();
        optionA = String.valueOf(opt);
        optionB = String.valueOf(opt);

        dbManager = new DBManager(getContext());
        dbManager = dbManager.open();
        if (language.toUpperCase().equals("ENGLISH")) {

            getQuestion(dbManager.FetchEnglishQuestion(), questionIndex);

        } else {

            getQuestion(dbManager.FetchEnglishQuestion(), questionIndex);
        }

        dbManager.close();
    }

    /**
     * Opens a new ws whose messages go to output; a previous socket is closed with normal code
     * 1000 first, so only one stays open. The shared OkHttpClient from onViewCreated must already
     * exist.
     */
    private void start() {

        SocketAPIListener listener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                output(text);
            }
        };

        Request request = listener.getSocketRequest(Globals.Server_url);

        if (ws != null) ws.close(1000, null);
        ws = client.newWebSocket(request, listener);
    }

    /**
     * Puts the option texts into the four labels, starts the fade-in, shows or hides the reopen
     * icon, and starts the countdown. Empty options are made INVISIBLE rather than GONE, so they
     * keep their place in the layout.
     */
    private void startTimer() {
        // The progress bar starts full at totalSeconds, and onTick lowers it each second.
        questionTimer.setProgress(totalSeconds);
        questionTimer.setMax(totalSeconds);
        // questionStartTime marks when the options became clickable. A click's timeTakenToChoose is
        // measured from this moment in milliseconds.
        questionStartTime = System.currentTimeMillis();
        questionImage.setVisibility(View.GONE);


        timer_starts = true;

        if (!optionA.matches("") && optionA != null) {
            Log.d(TAG, "getQuestion: Option A is not null");
            atv.setText(optionA);
            atv.setAnimation(animation);
            optionAContainer.setVisibility(View.VISIBLE);
            layout_option_a.setVisibility(View.VISIBLE);


        } else {
            Log.d(TAG, "getQuestion: Option A is null");
            optionAContainer.setVisibility(View.INVISIBLE);
            layout_option_a.setVisibility(View.INVISIBLE);
        }

        if (!optionB.matches("") && optionB != null) {
            btv.setText(optionB);
            btv.setAnimation(animation);
            optionBContainer.setVisibility(View.VISIBLE);
            layout_option_b.setVisibility(View.VISIBLE);
        } else {
            optionBContainer.setVisibility(View.INVISIBLE);
            layout_option_b.setVisibility(View.INVISIBLE);
        }
        //-------------------------------------------------------------------------------------------
        if (!optionC.matches("") && optionC != null) {
            ctv.setText(optionC);
            ctv.setAnimation(animation);
            optionCContainer.setVisibility(View.VISIBLE);
            layout_option_c.setVisibility(View.VISIBLE);
        } else {
            optionCContainer.setVisibility(View.INVISIBLE);
            layout_option_c.setVisibility(View.INVISIBLE);
        }

        //-------------------------------------------------------------------------------------------
        if (!optionD.matches("") && optionD != null) {
            dtv.setText(optionD);
            dtv.setAnimation(animation);
            optionDContainer.setVisibility(View.VISIBLE);
            layout_option_d.setVisibility(View.VISIBLE);

        } else {
            optionDContainer.setVisibility(View.INVISIBLE);
            layout_option_d.setVisibility(View.INVISIBLE);

        }

        // The reopen icon appears only for image media when pre-options media is set.
        if (mediaType != null) {
            if (mediaType.equals("audio")) {
                reOpen_icon.setVisibility(View.GONE);
            } else if (mediaType.equals("video")) {
                reOpen_icon.setVisibility(View.GONE);
            } else {
                if (preOptionsMedia != null && !preOptionsMedia.matches("")) {
                    reOpen_icon.setVisibility(View.VISIBLE);
                } else {
                    reOpen_icon.setVisibility(View.GONE);
                }
            }
        }

        // The countdown runs for totalSeconds seconds and ticks once a second. For totalSeconds = 15, that is
        // 15000 ms with a tick every 1000 ms. counter is decremented only while it is above zero,
        // so the label never shows a negative number.
        progressTimer = new CountDownTimer(totalSeconds * 1000, 1000) {

            @Override
            public void onFinish() {
                // When time runs out the options lock. Quiz type 1 shows the answer only if no
                // option was clicked, since a click already showed it; other types always show it
                // here. An empty ans also logs a "heart" lifeline.
                setTimerToZero();
                if (Globals.Quiztype == 1 && ans.trim().isEmpty()) {
                    showAnswer();
                } else if (Globals.Quiztype != 1) {
                    showAnswer();
                }

                if (ans.trim().isEmpty()) {
                    sendLifeLineUsed("heart");
                }

            }

            @Override
            public void onTick(long l) {
                if (counter > 0) {
                    timer.setText(String.valueOf(counter));
                    questionTimer.setProgress(counter);
                    counter--;
                }
            }
        }.start();

    }

    /**
     * Same pattern as start, for wsanalytics with replies sent to outputAnalytics.
     */
    private void startanalytics() {

        SocketAPIListener listener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                outputAnalytics(text);
            }
        };

        Request request = listener.getSocketRequest(Globals.Server_url);

        if (wsanalytics != null) wsanalytics.close(1000, null);
        wsanalytics = client.newWebSocket(request, listener);


    }

    /**
     * Same pattern as start, for wsonlineuser with replies sent to outputOnlineUsers.
     */
    private void startonlineUser() {
        SocketAPIListener listener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                outputOnlineUsers(text);
            }
        };

        Request request = listener.getSocketRequest(Globals.Server_url);

        if (wsonlineuser != null) wsonlineuser.close(1000, null);
        wsonlineuser = client.newWebSocket(request, listener);
    }

    /**
     * Stopping mp shows the replay icon, while stopping replaymusic hides it; a playing video is
     * stopped and hidden.
     */
    private void stopMediaIfPlaying() {
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.pause();
                mp.stop();
                audioImage.setVisibility(View.GONE);
                replay_icon.setVisibility(View.VISIBLE);
            }
        }
        if (replaymusic != null) {
            if (replaymusic.isPlaying()) {
                replaymusic.pause();
                replaymusic.stop();
                audioImage.setVisibility(View.GONE);
                replay_icon.setVisibility(View.GONE);
            }
        }
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
                videoView.stopPlayback();
                videoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The host activity must implement Countdown_Fragment.sendinfo; if it does not, the cast
     * failure is rethrown with a generic message.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            sendInfo = (Countdown_Fragment.sendinfo) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Error in retrieving data. Please try again");
        }

    }

    /**
     * Sends a fetchLeaderboard request for this game with getOwnResult true; the reply reaches
     * output, which reads only "msg". A failed send recreates ws and calls itself again.
     */
    private void FetchUserData() {

        JsonObject object = new JsonObject();
        JsonObject data = new JsonObject();

        data.addProperty("stage", Globals.STAGE);
        data.addProperty("QuizNo", Globals.QuizNo);
        data.addProperty("GameId", gameId);
        data.addProperty("authToken", sharedPrefManager.getAuthToken());
        data.addProperty("getOwnResult", true);

        object.addProperty("action", "fetchLeaderboard");
        object.add("data", data);

        boolean result = ws.send(object.toString());

        if (!result) {
            start();
            FetchUserData();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_question, container, false);
    }

    /**
     * Each player is reset, stopped and released only while it plays or loops, and mediaPlayer
     * also only when not already released. soundPool is released and nulled so that playSound and
     * the delayed sound runnables skip it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            if (!mIsPlayerRelease && (mediaPlayer.isPlaying() || mediaPlayer.isLooping())) {
                mediaPlayer.reset();
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        }

        if (replaymusic != null) {
            if (replaymusic.isPlaying() || replaymusic.isLooping()) {
                replaymusic.reset();
                replaymusic.stop();
                replaymusic.release();
            }
        }

        if (mp != null) {
            if (mp.isPlaying() || mp.isLooping()) {
                mp.reset();
                mp.stop();
                mp.release();
            }
        }

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        // Setting isFragmentDestroyed stops media completion callbacks from starting a timer after destroy.
        isFragmentDestroyed = true;
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        if (optionRunnable != null) {
            handler.removeCallbacks(optionRunnable);
        }
    }

    /**
     * All three sockets close with normal code 1000 when the view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (ws != null) ws.close(1000, null);
        if (wsanalytics != null) wsanalytics.close(1000, null);
        if (wsonlineuser != null) wsonlineuser.close(1000, null);
    }

    /**
     * Pauses the timer loop, the replay audio and the video, saving the video position for
     * onPrepared and onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            if (!mIsPlayerRelease && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }

        if (replaymusic != null) {
            if (replaymusic.isPlaying()) {
                replaymusic.pause();
            }
        }

        if (videoView != null) {
            if (videoView.isPlaying()) {
                position = videoView.getCurrentPosition();
                videoView.pause();
            }
        }
    }

    /**
     * Restarts a live timer loop unless it is both looping and playing, re-applies option
     * visibility from timer_starts on the main thread, and installs the back-key listener again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mediaPlayer != null) {
            if (!mIsPlayerRelease) {
                if (!mediaPlayer.isLooping() || !mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            }
        }

        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.start();
                videoView.seekTo(position);
            }
        }

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (timer_starts == true) {

                    layout_option_a.setVisibility(View.VISIBLE);
                    layout_option_b.setVisibility(View.VISIBLE);
                    layout_option_c.setVisibility(View.VISIBLE);
                    layout_option_d.setVisibility(View.VISIBLE);

                } else {
                    layout_option_a.setVisibility(View.INVISIBLE);
                    layout_option_b.setVisibility(View.INVISIBLE);
                    layout_option_c.setVisibility(View.INVISIBLE);
                    layout_option_d.setVisibility(View.INVISIBLE);
                }

            }
        });
        backpress();

    }

    /**
     * The order matters: the OkHttp client must exist before the three sockets open, views must be
     * bound before showQuestion, and the preference managers must be set before showQuestion,
     * because getQuestion reads them.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        client = new OkHttpClient.Builder().build();

        sharedPrefInGameMusic = SharedPrefManager.getInstance(getContext());

        start();
        startanalytics();
        startonlineUser();


        // The main thread's StrictMode policy permits all operations from here on, so StrictMode
        // flags no disk or network calls on it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Ids(view);

        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

        // Up to 16 samples can play at once; load returns the ids that playSound uses.
        soundPool = new SoundPool.Builder().setMaxStreams(16).setAudioAttributes(audioAttributes).build();

        button_tap = soundPool.load(getContext(), R.raw.click_sound_new, 1);
        rightAns_tap = soundPool.load(getContext(), R.raw.right_ans_new, 1);
        wrongAns_tap = soundPool.load(getContext(), R.raw.wrong_ans_new, 1);
        question_appear_sound = soundPool.load(getContext(), R.raw.question_appear_new, 1);
        option_appear_sound = soundPool.load(getContext(), R.raw.option_appear_new, 1);

        SharedPreferences secondLastPrefs = getContext().getSharedPreferences("Secondlast", 0);
        secondlast = secondLastPrefs.getString("secondlastQues", "");

        SharedPreferences lastQuestionPrefs = getContext().getSharedPreferences("Lastquestion", 0);
        lastquestion = lastQuestionPrefs.getString("verylastquestion", "");

        // All three managers come from getInstance with the same context, and getQuestion uses
        // settingsPrefManager and sharedPrefManager.
        settingsPrefManager = SharedPrefManager.getInstance(getContext());
        sharedPrefManager = SharedPrefManager.getInstance(getContext());
        prefManager = SharedPrefManager.getInstance(getContext());
        language = prefManager.getLanguage();
        prefManager.loadBackgroundURL();
        user = prefManager.getUser();
        authToken = prefManager.getAuthToken();

        username.setText(user.getName());

        rulesGifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The rules icon sends a synthetic back-key release, which opens the same quit
                // dialog as the back key.
                getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

            }
        });

        // The picture is first loaded from cache only; on success it is loaded again with the
        // default network policy, and on error it is loaded from the network with the avatar
        // placeholder. Clicking it calls backpress, which only re-installs the key listener.
        if (user.getProfilePicture() != null && !user.getProfilePicture().trim().isEmpty()) {

            profilepic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    backpress();

                }
            });

            Picasso.get().load(user.getProfilePicture())
                    .placeholder(R.drawable.avtar)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(profilepic, new Callback() {
                        @Override
                        public void onSuccess() {
                            Picasso.get().load(user.getProfilePicture()).into(profilepic);
                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(user.getProfilePicture())
                                    .placeholder(R.drawable.avtar)
                                    .into(profilepic);
                        }

                    });
        }


        if (sharedPrefInGameMusic.getIngameMusicState() == true) {


            // The question-appear sound plays 500 ms after setup when in-game music is on.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (soundPool != null) {
                        soundPool.play(question_appear_sound, 1, 1, 0, 0, 1);
                        soundPool.autoResume();
                    }
                }
            }, 500);
        }

        // Without arguments no question is loaded and questiontimeint stays 0, so the untimed
        // branches below apply.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            number = bundle.getInt("Question1", 0);
            stackId = bundle.getInt("StackId", -1);
            finalQuestion = bundle.getBoolean("FinalQuestion", false);
            gameId = bundle.getInt("GameId", -1);
            showQuestion(number);

        }

        // Game type 2 shows the saved total score; other types show the in-memory Globals score.
        if (Globals.Gametype == 2) {
            userScore.setText(String.valueOf(prefManager.getTotalScores()));
        } else {
            userScore.setText(String.valueOf(Globals.UserScore));
        }

        if (questiontimeint <= 0) {
            userOnlineText.setText(String.valueOf(1));
        }

        // These checks run after getQuestion, so for lifeLine below 0 they hide the spectator and
        // 2x icons that getQuestion may have shown.
        if (Globals.lifeLine <= 0) {
            life.setVisibility(View.GONE);
        }

        if (Globals.doublex == false) {
            doubleXIcon.setVisibility(View.GONE);
        }

        if (Globals.lifeLine < 0) {
            Globals.doublex = false;
            spectator.setVisibility(View.GONE);
            doubleXIcon.setVisibility(View.GONE);
        }
        doubleXIcon.setBackgroundResource(R.drawable.twox);

        //Analytics ---------------------------------------------------------------------------------------------------------------
        if (Globals.count) {
            // The online-user area and its request are used only when counting is on and the quiz
            // type is 2 or 3.
            if (Globals.Quiztype == 2 || Globals.Quiztype == 3) {

                useronline_layout.setVisibility(View.VISIBLE);
                checkUsersOnline();


            } else {
                useronline_layout.setVisibility(View.GONE);
            }
        } else {
            useronline_layout.setVisibility(View.GONE);
        }
        // usersOnline starts at 1 and is not -1 here, so the label shows the last count stored in
        // Globals.useronline.
        if (usersOnline != -1) {
            userOnlineText.setText(NumberWithSuffix.withSuffix(Globals.useronline));
        } else {
            userOnlineText.setText(String.valueOf(1));
        }

        //Analytics ---------------------------------------------------------------------------------------------------------------

        OptionClickListener();

        // A provisional start value, counter seconds in milliseconds (15 gives 15000); startTimer
        // replaces it with the current time when the options appear.
        questionStartTime = counter * 1000;
        questionTimer.setMax(counter);
        questionTimer.setIndeterminate(false);

        // Installs the zoom, replay and reopen click listeners after the views are bound.
        ZoomImage();

        replay();
        reOpen();

    }

    /**
     * Prepares mp off the main thread from the proxied audio URL. On completion it hides the audio
     * image, shows the replay icon, starts the delayed option reveal if the fragment is alive and
     * the question is timed, then stops and resets mp. Later replays use replaymusic.
     */
    public class Player extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {

            // Only an IOException leaves prepared false; other exceptions are not caught here.
            Boolean prepared = false;
            try {
                MediaLoader videoProxy = MediaLoader.getInstance(getContext());

                mp.setDataSource(videoProxy.getProxyUrl(strings[0]));
                mp.setOnCompletionListener(mp -> {

                    ThreadUtils.runOnUiThread(() -> {
                        audioImage.setVisibility(View.GONE);
                        replay_icon.setVisibility(View.VISIBLE);
                        if (!isFragmentDestroyed) {

                            if (questiontimeint > 0) {
                                timer.setVisibility(View.VISIBLE);
                                questionTimer.setVisibility(View.VISIBLE);
                                ShowTimer(questiontimeint);
                            }
                        }


                        mp.stop();
                        mp.reset();

                    });


                });

                // prepare blocks until the source is ready, which is why this runs in
                // doInBackground.
                mp.prepare();
                prepared = true;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return prepared;

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The player starts only when prepared; without it the options come as after playback.
            if (aBoolean) {
                mp.start();
            } else if (!isFragmentDestroyed && questiontimeint > 0) {
                timer.setVisibility(View.VISIBLE);
                questionTimer.setVisibility(View.VISIBLE);
                ShowTimer(questiontimeint);
            }
        }
    }
}
