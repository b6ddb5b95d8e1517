/*
 * Activity that shows the leaderboard for one game: it binds its views, opens two OkHttp web
 * sockets to Globals.Server_url, sends a "totalUsers" request on one and a "usergamesummariesList"
 * request on the other, and then waits for replies. Replies arrive on OkHttp's socket thread and
 * pass through the static dispatch helpers into output or outputwinnerlist, which hand their view
 * updates to the UI thread. The winner list fills six slots: names, points and pictures for
 * entries 0 to 2 on the podium, and names, ranks, points and pictures for entries 3 to 5 below it.
 * Optional in-game music follows the activity lifecycle, and the back key or a tap on the profile
 * picture opens an exit dialog that returns to SelectGameActivity. Id must run after
 * setContentView, and client must be built before start and StartWinner, because later steps use
 * the fields those calls set.
 */
package com.ralrelin.digitokiql.Digitok;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.MusicBaseActivity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.model.NumberWithSuffix;
import com.ralrelin.digitokiql.model.User;
import com.ralrelin.digitokiql.socket.SocketAPIListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

import pl.droidsonroids.gif.GifImageView;

/**
 * Every field is public, so the anonymous listeners, the lambdas and the static dispatch helpers
 * can read and write activity state directly.
 */
public class LeadBoard extends MusicBaseActivity {
    /**
     * Used as the log tag for the parse and index failures that outputwinnerlist logs.
     */
    public static final String TAG = LeadBoard.class.getSimpleName();
    /**
     * These four dialog text views are reassigned each time onBackPressed builds a new dialog, so
     * they only ever point at the latest dialog.
     */
    public TextView dialogMessageText;
    public TextView dialogNoButton;
    public TextView dialogTitleText;
    public TextView dialogYesButton;


    /**
     * Naming does not follow list position: first/second/thirdPointsText and UserName show entries
     * 0 to 2, while first/second/thirdUserRank and UserScore show the rank and points of entries
     * 3, 4 and 5.
     */
    public TextView onlineUsersText, firstPointsText, secondPointsText, thirdPointsText, firstUserName, secondUserName, thirdUserName
            , firstUserRank, secondUserRank, thirdUserRank, firstUserScore, secondUserScore, thirdUserScore, fourthUserName, fifthUserName, sixthUserName;
    /**
     * The six user images take the pictures of entries 0 to 5 in order; profilePicView shows the
     * signed-in user's own picture.
     */
    public ImageView firstUserImage, secondUserImage, thirdUserImage, fourthUserImage, fifthUserImage, sixthUserImage, profilePicView;
    /**
     * Scratch values that the winner-list loop overwrites for each entry, so after a reply they
     * hold the last entry that parsed fully.
     */
    public String currentUsername, currentProfilePicture;
    public int currentRank, currentPoints;
    public GifImageView rulesGifView;
    //sockets
    public WebSocket ws, wswinnerlist;
    /**
     * One client is shared by both sockets; it is created in onCreate before either socket is
     * opened.
     */
    public OkHttpClient client;
    //data
    public int gameId;
    /**
     * Starts from the "UsersOnline" extra (-1 when absent) and is replaced whenever a matching
     * count arrives on ws.
     */
    public long totalUsersOnline;
    public RelativeLayout leadBoardLayout;
    public SharedPrefManager userPrefManager, settingsPrefManager, languagePrefManager;
    public LinearLayout firstPodiumLayout, secondPodiumLayout, thirdPodiumLayout;
    public RelativeLayout podiumLayout;
    public LottieAnimationView leadAnimationView;
    public LottieAnimationView fireworkAnimation;
    /**
     * Loop counter for the winner list, kept as a field rather than a local.
     */
    public int listIndex;
    public Context context = this;
    /**
     * Taken from the intent and placed in both socket requests; it is null if the extra was not
     * set.
     */
    public String authToken;
    /**
     * Created only when the in-game music setting is on, so it stays null otherwise and every use
     * checks for null.
     */
    public MediaPlayer ingameMusicPlayer;
    public User user;

