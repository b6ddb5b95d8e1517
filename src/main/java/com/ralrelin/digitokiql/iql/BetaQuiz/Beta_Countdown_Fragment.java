/*
 * Counts down to a scheduled quiz start, then hands control to the hosting activity. onViewCreated
 * turns the game time and server time from its arguments into counter, the seconds left, opens a
 * socket for time and question replies, and posts a Runnable that ticks once per second. Each tick
 * CheckTime picks the display and music, and at intervals asks the server for its time so counter
 * can be reset in output and FetchSyncTime. Within the last 30 seconds FetchQuiz opens a second
 * socket; its reply gives question ids that saveQuestion requests and output stores in the local
 * database, prefetching their media. At zero, showQuestion asks the host through si for the
 * question screen, or leaves the game if offline.
 */
package com.ralrelin.digitokiql.iql.BetaQuiz;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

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

public class Beta_Countdown_Fragment extends Fragment {
    /**
     * Log tag used by syncTime and saveQuestion; other logs use the "QuizLog" tag.
     */
    public static final String TAG = Beta_Countdown_Fragment.class.getSimpleName();

    /**
     * Built in onViewCreated and shared by both sockets, so start and StartQuizSocket must not run
     * before it exists.
     */
    public OkHttpClient client;
    /**
     * ws carries the getTime and questionsList requests, and its replies go to output;
     * quizwebsocket carries only FetchQuiz, and its replies go to outputQuiz. onDestroy closes
     * both.
     */
    public WebSocket ws,quizwebsocket;
    /**
     * Supplies the auth token and the in-game music setting. It is assigned in onViewCreated, so
     * every method that reads it depends on that having run.
     */
    public SharedPrefManager sharedPrefManager;

    /**
     * CheckTime shows exactly one of time_layout, countdownLayout and count5Sec: the start date
     * when 12 or more hours remain, a running clock above 30 seconds, and the large number with
     * the progress bar for the last 30.
     */
    public RelativeLayout countLayout,time_layout,count5Sec,countdownLayout;
    public LinearLayout questionLayout;
    public TextView tv_no, tv_yes;
    /**
     * tensecondmediaPlayer covers the final 10 seconds and thirtysecondmediaPlayer the stretch
     * from 30 down to 11. Either can be null, because MediaPlayer.create returns null when
     * creation fails.
     */
    public MediaPlayer tensecondmediaPlayer, thirtysecondmediaPlayer;
    public CountDownTimer downTimer;
    public TextView timer,tv_exit1, tvexit2,timer5Sec, tv_time_value;
    public ImageView imageView;
    public ProgressBar progressBar;
    public TextView questionTextView;
    public TextView untilQuestion;
    public TextView gameBegin;

    /**
     * These four values come from the constructor and are read back from the arguments Bundle in
     * onViewCreated. GameTime and currentTime are parsed as yyyy-MM-dd'T'HH:mm:ss.
     */
    public int gameId;
    public int stackId;
    public String GameTime;
    public String currentTime;
    public String mediatype;
    /**
     * counter is always derived from the gap between these two parsed dates, either in
     * onViewCreated or in FetchSyncTime.
     */
    public Date serverTime;
    public Date gameTime;

    /**
     * Seconds left until the game starts. The runnable decrements it after each tick, and a server
     * time reply can overwrite it at any tick. It can start at zero or below if the game time has
     * already passed, and then the first tick goes straight to showQuestion.
     */
    public long counter;


    /**
     * The runnable reposts itself every second through this handler; onDestroy removes it.
     */
    public Handler handler;
    public Runnable runnable = null;
    public int second = 30;
    public int minute = 0;
    /**
     * Ticks left before the next time resync while more than 30 seconds remain. Each time it
     * reaches zero it is reset to a third of the remaining seconds, rounded up.
     */
    public long oneThird;
    /**
     * Question ids taken from the FetchQuiz reply, with quotes removed, before they are passed to
     * saveQuestion.
     */
    public String[] ids;
    /**
     * Set by FetchQuiz so the quiz is requested only once in the last 30 seconds, although
     * CheckTime runs on every tick.
     */
    public boolean fetchQuizStatus = false;
    /**
     * Opening music, looped while more than 30 seconds remain and paused once the 30-second sound
     * takes over.
     */
    public MediaPlayer mp;
    /**
     * Checked once, when the countdown ends, to decide between asking for the question screen and
     * leaving.
     */
    public NetConnectionDetector check;


