/*
 * Runs the countdown before a game starts, while loading that game's questions. An OkHttp socket
 * (ws) asks for the questions listed in the intent, and output writes the reply into the local
 * question database and prefetches the media it names. A CountDownTimer counts down one second per
 * tick, switching between the clock, rotating feature captions and a large final ten-second
 * display. When it finishes, showQuestion resets the round globals and opens RequestQuestion with
 * the game id. In chat mode a second socket (wschat) carries messages to and from the chat list,
 * and the back button cancels the timer and returns to game selection.
 */
package com.ralrelin.digitokiql.iql.GamePlay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.adapter.MessageAdapter;
import com.ralrelin.digitokiql.database.DBManager;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.MainActivity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.model.NumberWithSuffix;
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

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the TextWatcher of the message box, so the three watcher
 * callbacks below control whether the send button is enabled.
 */
public class CountDownScreen extends AppCompatActivity implements TextWatcher {
    public static final String TAG = CountDownScreen.class.getSimpleName();
    public RelativeLayout featuresLayout;
    public RelativeLayout featureLayout;
    public CountDownTimer countDownTimer;
    /**
     * Seconds left in the countdown. onCreate sets it from Globals.countdowntime and extraMinutes,
     * and each onTick lowers it by one instead of reading millisUntilFinished.
     */
    public int remainingSeconds = 0;
    public MediaPlayer countdownTenSecondPlayer, countdownPlayer;
    public TextView gameTimerText;
    public TextView questionsText, reward2xText, livesText, userOnlineText;
    public LinearLayout countLayout;
    public TextView untilQuestionTextView, gameBeginTextView;
    public SharedPrefManager prefManager, lifePrefManager;
    public ImageView rulesGifImage;
    public TextView gameTimer5SecText;
    public LinearLayout countLayout5;
    public ImageView prizeMoneyImage;
    public ImageView reward2xImage;
    public ImageView livesImage;
    /**
     * When above zero, the countdown's ten-second cycles alternate between the clock and the
     * feature captions. At zero only the clock and the final ten seconds are shown.
     */
    public int specialPhase = 0;
    /**
     * Minutes added to the base countdown. At zero or below the base time is used as it is.
     */
    public int extraMinutes = 0;
    public int gameId;
    public int stackId;
    public String authToken;
    public OkHttpClient client;
    public OkHttpClient chatClient;
    /**
     * ws carries game requests and replies (questions, online user counts). wschat carries chat
     * only and is replaced whenever chat reconnects.
     */
    public WebSocket ws, wschat;
    public String SERVER_PATH = Globals.Server_url;
    public String mediaType;
    /**
     * Hindi captions that replace the layout text when the saved language is Hindi.
     */
    public String untilQuestionText = "प्रश्न 1 तक", gameBeginText = "खेल शुरू होता है..";
    public MessageAdapter messageAdapter;
    public RecyclerView chatList;
    public EditText messageEditText;
    public Button messageButton;
    public ImageButton sendButton;
    public User user;
    /**
     * Latest online player count for this game, taken from a "number of users found" reply.
     */
    public long usersOnline;
    /**
     * Question ids from the intent, as strings. saveQuestion turns them into integers before
     * requesting the questions.
     */
    public String[] questionIds;