    /**
     * Looks up every view this activity uses; it has to run after setContentView and before
     * anything that reads these fields, or those reads get null.
     */
    private void Id() {
        onlineUsersText = findViewById(R.id.usersOnline);
        leadBoardLayout = findViewById(R.id.lead_board_Layout);
        //points text views and user names textviews
        firstPointsText = findViewById(R.id.text_points_1);
        secondPointsText = findViewById(R.id.text_points_2);
        thirdPointsText = findViewById(R.id.text_points_3);
        firstUserName = findViewById(R.id.user_name_1);
        secondUserName = findViewById(R.id.user_name2);
        thirdUserName = findViewById(R.id.user_name3);
        firstUserRank = findViewById(R.id.user_rank1);
        secondUserRank = findViewById(R.id.user_rank2);
        thirdUserRank = findViewById(R.id.user_rank3);
        fourthUserName = findViewById(R.id.user_name4);
        fifthUserName = findViewById(R.id.user_name5);
        sixthUserName = findViewById(R.id.user_name6);
        //scores text views
        firstUserScore = findViewById(R.id.user_score1);
        secondUserScore = findViewById(R.id.user_score2);
        thirdUserScore = findViewById(R.id.user_score3);
        //user images
        firstUserImage = findViewById(R.id.image_user1);
        secondUserImage = findViewById(R.id.image_user_2);
        thirdUserImage = findViewById(R.id.image_user_3);
        fourthUserImage = findViewById(R.id.image_user4);
        fifthUserImage = findViewById(R.id.image_user5);
        sixthUserImage = findViewById(R.id.image_user6);
        //Views
        ImageView leaderBoardImage = findViewById(R.id.view_leader_image);
        //Podium init
        podiumLayout = findViewById(R.id.podium);
        firstPodiumLayout = findViewById(R.id.linear1);
        secondPodiumLayout = findViewById(R.id.linear2);
        thirdPodiumLayout = findViewById(R.id.linear3);
        profilePicView = findViewById(R.id.profilepic);
        rulesGifView = findViewById(R.id.image_rules_gif);
        fireworkAnimation = findViewById(R.id.animation_viewfirework1);

    }


