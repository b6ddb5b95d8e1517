/*
 * Starts screens directly by explicit Intent, with the extras each one reads, mostly after
 * host.login, and checks them against the game server that Host runs on this machine. Covered are
 * the quiz chain from countdown through question, answer and game over, plus the rules, profile
 * editing, leaderboard, history, abuse reports and sign-up. setUp clears the SharedPrefManager
 * singleton and resets the static Globals the screens read and write, so every test starts from
 * the same score, lifeline and timer. Connection counts taken from host.server show which screens
 * keep or close their sockets. Helpers read views of host.top() and the latest toast.
 */
package com.ralrelin.digitokiql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrelin.digitokiql.Digitok.Answer1;
import com.ralrelin.digitokiql.Digitok.Game_Over_Screen;
import com.ralrelin.digitokiql.Digitok.HistroyActivity;
import com.ralrelin.digitokiql.Digitok.LeadBoard;
import com.ralrelin.digitokiql.Digitok.PhoneSignUp;
import com.ralrelin.digitokiql.Digitok.Report_abuse;
import com.ralrelin.digitokiql.adapter.AvatarAdapter;
import com.ralrelin.digitokiql.adapter.MessageAdapter;
import com.ralrelin.digitokiql.adapter.WinnerAdapter;
import com.ralrelin.digitokiql.iql.AlphaQuiz.Alpha_Gameover;
import com.ralrelin.digitokiql.iql.GamePlay.CountDownScreen;
import com.ralrelin.digitokiql.iql.GamePlay.Question1;
import com.ralrelin.digitokiql.iql.GamePlay.RequestQuestion;
import com.ralrelin.digitokiql.iql.GamePlay.game_rules;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.Information;
import com.ralrelin.digitokiql.iql.LoginActivity;
import com.ralrelin.digitokiql.iql.MainActivity;
import com.ralrelin.digitokiql.iql.OTPActivity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.iql.profile.Avatar;
import com.ralrelin.digitokiql.iql.profile.EditProfile;
import com.ralrelin.digitokiql.model.winner_model;
import com.ralrelin.digitokiql.settings.SettingActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The screens nothing in the tree starts (issue 9), each started as an explicit Intent with the
 * extras its code reads, logged in, against the game-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {
    /**
     * Built fresh for each test; it owns the emulated screens and the server the tests query for
     * connections and question data.
     */
    private Host host;
    /**
     * Connections open just before startAlphaQuiz launches the countdown, so a test can check that
     * the question screen ends up holding exactly two more.
     */
    private int socketsBefore;

    @Before
    public void setUp() throws Exception {
        // Dropping the cached singleton makes the next getInstance read preferences again instead
        // of reusing one left by an earlier test in the same JVM.
        SharedPrefManager.mInstance = null;
        // Globals are static and outlive a test; lifeLine 0 is the state in which a question
        // offers the 2X lifeline.
        Globals.lifeLine = 0;
        Globals.doublex = false;
        // With a start of 25, a right 10-point answer shows 35, and a further 20 points shows 55.
        Globals.UserScore = 25;
        Globals.GameID = 0;
        // The countdown screen first shows this value as "00:30".
        Globals.countdowntime = 30;
        Globals.gameovermessage = "Practice makes perfect ";
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // ------------------------------------------------------------------ the quiz

    @Test
    public void countDownStoresTheQuestionsCountsDownThenOpensTheFirstQuestion() {
        startAlphaQuiz();
        assertEquals("00:30", text(R.id.game_timer));
        // 25 of the 30 seconds pass: the screen is still the countdown, now showing its
        // five-second layout.
        host.run(25000);
        assertEquals(CountDownScreen.class, host.top().getClass());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.count_layout_5).getVisibility());
        // When the countdown runs out, RequestQuestion shows the question number before Question1
        // opens.
        host.waitFor(RequestQuestion.class, 6000);
        Question1 q = host.waitFor(Question1.class, 2000);
        assertEquals("1", text(R.id.questionNo));
        assertEquals("What is 7 x 8?", text(R.id.question_text));
        // RequestQuestion passed on the number of players of game 1 (riya and kabir).
        assertEquals("2", text(R.id.usersOnline));
        // Options start hidden and appear about ten seconds later; 10500 ms leaves room for
        // scheduling.
        assertNotEquals(View.VISIBLE, q.findViewById(R.id.option_layout).getVisibility());
        assertTrue(host.until(() -> q.findViewById(R.id.option_layout).getVisibility() == View.VISIBLE, 10500));
        assertEquals("54", text(R.id.atv));
        assertEquals("56", text(R.id.btv));
        // After 2.1 more seconds the question's own counter has dropped to 3 or below.
        host.run(2100);
        assertTrue(Integer.parseInt(text(R.id.count_question)) <= 3);
    }

    @Test
    public void question1PlaysEachQuestionScoresAndEndsOnAlphaGameover() {
        startAlphaQuiz();
        // 33 s covers the 30 s countdown plus the short number screen.
        Question1 q1 = host.waitFor(Question1.class, 33000);
        // The countdown and the number screen closed their sockets; the question holds its two.
        assertTrue(host.until(() -> sockets() == socketsBefore + 2, 5000));
        answer(q1, R.id.option_b);                       // 56: right, 10 points
        assertEquals("35", text(R.id.userScore));
        Question1 q2 = nextQuestion(q1);
        assertTrue(host.until(() -> sockets() == socketsBefore + 2, 5000));
        assertEquals("Which planet is known as the Red Planet?", text(R.id.question_text));
        answer(q2, R.id.option_a);                       // Venus: wrong, no points
        assertEquals("35", text(R.id.userScore));
        // The tapped wrong option gets option_wrong and the right one gets option_right, read
        // through the drawable's resource id.
        assertEquals(R.drawable.option_wrong, background(q2, R.id.option_a));
        assertEquals(R.drawable.option_right, background(q2, R.id.option_c));
        Question1 q3 = nextQuestion(q2);
        assertEquals("3", text(R.id.questionNo));
        answer(q3, R.id.option_b);                       // Rabindranath Tagore: right, 20 points
        assertEquals("55", text(R.id.userScore));
        // The third id is the last one stored, so the answer leads to Alpha_Gameover instead of
        // another question.
        Alpha_Gameover over = host.waitFor(Alpha_Gameover.class, 5000);
        host.until(() -> over.findViewById(R.id.gameover_layout).getVisibility() == View.VISIBLE, 3000);
        // The server's own result for this week's quiz: 10 + 0 + 20, the top score of it.
        assertEquals("30 Points", text(R.id.points));
        assertEquals("Excellent! Top score!", text(R.id.message_tv));
        assertEquals(View.VISIBLE, over.findViewById(R.id.start4).getVisibility());
    }

    @Test
    public void twoXLifelineTakesTwoChoicesLogsOneAndIsOfferedOnce() {
        // The countdown screens set Globals.lifeLine to -1, which hides 2X; a question reached from
        // Answer1 in a fresh process (lifeLine 0) offers it.
        storeQuestions("101", "102", "103", "104", "105");
        // The 7000 ms wait below covers Answer1's four-second description time plus the number
        // screen.
        host.launch(answer1(1, "56", "7 x 8 = 56.", false, 101));
        Question1 q2 = host.waitFor(Question1.class, 7000);
        assertEquals(View.VISIBLE, q2.findViewById(R.id.double_x).getVisibility());
        optionsShown(q2);
        // Using 2X shows a custom toast and lets the user make a second choice.
        host.click(R.id.double_x);
        assertEquals("Select 2 Choices Appears in Options", text(R.id.text_custom_toast));
        host.click(R.id.option_c);                       // Mars, right
        // After the first pick under 2X the other options stay clickable; the second pick locks
        // all four.
        assertTrue(q2.findViewById(R.id.option_a).isClickable());
        host.click(R.id.option_a);                       // Venus, wrong
        for (int id : new int[]{R.id.option_a, R.id.option_b, R.id.option_c, R.id.option_d})
            assertFalse(q2.findViewById(id).isClickable());
        assertTrue(host.until(() -> q2.nextIntent != null, 6000));
        // 35 is 25 plus 10 for the right first choice; the wrong second choice adds nothing.
        assertEquals("35", text(R.id.userScore));
        // Only the first choice is logged: kabir and riya chose Mars, nobody Venus.
        host.until(() -> "2".equals(text(R.id.option_c_count)), 2000);
        assertEquals("2", text(R.id.option_c_count));
        assertEquals("0", text(R.id.option_a_count));
        Question1 q3 = nextQuestion(q2);
        assertEquals("3", text(R.id.questionNo));
        // The lifeline was spent on question 2, so question 3 hides 2X.
        assertEquals(View.GONE, q3.findViewById(R.id.double_x).getVisibility());
    }

    @Test
    public void wrongAnswerOnAQuestionWithoutDescriptionTimeGoesOnToTheNextQuestion() {
        // Changing the returned JsonObject changes what the server serves later; with
        // descriptionTime 0 a wrong answer skips Answer1.
        question(102).addProperty("descriptionTime", 0);
        storeQuestions("101", "102", "103");
        host.launch(answer1(1, "56", "7 x 8 = 56.", false, 101));
        Question1 q2 = host.waitFor(Question1.class, 7000);
        answer(q2, R.id.option_a);                       // Venus: wrong
        // The next intent goes straight to RequestQuestion instead of the answer screen.
        assertEquals(RequestQuestion.class.getName(), q2.nextIntent.getComponent().getClassName());
        nextQuestion(q2);
        assertEquals("3", text(R.id.questionNo));
    }

    @Test
    public void untimedQuestionWaitsForTheTapAfterItsVideo() {
        // questionTime 0 together with a video before the question: the options show at once and
        // no timer reveals the answer.
        question(101).addProperty("questionTime", 0);
        question(101).addProperty("preQuestionsMedia", "/img/clip.mp4");
        startAlphaQuiz();
        Question1 q1 = host.waitFor(Question1.class, 33000);
        assertEquals(View.VISIBLE, q1.findViewById(R.id.option_layout).getVisibility());
        // Robolectric does not play the video, so the test fires its completion listener by hand
        // with a throwaway MediaPlayer.
        shadowOf(q1.preQuestionVideo).getOnCompletionListener().onCompletion(new MediaPlayer());
        // No countdown starts when the video ends, so nothing reveals the answer before the tap.
        host.run(8000);
        assertNull(q1.nextIntent);
        // In an untimed question the tap alone sets nextIntent.
        host.click(R.id.option_b);
        assertNotNull(q1.nextIntent);
        host.waitFor(RequestQuestion.class, 4000);
    }

    @Test
    public void audioQuestionWhoseSoundCannotBeLoadedStillTimesItsOptions() {
        String clip = "http://127.0.0.1:1/clip.mp3";
        // ShadowMediaPlayer.addException makes setting this data source throw the given
        // IOException, so loading the sound fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(clip), new IOException("unreachable"));
        question(101).addProperty("preQuestionsMedia", clip);
        startAlphaQuiz();
        Question1 q1 = host.waitFor(Question1.class, 33000);
        // The ten-second timer starts as after playback, and its end reveals the answer.
        assertTrue(host.until(() -> q1.nextIntent != null, 14000));
    }

    @Test
    public void requestQuestionClosedBeforeItsSoundPlaysEndsQuietly() {
        host.login("9876543210");
        // The Question1 extra is the question index, 0 here; GameId selects the game on the
        // server.
        Activity number = host.launch(new Intent(app(), RequestQuestion.class).putExtra("Question1", 0).putExtra("GameId", 1));
        number.finish();                                 // e.g. the screen is turned within 500 ms
        // Any delayed work the screen scheduled runs after finish; the test needs it to end
        // quietly, with the screen gone.
        host.run(1000);
        assertFalse(host.top() instanceof RequestQuestion);
    }

    @Test
    public void countDownChatSendsEachMessageOnceAndClosesItsSocketsWhenItEnds() {
        host.login("9876543210");
        chooseEnglish();
        // Chat mode makes the countdown open a chat socket as well as its game socket.
        SharedPrefManager.getInstance(app()).setChatMode(true);
        host.run(500);
        // Taken after login and settings have settled, so any later difference belongs to the
        // countdown and the question.
        int before = sockets();
        CountDownScreen countDown = (CountDownScreen) host.launch(new Intent(app(), CountDownScreen.class)
                .putExtra("GameId", 1).putExtra("StackId", 1).putExtra("Ids", new String[]{"101"}));
        // message_btn opens the chat panel that holds messageEdit and sendBtn.
        host.click(R.id.message_btn);
        for (String line : new String[]{"Hi all", "Good luck", "Here we go"}) {
            host.type(R.id.messageEdit, line);
            host.click(R.id.sendBtn);
        }
        // Three sends give three adapter items. Each send clears the box and must not add another
        // text watcher, which would show as a watcher count above one.
        assertEquals(3, countDown.messageAdapter.getItemCount());
        assertEquals("", text(R.id.messageEdit));
        assertEquals(1, shadowOf(countDown.messageEditText).getWatchers().size());
        // A line without a picture bound into a row that showed another user's picture shows the avatar.
        MessageAdapter.MessageHolder row = countDown.messageAdapter.onCreateViewHolder(countDown.chatList, 0);
        row.profileImage.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        countDown.messageAdapter.messages.add(new JSONObject());
        // Position 3 is the empty JSONObject just added after the three sent lines.
        countDown.messageAdapter.onBindViewHolder(row, 3);
        assertEquals(R.drawable.avtar, shadowOf(row.profileImage.getDrawable()).getCreatedFromResId());
        host.waitFor(Question1.class, 33000);
        // The countdown's game and chat sockets are closed; the question holds its own two.
        assertTrue(host.until(() -> sockets() == before + 2, 5000));
    }

    @Test
    public void optionCountsShowHowManyChoseEachOption() {
        startAlphaQuiz();
        Question1 q1 = host.waitFor(Question1.class, 33000);
        answer(q1, R.id.option_b);
        // Kabir and riya chose 56 in this week's quiz; nobody chose the others.
        host.until(() -> "2".equals(text(R.id.option_b_count)) && "0".equals(text(R.id.option_a_count))
                && "0".equals(text(R.id.option_d_count)), 2000);
        assertEquals("2", text(R.id.option_b_count));
        assertEquals("0", text(R.id.option_a_count));
        assertEquals("0", text(R.id.option_d_count));
    }

    // ------------------------------------------------------------------ answer and game over

    @Test
    public void answer1ShowsTheAnswerThenTheNextQuestion() {
        storeQuestions("101", "102", "103");
        // lifeLine -1 is set by hand because this test starts at Answer1 and never passes through
        // a countdown screen.
        Globals.lifeLine = -1;                           // as the countdown screens leave it
        host.launch(answer1(1, "56", "7 x 8 = 56.", false, 101));
        assertEquals("56", text(R.id.answer_head));
        assertEquals("7 x 8 = 56.", text(R.id.description_text));
        assertEquals("2", text(R.id.usersOnline));
        // 3.5 s is still inside the four-second DescriptionTime, so Answer1 is on top; the next
        // second brings RequestQuestion.
        host.run(3500);
        assertEquals(Answer1.class, host.top().getClass());
        host.waitFor(RequestQuestion.class, 1000);
        host.waitFor(Question1.class, 2000);
        assertEquals("2", text(R.id.questionNo));
        assertEquals("Which planet is known as the Red Planet?", text(R.id.question_text));
    }

    @Test
    public void answer1VideoKeepsTheMusicOffAndTheScreenClosesItsSocketWhenLeft() {
        host.login("9876543210");
        // Music is turned off before Answer1 opens, and the video ending must not start it.
        SharedPrefManager.getInstance(app()).setInGameMusicState(false);
        host.run(500);
        // A snapshot of the connections already open, so newSockets can single out the ones
        // Answer1 opens.
        HashSet<WebSocket> others = openSockets();
        Answer1 a = (Answer1) host.launch(answer1(1, "56", "7 x 8 = 56.", false, 101).putExtra("MediaURL", "/img/clip.mp4"));
        assertTrue(host.until(() -> !newSockets(others).isEmpty(), 5000));
        HashSet<WebSocket> mine = newSockets(others);
        shadowOf(a.descVideo).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertFalse(a.mediaPlayer.isPlaying());
        // Finishing the screen must close every socket it opened; closed polls for up to 5 s.
        a.finish();
        assertTrue(closed(mine));
    }

    @Test
    public void answer1OnTheLastQuestionOpensGameOverWithTheUsersRankAndPoints() {
        host.login("9876543210");
        host.run(500);
        HashSet<WebSocket> others = openSockets();
        // last is true, so Answer1 opens Game_Over_Screen instead of the next question.
        host.launch(answer1(3, "Rabindranath Tagore", "Jana Gana Mana was written by Rabindranath Tagore.", true, 103));
        Game_Over_Screen over = host.waitFor(Game_Over_Screen.class, 5000);
        // riya's game 1 total: 10 + 10 - 5; kabir leads with 30.
        host.until(() -> "15".equals(text(R.id.tv_gamepoints)), 2000);
        assertEquals("15", text(R.id.tv_gamepoints));
        assertEquals("2", text(R.id.tv_rankscore));
        HashSet<WebSocket> mine = newSockets(others);   // the answer's and the game over's
        // gotohome leads to the game list and finishes the game over screen.
        host.click(R.id.gotohome);
        host.waitFor(SelectGameActivity.class, 1000);
        assertTrue(over.isFinishing() || over.isDestroyed());
        assertTrue(closed(mine));
    }

    @Test
    public void countDownAndGameOverOpenWhenTheirSoundsCannotBePrepared() {
        ShadowMediaPlayer.resetStaticState();            // every MediaPlayer.create gives null
        host.login("9876543210");
        host.launch(new Intent(app(), CountDownScreen.class).putExtra("GameId", 1).putExtra("StackId", 1)
                .putExtra("Ids", new String[]{"101"}));
        host.run(1000);
        // The timer still ticks from 30 to 29 in one second even though no sound could be created.
        assertEquals("00:29", text(R.id.game_timer));
        host.launch(new Intent(app(), Game_Over_Screen.class).putExtra("GameId", 1));
        host.until(() -> "2".equals(text(R.id.tv_rankscore)), 2000);
        assertEquals("2", text(R.id.tv_rankscore));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void gameRulesShowsTheDefaultRulesWhenNoneAreStored() {
        host.login("9876543210");
        host.launch(game_rules.class);
        ListView list = host.top().findViewById(R.id.rules_list_view);
        // With nothing stored, the adapter holds the 11 built-in rules.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("There will be 10 questions in each episodes.", list.getAdapter().getItem(0));
    }

    @Test
    public void gameRulesListsTheStoredRulesOnce() {
        host.login("9876543210");
        // The duplicate "Play fair." must appear once; the order is not fixed, so the check
        // compares sets.
        SharedPrefManager.getInstance(app()).setRules(new ArrayList<>(Arrays.asList("Play fair.", "Answer in time.", "Play fair.")));
        host.launch(game_rules.class);
        ListView list = host.top().findViewById(R.id.rules_list_view);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(new HashSet<>(Arrays.asList("Play fair.", "Answer in time.")),
                new HashSet<>(Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1))));
    }

    // ------------------------------------------------------------------ profile

    @Test
    public void editProfileShowsEditsAndSavesTheProfile() {
        host.login("9876543210");
        EditProfile p = (EditProfile) host.launch(EditProfile.class);
        // Name holds the username and name holds the full name.
        assertEquals("riya_iql", text(R.id.Name));
        assertEquals("Riya Sharma", text(R.id.name));
        assertEquals("Delhi Public School", text(R.id.school_name));
        // Fields stay disabled until edit is tapped, which also shows Save.
        assertFalse(p.findViewById(R.id.school_name).isEnabled());
        host.click(R.id.edit);
        assertTrue(p.findViewById(R.id.school_name).isEnabled());
        assertEquals(View.VISIBLE, p.findViewById(R.id.Save).getVisibility());
        host.type(R.id.school_name, "Modern School");
        host.type(R.id.city, "Gurugram");
        host.click(R.id.Save);
        // Trimmed because the toast's text may carry spaces; three seconds allow for the server's
        // reply.
        assertTrue(host.until(() -> "Profile Updated Successfully".equals(trimmed(toast())), 3000));
        assertFalse(p.findViewById(R.id.school_name).isEnabled());
        assertEquals(View.VISIBLE, p.findViewById(R.id.edit).getVisibility());
        // Dropping the cached instance forces the user to be read back from preferences, so the
        // check proves the edit was stored.
        SharedPrefManager.mInstance = null;
        assertEquals("Modern School", SharedPrefManager.getInstance(app()).getUser().getSchoolName());
        assertEquals("Gurugram", SharedPrefManager.getInstance(app()).getUser().getCity());
    }

    @Test
    public void editProfileRefusedUpdateResetsTheFormToTheStoredProfile() {
        host.login("9876543210");
        host.launch(EditProfile.class);
        host.click(R.id.edit);
        // A username another account already holds makes the server refuse the update.
        host.type(R.id.Name, "kabir_open");              // kabir's username
        host.click(R.id.Save);
        assertTrue(host.until(() -> "Could not update the user , Already exist!".equals(trimmed(toast())), 3000));
        // After the refusal the form shows the stored username again, and the stored user is
        // unchanged.
        assertEquals("riya_iql", text(R.id.Name));
        assertEquals("riya_iql", SharedPrefManager.getInstance(app()).getUser().getName());
    }

    @Test
    public void editProfileSavesAnAvatarPickedOnTheAvatarScreen() {
        host.login("9876543210");
        EditProfile p = (EditProfile) host.launch(EditProfile.class);
        host.click(R.id.edit);
        host.click(R.id.camera_btn);
        // Item 0 of the picture dialog opens the Avatar screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);      // Set Avatar
        host.run(100);
        Avatar avatars = host.waitFor(Avatar.class, 1000);
        RecyclerView grid = avatars.findViewById(R.id.selectavatar);
        // The grid fills once the server's avatar list arrives; it offers four.
        assertTrue(host.until(() -> grid.getChildCount() == 4, 3000));
        AvatarAdapter.EventListener picks = avatars.avatarAdapter.mEventListener;
        View[] tapped = new View[1];
        // Wraps the adapter's listener so the test sees which view it gets, while still passing
        // the pick on.
        avatars.avatarAdapter.setOnEventListener((position, v) -> { tapped[0] = v; picks.OnItemClicked(position, v); });
        View third = grid.getChildAt(2);
        third.performClick();
        assertSame(third, tapped[0]);                    // the listener gets the tapped item's view
        host.click(R.id.ok_btn);
        host.waitFor(EditProfile.class, 1000);
        assertEquals("Avatar Selected , Save to Proceed Further", toast());
        host.click(R.id.Save);
        assertTrue(host.until(() -> "Profile Updated Successfully".equals(trimmed(toast())), 3000));
        SharedPrefManager.mInstance = null;
        // The third item, position 2, is avatar3.png under the server's image base.
        assertEquals(host.server.imageBase() + "avatar3.png", SharedPrefManager.getInstance(app()).getUser().getProfilePicture());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)                  // decodes the picked photo
    public void editProfileUploadsAndSavesAGalleryPicture() throws Exception {
        host.login("9876543210");
        // Granted up front so the gallery path goes ahead without a permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        EditProfile p = (EditProfile) host.launch(EditProfile.class);
        host.click(R.id.edit);
        host.click(R.id.camera_btn);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);      // Choose from Gallery
        host.run(100);
        // host.outside records intents aimed outside the app; the latest one must be the chooser.
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The user picks a photo in the gallery.
        File photo = new File(app().getCacheDir(), "photo.png");
        // A real 300x200 PNG is written so the crop screen can decode it under native graphics.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the chooser's result to EditProfile as the gallery would, with the file's URI
        // as data.
        shadowOf(p).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        host.run(100);
        Activity crop = host.waitFor(CropImageActivity.class, 1000);
        // The first Button found in the crop screen's decor view confirms the crop.
        button(crop.getWindow().getDecorView()).performClick();
        host.run(100);
        host.waitFor(EditProfile.class, 1000);
        // profilePictureUrl is set once the cropped picture has been handled, and only then is
        // Save tapped.
        assertTrue(host.until(() -> p.profilePictureUrl != null, 3000));
        host.click(R.id.Save);
        assertTrue(host.until(() -> "Profile Updated Successfully".equals(trimmed(toast())), 3000));
        SharedPrefManager.mInstance = null;
        String saved = SharedPrefManager.getInstance(app()).getUser().getProfilePicture();
        // The stored picture must be a file: URI that points to an existing file; the value is
        // shown if it is not.
        assertTrue(saved, saved.startsWith("file:") && new File(Uri.parse(saved).getPath()).isFile());
    }

    @Test
    public void informationWithoutStoredLoginStaysReadOnly() {
        // No login happens, so nothing is stored; MainActivity only hosts the fragment.
        AppCompatActivity a = (AppCompatActivity) host.launch(MainActivity.class);
        Information info = new Information();
        // commitNow attaches the fragment at once, so its view exists for the click below.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, info).commitNow();
        info.getView().findViewById(R.id.edit).performClick();
        assertEquals(View.GONE, info.getView().findViewById(R.id.Save).getVisibility());
        assertEquals(View.GONE, info.getView().findViewById(R.id.cancel).getVisibility());
    }

    // ------------------------------------------------------------------ Digitok screens

    @Test
    public void leadBoardShowsTheGamesWinnersAndPlayersAndClosesItsSocketsWhenLeft() {
        host.login("9876543210");
        host.run(500);
        HashSet<WebSocket> others = openSockets();
        String token = SharedPrefManager.getInstance(app()).getAuthToken();
        // UsersOnline must be passed as a long, and authToken is the token the login saved.
        LeadBoard board = (LeadBoard) host.launch(new Intent(app(), LeadBoard.class).putExtra("GameId", 1)
                .putExtra("UsersOnline", 2L).putExtra("authToken", token));
        assertTrue(host.until(() -> board.findViewById(R.id.podium).getVisibility() == View.VISIBLE, 3000));
        assertEquals("kabir_open", text(R.id.user_name_1));
        assertEquals("30 pts", text(R.id.text_points_1));
        assertEquals("riya_iql", text(R.id.user_name2));
        assertEquals("15 pts", text(R.id.text_points_2));
        host.until(() -> "2".equals(text(R.id.usersOnline)), 2000);
        assertEquals("2", text(R.id.usersOnline));
        HashSet<WebSocket> mine = newSockets(others);
        // The leaderboard opens exactly two sockets, and both must close when it finishes.
        assertEquals(2, mine.size());
        // A winner without a picture bound into a row that showed another winner's picture shows the avatar.
        winner_model noPicture = new winner_model();
        // An empty image string is the case in which the adapter must fall back to the default
        // avatar.
        noPicture.image = "";
        WinnerAdapter winners = new WinnerAdapter(new ArrayList<>(Arrays.asList(noPicture)));
        WinnerAdapter.WinnerViewholder row = winners.onCreateViewHolder(board.findViewById(android.R.id.content), 0);
        row.avatarImage.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        winners.onBindViewHolder(row, 0);
        assertEquals(R.drawable.avtar, shadowOf(row.avatarImage.getDrawable()).getCreatedFromResId());
        board.finish();
        assertTrue(closed(mine));
    }

    @Test
    public void historyShowsTheUsersGameSummary() {
        host.login("9876543210");
        HistroyActivity history = (HistroyActivity) host.launch(HistroyActivity.class);
        // gamelayout becomes visible once the server's history reply has been bound.
        assertTrue(host.until(() -> history.findViewById(R.id.gamelayout).getVisibility() == View.VISIBLE, 3000));
        assertEquals("2", text(R.id.match_count_number));
        assertEquals("25", text(R.id.total_points_number));
        assertEquals("0", text(R.id.heart_number));
    }

    @Test
    public void reportAbuseSendsTheFeedbackAndRefusesAnEmptyMessage() {
        host.login("9876543210");
        host.run(500);
        HashSet<WebSocket> others = openSockets();
        Report_abuse report = (Report_abuse) host.launch(Report_abuse.class);
        host.type(R.id.ed_report_abuse, "The timer froze on question 3.");
        // Waits for the socket the screen opens on start, which the next step writes to.
        assertTrue(host.until(() -> !newSockets(others).isEmpty(), 5000));
        // An error reply on the screen's socket neither clears the box nor reports success.
        newSockets(others).iterator().next().send("{\"msg\":\"User not authenticated\",\"data\":null}");
        host.run(1000);
        assertEquals("The timer froze on question 3.", text(R.id.ed_report_abuse));
        assertNotEquals("Your Feedback is Successfully Submitted !", toast());
        host.type(R.id.ed_report_abuse, "");
        host.click(R.id.submit_btn_report);
        // An empty box sets an error on reportEditText and sends nothing.
        assertEquals("Message Box Empty Please Write Some Message ! ", report.reportEditText.getError().toString());
        host.type(R.id.ed_report_abuse, "The timer froze on question 3.");
        host.click(R.id.submit_btn_report);
        assertTrue(host.until(() -> "Your Feedback is Successfully Submitted !".equals(toast()), 3000));
        // After a successful submit the box is set to a single space.
        assertEquals(" ", text(R.id.ed_report_abuse));
    }

    @Test
    public void phoneSignUpCreatesTheUserWhoCanThenLogIn() {
        host.launch(PhoneSignUp.class);
        host.type(R.id.firstName, "Asha Verma");
        host.type(R.id.mobileNum, "9123400000");
        host.type(R.id.email, "asha@example.com");
        // The radio button must be checked before register goes ahead.
        host.click(R.id.radioButton);
        host.click(R.id.register);
        host.waitFor(LoginActivity.class, 3000);
        // The sign-up reply opens the login screen with a toast starting "User Created"; the new
        // number can then ask for an OTP.
        assertTrue(toast().startsWith("User Created"));
        host.type(R.id.mobile, "9123400000");
        host.click(R.id.rltv_submit);
        host.waitFor(OTPActivity.class, 5000);
    }

    @Test
    public void phoneSignUpChecksTheInputAndSendsALoggedInUserToTheGames() {
        PhoneSignUp signUp = (PhoneSignUp) host.launch(PhoneSignUp.class);
        host.type(R.id.firstName, "Asha Verma");
        host.type(R.id.mobileNum, "91234");
        // A five-digit number fails the phone check before anything is sent.
        host.click(R.id.register);
        assertEquals("Enter a valid phone number", signUp.mNum.getError().toString());
        host.login("9876543210");
        host.launch(PhoneSignUp.class);
        host.type(R.id.firstName, "Asha Verma");
        host.type(R.id.mobileNum, "9123400000");
        host.type(R.id.email, "asha@example.com");
        host.click(R.id.radioButton);
        host.click(R.id.register);
        // With a stored login, register shows this toast and goes to the game list.
        assertTrue(ShadowToast.showedToast("Logged in already"));
        host.waitFor(SelectGameActivity.class, 1000);
        host.run(2000);                                  // no signup is sent, so no reply opens the login
        assertEquals(SelectGameActivity.class, host.top().getClass());
    }

    // ------------------------------------------------------------------ helpers

    /** Logs riya in, picks English in the settings, then starts this week's Alpha quiz. */
    private void startAlphaQuiz() {
        host.login("9876543210");
        chooseEnglish();
        host.run(500);
        // Counted after login and settings, so only sockets opened from here on are compared.
        socketsBefore = sockets();
        host.launch(new Intent(app(), CountDownScreen.class).putExtra("GameId", 1).putExtra("StackId", 1)
                .putExtra("Ids", new String[]{"101", "102", "103"}));
    }

    /** Logs riya in, picks English, and opens a quiz's countdown, which stores its questions; she leaves it with Back. */
    private void storeQuestions(String... ids) {
        host.login("9876543210");
        chooseEnglish();
        host.launch(new Intent(app(), CountDownScreen.class).putExtra("GameId", 1).putExtra("StackId", 1).putExtra("Ids", ids));
        // One second lets the countdown store the ids before the user leaves it.
        host.run(1000);
        // Tapping image_rules_gif is how the user leaves the countdown for the game list.
        host.click(R.id.image_rules_gif);
        host.waitFor(SelectGameActivity.class, 1000);
    }

    /** The stand-in's question with this id, as it will serve it. */
    private JsonObject question(int id) {
        // Returns the live object from the server's data, so addProperty on it changes what the
        // server serves next.
        for (JsonElement q : host.server.data().getAsJsonArray("questions"))
            if (q.getAsJsonObject().get("id").getAsInt() == id) return q.getAsJsonObject();
        // An unknown id fails the test.
        throw new AssertionError("no question " + id);
    }

    private int sockets() {
        // Connections the server currently holds open.
        return host.server.getConnections().size();
    }

    private HashSet<WebSocket> openSockets() {
        return new HashSet<>(host.server.getConnections());
    }

    /** The stand-in's sockets opened since others were. */
    private HashSet<WebSocket> newSockets(HashSet<WebSocket> others) {
        HashSet<WebSocket> s = openSockets();
        // Whatever remains after removing the earlier snapshot was opened since it was taken.
        s.removeAll(others);
        return s;
    }

    private boolean closed(HashSet<WebSocket> sockets) {
        // Polls until no socket in the set is open; returns false after 5 s.
        return host.until(() -> sockets.stream().noneMatch(WebSocket::isOpen), 5000);
    }

    private void chooseEnglish() {
        host.launch(SettingActivity.class);
        // Choosing Hindi first makes the English tap an actual change of selection.
        host.click(R.id.hindi_rb);
        host.click(R.id.english_rb);
        host.back();
    }

    /** Answer1 with the extras Question1 puts for game 1. */
    private static Intent answer1(int number, String answer, String description, boolean last, int questionId) {
        // DescriptionTime 4 gives Answer1 four seconds before it moves on; the empty MediaURL
        // means no video.
        return new Intent(app(), Answer1.class).putExtra("Question1", number).putExtra("Answer", answer)
                .putExtra("Description", description).putExtra("DescriptionTime", 4).putExtra("MediaURL", "")
                .putExtra("Final", last).putExtra("GameId", 1).putExtra("UsersOnline", 2L).putExtra("QuestionId", questionId);
    }

    private void optionsShown(Question1 q) {
        // Options appear about ten seconds after the question opens, so this waits 11 s.
        assertTrue(host.until(() -> q.findViewById(R.id.option_layout).getVisibility() == View.VISIBLE, 11000));
    }

    /** Waits for the options, taps one, and waits for the timer to reveal the answer. */
    private void answer(Question1 q, int option) {
        optionsShown(q);
        host.click(option);
        // nextIntent is set when the timer reveals the answer; 6 s covers the time left.
        assertTrue(host.until(() -> q.nextIntent != null, 6000));
    }

    private Question1 nextQuestion(Question1 previous) {
        // Waits until a new Question1 replaces the previous one; the assert below catches a
        // timeout.
        host.until(() -> host.top() != previous && host.top() instanceof Question1, 6000);
        assertNotSame(previous, host.top());
        return host.top();
    }

    private static int background(Activity a, int id) {
        // The resource id from which the view's background drawable was created.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private String text(int id) {
        View v = host.top().findViewById(id);
        // Null when the top screen has no view with that id.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** The text of the latest toast, also of the custom-view toasts Toasty makes. */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        // A plain toast has no custom view; a custom one gives the text of its first TextView.
        if (t.getView() == null) return ShadowToast.getTextOfLatestToast();
        return textIn(t.getView());
    }

    private static String trimmed(String s) {
        return s == null ? null : s.trim();
    }

    private static Button button(View v) {
        // Searches depth first and returns the first Button found, or null.
        if (v instanceof Button) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        return null;
    }

    private static String textIn(View v) {
        // Searches depth first and returns the text of the first TextView found, or null.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = textIn(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }

    private static android.app.Application app() {
        // The Application that Robolectric created for this test.
        return RuntimeEnvironment.getApplication();
    }
}
