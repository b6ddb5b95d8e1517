/*
 * Robolectric tests that drive the app through Host from login to game over. They cover the Alpha
 * quiz, previous quizzes, leaving a game, in-game sounds and countdown timing.
 * RecordingMediaPlayer notes the raw resource of each MediaPlayer start in the static started
 * list, so a test can check which tracks ran. setUp clears the shared static state, and tearDown
 * stops the Host. The helpers below wait for screens and fragments through host, so each test
 * reads as a sequence of user actions.
 */
package com.ralrelin.digitokiql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import com.ralrelin.digitokiql.iql.AlphaQuiz.Alpha_Gameover;
import com.ralrelin.digitokiql.iql.AlphaQuiz.Alpha_RulesActivity;
import com.ralrelin.digitokiql.iql.AlphaQuiz.Previous_Quiz_Activity;
import com.ralrelin.digitokiql.iql.GamePlay.Fragments.Countdown_Fragment;
import com.ralrelin.digitokiql.iql.GamePlay.Fragments.QuestionFragment;
import com.ralrelin.digitokiql.iql.GamePlay.Fragments.RequestQuestion_fragment;
import com.ralrelin.digitokiql.iql.GamePlay.GamePlayBaseActivity;
import com.ralrelin.digitokiql.iql.GammaQuiz.Gamma_Countdown_Fragment;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.Main_Leaderboard.Leaderboard_activity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.model.GamesList;
import com.ralrelin.digitokiql.settings.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Issue 8, jobs 1 (Alpha), 4 (previous quizzes), 5 (leaving a game) and 6 (in-game sounds). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlphaQuizJobsTest.RecordingMediaPlayer.class)
public class AlphaQuizJobsTest {
    /** Raw resources of the MediaPlayers started, in order. */
    static final List<Integer> started = new ArrayList<>();