    /**
     * Fragments need a public no-argument constructor so the system can recreate them; in that
     * case onViewCreated takes every value from the arguments Bundle.
     */
    public Beta_Countdown_Fragment() {
    }

    /**
     * Stores the values both in fields and in the arguments Bundle, so they survive the fragment
     * being recreated through the no-argument constructor.
     */
    public Beta_Countdown_Fragment(int gameId, int stackId, String GameTime, String currentTime) {
        this.gameId = gameId;
        this.stackId = stackId;
        this.GameTime = GameTime;
        this.currentTime = currentTime;
        Bundle args = new Bundle();
        args.putInt("GameId", gameId);
        args.putInt("StackId", stackId);
        args.putString("GameTime", GameTime);
        args.putString("currentTime", currentTime);
        setArguments(args);
    }





    /**
     * Runs once, when counter reaches zero. If the device is online it tells the host, through the
     * sendinfo callback, to show the question screen for this game and stack with the user's
     * token. If offline it shows a toast and returns to SelectGameActivity instead.
     */
    private void CheckInternetConnection()
    {
        if (check.isConnected()) {
            si.send_data("RequestQuestionFragment", gameId, stackId, sharedPrefManager.getAuthToken(), 0, 1, false, 0);
        } else {
            showToast(getContext(), "Due to unstable internet connection,\n you aren't allowed to play this game");
            Intent intent = new Intent(getContext(), SelectGameActivity.class);
            // CLEAR_TOP removes any activities above an existing SelectGameActivity instance, so
            // leaving does not stack a second game list.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(intent);
            getActivity().finish();
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Called on each tick while counter is above zero. It first picks background audio when the
     * in-game music setting is on, then picks the layout and text for the remaining time, and
     * decides when to send syncTime.
     */
    private void CheckTime() {
        if (sharedPrefManager.getIngameMusicState())
        {
            // From 30 down to 11 seconds, the 30-second sound plays and the looped opening music
            // is paused.
            if (counter > 10 && counter <= 30)
            {
                if (thirtysecondmediaPlayer != null) {
                    if (!thirtysecondmediaPlayer.isPlaying() || !thirtysecondmediaPlayer.isLooping()) {
                        thirtysecondmediaPlayer.start();
                    }
                }
                if (mp != null)
                {
                    if (mp.isPlaying() || mp.isLooping())
                    {
                        mp.pause();
                    }
                }
            } else if (counter == 10)
            {
                if (thirtysecondmediaPlayer != null)
                {
                    if (thirtysecondmediaPlayer.isPlaying() || thirtysecondmediaPlayer.isLooping())
                    {
                        thirtysecondmediaPlayer.stop();
                    }
                }
                if (tensecondmediaPlayer != null)
                {
                    if (!tensecondmediaPlayer.isPlaying())
                    {
                        tensecondmediaPlayer.start();
                    }
                }
            }else if (counter < 10)
            {
                if (tensecondmediaPlayer != null)
                {
                    if (!tensecondmediaPlayer.isPlaying())
                    {
                        tensecondmediaPlayer.start();
                        // Starts the track at the offset the remaining seconds give, 10000 minus
                        // counter in milliseconds, so it ends with the countdown.
                        tensecondmediaPlayer.seekTo(10000 - (int) TimeUnit.SECONDS.toMillis(counter));
                    }
                }
            } else
                {
                if (mp != null) {
                    mp.start();
                    mp.setLooping(true);
                }
            }
        }

        Log.d("QuizLog", "Value of counter is :" + counter);
        // Both are whole totals, not remainders: with counter 95, hour is 0 and minute is 1, so
        // the minute branch below shows "01:35".
        long hour = TimeUnit.SECONDS.toHours(counter);
        long minute = TimeUnit.SECONDS.toMinutes(counter);
        // With 12 or more hours left, the game's start date and 12-hour clock time are shown
        // instead of a running countdown, and no resync is scheduled.
        if (hour >= 12) {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy KK:mm a");
            String formattedDate = df.format(gameTime);
            time_layout.setVisibility(View.VISIBLE);
            count5Sec.setVisibility(View.INVISIBLE);
            countdownLayout.setVisibility(View.INVISIBLE);

            if (formattedDate != null) {
                tv_time_value.setText(formattedDate);
            }

        } else if (hour > 0) {
            // Shows h:mm:ss; for example counter 3725 shows "1:02:05", because 3725 seconds is 1
            // hour, 62 minutes in total (62 % 60 is 2), and 5 seconds.
            String gm_timer = "" + TimeUnit.SECONDS.toHours(counter) % 24 + ":" + String.format("%02d", TimeUnit.SECONDS.toMinutes(counter) % 60) + ":" + String.format("%02d", TimeUnit.SECONDS.toSeconds(counter) % 60);
            timer.setText(gm_timer);
            time_layout.setVisibility(View.INVISIBLE);
            count5Sec.setVisibility(View.INVISIBLE);
            countdownLayout.setVisibility(View.VISIBLE);
            // Resync schedule: starting from 90 with no server correction, oneThird starts at 30
            // and reaches 0 after 30 ticks. At 60 it resets to 20 and syncs, then at 39 it resets
            // to 13 and syncs again.
            if (oneThird == 0) {
                oneThird = (long) Math.ceil(counter / 3.0);

                syncTime();
            } else {
                oneThird--;
            }
        } else {
            if (minute > 0) {
                String gm_timer = "" + String.format("%02d", TimeUnit.SECONDS.toMinutes(counter) % 60) + ":" + String.format("%02d", TimeUnit.SECONDS.toSeconds(counter) % 60);
                timer.setText(gm_timer);
                time_layout.setVisibility(View.INVISIBLE);
                count5Sec.setVisibility(View.INVISIBLE);
                countdownLayout.setVisibility(View.VISIBLE);
                if (oneThird == 0) {
                    oneThird = (long) Math.ceil(counter / 3.0);

                    syncTime();
                } else {
                    oneThird--;
                }

            } else if (counter > 30) {
                String gm_timer = "" + String.format("%02d", TimeUnit.SECONDS.toSeconds(counter) % 60);
                timer.setText(gm_timer);
                time_layout.setVisibility(View.INVISIBLE);
                count5Sec.setVisibility(View.INVISIBLE);
                countdownLayout.setVisibility(View.VISIBLE);
                if (oneThird == 0) {
                    oneThird = (long) Math.ceil(counter / 3.0);
                    syncTime();
                } else {
                    oneThird--;
                }
            } else {
                if (!fetchQuizStatus) {
                    FetchQuiz();
                }
                time_layout.setVisibility(View.INVISIBLE);
                count5Sec.setVisibility(View.VISIBLE);
                timer5Sec.setText(String.valueOf(counter));
                countdownLayout.setVisibility(View.INVISIBLE);
                progressBar.setProgress((int) counter);
                if (counter % 10 == 0) {
                    syncTime();
                }

            }
        }
    }

    /**
     * Opens a fresh quiz socket, then sends the FetchQuiz request with the token, quiz number,
     * game, stack and stage. The reply reaches outputQuiz on that socket's listener.
     */
    private void FetchQuiz()
    {
        StartQuizSocket();
        JsonObject action = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("authToken", sharedPrefManager.getAuthToken());
        data.addProperty("QuizNo", Globals.QuizNo);
        data.addProperty("GameId", gameId);
        data.addProperty("StackId", stackId);
        data.addProperty("stage", Globals.STAGE);
        action.add("data", data);
        action.addProperty("action", "FetchQuiz");
        // The flag is set before the send result is known, so a failed send is not retried by
        // later ticks.
        fetchQuizStatus = true;
        // send only queues the message on the new socket, so true means it was accepted for
        // sending, not that the server received it.
        if(quizwebsocket.send(action.toString()))
        {
            Log.d("quizwebsocket", "value of action is :"+action.get("action"));
        }

    }

    /**
     * Handles the server's reply to getTime. It parses the server time, parses the game time
     * again, and replaces counter with the whole seconds between them. For example, a game 90.5
     * seconds after the server time gives 90, because toSeconds truncates. If either parse fails,
     * the exception is logged and the date from before stays; if gameTime was never set, the
     * subtraction throws, that is caught, and counter keeps its value.
     */
    private void FetchSyncTime(String result)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            serverTime = formatter.parse(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.ENGLISH);
        try {
            gameTime = formatter2.parse(GameTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            long diff = gameTime.getTime() - serverTime.getTime();
            counter = TimeUnit.MILLISECONDS.toSeconds(diff);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views that CheckTime, the runnable and onResume use; onViewCreated calls it before
     * the first tick is posted.
     */
    private void Ids(View view) {

        countLayout = view.findViewById(R.id.countdown_Layout);
        timer = view.findViewById(R.id.game_timer);
        count5Sec = view.findViewById(R.id.count_layout_5);
        timer5Sec = view.findViewById(R.id.game_timer_5_sec);
        questionTextView=view.findViewById(R.id.questions);
        countdownLayout = view.findViewById(R.id.count_layout);
        questionLayout= view.findViewById(R.id.question_layout);
        untilQuestion = view.findViewById(R.id.until_question);
        gameBegin = view.findViewById(R.id.game_begin);
        progressBar=view.findViewById(R.id.countdown_timer);



        imageView = view.findViewById(R.id.image_rules_gif);
        time_layout=view.findViewById(R.id.time_layout);
        tv_time_value=view.findViewById(R.id.tv_time_value);





    }


    /**
     * Non-cancelable connection dialog. Retry only closes it, since AlertDialog buttons dismiss by
     * default, and Exit returns to SelectGameActivity.
     */
    private void ShowConnectionDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.connection1))
                .setMessage(getResources().getString(R.string.internet))
                .setCancelable(false)

                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })

                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getContext(),SelectGameActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Replaces the quiz socket. Any previous one is closed with the normal-closure code 1000
     * before the new one is stored, so the fragment holds at most one. Messages arrive on OkHttp's
     * background thread, which is why outputQuiz posts its UI work to the main thread.
     */
    private void StartQuizSocket()
    {
        final SocketAPIListener listener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                Beta_Countdown_Fragment.this.outputQuiz(text);
            }
        };

        Request request = listener.getSocketRequest(Globals.Server_url);

        if (quizwebsocket != null) quizwebsocket.close(1000, null);
        quizwebsocket = client.newWebSocket(request, listener);
    }

    /**
     * Asks the server for its current time over ws; output handles the "got current time!" reply
     * and passes it to FetchSyncTime. It relies on ws having been opened by start.
     */
    private void syncTime()
    {
        JsonObject action = new JsonObject();
        JsonObject data = new JsonObject();
        action.addProperty("action", "getTime");
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("QuizNo", Globals.QuizNo);
        data.addProperty("GameId", gameId);
        data.addProperty("authToken", sharedPrefManager.getAuthToken());
        action.add("data", data);
        if(ws.send(action.toString())) {
            Log.d(TAG, "value of action is :" + action.get("action"));
        }
    }


    /**
     * The host activity must implement Countdown_Fragment.sendinfo, because
     * CheckInternetConnection calls it at the end of the countdown. Any other host makes attach
     * fail at once with a ClassCastException.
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

    /**
     * Only inflates the layout; views are bound and the countdown starts in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_countdown, container, false);
    }



    /**
     * Exit confirmation used once 30 or fewer seconds remain, warning that leaving forfeits the
     * quiz. "No" only dismisses it; "Yes" returns to SelectGameActivity and finishes this
     * activity. It shares dialog_layout with backpressdialog, and both overwrite the same tv_*
     * fields each time.
     */
    private void backpressbeforethirtySeconddialog()
    {
        View dialogView = View.inflate(getContext(), R.layout.dialog_layout, null);
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        tv_exit1 = dialogView.findViewById(R.id.tv1);
        tvexit2 = dialogView.findViewById(R.id.tv2);
        tv_no = dialogView.findViewById(R.id.tv_No);
        tv_yes = dialogView.findViewById(R.id.tv_Yes);


        tv_exit1.setText("You are in an ongoing appointment quiz. If you leave now, you can’t join back and you will miss out on all the points.");
        tvexit2.setText("Are you sure you want to quit ?");
        tvexit2.setVisibility(View.GONE);
        tv_no.setText("No, Continue");
        tv_yes.setText("Yes, Quit");


        // Dialog.findViewById searches the content view set above, so these lookups must come
        // after setContentView.
        FrameLayout frmno = dialog.findViewById(R.id.frmNo);
        frmno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        FrameLayout frmyes = dialog.findViewById(R.id.frmOk);
        frmyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(getContext(),SelectGameActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
                getActivity().finish();
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        dialog.show();
    }

    /**
     * Exit confirmation used while more than 30 seconds remain, with the same buttons and the same
     * way out as the dialog above, but plainer wording.
     */
    private void backpressdialog()
    {
        View dialogView = View.inflate(getContext(), R.layout.dialog_layout, null);
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        tv_exit1 = dialogView.findViewById(R.id.tv1);
        tvexit2 = dialogView.findViewById(R.id.tv2);
        tv_no = dialogView.findViewById(R.id.tv_No);
        tv_yes = dialogView.findViewById(R.id.tv_Yes);


        tv_exit1.setText("Do you want to exit the game ?");
        tvexit2.setText("You Want to Exit?");
        tvexit2.setVisibility(View.GONE);
        tv_no.setText("No, Continue");
        tv_yes.setText("Yes, Exit");


        FrameLayout frmno = dialog.findViewById(R.id.frmNo);
        frmno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        FrameLayout frmyes = dialog.findViewById(R.id.frmOk);
        frmyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(getContext(),SelectGameActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
                getActivity().finish();
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the runnable first stops further ticks from touching views or sockets while the
        // fragment is being torn down.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        // 1000 is the standard normal-closure code for WebSockets.
        if (ws != null) ws.close(1000, null);
        if (quizwebsocket != null) quizwebsocket.close(1000, null);
        // Each countdown player is stopped and released here only if it is playing or looping at
        // this moment; mp is released whenever it exists.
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

    /**
     * Pauses the 10-second sound when the fragment leaves the foreground.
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
     * Sets up both ways to leave, the rules image and the Back key. Each checks counter at the
     * time it fires, so the warning changes once 30 or fewer seconds remain.
     */
    @Override
    public void onResume() {
        super.onResume();

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (counter > 30)
                {
                    backpressdialog();
                }
                else
                {
                    backpressbeforethirtySeconddialog();
                }
            }
        });

        // The root view must be focusable and focused to receive key events at all.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-up of Back is handled and consumed, so each press opens one dialog
                // and the activity does not go back on its own.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if(counter > 30)
                    {
                        backpressdialog();
                    }
                    else
                    {
                        backpressbeforethirtySeconddialog();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Order matters here. Arguments are read back, the client and preferences are created before
     * start opens ws, views are bound before the first tick, and counter is computed before
     * oneThird and the runnable use it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            gameId = getArguments().getInt("GameId");
            stackId = getArguments().getInt("StackId");
            GameTime = getArguments().getString("GameTime");
            currentTime = getArguments().getString("currentTime");
        }
        client = new OkHttpClient().newBuilder().build();
        check = new NetConnectionDetector(getContext());
        sharedPrefManager = SharedPrefManager.getInstance(getContext());
        user = sharedPrefManager.getUser();

        Ids(view);
        start();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            serverTime = formatter.parse(currentTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.ENGLISH);
        try {
            gameTime = formatter2.parse(GameTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Globals.GameID = gameId;
        // If either date failed to parse, this subtraction throws, the exception is logged, and
        // counter stays 0, so the first tick goes straight to showQuestion.
        try {
            long diff = gameTime.getTime() - serverTime.getTime();
            counter = TimeUnit.MILLISECONDS.toSeconds(diff);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("QuizLog", "game time is :" + gameTime);
        Log.d("QuizLog", "Server time is :" + serverTime);
        Log.d("QuizLog", "Value of counter in onCreate is :" + counter);

        // The first resync comes after a third of the countdown: with counter 100, oneThird starts
        // at 34.
        oneThird = ((long) (Math.ceil(counter / 3.0)));

        tensecondmediaPlayer = MediaPlayer.create(getContext(), R.raw.countdown_ten_second_sound);
        thirtysecondmediaPlayer = MediaPlayer.create(getContext(), R.raw.countdown_sound_new);
        mp = MediaPlayer.create(getContext(), R.raw.opening_music_new);

        handler = new Handler();
        // Each run either shows the current second and schedules the next, or, once counter is
        // zero or below, hides the countdown and hands off through showQuestion without reposting,
        // which ends the loop.
        runnable = new Runnable() {
            @Override
            public void run() {
                // Ticks once per second until the game starts
                if (counter > 0) {
                    // Reposting before CheckTime keeps the one-second rhythm even when CheckTime
                    // sends requests or changes audio.
                    handler.postDelayed(this, 1000);
                    CheckTime();
                } else {

                    countdownLayout.setVisibility(View.INVISIBLE);
                    count5Sec.setVisibility(View.INVISIBLE);
                    showQuestion();
                }
                // Decrementing after the display means a counter of 3 shows 3, 2 and 1 on three
                // ticks, and the fourth tick, at 0, calls showQuestion.
                counter--;
            }
        };
        // A delay of 0 runs the first tick on the next pass of the main thread's message loop.
        handler.postDelayed(runnable, 0);
    }

    public User user;

    /**
     * Expects the extension with its dot, already lowercased by the caller: ".mp4" gives video,
     * ".wav" gives audio, and anything else, such as ".jpg", gives image.
     */
    private String getMediaType(String extension) {
        final List<String> audioExtensions = Arrays.asList(".mp3", ".wav", ".ogg", ".flac", ".aac");
        final List<String> videoExtensions = Arrays.asList(".3gp", ".mp4", ".webm", ".mkv");

        if (audioExtensions.contains(extension)) {
            return "audio";
        } else if (videoExtensions.contains(extension)) {
            return "video";
        } else {
            return "image"; // Default type if none of the extensions are matched
        }
    }

    /**
     * Handles FetchQuiz replies on the socket thread. A top-level "message" is checked first, and
     * only an internal server error there causes an exit; if it is present, "msg" is not looked
     * at. For "msg", authentication failure, already played and internal error all lead to a toast
     * and a return to SelectGameActivity. Otherwise, when isPlayed is false, the quiz's
     * questionIds are collected and passed to saveQuestion on the main thread.
     */
    private void outputQuiz(final String txt)
    {
        Log.d("QuizLog","Value of text in Output Quiz is :"+txt);
        boolean isPlayed;
        JsonObject jsonObject = JsonParser.parseString(txt).getAsJsonObject();
        // A missing or JSON-null isPlayed counts as not played.
        if (jsonObject.has("isPlayed") && !jsonObject.get("isPlayed").isJsonNull()) {
            isPlayed = jsonObject.get("isPlayed").getAsBoolean();
        }else {
            isPlayed = false;
        }

        if (jsonObject.has("message") && !jsonObject.get("message").isJsonNull()) {
            String msg = jsonObject.get("message").getAsString();
            if (msg.contains("Internal server error")) {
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
        }else if (jsonObject.has("msg") && !jsonObject.get("msg").isJsonNull()) {
            String msg = jsonObject.get("msg").getAsString();
            if(msg.contains("User Not Authenticated"))
            {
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
            } else if (msg.contains("You have already played")) {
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
            }  else if (msg.contains("Internal server error")) {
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
                if (!isPlayed) {
                    if (jsonObject.has("quiz") && !jsonObject.get("quiz").isJsonNull()) {
                        if (jsonObject.get("quiz").isJsonObject()) {
                            // Assumes a quiz object always has a questionIds array. An empty array
                            // leads to a toast and a return to the game list.
                            JsonArray questionIds = jsonObject.get("quiz").getAsJsonObject().get("questionIds").getAsJsonArray();
                            if (questionIds != null) {
                                if (questionIds.size() > 0 && !questionIds.isJsonNull()) {
                                    ids = new String[questionIds.size()];
                                    for (int i = 0; i < questionIds.size(); i++) {
                                        // String.valueOf on a JsonElement gives its JSON text, so
                                        // a string id prints as "12" with quotes; removing them
                                        // leaves 12, and numeric ids are unchanged.
                                        ids[i] = String.valueOf(questionIds.get(i)).replaceAll("\"", "");
                                    }
                                    ThreadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            saveQuestion(ids);
                                        }
                                    });
                                } else {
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
                } else {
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
                }
            }
        }
    }


    /**
     * Opens ws and routes its messages to output, closing any earlier ws first. It returns without
     * opening a socket when the stored login value is null or blank.
     */
    private void start() {
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(getContext());
        if(sharedPrefManager.isLoggedIn() == null || sharedPrefManager.isLoggedIn().trim().isEmpty()){
            return;
        }

        final SocketAPIListener listener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                Beta_Countdown_Fragment.this.output(text);
            }
        };

        Request request = listener.getSocketRequest(Globals.Server_url);

        if (ws != null) ws.close(1000, null);
        ws = client.newWebSocket(request, listener);
    }


    /**
     * Requests full question records over ws with a questionsList action. The ids ["12","7"]
     * become the condition {"id":[12,7]}, and the reply is stored by output. A non-numeric id
     * throws NumberFormatException in the loop; that is logged and nothing is sent.
     */
    private void saveQuestion(String[] ids)
    {
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(getContext());
        try {
            JsonObject rootAction = new JsonObject();
            JsonObject data = new JsonObject();
            JsonObject condition = new JsonObject();
            JsonArray idsArray = new JsonArray();
            for (String id : ids) {
                idsArray.add(Integer.parseInt(id));
            }
            condition.add("id", idsArray);
            data.addProperty("stage", Globals.STAGE);
            data.add("condition", condition);
            data.addProperty("authToken", sharedPrefManager.getAuthToken());
            rootAction.add("data", data);
            rootAction.addProperty("action", "questionsList");
            Log.d(TAG,"saveQuestion: action is :"+rootAction.get("action"));
            // If the send fails, a new socket is opened and the request is sent on it.
            if (!ws.send(rootAction.toString())) {
                start();
                ws.send(rootAction.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the shared lifeLine and doublex values in Globals before handing over to the question
     * screen.
     */
    private void showQuestion()
    {
        Globals.lifeLine = -1;
        Globals.doublex = false;
        CheckInternetConnection();
    }


    /**
     * Handles every reply on ws. A reply without "msg" throws; the outer catch logs it and the
     * message is dropped. Time replies go to FetchSyncTime, replies whose msg does not contain
     * "question" in any case are ignored, and the rest are question lists written to the local
     * database.
     */
    private void output(final String txt) {
        Log.d("QuizLog","Value of Outut is :"+txt);
        try {
            JsonObject jsonObject = JsonParser.parseString(txt).getAsJsonObject();

            String msg = jsonObject.get("msg").getAsString();

            if (msg.contains("got current time!")) {
                JsonObject data = jsonObject.get("data").getAsJsonObject();
                final String currentTime = data.get("currentTime").getAsString();
                // currentTime is copied into a final local so the posted runnable can use it;
                // FetchSyncTime then changes counter on the main thread, where the ticks also run.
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
                return;
            }

            if (!(msg.toLowerCase()).contains("question")) {
                return;
            }
            JsonArray questions = jsonObject.get("data").getAsJsonArray();
            DBManager dbManager = new DBManager(getContext());
            dbManager.open();
            try {
                // The question table is dropped and rebuilt on every list, so only the latest list
                // is kept. If any question fails, the rest of the list is skipped, a toast is
                // shown and the database is still closed in finally, leaving only the questions
                // stored before the failure.
                dbManager.drop();
                dbManager.create_table();
                for (int i = 0; i < questions.size(); i++) {
                    JsonObject questionObject = questions.get(i).getAsJsonObject();
                    int questionId = questionObject.get("id").getAsInt();
                    String question = questionObject.get("question").getAsString();
                    String answer = questionObject.get("answer").getAsString();
                    String description = "";
                    // A JSON-null description or media is stored as an empty string. Picasso's
                    // fetch downloads the image into its cache without showing it, so it is ready
                    // when the question appears.
                    if (!questionObject.get("description").isJsonNull()) {
                        description = questionObject.get("description").getAsString();
                    }
                    String media = "";
                    if (!questionObject.get("media").isJsonNull()) {
                        media = questionObject.get("media").getAsString();
                        Picasso.get().load(media).fetch();
                    }
                    JsonArray options = questionObject.get("options").getAsJsonArray();
                    int questionTime = questionObject.get("questionTime").getAsInt();
                    int analyticsTime = questionObject.get("analyticsTime").getAsInt();
                    int optionTime = questionObject.get("optionTime").getAsInt();
                    int descriptionTime = questionObject.get("descriptionTime").getAsInt();
                    float posPoints = questionObject.get("positivePoints").getAsFloat();
                    float negPoints = questionObject.get("negativePoints").getAsFloat();
                    String quesMedia = "";
                    if (!questionObject.get("preQuestionsMedia").isJsonNull()) {
                        quesMedia = questionObject.get("preQuestionsMedia").getAsString();
                        // The extension is everything from the last dot on; a name with no dot, or
                        // only a leading dot, skips prefetching but is still stored. For example
                        // "clip.MP4" gives ".mp4", so it is video and is passed to
                        // DownloadAndCache with the question index.
                        int lastDotIndex = quesMedia.lastIndexOf('.');
                        if (lastDotIndex > 0) {
                            String extension = quesMedia.substring(lastDotIndex).toLowerCase();
                            // mediatype is a shared field, overwritten for each media item, so
                            // afterwards it only reflects the last item seen.
                            mediatype = getMediaType(extension);

                            if (mediatype.equals("video")) {
                                new DownloadAndCache().doInBackground(quesMedia, String.valueOf(i));
                            } else if (mediatype.equals("audio")) {
                                new DownloadAndCache().doInBackground(quesMedia, String.valueOf(i));
                            } else {
                                Picasso.get().load(quesMedia).fetch();
                            }
                        }
                    }

                    String optionsMedia = "";
                    if (!questionObject.get("preOptionsMedia").isJsonNull()) {
                        optionsMedia = questionObject.get("preOptionsMedia").getAsString();
                        int lastDotIndex = optionsMedia.lastIndexOf('.');
                        if (lastDotIndex > 0) {
                            String extension = optionsMedia.substring(lastDotIndex).toLowerCase();
                            mediatype = getMediaType(extension);

                            if (mediatype.equals("video")) {
                                new DownloadAndCache().doInBackground(optionsMedia, String.valueOf(i));
                            } else if (mediatype.equals("audio")) {
                                new DownloadAndCache().doInBackground(optionsMedia, String.valueOf(i));
                            } else {
                                Picasso.get().load(optionsMedia).fetch();
                            }
                        }
                    }

                    // Exactly the first four options are read, so a list with fewer than four
                    // throws and ends the loop through the catch below. A JSON-null option is
                    // stored as null rather than an empty string.
                    String optA = null;
                    if (!options.get(0).isJsonNull()) {
                        optA = options.get(0).getAsString().trim();
                    }
                    String optB = null;
                    if (!options.get(1).isJsonNull()) {
                        optB = options.get(1).getAsString().trim();
                    }
                    String optC = null;
                    if (!options.get(2).isJsonNull()) {
                        optC = options.get(2).getAsString().trim();
                    }
                    String optD = null;
                    if (!options.get(3).isJsonNull()) {
                        optD = options.get(3).getAsString().trim();
                    }
                    Questions englishQuestion = new Questions(questionId, question, answer, media, description, optA, optB, optC, optD, quesMedia, optionsMedia, "tags", questionTime, analyticsTime, optionTime, posPoints, negPoints, descriptionTime);
                    dbManager.insert_english_question(englishQuestion, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("QuizLog", e.getMessage());
                showToast(getContext(), "Error in Saving Questions");
            } finally {
                dbManager.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one question's audio or video into the MediaLoader cache. params[0] is the media URL
     * and params[1] the question index, given as a string.
     */
    public class DownloadAndCache extends AsyncTask<String, Integer, Boolean> {
        public boolean isCached = false;

        @Override
        public Boolean doInBackground(String... params) {
            // First question's media downloads at the highest thread priority
            int threadPriority = Thread.NORM_PRIORITY;
            if (Integer.parseInt(params[1]) == 0) {
                threadPriority = Thread.MAX_PRIORITY;
            }
            // Configures the loader with a "QuestionMedia" cache folder, hashed file names, at
            // most 100 cached files and 3 download threads. The configuration is rebuilt and init
            // is called for every item.
            MediaLoaderConfig config = new MediaLoaderConfig.Builder(getContext()).
                    cacheRootDir(DefaultConfigFactory.createCacheRootDir(getContext(), "QuestionMedia")).
                    cacheFileNameGenerator(new HashCodeFileNameCreator()).
                    maxCacheFilesCount(100).
                    downloadThreadPoolSize(3).
                    downloadThreadPriority(threadPriority).
                    build();

            MediaLoader mediaLoader = MediaLoader.getInstance(getContext());
            mediaLoader.init(config);


            DownloadManager downloadManager = DownloadManager.getInstance(getContext());
            DownloadManager.Request request = new DownloadManager.Request(params[0]);

            // Progress is only logged; an error marks the task as not cached.
            downloadManager.enqueue(request, new DownloadListener() {
                public void onProgress(String url, File file, int progress) {
                    Log.d("URLProgress", "onProgress: " + params[0] + " progress " + progress);
                }

                @Override
                public void onError(Throwable e) {
                    isCached = false;
                }
            });
            // The result is the cache state when it is checked, right after the download was
            // queued.
            isCached = downloadManager.isCached(params[0]);
            return isCached;
        }
    }


    /**
     * Host callback set in onAttach; CheckInternetConnection uses it to ask for the question
     * screen.
     */
    public Countdown_Fragment.sendinfo si;

    /**
     * Every message in this fragment goes through this short custom toast with a game-controller
     * icon and the app's toast colors.
     */
    private void showToast(Context context, String message) {
        Toasty.custom(context, message,
                getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                getResources().getColor(R.color.toast7),
                getResources().getColor(R.color.white),
                Toast.LENGTH_SHORT,
                false, true).show();
    }




}