    /**
     * Opens a chat socket on the shared client. Its messages are posted to the UI thread, and
     * ConnectChatOutput receives them.
     */
    private void ConnectChat() {
        SocketAPIListener socketListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull final String text) {
                runOnUiThread(() -> callConnectChatOutput(CountDownScreen.this, text));
            }
        };
        Request request = socketListener.getSocketRequest(SERVER_PATH);

        // Closes any previous chat socket with the normal-closure code 1000, so only one wschat
        // socket stays open.
        if (wschat != null) wschat.close(1000, null);
        wschat = client.newWebSocket(request, socketListener);
    }

    private void ConnectChatOutput(String text) {
    }

    /**
     * Sends the chatConnect action with the stage and auth token on wschat, so wschat must already
     * be assigned. onCreate calls ConnectChat and startChat before this.
     */
    private void Connect() {
        JsonObject jsonObjectConnect = new JsonObject();
        JsonObject jsonObjectData = new JsonObject();
        jsonObjectData.addProperty("stage", Globals.STAGE);
        jsonObjectData.addProperty("authToken", authToken);

        jsonObjectConnect.addProperty("action", "chatConnect");
        jsonObjectConnect.add("data", jsonObjectData);

        // OkHttp's send returns false when the message cannot be queued. In that case ConnectChat
        // replaces wschat, and the chatConnect message is not sent again here.
        boolean sendMessageStatus = wschat.send(jsonObjectConnect.toString());
        if (sendMessageStatus) {

            Log.d(TAG, "socketMessage: " + jsonObjectConnect);
        } else {
            ConnectChat();
        }
    }


    /**
     * Binds the layout views to fields. onCreate calls it before any field view is used. The
     * locals bound here are not kept after the method returns.
     */
    private void Ids() {
        RelativeLayout countLayoutMain = findViewById(R.id.countdown_Layout);
        featuresLayout = findViewById(R.id.features);
        featureLayout = findViewById(R.id.feature);
        gameTimerText = findViewById(R.id.game_timer);


        countLayout5 = findViewById(R.id.count_layout_5);
        gameTimer5SecText = findViewById(R.id.game_timer_5_sec);


        questionsText = findViewById(R.id.questions);

        countLayout = findViewById(R.id.count_layout);
        LinearLayout questionLayout = findViewById(R.id.question_layout);

        userOnlineText = findViewById(R.id.usersOnline);

        untilQuestionTextView = findViewById(R.id.until_question);
        gameBeginTextView = findViewById(R.id.game_begin);

        ImageView profilepic = findViewById(R.id.profilepic);
        rulesGifImage = findViewById(R.id.image_rules_gif);

        prizeMoneyImage = findViewById(R.id.prize_money);
        reward2xImage = findViewById(R.id.reward_2x);
        livesImage = findViewById(R.id.lives);


        livesText = findViewById(R.id.lives_text);
        reward2xText = findViewById(R.id.reward_2x_text);
        TextView prizeMoneyText = findViewById(R.id.prize_money_text);

        chatList = findViewById(R.id.chat_list);
        messageButton = findViewById(R.id.message_btn);
        messageEditText = findViewById(R.id.messageEdit);
        sendButton = findViewById(R.id.sendBtn);
    }

    /**
     * Static bridges that socket listeners call to reach the activity's private handlers. They do
     * not change threads, so each listener decides whether to post to the UI thread first.
     */
    public static void callOutputStartChat(CountDownScreen countDownScreen, String text) {
        countDownScreen.outputStartChat(text);
    }


    public static void callConnectChatOutput(CountDownScreen countDownScreen, String text) {
        countDownScreen.ConnectChatOutput(text);
    }

    /**
     * Called directly from the game socket's listener, so output runs on the socket thread, not
     * the UI thread.
     */
    public static void callOutput(CountDownScreen countDownScreen, String text) {
        countDownScreen.output(text);
    }

    public static void callShowQuestion(CountDownScreen countDownScreen) {
        countDownScreen.showQuestion();
    }

    /**
     * Maps a lower-case extension that includes its dot, such as ".mp4", to "audio" or "video".
     * Any extension not in either list, ".jpg" for example, counts as "image".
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
     * Sends a stacksList request on ws with the stack id from the intent as its condition. The
     * reply comes back through output like any other game-socket message.
     */
    private void getStack() {
        String authToken = SharedPrefManager.getInstance(CountDownScreen.this).getAuthToken();
        JsonObject jsonObject = new JsonObject();
        JsonObject jsonObjectData = new JsonObject();
        JsonObject jsonObjectConditions = new JsonObject();
        jsonObjectConditions.addProperty("id", stackId);
        jsonObjectData.addProperty("stage", Globals.STAGE);
        jsonObjectData.addProperty("authToken", authToken);
        jsonObjectData.add("condition", jsonObjectConditions);
        jsonObject.addProperty("action", "stacksList");
        jsonObject.add("data", jsonObjectData);
        Log.d("Websocket", "Action" + jsonObject);
        ws.send(jsonObject.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_down_screen);
        // Keeps the screen awake for the whole countdown, so the display does not sleep before the
        // questions start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Separate clients for the game socket and for startChat's chat socket. ConnectChat also
        // uses the game client.
        client = new OkHttpClient().newBuilder()
                .build();
        chatClient = new OkHttpClient().newBuilder()
                .build();

        // Must run before anything below touches the view fields.
        Ids();

        SharedPreferences captionPrefs = getSharedPreferences("caption", Context.MODE_PRIVATE);
        String countdownCaption = captionPrefs.getString("CountdownCaption", "");

        prefManager = SharedPrefManager.getInstance(CountDownScreen.this);
        authToken = prefManager.getAuthToken();
        lifePrefManager = SharedPrefManager.getInstance(CountDownScreen.this);
        user = prefManager.getUser();


        rulesGifImage.setOnClickListener(v -> onBackPressed());


        // A missing GameId or StackId becomes -1. Ids is null when the intent has no "Ids" array,
        // and then no question request is sent.
        gameId = getIntent().getIntExtra("GameId", -1);
        stackId = getIntent().getIntExtra("StackId", -1);
        boolean isHindi = getIntent().getBooleanExtra("isHindi", true); // Default to true if not set
        questionIds = getIntent().getStringArrayExtra("Ids");

        // Opens ws, or returns to MainActivity when no login is stored. It runs before
        // saveQuestion, which sends on ws.
        start();

        // startChat closes the socket ConnectChat just opened and replaces it, so wschat ends up
        // as the chatClient socket.
        if (prefManager.getChatMode()) {
            ConnectChat();
            startChat();
        }

        countdownTenSecondPlayer = MediaPlayer.create(CountDownScreen.this, R.raw.countdown_ten_second_sound);
        countdownPlayer = MediaPlayer.create(CountDownScreen.this, R.raw.countdown_sound_new);

        Typeface font = ResourcesCompat.getFont(CountDownScreen.this, R.font.marathi);

        boolean heartLife = lifePrefManager.getHeartLife();
        boolean twoxlife = lifePrefManager.getTwoXLIFE();


        String countDownText1 = getIntent().getStringExtra("countDownText1");
        String countDownText2 = getIntent().getStringExtra("countDownText2");
        String countDownText3 = getIntent().getStringExtra("countDownText3");
        String countDownText4 = getIntent().getStringExtra("countDownText4");

        // The language is compared in upper case, so "hindi" or "Hindi" both switch the captions
        // and timer fonts.
        if (prefManager.getLanguage().toUpperCase().equals("HINDI")) {
            untilQuestionTextView.setText(untilQuestionText);
            gameBeginTextView.setText(gameBeginText);
            gameTimerText.setTypeface(font);
            gameTimer5SecText.setTypeface(font);


            questionsText.setText("प्र.1");
        }


        if (remainingSeconds == 10) {
            if (prefManager.getIngameMusicState()) {
                if (countdownTenSecondPlayer != null) {
                    countdownTenSecondPlayer.start();
                }
            }
        } else if (remainingSeconds > 10) {
            if (prefManager.getIngameMusicState()) {
                if (countdownPlayer != null) {
                    countdownPlayer.start();
                }
            }
        }

        // Example: with extraMinutes at 2, the countdown runs Globals.countdowntime plus 120
        // seconds.
        if (extraMinutes <= 0) {
            remainingSeconds = Globals.countdowntime;

        } else {
            remainingSeconds = Globals.countdowntime + (extraMinutes * 60);
        }


        // Ticks once a second for remainingSeconds seconds. onFinish leads to the question screen
        // unless onBackPressed cancels the timer first.
        countDownTimer = new CountDownTimer(remainingSeconds * 1000, 1000) {
            // Picks one of three displays each second from remainingSeconds, then lowers it by
            // one. The number shown is the value before the decrement.
            public void onTick(long millisUntilFinished) {


                // For the last ten seconds the big single-number layout replaces the clock and all
                // feature layouts are hidden. For example, at 7 it shows "7".
                if (remainingSeconds <= 10) {

                    countLayout.setVisibility(View.INVISIBLE);
                    countLayout5.setVisibility(View.VISIBLE);
                    gameTimer5SecText.setText(String.valueOf(remainingSeconds));
                    featuresLayout.setVisibility(View.INVISIBLE);
                    featureLayout.setVisibility(View.INVISIBLE);
                } else {
                    // Only when specialPhase is positive does each ten-second cycle give half its
                    // seconds to the feature layout.
                    if (specialPhase > 0) {
                        // Remainders 5 to 9 show the feature layout and 0 to 4 show the clock. For
                        // example, 37 seconds gives remainder 7, which goes to the middle caption
                        // branch below.
                        if ((remainingSeconds % 10) >= 5) {

                            countLayout5.setVisibility(View.INVISIBLE);
                            countLayout.setVisibility(View.INVISIBLE);
                            featuresLayout.setVisibility(View.INVISIBLE);
                            featureLayout.setVisibility(View.VISIBLE);
                            // Remainders 5 and 6 load countDownText2 (countDownText4 in Hindi)
                            // into the lives caption.
                            if ((remainingSeconds % 10) <= 6) {

                                prizeMoneyImage.setVisibility(View.INVISIBLE);
                                livesImage.setVisibility(View.INVISIBLE);
                                reward2xText.setVisibility(View.GONE);

                                livesText.setText(countDownText2);

                                livesText.setVisibility(View.INVISIBLE);
                                reward2xImage.setVisibility(View.INVISIBLE);
                                if (prefManager.getLanguage().toUpperCase().equals("HINDI")) {
                                    livesText.setText(countDownText4);
                                }
                            } else if ((remainingSeconds % 10) <= 7) {
                                prizeMoneyImage.setVisibility(View.INVISIBLE);
                                livesImage.setVisibility(View.INVISIBLE);
                                reward2xImage.setVisibility(View.INVISIBLE);
                                reward2xText.setText(countDownText1);

                                livesText.setVisibility(View.GONE);
                                reward2xText.setVisibility(View.INVISIBLE);
                                if (prefManager.getLanguage().toUpperCase().equals("HINDI")) {
                                    reward2xText.setText(countDownText3);
                                }
                            } else {

                                // Remainders 8 and 9 hide every feature image and caption.
                                prizeMoneyImage.setVisibility(View.INVISIBLE);
                                livesImage.setVisibility(View.INVISIBLE);
                                reward2xImage.setVisibility(View.INVISIBLE);

                                reward2xText.setVisibility(View.GONE);
                                livesText.setVisibility(View.GONE);
                            }
                        } else {
                            // Clock half of the cycle: shows the minute:second timer and hides the
                            // feature layouts.
                            countLayout5.setVisibility(View.INVISIBLE);
                            countLayout.setVisibility(View.VISIBLE);
                            featuresLayout.setVisibility(View.INVISIBLE);
                            featureLayout.setVisibility(View.INVISIBLE);

                            if (prefManager.getLanguage().equalsIgnoreCase("HINDI")) {
                                // Minutes and seconds are zero-padded to two digits. For example,
                                // 125 seconds gives "02:05".
                                gameTimerText.setText(MessageFormat.format("{0}:{1}", String.format("%02d", remainingSeconds / 60), String.format("%02d", remainingSeconds % 60)));
                                reward2xText.setText(countDownText3);
                                livesText.setText(countDownText4);

                            } else {
                                gameTimerText.setText(MessageFormat.format("{0}:{1}", String.format("%02d", remainingSeconds / 60), String.format("%02d", remainingSeconds % 60)));
                            }

                        }
                    } else {
                        // Without a special phase the clock is shown for every second above ten.
                        countLayout5.setVisibility(View.INVISIBLE);
                        countLayout.setVisibility(View.VISIBLE);
                        featuresLayout.setVisibility(View.INVISIBLE);
                        featureLayout.setVisibility(View.INVISIBLE);

                        if (prefManager.getLanguage().equalsIgnoreCase("HINDI")) {
                            gameTimerText.setText(MessageFormat.format("{0}:{1}", String.format("%02d", remainingSeconds / 60), String.format("%02d", remainingSeconds % 60)));
                            reward2xText.setText(countDownText3);
                            livesText.setText(countDownText4);

                        } else {
                            gameTimerText.setText(MessageFormat.format("{0}:{1}", String.format("%02d", remainingSeconds / 60), String.format("%02d", remainingSeconds % 60)));
                        }
                    }
                }
                // Decrease the remaining seconds
                remainingSeconds--;
            }


            // Hides both countdown layouts before handing control to showQuestion, which finishes
            // this activity.
            public void onFinish() {
                countLayout.setVisibility(View.INVISIBLE);
                countLayout5.setVisibility(View.INVISIBLE);
                // When the countdown is completed, start the next activity
                callShowQuestion(CountDownScreen.this);
            }
        }.start();


        // The adapter is set in onCreate, before any chat message posted to the UI thread can run,
        // because those posts run only after onCreate returns.
        messageAdapter = new MessageAdapter(getLayoutInflater());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        chatList.setLayoutManager(layoutManager);
        chatList.setAdapter(messageAdapter);

        // Sends chatConnect on the new chat socket. Without chat mode the button that opens the
        // message box is removed.
        if (prefManager.getChatMode()) {
            Connect();
        } else {
            messageButton.setVisibility(View.GONE);

        }

        // Only sends the questionsList request when the intent carried question ids.
        if (questionIds != null) {
            saveQuestion(questionIds);
        }
    }

    /**
     * Builds a questionsList request whose condition is the array of numeric ids, and sends it on
     * ws. The questions arrive later in output.
     */
    private void saveQuestion(String[] questionIds) {
        SharedPrefManager prefManager = SharedPrefManager.getInstance(CountDownScreen.this);

        try {
            JsonObject jsonObject = new JsonObject();
            JsonObject jsonObjectData = new JsonObject();
            JsonObject jsonObjectConditions = new JsonObject();

            JsonArray idsArray = new JsonArray();
            // A non-numeric id throws NumberFormatException, which the catch below swallows, so no
            // request is sent at all.
            for (String id : questionIds) {
                idsArray.add(Integer.parseInt(id)); // Convert String IDs to Integers
            }
            jsonObjectConditions.add("id", idsArray);
            jsonObjectData.addProperty("stage", Globals.STAGE);
            jsonObjectData.add("condition", jsonObjectConditions);
            jsonObjectData.addProperty("authToken", prefManager.getAuthToken());

            jsonObject.add("data", jsonObjectData);
            jsonObject.addProperty("action", "questionsList");
            // If the message cannot be queued, start reopens ws, but this request is not sent
            // again.
            boolean sendMessageStatus = ws.send(jsonObject.toString());
            if (!sendMessageStatus) {
                start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the lifeline and double-points globals for the new round, then replaces this screen
     * with RequestQuestion for the same game id.
     */
    private void showQuestion() {
        hideKeyboard();
        Globals.lifeLine = -1;
        Globals.doublex = false;
        // finish before startActivity means back navigation from the question screen does not
        // return to the countdown.
        finish();
        Intent intent = new Intent(CountDownScreen.this, RequestQuestion.class);
        intent.putExtra("GameId", gameId);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);


    }


    /**
     * Parses one game-socket reply on the socket thread. Question lists rebuild the local
     * database, and user-count replies update the online label through runOnUiThread.
     */
    private void output(String text) {
        try {
            JsonObject response = JsonParser.parseString(text).getAsJsonObject();

            // A reply without "msg" throws here, and the outer catch shows the error toast.
            String msg = response.get("msg").getAsString();
            if (msg.toLowerCase().contains("question")) {

                // Any msg containing "question", in any letter case, is treated as a question
                // list.
                JsonArray questionData = response.get("data").getAsJsonArray();
                DBManager db = new DBManager(CountDownScreen.this);
                db.open();

                try {
                    // Each question list replaces the stored questions: the table is dropped and
                    // recreated before the rows are inserted.
                    db.drop(); // drop all question database
                    db.create_table();

                    for (int x = 0; x < questionData.size(); x++) {
                        JsonObject qdetails = questionData.get(x).getAsJsonObject();
                        JsonObject jsonObject = questionData.get(x).getAsJsonObject();

                        int id = qdetails.get("id").getAsInt();
                        String question = qdetails.get("question").getAsString();
                        String answer = qdetails.get("answer").getAsString();
                        String description = "";
                        // Null description, media and pre-media fields are stored as empty
                        // strings.
                        if (!qdetails.get("description").isJsonNull()) {
                            description = qdetails.get("description").getAsString();
                        }
                        String media = "";
                        if (!qdetails.get("media").isJsonNull()) {
                            media = qdetails.get("media").getAsString();
                            // Picasso's fetch downloads the image into its cache without showing
                            // it, so the question screen can show it without waiting.
                            Picasso.get().load(media).fetch();
                        }

                        // Each question must carry all of these fields. A missing one throws,
                        // which stops this loop and keeps the rows already inserted.
                        JsonArray options = qdetails.get("options").getAsJsonArray();
                        int questionTime = qdetails.get("questionTime").getAsInt();
                        int analyticsTime = qdetails.get("analyticsTime").getAsInt();
                        int optionTime = qdetails.get("optionTime").getAsInt();
                        int descriptionTime = qdetails.get("descriptionTime").getAsInt();
                        float positivePoints = qdetails.get("positivePoints").getAsFloat();
                        float negativePoints = qdetails.get("negativePoints").getAsFloat();
                        String preQuestionsMedia = "";
                        if (!qdetails.get("preQuestionsMedia").isJsonNull()) {
                            preQuestionsMedia = qdetails.get("preQuestionsMedia").getAsString();

                            // The extension starts at the last dot. A dot at index 0, or no dot at
                            // all, skips prefetching but still stores the URL.
                            int lastDotIndex = preQuestionsMedia.lastIndexOf('.');
                            if (lastDotIndex > 0) {
                                String extension = preQuestionsMedia.substring(lastDotIndex).toLowerCase();
                                mediaType = getMediaType(extension);
                                if (mediaType.equals("video")) {
                                    // doInBackground is called directly rather than through
                                    // execute, so the download setup runs on the current socket
                                    // thread. The question index is passed as the priority hint.
                                    DownloadAndCache downloadAndCache = new DownloadAndCache();
                                    downloadAndCache.doInBackground(preQuestionsMedia, String.valueOf(x)); // Start downloading
                                } else if (mediaType.equals("audio")) {
                                    DownloadAndCache downloadAndCache = new DownloadAndCache();
                                    downloadAndCache.doInBackground(preQuestionsMedia, String.valueOf(x)); // Start downloading
                                } else {
                                    Picasso.get().load(preQuestionsMedia).fetch();
                                }
                            }
                        }
                        String preOptionsMedia = "";
                        if (!qdetails.get("preOptionsMedia").isJsonNull()) {
                            preOptionsMedia = qdetails.get("preOptionsMedia").getAsString();


                            int lastDotIndex = preOptionsMedia.lastIndexOf('.');
                            if (lastDotIndex > 0) {
                                String extension = preOptionsMedia.substring(lastDotIndex).toLowerCase();
                                mediaType = getMediaType(extension);
                                if (mediaType.equals("video")) {
                                    DownloadAndCache downloadAndCache = new DownloadAndCache();
                                    downloadAndCache.doInBackground(preOptionsMedia, String.valueOf(x)); // Start downloading
                                } else if (mediaType.equals("audio")) {
                                    DownloadAndCache downloadAndCache = new DownloadAndCache();
                                    downloadAndCache.doInBackground(preOptionsMedia, String.valueOf(x)); // Start downloading
                                } else {
                                    Picasso.get().load(preOptionsMedia).fetch();
                                }
                            }
                        }
                        String tags = "tags";
                        String ans1 = null, ans2 = null, ans3 = null, ans4 = null;
                        // Exactly four option slots are read. A null slot leaves that answer null,
                        // and fewer than four entries throws.
                        if (!options.get(0).isJsonNull()) {
                            ans1 = options.get(0).getAsString().trim();
                        }
                        if (!options.get(1).isJsonNull()) {
                            ans2 = options.get(1).getAsString().trim();
                        }
                        if (!options.get(2).isJsonNull()) {
                            ans3 = options.get(2).getAsString().trim();
                        }
                        if (!options.get(3).isJsonNull()) {
                            ans4 = options.get(3).getAsString().trim();
                        }
                        // The description argument comes after media. tags is always the fixed
                        // word "tags".
                        Questions englishQuestion = new Questions(id, question, answer, media, description, ans1, ans2, ans3, ans4, preQuestionsMedia, preOptionsMedia, tags, questionTime, analyticsTime, optionTime, positivePoints, negativePoints, descriptionTime);
                        db.insert_english_question(englishQuestion, false);


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The database is closed whether or not the inserts succeed.
                    db.close();
                }
            } else {
                if (response.has("msg")) {
                    if (!response.get("msg").isJsonNull()) {
                        String msgText = response.get("msg").getAsString();
                        // Count replies hold one entry per game. Only the entry whose GameId
                        // matches this game updates the label, and every entry is logged.
                        if (msgText.contains("number of users found")) {
                            JsonArray jsonArray = response.get("data").getAsJsonArray();
                            for (JsonElement obj : jsonArray) {
                                if (obj.getAsJsonObject().get("GameId").getAsInt() == gameId) {
                                    usersOnline = (obj.getAsJsonObject().get("totalUsers").getAsLong());
                                    // Posted to the UI thread because output runs on the socket
                                    // thread.
                                    runOnUiThread(() -> {
                                        userOnlineText.setText(NumberWithSuffix.withSuffix(usersOnline));
                                    });
                                }
                                Log.d("GameId", "GameId:" + obj.getAsJsonObject().get("GameId").getAsString() + " totalUsers:" + obj.getAsJsonObject().get("totalUsers").getAsInt());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Called from the socket thread, so the toast has to be shown on the UI thread
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Error in saving Question1", Toast.LENGTH_SHORT).show());
            e.printStackTrace();
        }
    }

    /* Events from socket Client */

    private void start() {
        // A null or blank login status sends the user back to MainActivity and opens no socket.
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(CountDownScreen.this);
        String loginStatus = sharedPrefManager.isLoggedIn();
        if (loginStatus == null || loginStatus.trim().isEmpty()) {
            finish();
            startActivity(new Intent(CountDownScreen.this, MainActivity.class));

        } else {


            // Replies go to output on the socket thread, without runOnUiThread.
            SocketAPIListener socketListener = new SocketAPIListener() {
                @Override
                public void onMessage(@NotNull WebSocket webSocket, @NotNull final String text) {
                    callOutput(CountDownScreen.this, text);

                }
            };
            Request request = socketListener.getSocketRequest(SERVER_PATH);

            // Closes the previous game socket before replacing it, so a retry from saveQuestion
            // does not leave two open.
            if (ws != null) ws.close(1000, null);
            ws = client.newWebSocket(request, socketListener);


        }
    }


    /**
     * Click handler that swaps the message button for the input box and send button, sets a hint
     * in the saved language, and forces the soft keyboard open.
     */
    public void OpenMessage(View view) {
        messageButton.setVisibility(View.GONE);
        messageEditText.setVisibility(View.VISIBLE);

        sendButton.setVisibility(View.VISIBLE);

        messageEditText.requestFocus();

        if (prefManager.getLanguage().toUpperCase().equals("HINDI")) {
            messageEditText.setHint("मैसेज लिखे");
        } else {
            messageEditText.setHint("Type a message");
        }
        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imgr != null) {
            imgr.showSoftInput(messageEditText, InputMethodManager.SHOW_FORCED);
        }


    }

    /**
     * Click handler that echoes the message into the local list straight away, then sends it as an
     * onMessage action on wschat.
     */
    public void SendMessage(View view) {


        // Removing the watcher before adding it keeps it registered only once, however many times
        // this handler runs.
        messageEditText.removeTextChangedListener(this);
        messageEditText.addTextChangedListener(this);
        // Only a completely empty box is rejected. Whitespace-only text is already cleared by
        // afterTextChanged.
        if (messageEditText.getText().toString().matches("")) {
            Toast.makeText(this, "Type a Message", Toast.LENGTH_SHORT).show();
        } else {
            JsonObject json = new JsonObject();
            JsonObject jsonObjectData = new JsonObject();

            jsonObjectData.addProperty("stage", Globals.STAGE);
            jsonObjectData.addProperty("message", messageEditText.getText().toString());
            jsonObjectData.addProperty("authToken", authToken);

            json.addProperty("action", "onMessage");
            json.add("data", jsonObjectData);


            // The local echo uses the stored user's name and picture, so the sender sees the
            // message even if the send fails.
            JSONObject message = new JSONObject();
            try {
                message.put("username", user.getName());
                message.put("message", messageEditText.getText().toString());
                message.put("profilePicture", user.getProfilePicture());
                messageAdapter.addItem(message);
                // scroll the message view to the bottom
                chatList.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // On failure, startChat replaces wschat. This message is not resent.
            boolean sendMessageStatus = wschat.send(json.toString());
            if (sendMessageStatus) {


                Log.d(CountDownScreen.TAG, "socketMessage: " + json);
            } else {
                // Reopens the chat socket so later messages have a connection.
                startChat();

            }
            resetMessageEdit();
        }


    }

    /**
     * Replaces wschat, closing the socket it held, such as the one opened by ConnectChat.
     * Incoming chat is delivered on the UI thread.
     */
    private void startChat() {
        SocketAPIListener socketListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull final String text) {
                runOnUiThread(() -> callOutputStartChat(CountDownScreen.this, text));

            }
        };
        Request request = socketListener.getSocketRequest(SERVER_PATH);

        if (wschat != null) wschat.close(1000, null);
        wschat = chatClient.newWebSocket(request, socketListener);
    }

    /**
     * Handles incoming chat on the UI thread. Each JSON message is appended to the list and
     * scrolled into view, and text that is not JSON is only logged.
     */
    private void outputStartChat(String text) {
        Log.d(TAG, "Value of text in StartChat() is :" + text);
        if (text != null) {
            try {
                JSONObject message = new JSONObject(text);
                messageAdapter.addItem(message);
                // scroll the message view to the bottom
                chatList.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The watcher is detached while the text is cleared. Otherwise setText("") would call
     * afterTextChanged, which calls this method again without end.
     */
    private void resetMessageEdit() {
        messageEditText.removeTextChangedListener(this);

        // Set the message edit text to empty string
        messageEditText.setText("");

        messageEditText.addTextChangedListener(this);
    }

    /**
     * Frees the players and closes both sockets with code 1000.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The players are stopped and released only when in-game music is on. Otherwise they are
        // left as they are.
        if (prefManager.getIngameMusicState()) {
            if (countdownTenSecondPlayer != null) {
                countdownTenSecondPlayer.stop();
                countdownTenSecondPlayer.release();
            }
            if (countdownPlayer != null) {
                countdownPlayer.stop();
                countdownPlayer.release();
            }
        }
        // Closing here stops replies reaching output or the chat list after the activity is gone.
        if (ws != null) ws.close(1000, null);
        if (wschat != null) wschat.close(1000, null);

    }


    /**
     * Each edit disables sending until afterTextChanged has checked the new text.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        sendButton.setEnabled(false);
    }

    /**
     * Blank text, spaces only for example, is cleared through resetMessageEdit. Any other text
     * turns the send button back on.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.toString().trim().isEmpty()) {
            resetMessageEdit();
        } else {
            sendButton.setEnabled(true);
            sendButton.setClickable(true);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Cancels the timer first, so onFinish cannot open the question screen after leaving. It then
     * returns to an existing SelectGameActivity, with CLEAR_TOP removing the screens above it.
     */
    @Override
    public void onBackPressed() {

        hideKeyboard();
        countDownTimer.cancel();
        Intent intent = new Intent(CountDownScreen.this, SelectGameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    /**
     * Collapses the chat input back to its button as well as closing the keyboard. It is called
     * before leaving by either route.
     */
    public void hideKeyboard() {
        // Hide the keyboard and deactivate the edit text
        messageButton.setVisibility(View.VISIBLE);
        messageEditText.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }


    /**
     * Pauses both players whatever the music setting. onResume restarts them only when music is
     * on.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (countdownTenSecondPlayer != null) {
            countdownTenSecondPlayer.pause();
        }
        if (countdownPlayer != null) {
            countdownPlayer.pause();
        }


    }

    /**
     * A player that is both playing and looping is left alone. In any other state, start is called
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (prefManager.getIngameMusicState()) {
            if (countdownTenSecondPlayer != null) {
                if (!countdownTenSecondPlayer.isPlaying() || !countdownTenSecondPlayer.isLooping()) {
                    countdownTenSecondPlayer.start();
                }
            }
            if (countdownPlayer != null) {
                if (!countdownPlayer.isPlaying() || !countdownPlayer.isLooping()) {
                    countdownPlayer.start();
                }
            }

        }

    }

    /**
     * Sets up MediaLoader, queues one media download into the QuestionMedia cache, and reports
     * whether that URL is already cached. Its arguments are the URL and the question index as a
     * string.
     */
    public class DownloadAndCache extends AsyncTask<String, Integer, Boolean> {
        public boolean cached = false;

        @Override
        public Boolean doInBackground(String... strings) {
            int threadPriority;
            // The first question's media (index "0") gets the highest thread priority, so it is
            // the most likely to be ready when play starts.
            if (Integer.parseInt(strings[1]) == 0) {
                threadPriority = Thread.MAX_PRIORITY; // 10
            } else {
                threadPriority = Thread.NORM_PRIORITY;
            }
            // Keeps at most 100 cached files and runs up to three download threads. File names
            // come from a hash of the URL.
            MediaLoaderConfig config = new MediaLoaderConfig.Builder(CountDownScreen.this)
                    .cacheRootDir(DefaultConfigFactory
                            .createCacheRootDir(CountDownScreen.this, "QuestionMedia"))
                    .cacheFileNameGenerator(new HashCodeFileNameCreator())
                    .maxCacheFilesCount(100)
                    .downloadThreadPoolSize(3)
                    .downloadThreadPriority(threadPriority)
                    .build();

            // Initialize MediaLoader with configuration.
            MediaLoader.getInstance(CountDownScreen.this).init(config);
            // The listener only logs progress and clears cached on error. Downloads continue in
            // the loader's own threads.
            DownloadManager downloadManager = DownloadManager.getInstance(CountDownScreen.this);
            DownloadListener downloadListener = new DownloadListener() {
                @Override
                public void onProgress(String videoUrl, File file, int progress) {
                    Log.d("URLProgress", "onProgress: " + strings[0] + " progress " + progress);
                }

                @Override
                public void onError(Throwable e) {
                    cached = false;
                }
            };
            DownloadManager.Request request = new DownloadManager.Request(strings[0]);
            downloadManager.enqueue(request, downloadListener);

            // Checked straight after enqueue, so the result only shows whether the file was
            // already cached at that moment.
            cached = downloadManager.isCached(strings[0]);

            return cached;
        }
    }

}
