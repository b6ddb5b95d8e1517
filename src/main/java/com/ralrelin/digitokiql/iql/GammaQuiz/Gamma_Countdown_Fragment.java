/*
 * Counts down to the start of a scheduled quiz game, then hands over to the question screen
 * through the host activity's sendinfo callback. A Handler runnable ticks once per second and
 * decrements counter, which starts as the gap between the game time and the server time or, for a
 * late join, as secondsLeft. On a normal countdown each tick also drives the timer views, the
 * countdown music and the time-sync requests. Two OkHttp web sockets share the network work: ws,
 * opened by start, carries getTime and questionsList requests, and output turns their replies into
 * a fresh counter or a rebuilt local question table; quizwebsocket, opened by FetchQuiz, carries
 * the quiz-status request that outputQuiz answers by saving questions, asking for them by id on
 * ws, or sending the player back to SelectGameActivity. onViewCreated must bind the views, create
 * the client and open ws before the first tick runs, and onDestroy stops the tick, closes both
 * sockets and frees the media players.
 */
package com.ralrelin.digitokiql.iql.GammaQuiz;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.database.DBManager;
import com.ralrelin.digitokiql.iql.GamePlay.Fragments.Countdown_Fragment;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.NetConnectionDetector;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.model.Questions;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.socket.SocketAPIListener;
import com.squareup.picasso.Picasso;
import com.vincan.medialoader.DefaultConfigFactory;
import com.vincan.medialoader.DownloadManager;
import com.vincan.medialoader.MediaLoader;
import com.vincan.medialoader.MediaLoaderConfig;
import com.vincan.medialoader.data.file.naming.HashCodeFileNameCreator;
import com.vincan.medialoader.download.DownloadListener;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

/**
 * Must be attached to an activity that implements Countdown_Fragment.sendinfo, because onAttach
 * casts the context to it and the zero-counter path calls send_data on it to switch screens.
 */
public class Gamma_Countdown_Fragment extends Fragment {


    public static final String TAG = Gamma_Countdown_Fragment.class.getSimpleName();
    public CountDownTimer downTimer;
    /**
     * Whole seconds left before the game starts. Only the main-thread tick runnable and
     * FetchSyncTime (posted to the main thread) write it; the runnable decrements it once per tick
     * after acting on the current value.
     */
    public long counter;

    public NetConnectionDetector check;
    public User user;
    public SharedPrefManager sharedPrefManager;
    public RelativeLayout countdownLayout;
    public RelativeLayout countLayout, count5Sec;
    public TextView timer, timer5Sec;
    public TextView gameBegin;
    public TextView questionTextView;
    public WebSocket ws;
    public OkHttpClient client;
    public LinearLayout questionLayout;
    public ProgressBar progressBar;
    /**
     * Question ids taken from a "User have not played" quiz reply, later sent back as the id
     * condition of a questionsList request.
     */
    public String[] ids;
    public TextView untilQuestion;
    public ImageView imageView;
    /**
     * Host activity seen through its sendinfo interface; set in onAttach and used only when the
     * countdown reaches zero.
     */
    public Countdown_Fragment.sendinfo si;
    public Handler handler;
    public Runnable runnable = null;
    public int second = 30, minute = 0;
    public MediaPlayer tensecondmediaPlayer;
    public MediaPlayer thirtysecondmediaPlayer;
    public MediaPlayer mp;
    /**
     * Ticks left before the next getTime request while the display is above 30 seconds. It starts
     * as ceil(counter / 3) and is recomputed the same way each time it hits zero, so syncs come
     * closer together as the start nears: a counter of 90 gives 30, then the next sync at about 60
     * seconds resets it to 20.
     */
    public long oneThird;
    public RelativeLayout time_layout;
    public TextView tv_time_value;
    public WebSocket quizwebsocket;
    /**
     * Becomes true the first time FetchQuiz runs, so the quiz-status request goes out at most once
     * per fragment instance however many ticks fall in the last 30 seconds.
     */
    public boolean fetchQuizStatus = false;

    /**
     * Holds the type of the most recent pre-question or pre-option media URL classified while
     * questions are being saved.
     */
    public String mediatype;

    public TextView tv_exit1;
    public TextView tvexit2;
    public TextView tv_no;
    public TextView tv_yes;
    /**
     * Question number handed to the host when switching to the question fragment.
     */
    public int QuestionNo = 0;
    public int gameId;
    public String GameTime;
    public String currentTime;
    public Date ServerCurrentTime;
    public Date gameTime;
    public int stackId;
    /**
     * A value of zero or more marks a late join: it replaces counter and the tick shows the short
     * "joined late" countdown instead of the full timer. With no arguments Bundle it stays 0,
     * which also takes the late-join path.
     */
    public int secondsLeft;

    /**
     * The framework recreates fragments through this constructor; all game data then comes back
     * from the arguments Bundle read in onViewCreated.
     */
    public Gamma_Countdown_Fragment() {
        // Required empty public constructor
    }

    /**
     * Values are kept both in fields and in the arguments Bundle, because onViewCreated reads them
     * back from the Bundle and that copy survives a recreation of the fragment.
     */
    public Gamma_Countdown_Fragment(int game,int stack,String gametime,String currenttime , int seconds, int questionNo) {
        gameId = game;
        stackId = stack;
        GameTime = gametime;
        currentTime = currenttime;
        this.secondsLeft = seconds;
        this.QuestionNo = questionNo;
        Bundle args = new Bundle();
        args.putInt("GameId", game);
        args.putInt("StackId", stack);
        args.putString("GameTime", gametime);
        args.putString("currentTime", currenttime);
        args.putInt("secondsLeft", seconds);
        args.putInt("QuestionNo", questionNo);
        setArguments(args);
    }

