/*
 * Runs the countdown shown before a quiz game starts and, while it runs, fetches that round's
 * questions into the local database. onViewCreated reads the game, stack and question ids from the
 * arguments, opens a WebSocket through start, starts a CountDownTimer with its sound, and sends a
 * questionsList request through saveQuestion. Replies come back through the socket listener into
 * output, which rebuilds the question table and prefetches each question's media. When the timer
 * ends, showQuestion resets lifeline globals and CheckConnection asks the host activity, through
 * the sendinfo callback bound in onAttach, to open the question screen, or returns to game
 * selection when offline. The back key and the rules image both open an exit confirmation.
 */
package com.ralrelin.digitokiql.iql.GamePlay.Fragments;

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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.database.DBManager;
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
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class Countdown_Fragment extends Fragment {
    public MediaPlayer tensecondmediaPlayer;

    public TextView gameBegin;
    public MediaPlayer thirtysecondmediaPlayer;
    public RelativeLayout countLayout;
    public int gameId, stackId;
    public TextView timer;
    public TextView tv_exit1, tvexit2;
    public TextView tv_no, tv_yes, timer5Sec;
    /**
     * Question ids as strings; saveQuestion parses each one as an integer for the request.
     */
    public String[] ids;
    public RelativeLayout countdownLayout;
    public ImageView rulesGifView;
    public RelativeLayout count5Sec;
    public TextView questionTextView;
    public TextView untilQuestion;
    public LinearLayout questionLayout;
    public int second = 30;
    /**
     * Extra whole minutes added to the countdown; at 0 or below only Globals.countdowntime seconds
     * are used.
     */
    public int minute = 0;
    /**
     * Seconds left in the countdown; it drives the shown number and the progress bar, and at setup
     * it picks which clip plays.
     */
    public int counter;
    public CountDownTimer downTimer;
    public User user;
    public SharedPrefManager sharedPrefManager;

    public OkHttpClient client;
    /**
     * Socket opened by start; its replies reach output, and onDestroyView closes it.
     */
    public WebSocket webSocket;

    public static final String TAG = Countdown_Fragment.class.getSimpleName();
    public NetConnectionDetector check;
    public ProgressBar progressBar;
    /**
     * Kind last worked out by getMediaType inside output; overwritten for each media URL it
     * classifies.
     */
    public String mediatype;

    /**
     * Empty constructor the framework uses when recreating the fragment; the values then come only
     * from the argument bundle.
     */
    public Countdown_Fragment() {
    }

    /**
     * Callback the host activity must implement, as onAttach checks; send_data asks it to switch
     * to the named fragment with the given game state.
     */
    public interface sendinfo {
        void send_data(String fragmentName, int gameId, int stackId, String token, int questionNumber, long usersOnline, boolean finalQuestion, int questionId);
    }

    public sendinfo sendInfo;


    /**
     * Stores the values both in fields and in the argument bundle, so a fragment recreated through
     * the empty constructor gets them back in onViewCreated.
     */
    public Countdown_Fragment(int gameId, int stackId, String[] ids) {
        this.gameId = gameId;
        this.stackId = stackId;
        this.ids = ids;
        Bundle args = new Bundle();
        args.putInt("GameId", gameId);
        args.putInt("StackId", stackId);
        args.putStringArray("Ids", ids);
        setArguments(args);
    }

    /**
     * Decides, from NetConnectionDetector at the moment the countdown ends, whether to go on to
     * the question screen or leave the game.
     */
    private void CheckConnection() {
        if (check.isConnected()) {

            // Asks the host activity to move to the question screen with question number 0, one
            // user online, not the final question, and question id 0.
            sendInfo.send_data("RequestQuestionFragment", gameId, stackId, sharedPrefManager.getAuthToken(), 0, 1, false, 0);

        } else {
            // Offline case: a toast explains why, then the user is sent back to game selection.
            Toasty.custom(getActivity(), "Due to unstable internet connection,\n" +
                            " you aren't allowed to play this game", getResources().getDrawable(R.drawable.ic_videogame_asset_black_24dp),
                    getResources().getColor(R.color.toast7)
                    , getResources().getColor(R.color.white), 0, false, true).show();

            Intent i = new Intent(getContext(), SelectGameActivity.class);
            // CLEAR_TOP removes the screens above an existing SelectGameActivity in the task, and
            // finish closes the game activity itself.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(i);
            getActivity().finish();
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Binds the views this fragment updates; it must run before the timer starts, since onTick and
     * onFinish touch these views.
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
        rulesGifView = view.findViewById(R.id.image_rules_gif);
    }

    /**
     * Non-cancelable prompt: Retry runs CheckConnection again, and Exit leaves to game selection
     * the same way CheckConnection does when offline.
     */
    private void ShowConnectionDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(getResources().getString(R.string.connection1))
                .setMessage(getResources().getString(R.string.internet))
                .setCancelable(false)
                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CheckConnection();
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(getContext(), SelectGameActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().startActivity(i);
                        getActivity().finish();
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_countdown, container, false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Fails at once with a ClassCastException if the host does not implement sendinfo, since
        // CheckConnection calls sendInfo.
        super.onAttach(context);
        try {
            sendInfo = (sendinfo) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Error in retrieving data. Please try again");


        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Tapping the rules image opens the same exit confirmation as the back key.
        rulesGifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backpressbeforethirtySeconddialog();

            }
        });

        // The view needs focus to receive key events; only ACTION_UP of the back key is consumed,
        // so the dialog opens once per press and other keys pass through.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    backpressbeforethirtySeconddialog();
                    return true;
                }
                return false;
            }
        });


        // Resuming when music is on restarts the countdown's clip (the only player made) where
        // onPause paused it; a clip that is still playing is left as it is.
        if (sharedPrefManager.getIngameMusicState()) {

            if (tensecondmediaPlayer != null) {
                if (!tensecondmediaPlayer.isPlaying()) {

                    tensecondmediaPlayer.start();

                }
            }
            if (thirtysecondmediaPlayer != null) {
                if (!thirtysecondmediaPlayer.isPlaying()) {

                    thirtysecondmediaPlayer.start();

                }
            }
        }
    }

    @Override
    public void onPause() {
        // Pauses whichever clip exists; onResume starts it again if in-game music is on.
        super.onPause();
        if (tensecondmediaPlayer != null) {
            tensecondmediaPlayer.pause();
        }

        if (thirtysecondmediaPlayer != null) {
            thirtysecondmediaPlayer.pause();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling the timer stops further ticks and onFinish; players are released and nulled
        // so onPause and onResume skip them, and the socket closes with the normal-closure code
        // 1000.
        super.onDestroyView();
        if (downTimer != null) {
            downTimer.cancel();
        }
        if (tensecondmediaPlayer != null) {
            tensecondmediaPlayer.release();
            tensecondmediaPlayer = null;
        }
        if (thirtysecondmediaPlayer != null) {
            thirtysecondmediaPlayer.release();
            thirtysecondmediaPlayer = null;
        }
        if (webSocket != null) webSocket.close(1000, null);
    }

    /**
     * Custom non-cancelable dialog, closed only by its two buttons: No dismisses it and the
     * countdown keeps running, Yes leaves to game selection.
     */
    private void backpressbeforethirtySeconddialog() {
        View view = View.inflate(getContext(), R.layout.dialog_layout, null);
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        tv_exit1 = view.findViewById(R.id.tv1);
        tvexit2 = view.findViewById(R.id.tv2);
        tv_no = view.findViewById(R.id.tv_No);
        tv_yes = view.findViewById(R.id.tv_Yes);

        tv_exit1.setText("If you leave now, you won't be able to re-enter this quiz.");
        tvexit2.setText("Are you sure you want to exit the game?");
        tv_no.setText("No, Continue");
        tv_yes.setText("Yes, Exit");
        FrameLayout frmNo = dialog.findViewById(R.id.frmNo);
        frmNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }

        });
        FrameLayout frmOk = dialog.findViewById(R.id.frmOk);
        frmOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

                Intent i = new Intent(getContext(), SelectGameActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(i);
                getActivity().finish();
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

        });
        dialog.show();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments take precedence over the constructor fields, which matters after recreation,
        // when the fields are back at their defaults.
        if (getArguments() != null) {
            gameId = getArguments().getInt("GameId");
            stackId = getArguments().getInt("StackId");
            ids = getArguments().getStringArray("Ids");
        }

        // The client must exist before start builds the socket from it, and start must run before
        // saveQuestion sends on that socket.
        client = new OkHttpClient.Builder().build();
        check = new NetConnectionDetector(getContext());
        Ids(view);
        start();

        // Example: with minute 0 and a countdowntime of 10 the counter is 10; with minute 1 it
        // would be 70 seconds.
        if (minute <= 0) {
            counter = Globals.countdowntime;
        } else {
            counter = (minute * 60) + Globals.countdowntime;
        }
        // The bar's maximum is the full duration, and each tick lowers the progress from there.
        progressBar.setMax(counter);
        downTimer = new CountDownTimer(counter * 1000, 1000) {
            @Override
            public void onTick(long l) {
                // Each tick's UI change runs 200 ms later: the second count layout replaces the
                // first, the current number is shown, then counter is decremented and used as
                // progress. With counter 10 the first tick shows 10 and sets progress 9.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        countdownLayout.setVisibility(View.INVISIBLE);
                        count5Sec.setVisibility(View.VISIBLE);
                        timer5Sec.setText(String.valueOf(counter));
                        progressBar.setProgress(--counter);

                    }
                }, 200);
            }

            @Override
            public void onFinish() {
                // Hides both layouts, lowers the bar once more and moves on through showQuestion.
                countdownLayout.setVisibility(View.INVISIBLE);
                count5Sec.setVisibility(View.INVISIBLE);
                progressBar.setProgress(--counter);
                showQuestion();
            }
        }.start();

        // start has already set sharedPrefManager; it is fetched again here together with the
        // stored user.
        sharedPrefManager = SharedPrefManager.getInstance(getContext());
        user = sharedPrefManager.getUser();


        // counter still holds the full duration here, because onTick runs later from the timer's
        // handler and its change is delayed a further 200 ms. Exactly 10 seconds gets the
        // ten-second clip, more than 10 gets the other clip, which loops, and fewer than 10 gets
        // no sound.
        tensecondmediaPlayer = counter == 10 ? MediaPlayer.create(getContext(), R.raw.countdown_ten_second_sound) : null;
        thirtysecondmediaPlayer = counter > 10 ? MediaPlayer.create(getContext(), R.raw.countdown_sound_new) : null;


        if (counter == 10) {
            // Playback starts only when in-game music is enabled, the same setting onResume
            // checks.
            if (sharedPrefManager.getIngameMusicState() && tensecondmediaPlayer != null) {
                tensecondmediaPlayer.start();

            }

        } else {
            if (counter > 10) {
                if (sharedPrefManager.getIngameMusicState() && thirtysecondmediaPlayer != null) {
                    thirtysecondmediaPlayer.start();
                    thirtysecondmediaPlayer.setLooping(true);
                }
            }

        }

        // Without ids no question request is sent, and the database keeps whatever it already
        // held.
        if (ids != null)
            saveQuestion(ids);

    }

    /**
     * Maps a lowercase extension, dot included, to a media kind; anything not listed, such as
     * ".jpg" or ".mp4?x=1", counts as image.
     */
    private String getMediaType(String ext) {
        final List<String> audioExtensions = Arrays.asList(".mp3", ".wav", ".ogg", ".flac", ".aac");
        final List<String> videoExtensions = Arrays.asList(".3gp", ".mp4", ".webm", ".mkv");

        if(audioExtensions.contains(ext)){
            return "audio";
        }
        else if(videoExtensions.contains(ext)){
            return "video";
        }
        else return "image";
    }

    /**
     * Receives each socket message; only those whose msg contains "question", in any case, go on,
     * and each of those empties the question table before filling it from its data array.
     */
    private void output(final String text) {
        String key;
        boolean isDescriptionNull = false;
        try {
            // A message that is not a JSON object or has no msg field throws here and ends in the
            // outer catch, which shows the toast.
            JsonObject object = JsonParser.parseString(text).getAsJsonObject();
            key = object.get("msg").getAsString();
            if(!key.toLowerCase().contains("question")) return;
            JsonArray data = object.get("data").getAsJsonArray();
            DBManager mDBManager = new DBManager(getContext());
            mDBManager.open();
            try {

                // Dropping and recreating first means the table holds only the questions of the
                // latest processed reply.
                mDBManager.drop();
                mDBManager.create_table();
                for (int i = 0; i < data.size(); i++) {
                    JsonObject data2 = data.get(i).getAsJsonObject();
                    JsonObject rec = data.get(i).getAsJsonObject();
                    int id = rec.get("id").getAsInt();
                    String ques = rec.get("question").getAsString();
                    String ans = rec.get("answer").getAsString();

                    isDescriptionNull = rec.get("description").isJsonNull();
                    String description = "";
                    String media, premedia = "", preoptionsmedia = "";
                    if (!isDescriptionNull) {
                        description = rec.get("description").getAsString();
                    }
                    // Non-null question media is handed to Picasso to prefetch into its cache; a
                    // null becomes an empty string in the stored row.
                    if (!rec.get("media").isJsonNull()) {
                        media = rec.get("media").getAsString();


                        Picasso.get().load(media).fetch();
                    } else {
                        media = "";
                    }
                    JsonArray options = rec.get("options").getAsJsonArray();
                    int qTime = rec.get("questionTime").getAsInt();
                    int ansTime = rec.get("analyticsTime").getAsInt();
                    int optionTime = rec.get("optionTime").getAsInt();
                    int descTime = rec.get("descriptionTime").getAsInt();
                    float positivePoints = rec.get("positivePoints").getAsFloat();
                    float negativePoints = rec.get("negativePoints").getAsFloat();
                    // Pre-question media is classified by the text from its last dot: "intro.MP3"
                    // gives ".mp3", which is audio. Audio and video go to DownloadAndCache with
                    // the row index as a priority hint, and other kinds are prefetched by Picasso.
                    // A URL with no dot after its first character is stored but not prefetched.
                    if (!rec.get("preQuestionsMedia").isJsonNull()) {
                        premedia = rec.get("preQuestionsMedia").getAsString();
                        int dotIndex = premedia.lastIndexOf('.');
                        if (dotIndex > 0) {
                            String ext = premedia.substring(dotIndex);
                            ext = ext.toLowerCase();
                            mediatype = getMediaType(ext);
                            if (mediatype.equals("video"))
                                new DownloadAndCache().doInBackground(premedia, String.valueOf(i));
                            else if (mediatype.equals("audio"))
                                new DownloadAndCache().doInBackground(premedia, String.valueOf(i));
                            else Picasso.get().load(premedia).fetch();
                        }
                    }
                    // Same handling as the pre-question media above, for the media shown before
                    // the options.
                    if (!rec.get("preOptionsMedia").isJsonNull()) {
                        preoptionsmedia = rec.get("preOptionsMedia").getAsString();
                        int dotIndex = preoptionsmedia.lastIndexOf('.');
                        if (dotIndex > 0) {
                            String ext = preoptionsmedia.substring(dotIndex);
                            ext = ext.toLowerCase();
                            mediatype = getMediaType(ext);
                            if (mediatype.equals("video"))
                                new DownloadAndCache().doInBackground(preoptionsmedia, String.valueOf(i));
                            else if (mediatype.equals("audio"))
                                new DownloadAndCache().doInBackground(preoptionsmedia, String.valueOf(i));
                            else Picasso.get().load(preoptionsmedia).fetch();
                        }
                    }


                    // Exactly four options are read, and a JSON null stays null. With fewer than
                    // four entries get throws, the inner catch ends the loop, and rows inserted
                    // before it remain.
                    String optiona = null, optionb = null, optionc = null, optiond = null;
                    if (!options.get(0).isJsonNull()) {
                        optiona = options.get(0).getAsString().trim();
                    }
                    if (!options.get(1).isJsonNull()) {
                        optionb = options.get(1).getAsString().trim();
                    }
                    if (!options.get(2).isJsonNull()) {
                        optionc = options.get(2).getAsString().trim();
                    }
                    if (!options.get(3).isJsonNull()) {
                        optiond = options.get(3).getAsString().trim();
                    }
                    // The tag column always gets the literal "tags".
                    mDBManager.insert_english_question(new Questions(id, ques, ans, media, description, optiona, optionb, optionc, optiond, premedia, preoptionsmedia, "tags", qTime, ansTime, optionTime, positivePoints, negativePoints, descTime), false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mDBManager.close();
            }

        } catch (Exception e) {
            Toast.makeText(getContext(), "Error in saving Question", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * Builds the request {action: "questionsList", data: {stage, condition: {id: [...]},
     * authToken}}. A non-numeric id throws NumberFormatException, which the catch prints, and
     * nothing is sent.
     */
    private void saveQuestion(String[] ids) {
        sharedPrefManager = SharedPrefManager.getInstance(getContext());
        try {

            JsonObject headerObject = new JsonObject();

            JsonObject dataObject = new JsonObject();
            JsonObject conditionObject = new JsonObject();
            JsonArray idArray = new JsonArray();
            for (String id : ids)
                idArray.add(Integer.parseInt(id));
            conditionObject.add("id", idArray);

            dataObject.addProperty("stage", Globals.STAGE);
            dataObject.add("condition", conditionObject);
            dataObject.addProperty("authToken", sharedPrefManager.getAuthToken());

            headerObject.add("data", dataObject);
            headerObject.addProperty("action", "questionsList");

            Log.d(TAG, "saveQuestion: action is :" + headerObject.toString());
            // send returns false when the socket cannot queue the message, for example once it has
            // closed; start then opens a fresh socket, but this request is not sent again.
            if (!webSocket.send(headerObject.toString())) {
                start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets Globals.lifeLine to -1 and Globals.doublex to false before the next screen, then checks
     * the connection.
     */
    private void showQuestion() {

        Globals.lifeLine = -1;
        Globals.doublex = false;

        CheckConnection();

    }

    /**
     * Opens a socket only for a logged-in user; a null or blank login value returns early and
     * leaves webSocket as it was.
     */
    private void start() {
        sharedPrefManager = SharedPrefManager.getInstance(getContext());
        if (sharedPrefManager.isLoggedIn() == null || sharedPrefManager.isLoggedIn().trim().isEmpty()) {
            return;
        }

        SocketAPIListener listener = new SocketAPIListener() {


            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                output(text);

            }


        };
        Request request = listener.getSocketRequest(Globals.Server_url);
        // Closing any earlier socket first keeps a single connection feeding output.
        if (webSocket != null) webSocket.close(1000, null);
        webSocket = client.newWebSocket(request, listener);

    }

    /**
     * Downloads one media URL into a MediaLoader cache; params[0] is the URL and params[1] the
     * question's index as a string.
     */
    public class DownloadAndCache extends AsyncTask<String, Integer, Boolean> {
        public boolean cached = false;

        @Override
        public Boolean doInBackground(String... params) {
            // Index 0, the first question, gets maximum download thread priority and the rest get
            // normal priority; a non-numeric index throws here.
            int threadPriority = Integer.parseInt(params[1]) == 0 ? Thread.MAX_PRIORITY : Thread.NORM_PRIORITY;
            // Cache sits in a "QuestionMedia" directory with hash-code file names, at most 100
            // files and 3 download threads; the loader is initialised with this config on each
            // call.
            MediaLoaderConfig config = new MediaLoaderConfig.Builder(getContext())
                    .cacheRootDir(DefaultConfigFactory.createCacheRootDir(getContext(), "QuestionMedia"))
                    .cacheFileNameGenerator(new HashCodeFileNameCreator())
                    .maxCacheFilesCount(100)
                    .downloadThreadPoolSize(3)
                    .downloadThreadPriority(threadPriority)  //set current downloadManager thread priority
                    .build();

            MediaLoader.getInstance(getContext()).init(config);
            DownloadManager.getInstance(getContext()).enqueue(new DownloadManager.Request(params[0]), new DownloadListener() {
                @Override
                public void onError(Throwable e) {
                    cached = false;
                }

                @Override
                public void onProgress(String url, File saveFile, int progress) {
                    Log.d("URLProgress", "onProgress: "+params[0]+" progress "+progress);
                }
            });
            // cached comes from isCached checked right after enqueueing, so it reports whether the
            // URL is in the cache at that moment; onError may set it to false later.
            cached = (DownloadManager.getInstance(getContext()).isCached(params[0]));
            return cached;
        }
    }

}