    /**
     * Loads the background URL from settings through Picasso into an anonymous Target and, on
     * success, wraps the bitmap as the layout background.
     */
    private void Setbackground() {
        try {
            String backurl = settingsPrefManager.loadBackgroundURL();
            Picasso.get().load(backurl)
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                            leadBoardLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
                        }

                        // A load that fails after the request has started ends here and leaves the
                        // existing background untouched.
                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
        } catch (Exception e) {
            // Only exceptions thrown while the request is being set up reach this point, and then
            // the bundled bg_bubble drawable is used instead.
            leadBoardLayout.setBackgroundResource(R.drawable.bg_bubble);
        }

    }

    /**
     * Opens or replaces the winner-list socket; each text frame is forwarded from OkHttp's thread
     * to outputwinnerlist through dispatchWinnerMessage.
     */
    private void StartWinner() {

        final SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull final WebSocket webSocket, @NotNull final String text) {
                dispatchWinnerMessage(LeadBoard.this, text);
            }
        };

        // Both sockets are built from the same server URL and differ only in which listener
        // handles their replies.
        Request socketAPIRequest = socketAPIListener.getSocketRequest(Globals.Server_url);
        // Closing the previous socket with status 1000 (normal closure) before opening a new one
        // keeps the field pointing at a single connection.
        if (wswinnerlist != null) wswinnerlist.close(1000, null);
        wswinnerlist = client.newWebSocket(socketAPIRequest, socketAPIListener);

    }

    /**
     * Static bridges from the socket listeners to the instance handlers; dispatchMessage feeds the
     * count socket into output.
     */
    public static void dispatchMessage(LeadBoard leaderBoardActivity, String text) {

        leaderBoardActivity.output(text);

    }

    public static void dispatchWinnerMessage(LeadBoard leaderBoardActivity, String text) {

        leaderBoardActivity.outputwinnerlist(text);

    }

    /**
     * Runs on the socket thread and only parses the message. Frames whose "msg" is not "number of
     * users found" are ignored. For each "data" entry whose GameId equals gameId, it stores
     * totalUsers and posts a text update. Example: with gameId 3 and data
     * [{GameId:3,totalUsers:1500},{GameId:5,totalUsers:20}], totalUsersOnline becomes 1500 and the
     * label shows NumberWithSuffix.withSuffix(1500). Nothing here catches parse errors.
     */
    private void output(final String text) {

        JsonObject msgObj = JsonParser.parseString(text).getAsJsonObject();
        // The has and isJsonNull checks run first so getAsString is never called on a missing or
        // JSON-null "msg".
        if (msgObj.has("msg") && !msgObj.get("msg").isJsonNull() && msgObj.get("msg").getAsString().equals("number of users found")) {
            for (JsonElement jsonElement : msgObj.get("data").getAsJsonArray()) {
                if (jsonElement.getAsJsonObject().get("GameId").getAsInt() == gameId) {
                    totalUsersOnline = jsonElement.getAsJsonObject().get("totalUsers").getAsLong();
                    // The lambda reads the field when it runs on the UI thread, not when it is
                    // posted, so it shows the latest stored count.
                    LeadBoard.this.runOnUiThread(() -> onlineUsersText.setText((NumberWithSuffix.withSuffix(totalUsersOnline))));
                }
            }
        }
    }

    /**
     * The whole parse and all view updates run on the UI thread. Four parallel lists receive rank,
     * points, name and picture in array order, so index i in each list belongs to the same entry.
     * Each slot is filled in its own try, so a short list fills what it can. Example: a reply with
     * 4 entries fills slots 0 to 3, while slots 4 and 5 throw IndexOutOfBoundsException, are
     * logged, and keep their earlier text and images.
     */
    private void outputwinnerlist(final String text) {


        LeadBoard.this.runOnUiThread(() -> {
            ArrayList<Integer> ranks = new ArrayList<>();
            ArrayList<Integer> pts = new ArrayList<>();
            ArrayList<String> uname = new ArrayList<>();
            ArrayList<String> image = new ArrayList<>();
            try {
                JsonObject msgObj = JsonParser.parseString(text).getAsJsonObject();
                JsonArray dataArr = msgObj.getAsJsonArray("data");

                // Every entry needs rank, points, profilePicture and username. All four are read
                // before any add, so an entry with a missing or null field adds nothing, stops the
                // loop, and the lists stay the same length.
                for (listIndex = 0; listIndex < dataArr.size(); listIndex++) {
                    currentRank = dataArr.get(listIndex).getAsJsonObject().get("rank").getAsInt();
                    currentPoints = dataArr.get(listIndex).getAsJsonObject().get("points").getAsInt();
                    currentProfilePicture = dataArr.get(listIndex).getAsJsonObject().get("profilePicture").getAsString();
                    currentUsername = dataArr.get(listIndex).getAsJsonObject().get("username").getAsString();
                    ranks.add(currentRank);
                    pts.add(currentPoints);
                    uname.add(currentUsername);
                    image.add(currentProfilePicture);

                }
            } catch (Exception e) {
                // Entries parsed before the failure remain in the lists and are still shown below.
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //rank of 4th user
            try {
                // Ranks are shown only for entries 3 to 5; the top three have no rank text and are
                // placed by podium position instead.
                firstUserRank.setText(String.valueOf(ranks.get(3)));
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //rank of 5th user
            try {
                secondUserRank.setText(String.valueOf(ranks.get(4)));
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //rank of 6th user
            try {
                thirdUserRank.setText(String.valueOf(ranks.get(5)));
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //PTS of 1st user
            try {
                // Points are shown with a suffix, so 120 becomes "120 pts".
                firstPointsText.setText(pts.get(0) + " pts");
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //PTS of 2nd user
            try {
                secondPointsText.setText(pts.get(1) + " pts");
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //PTS of 3rd user
            try {
                thirdPointsText.setText(pts.get(2) + " pts");
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //PTS of 4th user
            try {
                // The lower-board score views take points from entries 3 to 5, matching the rank
                // views above.
                firstUserScore.setText(pts.get(3) + " pts");
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //PTS of 5th user
            try {
                secondUserScore.setText(pts.get(4) + " pts");
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //PTS of 6th user
            try {
                thirdUserScore.setText(pts.get(5) + " pts");
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }

            //1st username
            try {
                // Usernames fill slots 0 to 5 in list order; the first three sit on the podium.
                firstUserName.setText(String.valueOf(uname.get(0)));
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //2nd username
            try {
                secondUserName.setText(String.valueOf(uname.get(1)));
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //3rd username
            try {
                thirdUserName.setText(String.valueOf(uname.get(2)));
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //4th username
            try {
                fourthUserName.setText(String.valueOf(uname.get(3)));
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //5th username
            try {
                fifthUserName.setText(String.valueOf(uname.get(4)));
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //6th username
            try {
                sixthUserName.setText(String.valueOf(uname.get(5)));
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }

            //1st Image
            try {
                // Picture loading tries Picasso's cache first (NetworkPolicy.OFFLINE) with the
                // avtar placeholder. A cache hit triggers a second load of the same URL with the
                // default policy, while a miss falls through to a network load that keeps the
                // placeholder. The catch also absorbs the IndexOutOfBoundsException raised when
                // the list has no entry 0.
                Picasso.get().load(image.get(0))
                        .placeholder(R.drawable.avtar)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(firstUserImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Reached only after the cached copy is shown, so no placeholder
                                // is set and the cached image stays until this load replaces it.
                                Picasso.get().load(image.get(0))
                                        .into(firstUserImage);
                            }

                            @Override
                            public void onError(Exception e) {
                                // Cache miss: fetch from the network, showing the avtar
                                // placeholder until it arrives.
                                Picasso.get().load(image.get(0))
                                        .placeholder(R.drawable.avtar)
                                        .into(firstUserImage);
                            }
                        });


            } catch (Exception e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }

            //2nd Image
            try {
                // Same cache-first pattern for entry 1 into secondUserImage.
                Picasso.get().load(image.get(1))
                        .placeholder(R.drawable.avtar)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(secondUserImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                Picasso.get().load(image.get(1))
                                        .into(secondUserImage);
                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(image.get(1))
                                        .placeholder(R.drawable.avtar)
                                        .into(secondUserImage);
                            }
                        });


            } catch (Exception e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }

            //3rd Image
            try {
                // Same cache-first pattern for entry 2, the third podium place.
                Picasso.get().load(image.get(2))
                        .placeholder(R.drawable.avtar)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(thirdUserImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                Picasso.get().load(image.get(2))
                                        .into(thirdUserImage);
                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(image.get(2))
                                        .placeholder(R.drawable.avtar)
                                        .into(thirdUserImage);
                            }
                        });


            } catch (Exception e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //4th Image
            try {
                // Entries 3 to 5 use the same pattern for the lower board images.
                Picasso.get().load(image.get(3))
                        .placeholder(R.drawable.avtar)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(fourthUserImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                Picasso.get().load(image.get(3))
                                        .into(fourthUserImage);
                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(image.get(3))
                                        .placeholder(R.drawable.avtar)
                                        .into(fourthUserImage);
                            }
                        });


            } catch (Exception e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //5th Image
            try {
                Picasso.get().load(image.get(4))
                        .placeholder(R.drawable.avtar)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(fifthUserImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                Picasso.get().load(image.get(4))
                                        .into(fifthUserImage);
                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(image.get(4))
                                        .placeholder(R.drawable.avtar)
                                        .into(fifthUserImage);
                            }
                        });


            } catch (Exception e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            //6th Image
            try {
                Picasso.get().load(image.get(5))
                        .placeholder(R.drawable.avtar)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(sixthUserImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                Picasso.get().load(image.get(5))
                                        .into(sixthUserImage);
                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(image.get(5))
                                        .placeholder(R.drawable.avtar)
                                        .into(sixthUserImage);
                            }
                        });


            } catch (Exception e) {
                Log.d(TAG, "exception is :" + e.getMessage());
            }
            // This runs after every reply, even an empty or unparseable one, so the loading
            // animation is always swapped for the podium once any winner message arrives.
            leadAnimationView.pauseAnimation();
            leadAnimationView.setVisibility(View.GONE);
            podiumLayout.setVisibility(View.VISIBLE);
            firstPodiumLayout.setVisibility(View.VISIBLE);
            secondPodiumLayout.setVisibility(View.VISIBLE);
            thirdPodiumLayout.setVisibility(View.VISIBLE);

        });

    }

    /**
     * Counterpart of StartWinner for the count socket; replies go through dispatchMessage to
     * output.
     */
    private void start() {
        final SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull final WebSocket webSocket, @NotNull final String text) {
                dispatchMessage(LeadBoard.this, text);
            }
        };

        Request socketAPIRequest = socketAPIListener.getSocketRequest(Globals.Server_url);
        if (ws != null) ws.close(1000, null);
        ws = client.newWebSocket(socketAPIRequest, socketAPIListener);

    }

    /**
     * Sends
     * {"action":"usergamesummariesList","data":{"stage":STAGE,"authToken":...,"condition":{"GameId":gameId}}}
     * on wswinnerlist, so StartWinner must have run first. OkHttp's send only enqueues the frame
     * and returns true, even while the connection is still opening. It returns false once the
     * socket is closing or failed, and in that case this method only reopens the socket through
     * StartWinner.
     */
    public void getwinnerlist() {

        JsonObject jsonObject = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject condition = new JsonObject();
        jsonObject.addProperty("action", "usergamesummariesList");
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", authToken);
        condition.addProperty("GameId", gameId);
        data.add("condition", condition);
        jsonObject.add("data", data);
        boolean isSent = wswinnerlist.send(jsonObject.toString());
        if (isSent) {
            Log.d("GetWinnerlist", "sendwinnerlistt: Sent");
        } else {
            StartWinner();
        }
    }

    /**
     * super is not called, so the back key never leaves the screen directly and only the dialog's
     * confirm action does. The language setting picks Hindi or English labels; both branches use
     * the same layout and the same two actions. The profile picture and the rules GIF also route
     * their taps here.
     */
    @Override
    public void onBackPressed() {

        if (languagePrefManager.getLanguage().toUpperCase().equals("HINDI")) {

            final View view1 = View.inflate(this, R.layout.dialog_layout, null);
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A non-cancelable dialog ignores back presses and outside touches, so only the two
            // buttons close it.
            dialog.setCancelable(false);
            dialog.setContentView(view1);
            // A transparent window background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogTitleText = view1.findViewById(R.id.tv1);
            dialogMessageText = view1.findViewById(R.id.tv2);
            dialogNoButton = view1.findViewById(R.id.tv_No);
            dialogYesButton = view1.findViewById(R.id.tv_Yes);
            dialogTitleText.setText("क्या आप");
            dialogMessageText.setText("खेल से बाहर निकलना चाहते हैं ?");
            dialogNoButton.setText("नहीं");
            dialogYesButton.setText("हाँ");
            // The "no" frame only dismisses the dialog and leaves the activity running.
            dialog.findViewById(R.id.frmNo).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            // Confirm starts SelectGameActivity, finishes this activity and sets a fade
            // transition, which has to follow startActivity and finish to apply.
            dialog.findViewById(R.id.frmOk).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(LeadBoard.this, SelectGameActivity.class);
                    // With CLEAR_TOP, if SelectGameActivity is already in the task, the activities
                    // above it are removed instead of stacking a new copy on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    LeadBoard.this.startActivity(intent);
                    LeadBoard.this.finish();
                    LeadBoard.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    dialog.cancel();

                }
            });
            dialog.show();
        } else {

            final View view = View.inflate(this, R.layout.dialog_layout, null);
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(view);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogTitleText = view.findViewById(R.id.tv1);
            dialogMessageText = view.findViewById(R.id.tv2);
            dialogNoButton = view.findViewById(R.id.tv_No);
            dialogYesButton = view.findViewById(R.id.tv_Yes);
            dialogTitleText.setText("Are You Sure ?");
            dialogMessageText.setText("Do You Want to Exit");
            dialogNoButton.setText("NO");
            dialogYesButton.setText("YES");
            dialog.findViewById(R.id.frmNo).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            // The English confirm action does the same work but cancels the dialog first.
            dialog.findViewById(R.id.frmOk).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.cancel();
                    Intent intent = new Intent(LeadBoard.this, SelectGameActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    LeadBoard.this.startActivity(intent);
                    LeadBoard.this.finish();
                    LeadBoard.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);


                }
            });
            dialog.show();
        }

    }



    /**
     * Order matters: the layout is set first, then the client, then view binding, preferences,
     * animations, music and the profile picture. The intent extras are read before the sockets
     * open, and both sockets exist before the count and winner requests are sent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_board);
        // Keeps the display on while this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        client = new OkHttpClient.Builder().build();
        Id();

        settingsPrefManager = SharedPrefManager.getInstance(this);
        SharedPrefManager.getInstance(this);
        //lead animation
        leadAnimationView = findViewById(R.id.animation_view_lead);
        // Starts the loading animation and jumps it to 10% progress; it keeps running until
        // outputwinnerlist hides it.
        leadAnimationView.playAnimation();
        leadAnimationView.setProgress(.1f);

        // Music plays only when the in-game music setting is on; MediaPlayer.create returns null
        // on failure, hence the null check.
        if (settingsPrefManager.getIngameMusicState()) {

            ingameMusicPlayer = MediaPlayer.create(context, R.raw.opening_music_new);
            if (ingameMusicPlayer != null) {
                ingameMusicPlayer.start();
            }

        }
        //pref
        userPrefManager = SharedPrefManager.getInstance(this);
        settingsPrefManager = SharedPrefManager.getInstance(this);
        languagePrefManager = SharedPrefManager.getInstance(this);
        fireworkAnimation.playAnimation();
        fireworkAnimation.setProgress(.1f);
        user = userPrefManager.getUser();
        // The picture view is set up only when the stored URL is non-empty; otherwise neither the
        // picture nor the GIF visibility is changed here.
        if (!user.getProfilePicture().matches("")) {
            profilePicView.setVisibility(View.VISIBLE);
            rulesGifView.setVisibility(View.GONE);
            // Tapping the user's picture opens the same exit dialog as the back key.
            profilePicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            try {
                // Same cache-first loading as the leaderboard images; on a cache hit it also makes
                // sure the view is visible.
                Picasso.get().load(user.getProfilePicture())
                        .placeholder(R.drawable.avtar)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(profilePicView, new Callback() {
                            @Override
                            public void onSuccess() {
                                profilePicView.setVisibility(View.VISIBLE);
                                Picasso.get().load(user.getProfilePicture())
                                        .into(profilePicView);
                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(user.getProfilePicture())
                                        .placeholder(R.drawable.avtar)
                                        .into(profilePicView);
                            }
                        });
            } catch (Exception e) {
                // If setting up the load throws, the rules GIF takes the picture's place and the
                // same back action.
                rulesGifView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                profilePicView.setVisibility(View.GONE);
                rulesGifView.setVisibility(View.VISIBLE);
            }

        }

        // Missing extras fall back to -1 for the numbers and null for the token.
        gameId = getIntent().getIntExtra("GameId", -1);
        totalUsersOnline = getIntent().getLongExtra("UsersOnline", -1);
        authToken = getIntent().getStringExtra("authToken");
        //socket
        start();
        StartWinner();
        //get total users online
        JsonObject jsonObject = new JsonObject();
        JsonObject jsonObject_data = new JsonObject();
        jsonObject_data.addProperty("stage", Globals.STAGE);
        jsonObject_data.addProperty("authToken", authToken);
        jsonObject.addProperty("action", "totalUsers");
        jsonObject.add("data", jsonObject_data);
        boolean isSent = ws.send(jsonObject.toString());
        // A failed enqueue only reopens the count socket.
        if (!isSent) {
            start();
        }
        //setting background
        Setbackground();
        //get winnerlist
        getwinnerlist();
        //sound pool
        SharedPrefManager.getInstance(this);
        // Sonification usage and content type, built into a pool of up to 16 simultaneous streams.
        AudioAttributes audioAttributes;
        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        new SoundPool.Builder()
                .setMaxStreams(16)
                .setAudioAttributes(audioAttributes)
                .build();


    }

    /**
     * The player is stopped and released only under the same setting check used to create it. Both
     * sockets close with status 1000 so their listeners stop delivering to this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (settingsPrefManager.getIngameMusicState()) {
            if (ingameMusicPlayer != null) {
                ingameMusicPlayer.stop();
                ingameMusicPlayer.release();
            }
        }
        fireworkAnimation.pauseAnimation();
        if (ws != null) ws.close(1000, null);
        if (wswinnerlist != null) wswinnerlist.close(1000, null);
    }

    /**
     * Pauses rather than stops the player, so onResume can continue from the same position.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (settingsPrefManager.getIngameMusicState()) {
            if (ingameMusicPlayer != null) {
                ingameMusicPlayer.pause();
            }
        }
    }

    /**
     * Restarts the player when it is paused or not looping. On the first resume after onCreate the
     * player is already started and not looping, and calling start() again leaves it playing.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (settingsPrefManager.getIngameMusicState()) {
            if (ingameMusicPlayer != null && (!ingameMusicPlayer.isPlaying() || !ingameMusicPlayer.isLooping())) {
                ingameMusicPlayer.start();
            }
        }
    }
}
