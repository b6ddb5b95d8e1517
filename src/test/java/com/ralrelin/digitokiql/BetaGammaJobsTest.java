package com.ralrelin.digitokiql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralrelin.digitokiql.iql.BetaQuiz.Beta_Countdown_Fragment;
import com.ralrelin.digitokiql.iql.BetaQuiz.Beta_GameOver;
import com.ralrelin.digitokiql.iql.BetaQuiz.Beta_RulesActivity;
import com.ralrelin.digitokiql.iql.GamePlay.Fragments.QuestionFragment;
import com.ralrelin.digitokiql.iql.GamePlay.GamePlayBaseActivity;
import com.ralrelin.digitokiql.iql.GammaQuiz.Gamma_Countdown_Fragment;
import com.ralrelin.digitokiql.iql.GammaQuiz.Gamma_Gameover;
import com.ralrelin.digitokiql.iql.GammaQuiz.Gamma_RulesActivity;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Issue 8, jobs 2 (Beta) and 3 (Gamma), against the game-server stand-in. The stand-in's Beta quiz
 * starts 120 s and its Gamma quiz 60 s after the stand-in starts; its clock is real time plus
 * advance(), and the tests move it along with the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class BetaGammaJobsTest {
    /**
     * Riya has a Beta result and no Gamma one, and Kabir the reverse; the result tests rely on
     * this.
     */
    private static final String RIYA = "9876543210", KABIR = "9812345678";
    /**
     * Positions in the game list, which shows Alpha, Beta, Gamma, Delta in that order.
     */
    private static final int BETA_ROW = 1, GAMMA_ROW = 2;

    private Host host;
    private long started, advanced;
    private double clock;

    @Before
    public void setUp() throws Exception {
        // The static instance would still hold the previous test's application, since Robolectric
        // builds a new one for each test.
        SharedPrefManager.mInstance = null;
        Globals.screenName = "";
        // Read just before the Host and its server are built, so serverNow() is never behind the
        // server's own clock. serverAt() therefore cannot push the server past its target.
        started = System.currentTimeMillis();
        host = new Host();
        advanced = 0;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // ------------------------------------------------------------------ clocks

    /** The stand-in's clock: seconds of real time since it started, plus what it was advanced. */
    private double serverNow() {
        return (System.currentTimeMillis() - started) / 1000.0 + advanced;
    }

    /** Moves the stand-in's clock to this second. */
    private void serverAt(double seconds) {
        // Kept even when nothing is advanced, so playUntil counts on from the target rather than
        // from the server's real time.
        clock = seconds;
        // Only whole seconds are advanced, and never a negative amount. The server lands at most a
        // second short of the target, and its clock never goes back. From 84.3 to 85 nothing
        // moves; from 80.2 to 85 it moves 4.
        long d = (long) Math.floor(seconds - serverNow());
        if (d > 0) {
            host.server.advance(d);
            advanced += d;
        }
    }

    /** Runs the app second by second, the stand-in's clock keeping pace with the looper's. */
    private boolean playUntil(BooleanSupplier condition, int maxSeconds) {
        // The condition is checked before each step, so one already true costs no time, and once
        // more after the last step.
        for (int i = 0; i < maxSeconds; i++) {
            if (condition.getAsBoolean()) return true;
            host.run(1000);
            // Steps from the target held in clock, not from serverNow(), so lag never builds up.
            // Real time spent in the step already counts, and floor() advances only the rest. At
            // clock 85 with a 0.4 s step, target 86 gives floor(0.6) = 0 and nothing is advanced.
            // On the next step, at about 85.8 against 87, it advances 1.
            serverAt(clock + 1);
        }
        return condition.getAsBoolean();
    }

    private void play(int seconds) {
        playUntil(() -> false, seconds);
    }

    // ------------------------------------------------------------------ screens

    private Activity openGame(String phone, int row) {
        host.login(phone);
        SelectGameActivity list = host.waitFor(SelectGameActivity.class, 3000);
        assertTrue(host.until(() -> list.adapter != null, 5000));
        list.gamesListView.performItemClick(null, row, row);
        host.run(500);
        // Waits out the sockets of the screens just left, so counts taken after opening the game
        // hold only the live ones.
        settledSockets();
        return host.top();
    }

    /**
     * Logs in and opens the game while the stand-in's clock is still before this second. The first
     * screens of a cold JVM can take most of a minute of real time; then a fresh stand-in is used.
     */
    private Activity openGame(String phone, int row, double before) throws Exception {
        Activity rules = openGame(phone, row);
        if (serverNow() < before) return rules;
        // Too late: a new Host brings a new server whose clock starts again at 0. The start time
        // and advance count are reset to match it.
        tearDown();
        started = System.currentTimeMillis();
        host = new Host();
        advanced = 0;
        return openGame(phone, row);
    }

    private Fragment fragment() {
        return host.top() instanceof GamePlayBaseActivity
                ? ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.gameplaybaseactivity) : null;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean optionsShown() {
        return fragment() instanceof QuestionFragment && fragment().getView().findViewById(R.id.option_layout).isShown();
    }

    /**
     * Parallel to OPTION_TEXTS: box i holds text view i, in the order A to D.
     */
    private static final int[] OPTIONS = {R.id.option_a, R.id.option_b, R.id.option_c, R.id.option_d};
    private static final int[] OPTION_TEXTS = {R.id.atv, R.id.btv, R.id.ctv, R.id.dtv};

    /** The option box that shows this text on the current question. */
    private View option(String label) {
        View root = fragment().getView();
        for (int i = 0; i < OPTIONS.length; i++) if (text(root, OPTION_TEXTS[i]).equals(label)) return root.findViewById(OPTIONS[i]);
        throw new AssertionError("no option " + label);
    }

    /** Whether a toast (plain or Toasty's) showed this text. */
    private boolean toasted(String message) {
        // ShadowToast sees only the text of plain toasts; Toasty keeps its text in a custom view,
        // which is searched below.
        if (ShadowToast.showedToast(message)) return true;
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches contained text without regard to case, so a longer toast
            // holding the message also counts.
            if (t.getView() != null) t.getView().findViewsWithText(found, message, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return true;
        }
        return false;
    }

    private int sockets() {
        return host.server.getConnections().size();
    }

    /** The count of open sockets once it holds still: the sockets of screens left behind close late. */
    private int settledSockets() {
        for (int last = -1, i = 0; i < 20; i++) {
            // Settled when two reads 200 ms apart agree, and the first read never matches -1.
            // After 20 reads, about 4 s, the count is returned as it stands.
            if (sockets() == last) return last;
            last = sockets();
            LockSupport.parkNanos(200_000_000L);
        }
        return sockets();
    }

    private int background(View v) {
        // The drawable resource the background was inflated from, for comparing with R.drawable
        // ids.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    // ------------------------------------------------------------------ Beta

    @Test
    public void betaCountsDownPlaysQuestionsRevealsAtTimerEndAndEndsOnGameOver() throws Exception {
        // Opened before 75 s, so serverAt(85) moves the clock forward; serverAt() cannot move it
        // back.
        Activity rules = openGame(RIYA, BETA_ROW, 75);
        assertEquals(Beta_RulesActivity.class, rules.getClass());
        assertEquals("Beta", text(rules.getWindow().getDecorView(), R.id.game_name));
        serverAt(85);
        host.click(R.id.play_btn);
        host.waitFor(GamePlayBaseActivity.class, 10000);
        Beta_Countdown_Fragment countdown = (Beta_Countdown_Fragment) fragment();
        // 85 s is 35 s before Beta's start at 120 s. The range leaves room for the server landing
        // up to a second short and for ticks while the screen opens.
        assertTrue("counter " + countdown.counter, countdown.counter >= 30 && countdown.counter <= 35);

        assertTrue(playUntil(this::optionsShown, 60));
        View root = fragment().getView();
        assertEquals("1", text(root, R.id.questionNo));
        assertEquals("Which planet is known as the Red Planet?", text(root, R.id.question_text));
        View mars = option("Mars");
        mars.performClick();
        host.run(100);
        // A tap only marks the option as selected. Right or wrong shows when the question's timer
        // runs out.
        assertEquals(R.drawable.option_select, background(mars));       // not revealed on the tap
        assertTrue(playUntil(() -> background(mars) == R.drawable.option_right, 10));
        assertTrue(fragment() instanceof QuestionFragment);

        // A wrong answer (5 points off on this question) shows as wrong beside the right one.
        assertTrue(playUntil(() -> optionsShown() && text(fragment().getView(), R.id.questionNo).equals("2"), 30));
        View wrong = option("Sarojini Naidu"), right = option("Rabindranath Tagore");
        wrong.performClick();
        assertTrue(playUntil(() -> background(wrong) == R.drawable.option_wrong, 10));
        assertEquals(R.drawable.option_right, background(right));

        assertTrue(playUntil(() -> host.top() instanceof Beta_GameOver, 90));
        Beta_GameOver shown = host.top();
        assertTrue(host.until(() -> shown.gameOverLayout.isShown(), 10000));
        // Only the first two questions were answered, one right and one wrong.
        assertEquals("5\nPoints", shown.playerPointsView.getText().toString());
        assertEquals("Delhi Public School", shown.schoolView.getText().toString());
        assertEquals("IQL1001", shown.iqlCodeView.getText().toString());
        assertEquals("8", shown.playerClassView.getText().toString());

        // The quiz is still on, and it has been played: Play again is refused.
        host.click(R.id.home);
        SelectGameActivity list = host.waitFor(SelectGameActivity.class, 2000);
        assertTrue(host.until(() -> list.adapter != null, 5000));
        list.gamesListView.performItemClick(null, BETA_ROW, BETA_ROW);
        host.waitFor(Beta_RulesActivity.class, 1000);
        host.click(R.id.play_btn);
        host.waitFor(SelectGameActivity.class, 10000);
        assertTrue(toasted("You Have Already Played this Quiz!"));
    }

    @Test
    public void countdownFollowsTheServersTime() throws Exception {
        openGame(RIYA, BETA_ROW, 75);
        serverAt(85);
        int open = sockets();
        host.click(R.id.play_btn);
        host.waitFor(GamePlayBaseActivity.class, 10000);
        Beta_Countdown_Fragment countdown = (Beta_Countdown_Fragment) fragment();
        play(2);
        long before = countdown.counter;
        // The server's clock runs 10 s ahead of the device's; the getTime at 30 s brings the
        // countdown in step with it.
        serverAt(clock + 10);
        play(5);
        int shown = Integer.parseInt(countdown.timer5Sec.getText().toString());
        // A countdown ticking only on its own would show about before - 5 after the 5 s played.
        // Back in step with the server, whose clock moved 15 s, it shows about before - 15.
        assertTrue("shows " + shown + ", was " + before, shown <= before - 10);

        // Left in its last 30 s, the countdown closes its time socket and its quiz socket.
        assertTrue(host.until(() -> sockets() == open + 2, 5000));
        host.back();
        assertTrue(host.until(() -> sockets() == open, 5000));
    }

    @Test
    public void betaResultFromRulesShowsThePlayedQuizAndBackReturnsToRules() {
        openGame(RIYA, BETA_ROW);
        host.click(R.id.result_btn);
        Beta_GameOver over = host.waitFor(Beta_GameOver.class, 1000);
        assertEquals("BetaRules", Globals.screenName);
        assertTrue(host.until(() -> over.gameOverLayout.isShown(), 10000));
        assertEquals("10\nPoints", over.playerPointsView.getText().toString());
        host.back();
        host.waitFor(Beta_RulesActivity.class, 1000);

        // Left, the result screen closes its socket.
        host.run(1000);
        // Counted after the first result screen's socket has closed, so the next check sees
        // exactly the new screen's one socket.
        int before = settledSockets();
        host.click(R.id.result_btn);
        Beta_GameOver again = host.waitFor(Beta_GameOver.class, 1000);
        assertTrue(host.until(() -> sockets() == before + 1, 5000));
        again.finish();
        assertTrue(host.until(() -> sockets() == before, 5000));
    }

    @Test
    public void betaResultFromRulesWhenNotPlayedReturnsToRules() {
        openGame(KABIR, BETA_ROW);
        host.click(R.id.result_btn);
        host.until(() -> host.shown.size() == 6, 10000);
        // The result screen gives way to a new rules screen instead of staying open.
        assertEquals(Arrays.asList("Beta_RulesActivity", "Beta_GameOver", "Beta_RulesActivity"), host.shown.subList(3, 6));
        assertEquals(Beta_RulesActivity.class, host.top().getClass());
        assertTrue(toasted("You haven't played this quiz yet!"));
    }

    // ------------------------------------------------------------------ Gamma

    @Test
    public void gammaBeforeTheStartCountsDownToTheFirstQuestion() throws Exception {
        openGame(RIYA, GAMMA_ROW, 40);
        // clock is still 0 here. Without this, playUntil's targets would lie behind the server and
        // it would never be advanced; this sets clock to the present second without moving the
        // server.
        serverAt(serverNow());
        host.click(R.id.play_btn);
        host.waitFor(GamePlayBaseActivity.class, 10000);
        Gamma_Countdown_Fragment countdown = (Gamma_Countdown_Fragment) fragment();
        assertTrue("counter " + countdown.counter, countdown.counter > 0);
        assertEquals("Game begins in..", countdown.gameBegin.getText().toString());
        // The connection drops: the question list is asked for again on a new socket.
        countdown.ws.close(1000, null);
        assertTrue(playUntil(() -> fragment() instanceof QuestionFragment, 65));
        View root = fragment().getView();
        assertEquals("1", text(root, R.id.questionNo));
        assertEquals("What is 7 x 8?", text(root, R.id.question_text));
    }

    @Test
    public void gammaLateJoinWaitsForTheNextQuestionAndPlaysFromThereToGameOver() throws Exception {
        // Opened before 80 s, so serverAt(92) can move forward into question 2.
        openGame(RIYA, GAMMA_ROW, 80);
        // Question 2 started at 82 s; question 3 starts at 104 s.
        serverAt(92);
        host.click(R.id.play_btn);
        host.waitFor(GamePlayBaseActivity.class, 10000);
        play(1);
        Gamma_Countdown_Fragment countdown = (Gamma_Countdown_Fragment) fragment();
        assertEquals("You have joined in late. Please wait while next question is starting in..", countdown.gameBegin.getText().toString());
        // Question 3 starts at 104 s, 12 s after 92. The range covers the second played and the
        // server lagging its target by up to a second.
        long left = Long.parseLong(countdown.timer5Sec.getText().toString());
        assertTrue("seconds left " + left, left >= 9 && left <= 14);

        assertTrue(playUntil(this::optionsShown, 30));
        View root = fragment().getView();
        assertEquals("3", text(root, R.id.questionNo));
        assertEquals("Who wrote the national anthem of India?", text(root, R.id.question_text));
        option("Rabindranath Tagore").performClick();

        assertTrue(playUntil(() -> fragment() instanceof QuestionFragment && text(fragment().getView(), R.id.questionNo).equals("6"), 80));
        assertEquals("Which is the longest river in India?", text(fragment().getView(), R.id.question_text));
        // This Gamma game ends on Beta_GameOver, not on Gamma_Gameover.
        assertTrue(playUntil(() -> host.top() instanceof Beta_GameOver, 25));
        Beta_GameOver over = host.top();
        assertTrue(host.until(() -> over.gameOverLayout.isShown(), 10000));
        assertEquals("20\nPoints", over.playerPointsView.getText().toString());
    }

    @Test
    public void gammaCountdownHandlesEveryQuizReplyAndClosesItsSocketsWhenLeft() throws Exception {
        // A message it does not know is shown, and the countdown stays until it is left.
        int before = gammaCountdownFetching("{\"msg\":\"Quiz paused\",\"isPlayed\":false}");
        assertTrue(playUntil(() -> toasted("Quiz paused"), 5));
        assertTrue(fragment() instanceof Gamma_Countdown_Fragment);
        host.back();
        // Leaving the countdown closes every socket it opened.
        assertTrue(host.until(() -> sockets() == before, 5000));

        // A server error without isPlayed, and a running quiz without a quiz object, leave the game.
        gammaCountdownFetching("{\"message\":\"Internal server error\"}");
        assertTrue(playUntil(() -> host.top() instanceof SelectGameActivity, 5));
        assertTrue(toasted("Something went wrong!"));
        gammaCountdownFetching("{\"msg\":\"Your quiz is still on\",\"isPlayed\":false}");
        assertTrue(playUntil(() -> host.top() instanceof SelectGameActivity, 5));
        assertTrue(toasted("No more question left to play!"));
    }

    /**
     * Opens the Gamma countdown on a fresh stand-in that answers its FetchQuiz (at 30 s) with this
     * reply, and runs it until it has sent that. Returns the sockets open before Play.
     */
    private int gammaCountdownFetching(String reply) throws Exception {
        // A fresh server for each reply, so its clock restarts and no answerOnce from the previous
        // call is left over.
        tearDown();
        setUp();
        openGame(RIYA, GAMMA_ROW, 20);
        // Same as above: clock is 0, or left over from the previous server, until it is set to the
        // present second.
        serverAt(serverNow());
        int before = sockets();
        host.click(R.id.play_btn);
        host.waitFor(GamePlayBaseActivity.class, 10000);
        // Set after Play, before the countdown has sent FetchQuiz, and used up by that one
        // request.
        host.server.answerOnce("FetchQuiz", reply);
        Gamma_Countdown_Fragment countdown = (Gamma_Countdown_Fragment) fragment();
        // The quiz socket exists once the fetch has been sent.
        assertTrue(playUntil(() -> countdown.quizwebsocket != null, 45));
        return before;
    }

    @Test
    public void gammaResultFromRulesShowsTodaysAndOngoingScoresForAUserWithoutPicture() throws Exception {
        openGame(KABIR, GAMMA_ROW);
        int before = sockets();
        // Done before the result screen opens, so it reads a profile without a picture.
        removeProfilePicture(SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).getAuthToken());
        host.click(R.id.result_btn);
        Gamma_Gameover over = host.waitFor(Gamma_Gameover.class, 1000);
        assertEquals("GammaResult", Globals.screenName);
        assertTrue(host.until(() -> over.gameoverLayout.isShown(), 10000));
        assertEquals("Today's Gamma score :20", over.pointsText.getText().toString());
        assertEquals("Ongoing Gamma score :20", over.cumulativeScoreText.getText().toString());
        assertEquals("kabir_open", over.usernameText.getText().toString());
        // Left, it closes its socket.
        over.finish();
        assertTrue(host.until(() -> sockets() == before, 5000));
    }

    @Test
    public void gammaResultFromRulesWhenNotPlayedReturnsToRules() {
        openGame(RIYA, GAMMA_ROW);
        host.click(R.id.result_btn);
        host.until(() -> host.shown.size() == 6, 10000);
        assertEquals(Arrays.asList("Gamma_RulesActivity", "Gamma_Gameover", "Gamma_RulesActivity"), host.shown.subList(3, 6));
        assertEquals(Gamma_RulesActivity.class, host.top().getClass());
        assertTrue(toasted("You haven't played this quiz yet!"));
    }

    /** The user takes their picture off their profile (userUpdate with a null picture). */
    private void removeProfilePicture(String token) throws Exception {
        // Room for one reply; offer() drops any that follow.
        BlockingQueue<String> replies = new ArrayBlockingQueue<>(1);
        WebSocket ws = new OkHttpClient().newWebSocket(new Request.Builder().url(host.server.url()).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                replies.offer(text);
            }
        });
        ws.send("{\"action\":\"userUpdate\",\"data\":{\"authToken\":\"" + token + "\",\"fields\":{\"profilePicture\":null}}}");
        String reply = replies.poll(5, TimeUnit.SECONDS);
        // Closed before the asserts, so a failing one leaves no socket open.
        ws.close(1000, null);
        assertNotNull(reply);
        assertTrue(reply, reply.contains("\"profilePicture\":null"));
    }
}