    /** Robolectric's MediaPlayer, noting each start so a test can tell which sounds played. */
    @Implements(MediaPlayer.class)
    public static class RecordingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Records the resource before delegating. super.start still moves the shadow's state, so
         * isPlaying and getState keep working for the assertions.
         */
        @Implementation
        @Override
        protected void start() {
            // A player made from a data source rather than a raw resource adds that player's
            // source resource id here, whatever it is.
            started.add(getSourceResId());
            super.start();
        }
    }

    private Host host;
    private long hostStart;

    @Before
    public void setUp() throws Exception {
        // Cleared so the next getInstance builds a new instance instead of reusing the one created
        // in an earlier test.
        SharedPrefManager.mInstance = null;
        // started is static and would otherwise carry entries from earlier tests into the
        // assertions.
        started.clear();
        // The ten-second test sets this to 10, so it is reset on every run.
        Globals.countdowntime = 30;
        // Taken before Host is built; tenSecondTrackJoinedLate... subtracts the seconds passed
        // since then when moving the server clock.
        hostStart = System.currentTimeMillis();
        host = new Host();
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones.
        host.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void alphaRunsFromRulesThroughEachQuestionToResultAndLeaderboard() {
        // This login number has not played the quiz; alreadyPlayedQuizIsRefused uses 9812345678,
        // which is refused.
        host.login("9876543210");
        Alpha_RulesActivity rules = openGame("Alpha");
        assertEquals("Alpha", rules.gameNameText.getText().toString());
        assertTrue(rules.rulesListView.getAdapter().getCount() > 0);
        host.click(R.id.play_btn);
        host.waitFor(GamePlayBaseActivity.class, 3000);
        // countdowntime is 30 here, so after this run the countdown fragment must still be the one
        // showing.
        host.run(28000);
        assertTrue(fragment() instanceof Countdown_Fragment);

        // Parallel arrays indexed by question. The points sum to 10+10+20+10+10 = 60, which is the
        // total checked on the game-over screen.
        String[] answers = {"56", "Mars", "Rabindranath Tagore", "Au", "6"};
        int[] points = {10, 10, 20, 10, 10};
        int[] numbers = {R.drawable.q1, R.drawable.q2, R.drawable.q3, R.drawable.q4, R.drawable.q5};
        // The baseline leaves out the countdown's socket, so each question is expected at exactly
        // three more than this.
        int sockets = host.server.getConnections().size() - 1;         // the countdown's own one closes
        for (int i = 0; i < answers.length; i++) {
            RequestQuestion_fragment number = numberScreen();
            // Each number screen must show the image for its own position, q1 to q5 in order.
            assertEquals(numbers[i], shadowOf(number.ques_seprator_imgview.getDrawable()).getCreatedFromResId());
            QuestionFragment q = question(i + 1);
            // Each question holds its three sockets and closes them when the next number shows.
            assertTrue(host.until(() -> host.server.getConnections().size() == sockets + 3, 3000));
            int before = score(q);
            tap(q, answers[i]);
            // A right answer adds exactly that question's points, for example 20 on question 3.
            assertEquals(before + points[i], score(q));
        }

        Alpha_Gameover over = host.waitFor(Alpha_Gameover.class, 5000);
        assertTrue(host.until(() -> over.gameoverLayout.getVisibility() == View.VISIBLE, 3000));
        // 60 is the full total from the points array, which is why the top-score message and the
        // fourth star are expected.
        assertEquals("60 Points", over.pointsText.getText().toString());
        assertEquals("Excellent! Top score!", over.messageText.getText().toString());
        assertEquals(View.VISIBLE, over.star4.getVisibility());
        over.leaderboardButton.performClick();
        host.waitFor(Leaderboard_activity.class, 3000);
    }

    @Test
    public void previousQuizPlaysAsPracticeGameAndBackReturnsToRules() {
        host.login("9876543210");
        openGame("Alpha");
        // The first round only checks that Back from previous quizzes returns to the rules screen
        // and that the button still works afterwards.
        host.run(1000);
        host.click(R.id.previous_quiz_btn);
        host.waitFor(Previous_Quiz_Activity.class, 3000);
        host.back();
        host.waitFor(Alpha_RulesActivity.class, 3000);
        host.run(1000);
        host.click(R.id.previous_quiz_btn);
        Previous_Quiz_Activity previous = host.waitFor(Previous_Quiz_Activity.class, 3000);
        RecyclerView list = previous.findViewById(R.id.previous_quiz_rv);
        // Gives the RecyclerView time to lay out its rows before getChildAt(0) is read.
        host.run(200);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Quiz 1", ((TextView) row.findViewById(R.id.previous_quiz_title)).getText().toString());
        row.performClick();
        host.waitFor(GamePlayBaseActivity.class, 3000);

        // Quiz 1 of the stack holds questions 101-103; a wrong answer on the last one ends it too.
        String[] answers = {"56", "Mars", "Sarojini Naidu"};
        for (int i = 0; i < answers.length; i++) {
            // The first question follows the row click directly; each later one comes after a
            // number screen.
            if (i > 0) numberScreen();
            tap(question(i + 1), answers[i]);
        }
        host.waitFor(Alpha_Gameover.class, 3500);
    }

    @Test
    public void leavingAsksToConfirmInCountdownAndOnQuestion() {
        host.login("9876543210");
        playAlpha();
        host.run(2000);
        Countdown_Fragment countdown = (Countdown_Fragment) fragment();
        // A full down-and-up Back goes through the window; declining must leave the countdown
        // running, which the falling counter shows.
        backKey();
        confirm(false);
        int left = countdown.counter;
        host.run(2000);
        assertTrue(countdown.counter < left);
        // Tapping the rules image also opens the exit dialog, and confirming it returns to the
        // game list.
        countdown.getView().findViewById(R.id.image_rules_gif).performClick();
        confirm(true);
        host.waitFor(SelectGameActivity.class, 2000);

        playAlpha();
        QuestionFragment q = question(1);
        backKey();
        confirm(false);
        // After the declined exit the question still takes answers, and the game goes on to
        // question 2.
        tap(q, "56");
        numberScreen();
        QuestionFragment q2 = question(2);
        q2.getView().findViewById(R.id.image_rules_gif).performClick();
        confirm(true);
        host.waitFor(SelectGameActivity.class, 2000);
        // Waits past the point where the left game's timers would fire, then checks that nothing
        // came back on top of the game list.
        host.run(5000);
        assertTrue(host.top() instanceof SelectGameActivity);
    }

    @Test
    public void inGameMusicOffSilencesCountdownQuestionsAndGameOver() {
        host.login("9876543210");
        SelectGameActivity games = host.waitFor(SelectGameActivity.class, 3000);
        // Drawer position 2 opens SettingActivity; the drawer's group ids equal their positions,
        // so the same number is passed as id.
        games.navigationlistView.performItemClick(null, 2, 2);
        host.waitFor(SettingActivity.class, 2000);
        // Toggles in-game music; everything after expects it off.
        host.click(R.id.ingame_music_switch);
        host.back();
        playAlpha();

        // "Venus" is a wrong answer, so the wrong-answer path is checked for silence too.
        String[] answers = {"56", "Venus", "Rabindranath Tagore", "Au", "6"};
        for (int i = 0; i < answers.length; i++) {
            RequestQuestion_fragment number = numberScreen();
            host.run(1000);
            assertFalse(shadowOf(number.soundPool).wasResourcePlayed(R.raw.question_seprator_sound_new));
            QuestionFragment q = question(i + 1);
            tap(q, answers[i]);
            host.run(500);
            ShadowSoundPool sounds = shadowOf(q.soundPool);
            for (int sound : new int[]{R.raw.question_appear_new, R.raw.option_appear_new, R.raw.click_sound_new,
                    R.raw.right_ans_new, R.raw.wrong_ans_new}) {
                assertFalse(sounds.wasResourcePlayed(sound));
            }
        }
        host.waitFor(Alpha_Gameover.class, 5000);
        host.run(1000);
        // Only the background track may have been started as a MediaPlayer; the list is printed if
        // that fails.
        assertTrue(started.toString(), started.stream().allMatch(r -> r == R.raw.background_music));
    }

    @Test
    public void countdownMusicGoesOnAfterAPauseAndStopsWithItsSocketWhenTheNumberShows() {
        host.login("9876543210");
        playAlpha();
        host.run(1000);
        MediaPlayer music = ((Countdown_Fragment) fragment()).thirtysecondmediaPlayer;
        assertTrue(music.isPlaying());
        // Covering the game with the settings screen pauses it; Back resumes it, and the same
        // player must still be playing.
        host.launch(SettingActivity.class);              // the game pauses below it, then resumes
        host.back();
        assertTrue(music.isPlaying());
        // With a 30-second countdown, the ten-second clip must not have been started.
        assertFalse(started.contains(R.raw.countdown_ten_second_sound));
        int sockets = host.server.getConnections().size();
        numberScreen();
        // END means the player was released once the number screen replaced the countdown.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertTrue(host.until(() -> host.server.getConnections().size() == sockets - 1, 2000));
    }

    @Test
    public void tenSecondCountdownPlaysOnlyItsClipAndLeavingItStopsTimerAndClip() {
        // A 10-second countdown must use the ten-second clip and never start the regular countdown
        // sound.
        Globals.countdowntime = 10;
        host.login("9876543210");
        playAlpha();
        host.run(1000);
        Countdown_Fragment countdown = (Countdown_Fragment) fragment();
        MediaPlayer clip = countdown.tensecondmediaPlayer;
        assertTrue(started.contains(R.raw.countdown_ten_second_sound));
        assertFalse(started.contains(R.raw.countdown_sound_new));
        countdown.getView().findViewById(R.id.image_rules_gif).performClick();
        confirm(true);
        host.waitFor(SelectGameActivity.class, 2000);
        // Leaving the countdown must release the clip, not just pause it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(clip).getState());
        // Offline when the left countdown would end: its finish would toast from the gone screen.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Running past the end of the countdown that was left must not break the test.
        host.run(10000);
    }

    @Test
    public void audioQuestionWhoseSoundCannotBeLoadedStillShowsItsOptions() {
        String clip = "http://127.0.0.1:1/clip.mp3";
        // Registering the exception makes loading this URL fail, so question 101 gets an audio
        // clip that cannot be prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(clip), new IOException("unreachable"));
        for (JsonElement e : host.server.data().getAsJsonArray("questions"))
            if (e.getAsJsonObject().get("id").getAsInt() == 101) e.getAsJsonObject().addProperty("preQuestionsMedia", clip);
        host.login("9876543210");
        playAlpha();
        // question checks that the options still appear and start their timer despite the failed
        // load.
        tap(question(1), "56");
        numberScreen();
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void tenSecondTrackJoinedLateStartsAtTheOffsetThatEndsWithTheCountdown() {
        host.login("9876543210");
        // Gamma's quiz 2 starts 60 s after the stand-in started: play with about 8 s left.
        host.server.advance(60 - 8 - (System.currentTimeMillis() - hostStart) / 1000);
        openGame("Gamma");
        host.click(R.id.play_btn);
        host.waitFor(GamePlayBaseActivity.class, 3000);
        host.run(1500);
        Gamma_Countdown_Fragment countdown = (Gamma_Countdown_Fragment) fragment();
        MediaPlayer ten = countdown.tensecondmediaPlayer;
        assertTrue(started.contains(R.raw.countdown_ten_second_sound));
        assertTrue(ten.isPlaying());
        // The clip is taken as 10000 ms long. Example: at position 3200 it ends in 6800 ms; with
        // counter 7 that is 200 ms off, inside the 1500 ms allowed.
        long endsIn = 10000 - ten.getCurrentPosition();
        assertTrue(endsIn + " ms of track for " + countdown.counter + " s", Math.abs(endsIn - countdown.counter * 1000) <= 1500);
    }

    @Test
    public void wrongTapRevealsBothAtOnceAndScoresNothingAndTimeoutRevealsTheAnswer() {
        host.login("9876543210");
        playAlpha();

        QuestionFragment q = question(1);
        int before = score(q);
        // "54" is wrong for question 1: both the wrong and the right option show at once, the
        // wrong one animates, and the score does not change.
        tap(q, "54");
        assertEquals(R.drawable.option_wrong, background(q, "54"));
        assertEquals(R.drawable.option_right, background(q, "56"));
        assertNotNull(q.wrongAns.getAnimation());
        assertEquals(before, score(q));

        numberScreen();
        QuestionFragment q2 = question(2);
        // With no tap, after 5.5 s the timer shows 0, the answer is revealed and the no-selection
        // toast appears; the game then moves on to question 3.
        host.run(5500);
        assertEquals("0", q2.timer.getText().toString());
        assertEquals(R.drawable.option_right, background(q2, "Mars"));
        assertEquals("No Options Selected", ShadowToast.getTextOfLatestToast());
        numberScreen();
        question(3);
    }

    @Test
    public void alreadyPlayedQuizIsRefusedOnTheRulesScreen() {
        host.login("9812345678");
        Alpha_RulesActivity rules = openGame("Alpha");
        host.click(R.id.play_btn);
        assertTrue(host.until(() -> "You Have Already Played this Quiz!".equals(ShadowToast.getTextOfLatestToast()), 3000));
        // The refusal leaves the rules screen on top with Play enabled again, so the player can
        // still go back.
        assertTrue(host.top() == rules && rules.playButton.isEnabled());
        host.back();
        host.waitFor(SelectGameActivity.class, 2000);
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the named game in the game list and returns its rules screen. */
    private <T extends android.app.Activity> T openGame(String name) {
        SelectGameActivity games = host.waitFor(SelectGameActivity.class, 3000);
        ListView view = games.gamesListView;
        // The list fills asynchronously, so the loop below waits until it has at least one row.
        assertTrue(host.until(() -> view.getAdapter() != null && view.getAdapter().getCount() > 0, 5000));
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // There is no break: every row whose name matches gets clicked.
            if (((GamesList) view.getAdapter().getItem(i)).getGameName().equals(name)) view.performItemClick(null, i, i);
        }
        host.run(1000);
        // The generic return is an unchecked cast; a screen of another type fails with
        // ClassCastException at the caller.
        return host.top();
    }

    private Fragment fragment() {
        GamePlayBaseActivity game = host.top();
        // The game's current step is whichever fragment sits in this container.
        return game.getSupportFragmentManager().findFragmentById(R.id.gameplaybaseactivity);
    }

    /** From the game list: Alpha's rules, then Play, until the game's screen shows. */
    private void playAlpha() {
        openGame("Alpha");
        host.click(R.id.play_btn);
        host.waitFor(GamePlayBaseActivity.class, 3000);
    }

    private RequestQuestion_fragment numberScreen() {
        // 40 s covers a full countdown before the first number screen.
        assertTrue(host.until(() -> fragment() instanceof RequestQuestion_fragment, 40000));
        return (RequestQuestion_fragment) fragment();
    }

    /** Waits for question n, checks its options wait for the question's time, then waits for them. */
    private QuestionFragment question(int n) {
        assertTrue(host.until(() -> fragment() instanceof QuestionFragment, 40000));
        QuestionFragment q = (QuestionFragment) fragment();
        assertEquals(String.valueOf(n), q.questionNo.getText().toString());
        assertFalse(q.questionText.getText().toString().isEmpty());
        // Options must be hidden while the question is read, then shown once timer_starts is set,
        // which can take up to 11 s.
        assertTrue(q.optionLayout.getVisibility() != View.VISIBLE);
        assertTrue(host.until(() -> q.timer_starts, 11000));
        assertEquals(View.VISIBLE, q.optionLayout.getVisibility());
        return q;
    }

    private View option(QuestionFragment q, String text) {
        TextView[] texts = {q.atv, q.btv, q.ctv, q.dtv};
        View[] options = {q.optionAContainer, q.optionBContainer, q.optionCContainer, q.optionDContainer};
        // The text and container arrays share indexes, A to D; text matching no option fails with
        // AssertionError.
        for (int i = 0; i < 4; i++) if (texts[i].getText().toString().equals(text)) return options[i];
        throw new AssertionError("no option " + text);
    }

    private void tap(QuestionFragment q, String text) {
        option(q, text).performClick();
        // The short run lets click handlers and the score update finish before the caller asserts.
        host.run(100);
    }

    private int background(QuestionFragment q, String text) {
        // Compares the drawable resource the background was created from, so option_right and
        // option_wrong can be told apart.
        return shadowOf(option(q, text).getBackground()).getCreatedFromResId();
    }

    private static int score(QuestionFragment q) {
        // Throws NumberFormatException if the score view holds anything other than an integer.
        return Integer.parseInt(q.userScore.getText().toString());
    }

    /** The Back key as the device delivers it: through the window's views, then the activity. */
    private void backKey() {
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both ACTION_DOWN and ACTION_UP are sent because Back is acted on at key-up.
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(100);
    }

    /** Answers the exit dialog that must be showing. */
    private void confirm(boolean yes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // frmOk confirms leaving and frmNo stays in the game; either way the dialog must close
        // within 100 ms.
        dialog.findViewById(yes ? R.id.frmOk : R.id.frmNo).performClick();
        host.run(100);
        assertFalse(dialog.isShowing());
    }
}