    /**
     * Any context that does not implement sendinfo fails attachment with a ClassCastException
     * carrying a generic message instead of the cast details.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            si = (Countdown_Fragment.sendinfo) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Error in retrieving data. Please try again");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gamma_countdown, container, false);
    }

    /**
     * Tears down everything the fragment started: the tick runnable, both web sockets and the
     * three media players.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the pending tick stops the runnable from touching views, sockets and players
        // after destruction.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        // 1000 is the WebSocket normal-closure status code; no reason text is sent.
        if (ws != null) ws.close(1000, null);
        if (quizwebsocket != null) quizwebsocket.close(1000, null);

        // The ten- and thirty-second players are stopped and released only if they are playing or
        // looping at this moment; mp, below, is reset and released whenever it is present.
        if (tensecondmediaPlayer != null) {

            if (tensecondmediaPlayer.isPlaying() || tensecondmediaPlayer.isLooping()) {
                tensecondmediaPlayer.pause();
                tensecondmediaPlayer.stop();
                tensecondmediaPlayer.release();
                tensecondmediaPlayer = null;
            }

        }

        if (thirtysecondmediaPlayer != null) {
            if (thirtysecondmediaPlayer.isPlaying() || thirtysecondmediaPlayer.isLooping()) {
                thirtysecondmediaPlayer.pause();
                thirtysecondmediaPlayer.stop();
                thirtysecondmediaPlayer.release();
                thirtysecondmediaPlayer = null;
            }

        }

        if (mp != null) {
            mp.reset();
            mp.stop();
            mp.release();
            mp = null;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Only the ten-second track is paused here; the other two players are left as they are.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (tensecondmediaPlayer != null) {
            if (tensecondmediaPlayer.isPlaying() || tensecondmediaPlayer.isLooping()) {
                tensecondmediaPlayer.pause();
            }
        }
    }

    /**
     * Listeners are set on every resume; the rules image and the hardware back key both open the
     * exit confirmation instead of leaving directly.
     */
    @Override
    public void onResume() {
        super.onResume();


        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backpressdialog();
            }
        });


        // The root view has to be focusable in touch mode and hold focus, or its OnKeyListener
        // never receives the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_UP opens one dialog per press, and returning true
                // consumes the event so the activity's own back handling does not also run.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    backpressdialog();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Setup order matters: arguments are read first, the OkHttp client exists before start opens
     * ws, views are bound before the first tick, and counter is derived before the runnable is
     * posted.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            gameId = getArguments().getInt("GameId");
            stackId = getArguments().getInt("StackId");
            GameTime = getArguments().getString("GameTime");
            currentTime = getArguments().getString("currentTime");
            secondsLeft = getArguments().getInt("secondsLeft");
            QuestionNo = getArguments().getInt("QuestionNo");
        }

        // start below uses this client to open the main socket, so it must be built first.
        client = new OkHttpClient().newBuilder().build();
        check = new NetConnectionDetector(getContext());
        sharedPrefManager = SharedPrefManager.getInstance(getContext());
        user = sharedPrefManager.getUser();
        Ids(view);
        start();

        // Neither pattern carries a time zone, so both timestamps are parsed in the device's
        // default zone and that zone cancels out in the difference taken below. A parse failure is
        // only printed and leaves the Date unset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            ServerCurrentTime = format.parse(currentTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat game = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        try {
            gameTime = game.parse(GameTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Globals.GameID = gameId;

        // If either Date is null, getTime throws and the catch leaves counter unchanged. Example:
        // game time 10:05:00 and server time 10:00:00 give 300000 ms, so counter becomes 300.
        try {
            long msDiff = gameTime.getTime() - ServerCurrentTime.getTime();
            counter = TimeUnit.MILLISECONDS.toSeconds(msDiff);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("QuizLog","game time is :" + gameTime);
        Log.d("QuizLog","Server time is :" + ServerCurrentTime);

        Log.d("QuizLog", "Value of counter in onCreate is :" + counter);
        // Dividing by 3.0 avoids integer division before rounding up; a counter of 100 gives
        // ceil(33.33) = 34 ticks before the first resync. This is computed before any secondsLeft
        // override below.
        oneThird = Double.valueOf(Math.ceil(counter / 3.0)).longValue();

        // MediaPlayer.create returns null when it cannot prepare the resource, which is why every
        // later use checks for null.
        tensecondmediaPlayer = MediaPlayer.create(getContext(), R.raw.countdown_ten_second_sound);
        thirtysecondmediaPlayer = MediaPlayer.create(getContext(), R.raw.countdown_sound_new);
        mp = MediaPlayer.create(getContext(), R.raw.opening_music_new);

        Log.d("QuizLog","Value of seconds left in gamma countdown screen " + secondsLeft);

        // For a late join the server-derived counter is discarded and the countdown runs from
        // secondsLeft instead.
        if(secondsLeft>=0) {
            counter = secondsLeft;
        }

        handler = new Handler();

        // One tick: while counter is positive it schedules the next tick, then either shows the
        // late-join countdown and requests the quiz, or hands over to CheckTime. Once counter is
        // zero or below it hides both countdown layouts, moves on to the question and stops
        // rescheduling. Example: counter 3 shows 3, 2 and 1 on three ticks, and the fourth tick,
        // seeing 0, calls showQuestion.
        runnable = new Runnable() {
            @Override
            public void run() {

                if (counter > 0) {

                    // Rescheduling only happens in this branch, so the loop ends on its own when
                    // counter runs out.
                    handler.postDelayed(this, 1000);

                    if(secondsLeft>=0){
                        gameBegin.setText("You have joined in late. Please wait while next question is starting in..");
                        Log.d("QuizLog", "Value of counter in run method is : " + counter);
                        count5Sec.setVisibility(View.VISIBLE);
                        timer5Sec.setText(String.valueOf(counter));
                        progressBar.setProgress((int) counter);
                        // Late joiners request the quiz on their first tick; the flag stops
                        // repeats.
                        if(!fetchQuizStatus) {
                            FetchQuiz();
                        }
                    }
                    else {
                        CheckTime();
                    }


                } else {
                    countdownLayout.setVisibility(View.INVISIBLE);
                    count5Sec.setVisibility(View.INVISIBLE);
                    showQuestion();
                }
                // The decrement follows the branch, so the value shown on a tick is the one
                // checked on that tick; after the final tick counter goes below zero but nothing
                // is scheduled again.
                counter--;
            }
        };
        // A zero delay runs the first tick on the next pass of the main looper rather than one
        // second later.
        handler.postDelayed(runnable, 0);


    }



    /**
     * Exit confirmation: No only dismisses; Yes returns to SelectGameActivity, finishes the host
     * activity and fades between screens.
     */
    private void backpressdialog() {
        View view = View.inflate(getContext(), R.layout.dialog_layout, null);
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so neither the back key nor an outside tap closes it; only the No and
        // Yes targets do.
        dialog.setCancelable(false);
        dialog.setContentView(view);
        // A transparent window background leaves only the inflated layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tv_exit1 = view.findViewById(R.id.tv1);
        tvexit2 = view.findViewById(R.id.tv2);
        tv_no = view.findViewById(R.id.tv_No);
        tv_yes = view.findViewById(R.id.tv_Yes);

        tv_exit1.setText("Are You Sure");
        tvexit2.setText("You Want to Exit?");
        tv_no.setText("NO");
        tv_yes.setText("YES");

        // The click targets are the FrameLayouts that wrap the No and Yes labels.
        FrameLayout noButton = dialog.findViewById(R.id.frmNo);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                dialog.dismiss();
            }
        });


        FrameLayout yesButton = dialog.findViewById(R.id.frmOk);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(getContext(), SelectGameActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                // SelectGameActivity in the task instead of stacking a new copy on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
                getActivity().finish();

                // overridePendingTransition must follow startActivity and finish to replace their
                // default animation with the fade.
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        dialog.show();


    }

    /**
     * Same dialog layout and button wiring as backpressdialog, but its text warns that the quiz
     * cannot be re-entered after leaving.
     */
    private void backpressbeforethirtySeconddialog() {
        View view = View.inflate(getContext(), R.layout.dialog_layout, null);
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tv_exit1 = view.findViewById(R.id.tv1);
        tvexit2 = view.findViewById(R.id.tv2);
        tv_no = view.findViewById(R.id.tv_No);
        tv_yes = view.findViewById(R.id.tv_Yes);

        tv_exit1.setText("If you leave now, you won't be able to re-enter this quiz.");
        tvexit2.setText("Are you sure you want to quit ?");
        tv_no.setText("No, Continue");
        tv_yes.setText("Yes, Quit");

        FrameLayout noButton = dialog.findViewById(R.id.frmNo);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                dialog.dismiss();
            }
        });


        FrameLayout yesButton = dialog.findViewById(R.id.frmOk);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(getContext(), SelectGameActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
                getActivity().finish();

                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        dialog.show();


    }

    /**
     * Network-failure alert built from string resources; the negative button leaves for
     * SelectGameActivity the same way the exit dialog does.
     */
    private void ShowConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.connection1))
                .setMessage(getResources().getString(R.string.internet))
                .setCancelable(false)
                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Only closes the dialog
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent intent = new Intent(getContext(), SelectGameActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });
        builder.create().show();
    }


    /**
     * Opens the main socket only when the stored login value is non-null and not blank; otherwise
     * ws keeps whatever it held before. Every text message on it is routed to output.
     */
    private void start() {
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(getContext());

        if (sharedPrefManager.isLoggedIn() != null && !sharedPrefManager.isLoggedIn().trim().isEmpty()) {
            SocketAPIListener socketAPIListener = new SocketAPIListener() {
                @Override
                public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                    output(text);
                }
            };

            Request request = socketAPIListener.getSocketRequest(Globals.Server_url);
            // Closing the previous socket first keeps at most one main socket open, which matters
            // because saveQuestion calls start again when a send fails.
            if (ws != null) ws.close(1000, null);
            ws = this.client.newWebSocket(request, socketAPIListener);
        }
    }

    /**
     * Resets the lifeline globals to -1 and false before the question screen is requested.
     */
    private void showQuestion() {
        Globals.lifeLine = -1;
        Globals.doublex = false;

        CheckInternetConnection();
    }

    /**
     * Binds the view fields by id; it must run before the runnable or CheckTime touch any of them.
     */
    private void Ids(View view) {
        countLayout = view.findViewById(R.id.countdown_Layout);
        timer = view.findViewById(R.id.game_timer);
        count5Sec = view.findViewById(R.id.count_layout_5);
        timer5Sec = view.findViewById(R.id.game_timer_5_sec);
        questionTextView = view.findViewById(R.id.questions);
        countdownLayout = view.findViewById(R.id.count_layout);
        questionLayout = view.findViewById(R.id.question_layout);
        untilQuestion = view.findViewById(R.id.until_question);
        gameBegin = view.findViewById(R.id.game_begin);
        progressBar = view.findViewById(R.id.countdown_timer);
        imageView = view.findViewById(R.id.image_rules_gif);
        time_layout = view.findViewById(R.id.time_layout);
        tv_time_value = view.findViewById(R.id.tv_time_value);
    }

    /**
     * Opens a fresh quiz socket and sends the FetchQuiz action with the auth token, quiz number,
     * game and stack ids and stage; the reply arrives in outputQuiz.
     */
    private void FetchQuiz() {
        StartQuizSocket();

        JsonObject main = new JsonObject();
        JsonObject object = new JsonObject();
        object.addProperty("authToken", sharedPrefManager.getAuthToken());
        object.addProperty("QuizNo", Globals.QuizNo);
        object.addProperty("GameId", gameId);
        object.addProperty("StackId", stackId);
        object.addProperty("stage",Globals.STAGE);
        main.add("data", object);
        main.addProperty("action", "FetchQuiz");
        // The flag is set before sending, so later ticks do not call this again whatever send
        // returns.
        fetchQuizStatus = true;

        // OkHttp's send returns true only when the message was queued; false means the socket is
        // closing, closed or its outgoing queue is full. The result is only logged.
        if (quizwebsocket.send(main.toString())) {
            Log.d("fetchQuiz","value of action is :" + main.get("action").getAsString());
        }
    }


    /**
     * Decides whether the countdown may hand over: with a connection the host is asked to show the
     * question fragment; without one a toast explains the refusal and the player is sent back to
     * game selection.
     */
    private void CheckInternetConnection() {

        if (check.isConnected()) {

            si.send_data("RequestQuestionFragment", gameId, stackId, sharedPrefManager.getAuthToken(), QuestionNo, 1, false, 0);

        } else {
            showToast(getContext(), "Due to unstable internet connection,\n you aren't allowed to play this game");
            Intent intent = new Intent(getContext(), SelectGameActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(intent);
            getActivity().finish();
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        }

    }


    /**
     * Runs on every normal tick. With in-game music on it picks the track from counter: above 30
     * the opening music loops, 11 to 30 the thirty-second track plays while the opening music
     * pauses, at exactly 10 the ten-second track takes over, and below 10 it seeks into that
     * track. Then it chooses a display by size: 12 hours or more shows the start date, 1 hour or
     * more H:MM:SS, 1 minute or more MM:SS, 31 to 59 bare seconds, and 30 or less the short
     * countdown.
     */
    private void CheckTime() {

        if (sharedPrefManager.getIngameMusicState()) {
            // Example: counter 25 falls here, so the thirty-second track is started and the
            // looping opening music is paused.
            if (counter > 10 && counter <= 30) {


                if (thirtysecondmediaPlayer != null) {
                    if (!thirtysecondmediaPlayer.isPlaying() || !thirtysecondmediaPlayer.isLooping()) {
                        thirtysecondmediaPlayer.start();
                    }
                }

                if (mp != null) {
                    if (mp.isPlaying() || mp.isLooping()) {
                        mp.pause();
                    }
                }


            } else if (counter == 10) {

                // At exactly 10 seconds the thirty-second track is stopped and the ten-second
                // track is started from its beginning.
                if (thirtysecondmediaPlayer != null) {
                    if (thirtysecondmediaPlayer.isPlaying() || thirtysecondmediaPlayer.isLooping()) {
                        thirtysecondmediaPlayer.stop();
                    }
                }

                if (tensecondmediaPlayer != null && !tensecondmediaPlayer.isPlaying()) {

                    tensecondmediaPlayer.start();
                }


            } else if (counter < 10) {
                // Joining below 10 seconds seeks into the ten-second track. For example, a counter
                // of 7 gives 10000 - 7000 = 3000 ms.
                if (tensecondmediaPlayer != null && !tensecondmediaPlayer.isPlaying()) {
                    tensecondmediaPlayer.start();
                    tensecondmediaPlayer.seekTo(10000 - (int) TimeUnit.SECONDS.toMillis(counter));
                }
            }  else {
                // This branch covers only counters above 30, because the runnable never calls
                // CheckTime with a counter of zero or below.
                if (mp != null) {
                    mp.start();
                    mp.setLooping(true);
                }
            }

        }


        Log.d("QuizLog","Value of counter is :" + counter);

        // Example: counter 50000 is 13 hours, so the absolute start time is shown as "dd MMM yyyy
        // KK:mm a" with 0 to 11 hours plus AM/PM. This branch neither counts down oneThird nor
        // requests a sync.
        if (TimeUnit.SECONDS.toHours(counter) >= 12) {

            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy KK:mm a");
            String output = outputFormat.format(gameTime);

            time_layout.setVisibility(View.VISIBLE);
            count5Sec.setVisibility(View.INVISIBLE);
            countdownLayout.setVisibility(View.INVISIBLE);

            if (output != null) {
                tv_time_value.setText(output);
            }

        } else if (TimeUnit.SECONDS.toHours(counter) > 0) {

            // Example: counter 3725 gives 1 hour, 2 minutes, 5 seconds and is shown as "1:02:05";
            // hours are not zero-padded.
            String time = "" + TimeUnit.SECONDS.toHours(counter) % 24 + ":" + String.format("%02d", TimeUnit.SECONDS.toMinutes(counter) % 60) + ":" + String.format("%02d", TimeUnit.SECONDS.toSeconds(counter) % 60);

            timer.setText(time);

            time_layout.setVisibility(View.INVISIBLE);
            count5Sec.setVisibility(View.INVISIBLE);
            countdownLayout.setVisibility(View.VISIBLE);

            // Same resync rule in all three timer branches: when oneThird reaches zero it restarts
            // at a third of the remaining seconds and a getTime request goes out.
            if (oneThird == 0) {
                oneThird = Double.valueOf(Math.ceil(counter / 3.0)).longValue();
                syncTime();
            } else {
                oneThird--;
            }

        } else if (TimeUnit.SECONDS.toMinutes(counter) > 0) {


            // Example: counter 125 is shown as "02:05".
            String time = "" + String.format("%02d", TimeUnit.SECONDS.toMinutes(counter) % 60) + ":" + String.format("%02d", TimeUnit.SECONDS.toSeconds(counter) % 60);

            timer.setText(time);

            time_layout.setVisibility(View.INVISIBLE);
            count5Sec.setVisibility(View.INVISIBLE);
            countdownLayout.setVisibility(View.VISIBLE);

            if (oneThird == 0) {
                oneThird = Double.valueOf(Math.ceil(counter / 3.0)).longValue();
                syncTime();
            } else {
                oneThird--;
            }

        } else {
            // Only 31 to 59 seconds reach here, since whole minutes were handled above. Example:
            // counter 45 is shown as "45".
            if (counter > 30) {

                time_layout.setVisibility(View.INVISIBLE);
                count5Sec.setVisibility(View.INVISIBLE);
                countdownLayout.setVisibility(View.VISIBLE);

                String time = "" + String.format("%02d", TimeUnit.SECONDS.toSeconds(counter) % 60);

                timer.setText(time);

                if (oneThird == 0) {
                    oneThird = Double.valueOf(Math.ceil(counter / 3.0)).longValue();
                    syncTime();
                } else {
                    oneThird--;
                }

            } else {

                // Entering the final 30 seconds triggers the one quiz-status request if the
                // late-join path has not sent it already.
                if (!fetchQuizStatus) {
                    FetchQuiz();
                }

                time_layout.setVisibility(View.INVISIBLE);
                count5Sec.setVisibility(View.VISIBLE);
                timer5Sec.setText(String.valueOf(counter));
                countdownLayout.setVisibility(View.INVISIBLE);
                progressBar.setProgress((int) counter);
                // In the last 30 seconds the clock is resynced at 30, 20 and 10.
                if (counter % 10 == 0) {
                    syncTime();
                }
            }
        }


    }

    /**
     * Recomputes counter as the seconds between the game time and the server time just received;
     * the next tick then continues from the corrected value. If the new server time fails to
     * parse, the previous ServerCurrentTime is used for the difference.
     */
    private void FetchSyncTime(String time){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            ServerCurrentTime = format.parse(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat game = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        try {
            gameTime = game.parse(GameTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            long msDiff = gameTime.getTime() - ServerCurrentTime.getTime();
            counter = TimeUnit.MILLISECONDS.toSeconds(msDiff);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Sends a getTime request on the main socket; output handles the reply, whose "got current
     * time!" message leads to FetchSyncTime.
     */
    private void syncTime() {

        JsonObject main = new JsonObject();
        JsonObject object = new JsonObject();
        main.addProperty("action", "getTime");
        object.addProperty("stage", Globals.STAGE);
        object.addProperty("QuizNo", Globals.QuizNo);
        object.addProperty("GameId", gameId);
        object.addProperty("GameId", gameId);
        object.addProperty("authToken", sharedPrefManager.getAuthToken());
        main.add("data", object);

        // The send result is only logged; a dropped request just means the next scheduled sync
        // corrects counter.
        if (ws.send(main.toString())) {
            Log.d(TAG,"value of action is :" + main.get("action").getAsString());
        }
    }


    /**
     * Shows a short Toasty toast tinted with the toast7 colour and with white text.
     */
    private void showToast(Context context, String msg) {
        Toasty.custom(context, msg, getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                getResources().getColor(R.color.toast7), getResources().getColor(R.color.white), Toasty.LENGTH_SHORT, false, true).show();
    }


    /**
     * Caches pre-question and pre-option audio or video through MediaLoader. Callers invoke
     * doInBackground directly with the media URL first and the question's index, as a decimal
     * string, second.
     */
    public class DownloadAndCache extends AsyncTask<String, Integer, Boolean> {

        /**
         * Holds the result of the last cache check; an error reported by the download listener
         * sets it back to false.
         */
        public boolean cached = false;

        @Override
        public Boolean doInBackground(String... links) {
            // The first question's media is downloaded with a higher thread priority.
            int priority = Thread.MAX_PRIORITY;
            // links[1] must be an integer string, otherwise parseInt throws a
            // NumberFormatException.
            if (Integer.parseInt(links[1]) == 0) {
                priority = Thread.MAX_PRIORITY;
            } else {
                priority = Thread.NORM_PRIORITY;
            }
            // The loader is configured and initialised again on every call: cache folder
            // "QuestionMedia", hashed file names, at most 100 cached files and three download
            // threads.
            final MediaLoaderConfig config = new MediaLoaderConfig.Builder(getContext())
                    .cacheRootDir(DefaultConfigFactory.createCacheRootDir(getContext(), "QuestionMedia"))
                    .cacheFileNameGenerator(new HashCodeFileNameCreator())
                    .maxCacheFilesCount(100)
                    .downloadThreadPoolSize(3)
                    .downloadThreadPriority(priority)
                    .build();
            MediaLoader.getInstance(getContext()).init(config);

            DownloadManager downloadManager = DownloadManager.getInstance(getContext());
            downloadManager.enqueue(new DownloadManager.Request(links[0]), new DownloadListener() {
                @Override
                public void onProgress(String url, File file, int progress) {
                    Log.d("URLProgress", "onProgress: " + links[0] + " progress " + progress);

                }

                @Override
                public void onError(Throwable t) {

                    cached = false;
                }
            });

            // The cache is checked right after the request is enqueued, so the returned value
            // reflects the state at that moment.
            cached = downloadManager.isCached(links[0]);
            return cached;

        }

    }

    /**
     * Classifies a lower-cased extension that includes its dot: ".mp3" gives "audio", ".mp4" gives
     * "video", and anything not listed, such as ".png", falls back to "image".
     */
    private String getMediaType(String extension) {

        List<String> audioExtensions = Arrays.asList(".mp3", ".wav", ".ogg", ".flac", ".aac");
        List<String> videoExtensions = Arrays.asList(".3gp", ".mp4", ".webm", ".mkv");

        if (audioExtensions.contains(extension)) {
            return "audio";
        } else if (videoExtensions.contains(extension)) {
            return "video";
        } else {
            return "image";
        }
    }


    /**
     * Handles every message on the main socket. A "got current time!" reply updates counter on the
     * main thread; any message whose text contains "question" in any case replaces the local
     * question table with the data array and prefetches its media; all other messages are ignored.
     * Parsing errors, including a missing msg field, are caught and only printed.
     */
    private void output(final String txt) {

        Log.d("QuizLog", "Value of text in output is :" + txt);

        try {
            JsonObject object = JsonParser.parseString(txt).getAsJsonObject();

            String msg = object.get("msg").getAsString();

            // The time check comes first, so a message containing both phrases is treated as a
            // time reply.
            if (msg.contains("got current time!")) {

                final String currentTime = object.get("data").getAsJsonObject().get("currentTime").getAsString();

                // The update is moved to the main thread so counter changes only on the thread
                // where the tick runnable reads and decrements it.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (currentTime != null && !currentTime.isEmpty()) {

                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    FetchSyncTime(currentTime);

                                }
                            });

                        }

                    }
                });

            } else if (msg.toLowerCase().contains("question")) {
                // A question reply must carry data as a JSON array; anything else throws and is
                // caught by the outer handler.
                JsonArray jsonArray = object.get("data").getAsJsonArray();

                DBManager dbManager = new DBManager(getContext());
                dbManager.open();
                try {

                    // Dropping and recreating the table means it only ever holds the latest list;
                    // a failure partway leaves the rows already inserted.
                    dbManager.drop();
                    dbManager.create_table();

                    for (int i = 0; i < jsonArray.size(); i++) {

                        JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();


                        int id = jsonObject.get("id").getAsInt();
                        String question = jsonObject.get("question").getAsString();
                        String answer = jsonObject.get("answer").getAsString();
                        String description = "";
                        // description and media may be JSON null and then become empty strings;
                        // the other fields are required, and a missing one throws, so the catch
                        // below ends the loop and shows an error toast.
                        if (!jsonObject.get("description").isJsonNull()) {
                            description = jsonObject.get("description").getAsString();
                        }

                        String media = "";
                        if (!jsonObject.get("media").isJsonNull()) {
                            media = jsonObject.get("media").getAsString();
                            // fetch loads the image into Picasso's cache without a target, so it
                            // is ready when the question is shown.
                            Picasso.get().load(media).fetch();
                        }

                        JsonArray options = jsonObject.get("options").getAsJsonArray();
                        int questionTime = jsonObject.get("questionTime").getAsInt();
                        int analyticsTime = jsonObject.get("analyticsTime").getAsInt();
                        int optionTime = jsonObject.get("optionTime").getAsInt();
                        int descriptionTime = jsonObject.get("descriptionTime").getAsInt();
                        float positivePoints = jsonObject.get("positivePoints").getAsFloat();
                        float negativePoints = jsonObject.get("negativePoints").getAsFloat();

                        String preQuestionsMedia = "", preOptionsMedia = "";

                        if (!jsonObject.get("preQuestionsMedia").isJsonNull()) {
                            preQuestionsMedia = jsonObject.get("preQuestionsMedia").getAsString();
                            // A URL with no dot, or only a leading one, gets no prefetch, but the
                            // string is still stored with the question.
                            int lastDotIndex = preQuestionsMedia.lastIndexOf('.');
                            if (lastDotIndex > 0) {
                                mediatype = getMediaType(preQuestionsMedia.substring(lastDotIndex).toLowerCase());
                                // Audio and video go through DownloadAndCache with the question's
                                // index, which sets the download priority; everything else is
                                // prefetched as an image.
                                if (mediatype.equals("video")) {
                                    DownloadAndCache downloadAndCache = new DownloadAndCache();
                                    downloadAndCache.doInBackground(preQuestionsMedia, String.valueOf(i));
                                } else if (mediatype.equals("audio")) {
                                    DownloadAndCache downloadAndCache = new DownloadAndCache();
                                    downloadAndCache.doInBackground(preQuestionsMedia, String.valueOf(i));
                                } else {
                                    Picasso.get().load(preQuestionsMedia).fetch();
                                }
                            }
                        }

                        if (!jsonObject.get("preOptionsMedia").isJsonNull()) {
                            preOptionsMedia = jsonObject.get("preOptionsMedia").getAsString();
                            int lastDotIndex = preOptionsMedia.lastIndexOf('.');
                            if (lastDotIndex > 0) {
                                mediatype = getMediaType(preOptionsMedia.substring(lastDotIndex).toLowerCase());
                                if (mediatype.equals("video")) {
                                    DownloadAndCache downloadAndCache = new DownloadAndCache();
                                    downloadAndCache.doInBackground(preOptionsMedia, String.valueOf(i));
                                } else if (mediatype.equals("audio")) {
                                    DownloadAndCache downloadAndCache = new DownloadAndCache();
                                    downloadAndCache.doInBackground(preOptionsMedia, String.valueOf(i));
                                } else {
                                    Picasso.get().load(preOptionsMedia).fetch();
                                }
                            }
                        }

                        String option1 = null;
                        String option2 = null;
                        String option3 = null;
                        String option4 = null;

                        // options must hold at least four entries or get throws; a JSON null entry
                        // leaves that option null rather than empty.
                        if (!options.get(0).isJsonNull()) {
                            option1 = options.get(0).getAsString().trim();
                        }
                        if (!options.get(1).isJsonNull()) {
                            option2 = options.get(1).getAsString().trim();
                        }
                        if (!options.get(2).isJsonNull()) {
                            option3 = options.get(2).getAsString().trim();
                        }
                        if (!options.get(3).isJsonNull()) {
                            option4 = options.get(3).getAsString().trim();
                        }

                        Questions englishQuestion = new Questions(id, question, answer, media, description, option1, option2, option3, option4, preQuestionsMedia, preOptionsMedia, "tags", questionTime, analyticsTime, optionTime, positivePoints, negativePoints, descriptionTime);

                        dbManager.insert_english_question(englishQuestion, false);


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("QuizLog", e.getMessage());
                    showToast(getContext(), "Error in Saving Questions");
                } finally {
                    // The database is closed on both the success and the failure path.
                    dbManager.close();
                }
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Each call opens a new socket and replaces the field, closing any earlier quiz socket.
     */
    private void StartQuizSocket() {
        // Replies on this socket go to outputQuiz, on the socket's callback thread rather than the
        // main thread.
        SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                outputQuiz(text);
            }
        };

        Request request = socketAPIListener.getSocketRequest(Globals.Server_url);
        if (quizwebsocket != null) quizwebsocket.close(1000, null);
        quizwebsocket = this.client.newWebSocket(request, socketAPIListener);
    }


    /**
     * Handles quiz-status replies. A reply without isPlayed counts as not played. Most branches
     * leave the game. "User have not played" requests the questions by id on the main socket.
     */
    private void outputQuiz(final String txt) {
        Log.d("QuizLog", "Value of text in outputQuiz" + txt);
        // The reply must be a JSON object.
        JsonObject jsonObject = JsonParser.parseString(txt).getAsJsonObject();

        // Missing or JSON-null isPlayed counts as false.
        boolean isPlayed = jsonObject.has("isPlayed") && !jsonObject.get("isPlayed").isJsonNull() && jsonObject.get("isPlayed").getAsBoolean();

        if (jsonObject.has("msg") && !jsonObject.get("msg").isJsonNull()) {

            if (jsonObject.get("msg").getAsString().equals("Your quiz is still on")) {

                if (!isPlayed) {

                    JsonObject quizobj = null;

                    if (jsonObject.has("quiz") && jsonObject.get("quiz").isJsonObject()) {
                        quizobj = jsonObject.get("quiz").getAsJsonObject();

                        JsonArray jsonArray = null;
                        // Without a questionList nothing is saved and the player stays on the
                        // countdown.
                        if (jsonObject.has("questionList") && !jsonObject.get("questionList").isJsonNull()) {
                            jsonArray = jsonObject.get("questionList").getAsJsonArray();
                            SaveQuestion(jsonArray);
                        }
                    } else {
                        // A status with no quiz object ends the game on the main thread with a
                        // toast.
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getContext(), "No more question left to play!");
                                backpress();
                            }
                        });
                    }

                } else {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getContext(), "You Have Already Played this Quiz!\n Please come back later.");
                            backpress();
                        }
                    });
                }


            } else if (jsonObject.get("msg").getAsString().equals("You have already played")) {
                // A player who already played is sent back to game selection.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getContext(), "You Have Already Played this Quiz!");
                        Intent intent = new Intent(getContext(), SelectGameActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });

            } else if (jsonObject.get("msg").getAsString().equals("User have not played")) {
                // isPlayed is checked again here; a played flag under this message is ignored
                // without any action.
                if (!isPlayed) {


                    JsonObject quizobj = null;


                    if (jsonObject.has("quiz") && jsonObject.get("quiz").isJsonObject()) {
                        quizobj = jsonObject.get("quiz").getAsJsonObject();
                    } else {
                        // Without a quiz object nothing is requested and the countdown continues.
                        return;
                    }

                    JsonArray questionIds = quizobj.get("questionIds").getAsJsonArray();

                    ids = new String[questionIds.size()];

                    for (int i = 0; i < questionIds.size(); i++) {

                        // String.valueOf on a JsonElement gives its JSON text, so string ids
                        // arrive quoted; stripping the quotes makes "17" and 17 both become 17,
                        // ready for parseInt in saveQuestion.
                        ids[i] = String.valueOf(questionIds.get(i)).replaceAll("\"", "");
                    }


                    // The questionsList request goes out on the main socket, and its reply is
                    // saved by output's question branch.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            saveQuestion(ids);

                        }
                    });


                }
            } else if (jsonObject.get("msg").getAsString().equals("Internal server error")) {

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getContext(), "Something went wrong!");

                        Intent intent = new Intent(getContext(), SelectGameActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                    }
                });

            } else {
                // Any other msg is shown to the player as-is and the countdown continues.
                ThreadUtils.runOnUiThread(() -> showToast(getContext(), jsonObject.get("msg").getAsString()));
                return;
            }

        } else if (jsonObject.has("message")) {
            if (!jsonObject.get("message").isJsonNull()) {
                if (jsonObject.get("message").getAsString().equals("Internal server error")) {

                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getContext(), "Something went wrong!");


                            Intent intent = new Intent(getContext(), SelectGameActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            getActivity().startActivity(intent);
                            getActivity().finish();
                            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                        }
                    });

                }
            }
        }

    }


    /**
     * Stores a questionList that arrived with the quiz status, mapping each entry to a row exactly
     * as output's question branch does, with the same required fields and media prefetching. It
     * runs on the socket's callback thread.
     */
    private void SaveQuestion(JsonArray jsonArray) {

        DBManager dbManager = new DBManager(getContext());
        dbManager.open();
        try {

            // The previous question table is replaced, not merged.
            dbManager.drop();
            dbManager.create_table();

            for (int i = 0; i < jsonArray.size(); i++) {

                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();


                int id = jsonObject.get("id").getAsInt();
                String question = jsonObject.get("question").getAsString();
                String answer = jsonObject.get("answer").getAsString();
                String description = "";
                if (!jsonObject.get("description").isJsonNull()) {
                    description = jsonObject.get("description").getAsString();
                }

                String media = "";
                if (!jsonObject.get("media").isJsonNull()) {
                    media = jsonObject.get("media").getAsString();
                    Picasso.get().load(media).fetch();
                }

                JsonArray options = jsonObject.get("options").getAsJsonArray();
                int questionTime = jsonObject.get("questionTime").getAsInt();
                int analyticsTime = jsonObject.get("analyticsTime").getAsInt();
                int optionTime = jsonObject.get("optionTime").getAsInt();
                int descriptionTime = jsonObject.get("descriptionTime").getAsInt();
                float positivePoints = jsonObject.get("positivePoints").getAsFloat();
                float negativePoints = jsonObject.get("negativePoints").getAsFloat();

                String preQuestionsMedia = "", preOptionsMedia = "";

                // Media URLs are classified by their last extension; audio and video are cached
                // with the question's index, other types are prefetched as images.
                if (!jsonObject.get("preQuestionsMedia").isJsonNull()) {
                    preQuestionsMedia = jsonObject.get("preQuestionsMedia").getAsString();
                    int lastDotIndex = preQuestionsMedia.lastIndexOf('.');
                    if (lastDotIndex > 0) {
                        mediatype = getMediaType(preQuestionsMedia.substring(lastDotIndex).toLowerCase());
                        if (mediatype.equals("video")) {
                            DownloadAndCache downloadAndCache = new DownloadAndCache();
                            downloadAndCache.doInBackground(preQuestionsMedia, String.valueOf(i));
                        } else if (mediatype.equals("audio")) {
                            DownloadAndCache downloadAndCache = new DownloadAndCache();
                            downloadAndCache.doInBackground(preQuestionsMedia, String.valueOf(i));
                        } else {
                            Picasso.get().load(preQuestionsMedia).fetch();
                        }
                    }
                }

                if (!jsonObject.get("preOptionsMedia").isJsonNull()) {
                    preOptionsMedia = jsonObject.get("preOptionsMedia").getAsString();
                    int lastDotIndex = preOptionsMedia.lastIndexOf('.');
                    if (lastDotIndex > 0) {
                        mediatype = getMediaType(preOptionsMedia.substring(lastDotIndex).toLowerCase());
                        if (mediatype.equals("video")) {
                            DownloadAndCache downloadAndCache = new DownloadAndCache();
                            downloadAndCache.doInBackground(preOptionsMedia, String.valueOf(i));
                        } else if (mediatype.equals("audio")) {
                            DownloadAndCache downloadAndCache = new DownloadAndCache();
                            downloadAndCache.doInBackground(preOptionsMedia, String.valueOf(i));
                        } else {
                            Picasso.get().load(preOptionsMedia).fetch();
                        }
                    }
                }

                String option1 = null;
                String option2 = null;
                String option3 = null;
                String option4 = null;

                // Each entry needs four options; a JSON null option is stored as null.
                if (!options.get(0).isJsonNull()) {
                    option1 = options.get(0).getAsString().trim();
                }
                if (!options.get(1).isJsonNull()) {
                    option2 = options.get(1).getAsString().trim();
                }
                if (!options.get(2).isJsonNull()) {
                    option3 = options.get(2).getAsString().trim();
                }
                if (!options.get(3).isJsonNull()) {
                    option4 = options.get(3).getAsString().trim();
                }

                Questions englishQuestion = new Questions(id, question, answer, media, description, option1, option2, option3, option4, preQuestionsMedia, preOptionsMedia, "tags", questionTime, analyticsTime, optionTime, positivePoints, negativePoints, descriptionTime);

                dbManager.insert_english_question(englishQuestion, false);


            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("QuizLog", e.getMessage());
            // Any missing field or bad value stops the loop, leaving the rows inserted so far, and
            // shows this toast.
            showToast(getContext(), "Error in Saving Questions");

        } finally {
            dbManager.close();
        }

    }

    /**
     * Builds a questionsList request of the form {action, data:{stage, condition:{id:[...]},
     * authToken}}; for ids "4" and "9" the condition is id [4, 9]. An id that is not an integer
     * throws, and the catch only prints it, so nothing is sent.
     */
    private void saveQuestion(String[] ids) {

        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(getContext());

        try {
            JsonObject main = new JsonObject();
            JsonObject object = new JsonObject();
            JsonObject condition = new JsonObject();
            JsonArray idsArray = new JsonArray();
            for (String id : ids) {
                idsArray.add(Integer.parseInt(id));
            }
            condition.add("id", idsArray);
            object.addProperty("stage",Globals.STAGE);
            object.add("condition", condition);
            object.addProperty("authToken", sharedPrefManager.getAuthToken());
            main.add("data", object);
            main.addProperty("action", "questionsList");
            Log.d(TAG, "saveQuestion: action is :" + main.get("action").getAsString());
            // If the send fails, the main socket is reopened and the request is sent on it.
            if (!ws.send(main.toString())) {
                start();
                ws.send(main.toString());
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Shared exit used by outputQuiz: back to SelectGameActivity with CLEAR_TOP, finishing the
     * host activity with a fade.
     */
    private void  backpress(){
        Intent intent = new Intent(getContext(), SelectGameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
        getActivity().finish();
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
