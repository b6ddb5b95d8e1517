/*
 * Robolectric tests drive the game list and every screen reached from it against the WebSocket
 * server that Host runs, a new one for each test. Most tests log in through gameList(), then tap
 * list rows, drawer rows and dialog buttons. They move the main looper on with host.run or
 * host.until and read the outcome from the screens' public fields, from the toasts, dialogs,
 * notifications and media players that Robolectric's shadows record, and from Host's lists of
 * shown screens and outgoing intents. Several tests edit the server's data() to change its
 * replies, and ask() talks to the server as a second client.
 */
package com.ralrelin.digitokiql;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.iql.AlphaQuiz.Alpha_Gameover;
import com.ralrelin.digitokiql.iql.AlphaQuiz.Alpha_RulesActivity;
import com.ralrelin.digitokiql.iql.AlphaQuiz.Previous_Quiz_Activity;
import com.ralrelin.digitokiql.iql.BetaQuiz.Beta_GameOver;
import com.ralrelin.digitokiql.iql.BetaQuiz.Beta_RulesActivity;
import com.ralrelin.digitokiql.iql.GammaQuiz.Gamma_Gameover;
import com.ralrelin.digitokiql.iql.GammaQuiz.Gamma_RulesActivity;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.Main_Leaderboard.Leaderboard_activity;
import com.ralrelin.digitokiql.iql.MessagingService;
import com.ralrelin.digitokiql.iql.NoticeboardActivity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.iql.navigation_drawer.ui.NavigationListView;
import com.ralrelin.digitokiql.iql.profile.StudentProfile;
import com.ralrelin.digitokiql.model.GamesList;
import com.ralrelin.digitokiql.settings.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** Issue 6: game list, drawer, exit dialog, noticeboard, leaderboard, settings, music, push. */
@RunWith(RobolectricTestRunner.class)
public class GameListJobsTest {
    /**
     * Class name of the background-music service, used as the key into host.services; a missing
     * key means the service is not running at that moment.
     */
    private static final String MUSIC = "com.ralrelin.digitokiql.iql.Service";
    /** Looper time allowed for a reply of the stand-in (the host sleeps 5 ms per 100 ms step). */
    private static final long REPLY = 20000;
    /**
     * Built in setUp and stopped in tearDown, so every test gets its own server, its own data and
     * its own open connections.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // These statics can outlive a single test inside the same JVM, so clearing them keeps one
        // test's login, game id or screen name from leaking into the next.
        SharedPrefManager.mInstance = null;
        Globals.GameID = 0;
        Globals.screenName = "";
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in as Riya and waits for the game list and its banners. */
    private SelectGameActivity gameList() {
        // This phone number is a user in the server's data. The list counts as ready only when the
        // adapter exists and both banners have arrived, and later checks rely on there being
        // exactly two banners.
        host.login("9876543210");
        SelectGameActivity a = host.waitFor(SelectGameActivity.class, 3000);
        assertTrue(host.until(() -> a.adapter != null && a.bannerlist.size() == 2, REPLY));
        return a;
    }

    private void tap(SelectGameActivity a, int position) {
        ListView list = a.findViewById(R.id.List_view);
        // The row view is built through the adapter, so the item-click listener gets a real row,
        // position and id, as it would from a touch.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        host.run(100);
    }

    /** Taps a row of the screen's drawer, as a finger on the NavigationListView would. */
    private void drawerRow(Activity a, int position) {
        NavigationListView nav = a.findViewById(R.id.expandable_navigation);
        // With a null convertView, getGroupView builds a fresh row for that group. The group index
        // doubles as the drawer position the activity's listener switches on.
        View row = nav.getExpandableListAdapter().getGroupView(position, false, null, nav);
        nav.performItemClick(row, position, nav.getExpandableListAdapter().getGroupId(position));
        host.run(100);
    }

    private String lastScreen() {
        // host.shown lists screen names in the order they appeared, so the last entry is the
        // newest one; this throws if nothing has been shown.
        return host.shown.get(host.shown.size() - 1);
    }

    private Intent lastOutside() {
        // host.outside collects intents aimed outside the app, such as browser links, the store
        // page and the share chooser.
        return host.outside.get(host.outside.size() - 1);
    }

    /** Text of the latest toast, plain or Toasty (whose text sits in its custom view). */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown. A toast with no custom view gives its plain
        // text; otherwise the text is found inside its view.
        return t == null ? null : t.getView() == null ? ShadowToast.getTextOfLatestToast() : text(t.getView());
    }

    /**
     * Depth-first search that returns the text of the first TextView in child order, or null if
     * the tree holds none. For example, a layout holding an icon and then a label yields the
     * label's text.
     */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String s = text(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    private static int width(ImageView v) {
        // -1 means the view does not yet hold a decoded bitmap (a placeholder or nothing), so
        // host.until keeps waiting until the loaded image's width matches.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
    }

    private boolean musicPlaying() {
        ServiceController<?> sc = host.services.get(MUSIC);
        // The MediaPlayer sits in the service's private "player" field, so it is read by
        // reflection. A service that never started or was stopped counts as not playing.
        MediaPlayer player = sc == null ? null : ReflectionHelpers.getField(sc.get(), "player");
        return player != null && player.isPlaying();
    }

    /** Leaves the game list for Settings and comes back, so it checks the version again. */
    private AlertDialog versionDialogAfterResume(SelectGameActivity a) {
        // The dialog shown before is kept so the wait below ends only when a new dialog appears.
        // Drawer row 2 opens Settings, and going back resumes the list, which runs its version
        // check again.
        Dialog before = ShadowDialog.getLatestDialog();
        drawerRow(a, 2);
        host.back();
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != before, REPLY));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** One request to the stand-in on a socket of its own, as another player's app would send it. */
    private JsonObject ask(String action, JsonObject data) throws Exception {
        // onMessage runs on OkHttp's own thread while the test blocks on poll, so the reply is
        // passed through a thread-safe queue.
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        WebSocket ws = new OkHttpClient().newWebSocket(new Request.Builder().url(host.server.url()).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                replies.add(text);
            }
        });
        JsonObject frame = new JsonObject();
        frame.addProperty("action", action);
        frame.add("data", data);
        ws.send(frame.toString());
        // Waits up to 30 s of real time. Only the first reply is used, and the socket is then
        // closed with the normal-closure code 1000.
        String reply = replies.poll(30, TimeUnit.SECONDS);
        ws.close(1000, null);
        return JsonParser.parseString(reply).getAsJsonObject();
    }

    /** Another player signs up and answers these questions (right) of the Alpha quiz that is on. */
    private void player(String name, String phone, int... questions) throws Exception {
        JsonObject signup = new JsonObject();
        signup.addProperty("username", name);
        // The phone is sent with a "91" prefix; the email is made from the name, so each player's
        // email stays distinct.
        signup.addProperty("phone", "91" + phone);
        signup.addProperty("email", name + "@example.com");
        String token = ask("userSignup", signup).getAsJsonObject("data").get("authToken").getAsString();
        // Right answers for question ids 101 to 105, read through answers[q - 101]. For example,
        // question 103 looks up answers[2], "Rabindranath Tagore".
        String[] answers = {"56", "Mars", "Rabindranath Tagore", "Au", "6"};
        for (int q : questions) {
            JsonObject log = new JsonObject();
            log.addProperty("authToken", token);
            // GameId 1 is the Alpha game. Every log must be accepted, or the leaderboard numbers
            // that later tests expect would be off.
            log.addProperty("GameId", 1);
            log.addProperty("QuestionId", q);
            log.addProperty("choosenOption", answers[q - 101]);
            log.addProperty("timeTakenToChooseOption", 1000);
            assertTrue(ask("createGameLog", log).get("success").getAsBoolean());
        }
    }

    // ------------------------------------------------------------------ 1. game list

    @Test
    public void gameListShowsTheGamesWithLogosAndTurnsTheBanners() {
        SelectGameActivity a = gameList();
        ListView list = a.findViewById(R.id.List_view);
        assertEquals(View.VISIBLE, a.gameListLayout.getVisibility());
        assertEquals(View.GONE, a.loaderAnimation.getVisibility());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((GamesList) list.getAdapter().getItem(i)).getGameName());
        // Rows come in the server's order, and the other tests use that order: row 0 Alpha, 1
        // Beta, 2 Gamma, 3 Delta.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma", "Delta"), names);

        assertEquals(2, a.viewPager.getAdapter().getCount());
        assertEquals(0, a.viewPager.getCurrentItem());
        // The pager moves by itself within 5.5 s of looper time. After the last of the two pages
        // it goes back to page 0 instead of stopping.
        assertTrue(host.until(() -> a.viewPager.getCurrentItem() == 1, 5500));
        assertTrue("wraps round", host.until(() -> a.viewPager.getCurrentItem() == 0, 5500));

        ImageView logo = list.getChildAt(0).findViewById(R.id.image_View_game);
        // The width proves the loaded image replaced the placeholder; 128 px is the size of the
        // logo the server sends.
        assertTrue("the logo the stand-in serves (128 px)", host.until(() -> width(logo) == 128, REPLY));
    }

    @Test
    public void versionCheckShowsNoDialogOptionalUpdateOrForcedUpdate() {
        SelectGameActivity a = gameList();
        host.run(1000);
        // No dialog appears while the served version equals the app's own, so nothing is on screen
        // after the first check.
        assertNull("5.0 is this version", ShadowDialog.getLatestDialog());

        // The stand-in's served version, changed through its data.
        JsonObject version = host.server.data().getAsJsonArray("versions").get(0).getAsJsonObject();
        version.addProperty("versionNo", "5.1");
        AlertDialog optional = versionDialogAfterResume(a);
        assertTrue(optional.isShowing());
        assertTrue(shadowOf(optional).isCancelable());
        assertEquals("Update", optional.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Ignore", optional.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Ignore closes the optional dialog and leaves the game list on top.
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(100);
        assertFalse(optional.isShowing());
        assertSame(a, host.top());

        // With forceUpdate set, the dialog cannot be cancelled, has no Ignore button and stays
        // open on back. Its Update button opens the store page, so it can only be left that way.
        version.addProperty("forceUpdate", true);
        AlertDialog forced = versionDialogAfterResume(a);
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        forced.onBackPressed();
        assertTrue(forced.isShowing());
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertEquals("market://details?id=com.ralrelin.digitokiql", lastOutside().getDataString());
    }

    @Test
    public void tappingAGameOpensItsRulesByKindOrShowsItsMessage() {
        SelectGameActivity a = gameList();
        tap(a, 3);
        // Delta's row shows its message as a toast instead of opening a screen.
        assertEquals("Delta opens next month, stay tuned!", toast());
        assertSame(a, host.top());

        tap(a, 0);
        Intent alpha = host.waitFor(Alpha_RulesActivity.class, 1000).getIntent();
        // Each rules screen receives GameId, StackId and GameName as extras. Beta and Gamma also
        // receive the title image and the banner list.
        assertEquals(Arrays.asList(1, 1, "Alpha"), Arrays.asList(alpha.getIntExtra("GameId", 0), alpha.getIntExtra("StackId", 0), alpha.getStringExtra("GameName")));

        host.back();
        // Going back creates a new game-list instance, so the test waits for its adapter and
        // banners before tapping again.
        SelectGameActivity again = host.waitFor(SelectGameActivity.class, 1000);
        assertTrue(host.until(() -> again.adapter != null && again.bannerlist.size() == 2, REPLY));
        tap(again, 1);
        Intent beta = host.waitFor(Beta_RulesActivity.class, 1000).getIntent();
        assertEquals(Arrays.asList(2, 2, "Beta"), Arrays.asList(beta.getIntExtra("GameId", 0), beta.getIntExtra("StackId", 0), beta.getStringExtra("GameName")));
        assertTrue(beta.getStringExtra("titleImage").endsWith("/img/beta_title.png"));
        assertEquals(2, beta.getStringArrayListExtra("bannerlist").size());

        host.back();
        SelectGameActivity third = host.waitFor(SelectGameActivity.class, 1000);
        assertTrue(host.until(() -> third.adapter != null && third.bannerlist.size() == 2, REPLY));
        tap(third, 2);
        Intent gamma = host.waitFor(Gamma_RulesActivity.class, 1000).getIntent();
        assertEquals(Arrays.asList(3, 3, "Gamma"), Arrays.asList(gamma.getIntExtra("GameId", 0), gamma.getIntExtra("StackId", 0), gamma.getStringExtra("GameName")));
        assertTrue(gamma.getStringExtra("titleImage").endsWith("/img/gamma_title.png"));
        assertEquals(2, gamma.getStringArrayListExtra("bannerlist").size());
    }

    @Test
    public void gameWithoutActiveStackToastsFromTheSocketReplyAndUnknownKindShowsError() {
        JsonArray games = host.server.data().getAsJsonArray("games");
        // The first game gets no active stack and the second gets a game type the app does not
        // handle; both changes are made before login, so the first list reply already carries
        // them.
        games.get(0).getAsJsonObject().addProperty("activeStack", 0);
        games.get(1).getAsJsonObject().addProperty("gameType", 9);
        SelectGameActivity a = gameList();
        // The "Comming.." toast comes from the socket reply, yet the adapter still holds all four
        // games.
        assertTrue(ShadowToast.showedToast("Comming.."));
        assertEquals(4, a.adapter.getCount());

        // Row 1 now has an unknown game type: the tap only shows an error toast and opens no
        // screen.
        tap(a, 1);
        assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
        assertSame(a, host.top());
    }

    @Test
    public void gameListResumedAgainKeepsItsBannersAndSocketsAndClosesThemWhenLeft() {
        SelectGameActivity a = gameList();
        int open = host.server.getConnections().size();
        Object pager = a.viewPager.getAdapter();
        drawerRow(a, 2);
        host.back();
        // On resume the list builds a new pager adapter, which proves the banners were loaded
        // again rather than kept from before.
        assertTrue(host.until(() -> a.viewPager.getAdapter() != pager && a.viewPager.getAdapter().getCount() >= 2, REPLY));
        assertEquals(2, a.bannerlist.size());
        host.run(1000);
        // After the resume settles, the connection count is back to its earlier value, so resuming
        // leaves no extra sockets open.
        assertTrue(host.until(() -> host.server.getConnections().size() == open, 5000));
        a.finish();
        host.run(100);
        // Finishing the list brings the server's connection count down by four from where it stood
        // while the list was open.
        assertTrue(host.until(() -> host.server.getConnections().size() == open - 4, 5000));
    }

    // ------------------------------------------------------------------ 2. drawer

    @Test
    public void drawerOnTheGameListRoutesEveryRow() {
        SelectGameActivity a = gameList();
        // false opens the drawer without an animation, so it is open at once.
        a.drawerLayout.openDrawer(GravityCompat.START, false);
        assertTrue(a.drawerLayout.isDrawerOpen(GravityCompat.START));
        drawerRow(a, 0);
        // Robolectric draws no frames: computeScroll is what each frame's draw runs to slide the drawer.
        assertTrue("Home only closes the drawer", host.until(() -> {
            a.drawerLayout.computeScroll();
            return !a.drawerLayout.isDrawerOpen(GravityCompat.START);
        }, 1000));
        assertSame(a, host.top());

        // Rows 1, 2, 5 and 6 open screens inside the app; each call taps the row on the game-list
        // activity.
        drawerRow(a, 1);
        assertTrue(host.top() instanceof StudentProfile);
        drawerRow(a, 2);
        assertTrue(host.top() instanceof SettingActivity);
        drawerRow(a, 5);
        assertTrue(host.top() instanceof NoticeboardActivity);
        drawerRow(a, 6);
        assertTrue(host.top() instanceof Leaderboard_activity);

        // Rows 3, 4, 7 and 8 each open a browser view on the league site with the matching path;
        // row 8 opens the bare base link.
        String[] links = {"Results.html", "Elgibility.html#Prizes", "Elgibility.html#sgp", ""};
        int[] rows = {3, 4, 7, 8};
        for (int i = 0; i < rows.length; i++) {
            drawerRow(a, rows[i]);
            assertEquals(Intent.ACTION_VIEW, lastOutside().getAction());
            assertTrue(lastOutside().getDataString().startsWith("https://www.quizleague.example/quiz-league2020/" + links[i]));
        }

        // Row 9 wraps an ACTION_SEND text intent in a chooser titled "Share Via". The text is the
        // app's share string followed by its store link.
        drawerRow(a, 9);
        assertEquals(Intent.ACTION_CHOOSER, lastOutside().getAction());
        assertEquals("Share Via", lastOutside().getStringExtra(Intent.EXTRA_TITLE));
        Intent share = lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(a.getString(R.string.Share) + " Installing the App here:"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.ralrelin.digitokiql"));

        // Row 10 logs out: the list finishes, isLoggedIn reads back as an empty string, and the
        // login screen is shown last.
        drawerRow(a, 10);
        assertTrue(a.isFinishing());
        assertEquals("", SharedPrefManager.getInstance(a).isLoggedIn());
        assertEquals("LoginActivity", lastScreen());
    }

    @Test
    public void drawerOnTheOtherScreensOpensSettingsAndTheAboutLink() {
        gameList();
        Context app = RuntimeEnvironment.getApplication();
        ArrayList<String> banners = new ArrayList<>();
        // Each screen is launched directly with the extras it reads, so their drawers can be
        // checked without playing a game first.
        Intent[] screens = {
                new Intent(app, NoticeboardActivity.class),
                new Intent(app, Leaderboard_activity.class),
                new Intent(app, StudentProfile.class),
                new Intent(app, Alpha_Gameover.class).putExtra("GameId", 1).putExtra("StackId", 1).putExtra("GameName", "Alpha"),
                new Intent(app, Beta_GameOver.class).putExtra("GameId", 2).putExtra("StackId", 2).putExtra("GameName", "Beta").putExtra("bannerlist", banners),
                new Intent(app, Gamma_Gameover.class).putExtra("GameId", 3).putExtra("StackId", 3).putExtra("GameName", "Gamma").putExtra("bannerlist", banners),
                new Intent(app, Previous_Quiz_Activity.class).putExtra("GameId", 1).putExtra("StackId", 1).putExtra("GameName", "Alpha"),
        };
        for (Intent screen : screens) {
            String name = screen.getComponent().getShortClassName();
            Activity a = host.launch(screen);
            drawerRow(a, 8);
            assertEquals(name, Intent.ACTION_VIEW, lastOutside().getAction());
            // On these screens, row 8 opens the league's about link; the pattern checks only its
            // shape.
            assertTrue(name, lastOutside().getDataString().matches("https://www\\.[a-z-]+\\.example/quiz-[a-z0-9-]+/"));
            drawerRow(a, 2);
            // Opening Settings from this drawer is accepted if it is among the last two screens
            // shown.
            assertTrue(name, host.shown.subList(host.shown.size() - 2, host.shown.size()).contains("SettingActivity"));
        }
    }

    // ------------------------------------------------------------------ 3. exit dialog

    @Test
    public void backOnTheGameListAsksBeforeLeaving() {
        SelectGameActivity a = gameList();
        // Back does not leave at once: it opens the exit dialog. frmNo closes the dialog and keeps
        // the list running.
        host.back();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Do you want to exit the app ?", ((TextView) dialog.findViewById(R.id.tv1)).getText().toString());
        dialog.findViewById(R.id.frmNo).performClick();
        host.run(100);
        assertFalse(dialog.isShowing());
        assertSame(a, host.top());
        assertFalse(a.isFinishing());

        host.back();
        // frmOk finishes the list, and with nothing left on top host.top() returns null.
        ShadowDialog.getLatestDialog().findViewById(R.id.frmOk).performClick();
        host.run(100);
        assertTrue(a.isFinishing());
        assertNull(host.top());
    }

    // ------------------------------------------------------------------ 4. noticeboard

    @Test
    public void noticeboardShowsTheNoticeImagesAndBackReturnsToTheGameList() {
        drawerRow(gameList(), 5);
        NoticeboardActivity n = host.waitFor(NoticeboardActivity.class, 1000);
        RecyclerView notices = n.recyclerNotices;
        // The server holds two notices. Once both rows exist, the loader is hidden and the list is
        // shown.
        assertTrue(host.until(() -> notices.getChildCount() == 2, REPLY));
        assertEquals(View.VISIBLE, notices.getVisibility());
        assertEquals(View.GONE, n.animationView.getVisibility());
        for (int i = 0; i < 2; i++) {
            ImageView image = notices.getChildAt(i).findViewById(R.id.fishfornotice);
            assertTrue("the notice image the stand-in serves (400 px)", host.until(() -> width(image) == 400, REPLY));
        }
        host.back();
        host.waitFor(SelectGameActivity.class, 1000);
    }

    @Test
    public void noticeWithoutImageIsListedAndTheNoticeboardClosesItsSocketWhenLeft() {
        // The first notice loses its image URL, yet it must still appear as one of the two rows.
        host.server.data().getAsJsonArray("notices").get(0).getAsJsonObject().remove("noticeImageUrl");
        SelectGameActivity a = gameList();
        int before = host.server.getConnections().size();
        drawerRow(a, 5);
        NoticeboardActivity n = host.waitFor(NoticeboardActivity.class, 1000);
        assertTrue(host.until(() -> n.recyclerNotices.getChildCount() == 2, REPLY));
        // The noticeboard opens exactly one socket of its own, and finishing it closes that socket
        // again.
        assertEquals(before + 1, host.server.getConnections().size());
        n.finish();
        host.run(100);
        assertTrue(host.until(() -> host.server.getConnections().size() == before, 5000));
    }

    // ------------------------------------------------------------------ 5. leaderboard

    @Test
    @Config(qualifiers = "w360dp-h780dp")   // a phone's height, so the list below the podium has room
    public void leaderboardSwitchesBoardsAndShowsPodiumListAndOwnBand() throws Exception {
        // Three extra players are signed up before login, so every board below already includes
        // their points.
        player("p3", "9000000003", 101, 102, 103);   // 40 points
        player("p4", "9000000004", 104, 105);        // 20
        player("p5", "9000000005", 101);             // 10
        drawerRow(gameList(), 6);
        Leaderboard_activity lb = host.waitFor(Leaderboard_activity.class, 1000);
        assertTrue(host.until(() -> lb.headerTabLayout.getVisibility() == View.VISIBLE, REPLY));

        // IQL, daily: Riya (the only IQL player) played days ago.
        assertEquals(View.GONE, lb.top3LeadersLayout.getVisibility());
        assertEquals(View.GONE, lb.yourBand.getVisibility());

        // Weekly: the logged-in user is the only entry, so the second podium slot is invisible and
        // their rank is 1.
        lb.weeklyButton.performClick();
        assertEquals("riya_iql", lb.firstName.getText().toString());
        assertEquals("25", lb.firstPoints.getText().toString());
        assertEquals(View.INVISIBLE, lb.secondLeaderLayout.getVisibility());
        assertEquals("1", lb.yourRankText.getText().toString());

        // Ongoing plus combined ranks all five players: the top three fill the podium, and the
        // rest start at rank 4 in the list.
        lb.ongoingButton.performClick();
        lb.combinedButton.performClick();
        assertEquals(Arrays.asList("kabir_open", "p3", "riya_iql"), Arrays.asList(lb.firstName.getText().toString(),
                lb.secondName.getText().toString(), lb.thirdName.getText().toString()));
        assertEquals(Arrays.asList("50", "40", "25"), Arrays.asList(lb.firstPoints.getText().toString(),
                lb.secondPoints.getText().toString(), lb.thirdPoints.getText().toString()));
        RecyclerView rest = lb.usersRecyclerView;
        assertTrue(host.until(() -> rest.getChildCount() == 2, 2000));
        // The list continues from the podium: rank 4 is p4 with 20 points, and rank 5 is the last
        // row.
        assertEquals(Arrays.asList("4", "p4", "20"), Arrays.asList(((TextView) rest.getChildAt(0).findViewById(R.id.your_rank)).getText().toString(),
                ((TextView) rest.getChildAt(0).findViewById(R.id.username)).getText().toString(), ((TextView) rest.getChildAt(0).findViewById(R.id.points)).getText().toString()));
        assertEquals("5", ((TextView) rest.getChildAt(1).findViewById(R.id.your_rank)).getText().toString());
        assertEquals(View.VISIBLE, lb.yourBand.getVisibility());
        assertEquals(Arrays.asList("3", "riya_iql", "25"), Arrays.asList(lb.yourRankText.getText().toString(),
                lb.usernameText.getText().toString(), lb.yourPointsText.getText().toString()));
        // Tapping the rank or the points in the own band repeats that value in a toast.
        lb.yourRankText.performClick();
        assertEquals("Your rank : 3", toast());
        lb.yourPointsText.performClick();
        assertEquals("Your points : 25", toast());

        // Open keeps the chosen Ongoing tab; Riya is not an open player, so her band hides.
        lb.openButton.performClick();
        assertEquals("kabir_open", lb.firstName.getText().toString());
        assertEquals("50", lb.firstPoints.getText().toString());
        assertEquals(View.GONE, lb.yourBand.getVisibility());
    }

    @Test
    public void leaderboardKeepsItsTabsOnALaterReplyAndFreesMusicAndSocketWhenLeft() throws Exception {
        SelectGameActivity a = gameList();
        // In-game music is switched off before the leaderboard opens.
        SharedPrefManager.getInstance(a).setInGameMusicState(false);
        int before = host.server.getConnections().size();
        drawerRow(a, 6);
        Leaderboard_activity lb = host.waitFor(Leaderboard_activity.class, 1000);
        assertTrue(host.until(() -> lb.headerTabLayout.getVisibility() == View.VISIBLE, REPLY));
        // The leaderboard adds exactly one connection, and the end of the test checks that it is
        // closed again.
        assertEquals(before + 1, host.server.getConnections().size());
        lb.openButton.performClick();
        lb.ongoingButton.performClick();
        assertEquals("kabir_open", lb.firstName.getText().toString());
        // The server sends the boards again: Open, Ongoing stays chosen.
        ReflectionHelpers.callInstanceMethod(lb, "output", ReflectionHelpers.ClassParameter.from(String.class, ask("fetchLeaderboard", new JsonObject()).toString()));
        // After the reply, the chosen Open board is still the current one rather than being reset
        // to a default tab.
        assertSame(lb.openJson, lb.currentTabJson);
        assertEquals("kabir_open", lb.firstName.getText().toString());

        // The player is captured before leaving; after back it must be in the released END state.
        MediaPlayer music = lb.mediaPlayer;
        host.back();
        host.waitFor(SelectGameActivity.class, 1000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        host.run(1000);
        assertTrue(host.until(() -> host.server.getConnections().size() == before, 5000));
    }

    // ------------------------------------------------------------------ 6. settings

    @Test
    public void settingsAreStoredAndObeyedOnTheNextScreen() {
        SelectGameActivity a = gameList();
        tap(a, 3);
        // A fresh login has in-game sounds on, so tapping Delta plays the click sound through the
        // list's SoundPool.
        assertTrue("in-game sounds on by default", shadowOf(a.soundPool).wasResourcePlayed(R.raw.click_sound_new));

        drawerRow(a, 2);
        SettingActivity s = host.waitFor(SettingActivity.class, 1000);
        assertTrue(s.backgroundMusicSwitch.isChecked());
        assertTrue(s.inGameMusicSwitch.isChecked());
        assertTrue(((RadioButton) s.findViewById(R.id.english_rb)).isChecked());
        // Both switches are turned off and Hindi is picked. The prefs show each change right away,
        // and the music service stops.
        s.backgroundMusicSwitch.performClick();
        s.inGameMusicSwitch.performClick();
        s.findViewById(R.id.hindi_rb).performClick();
        host.run(100);
        SharedPrefManager prefs = SharedPrefManager.getInstance(s);
        assertFalse(prefs.getBackgroundMusicState());
        assertFalse(prefs.getIngameMusicState());
        assertEquals("HINDI", prefs.getLanguage());
        assertFalse(host.services.containsKey(MUSIC));

        host.back();
        assertSame(a, host.top());
        host.run(1000);
        assertFalse("background music stays off", host.services.containsKey(MUSIC));
        // The record of played sounds is cleared first, so the check below sees only this tap.
        shadowOf(a.soundPool).clearPlayed();
        tap(a, 3);
        assertFalse("no click sound", shadowOf(a.soundPool).wasResourcePlayed(R.raw.click_sound_new));

        drawerRow(a, 2);
        SettingActivity again = host.waitFor(SettingActivity.class, 1000);
        assertFalse(again.backgroundMusicSwitch.isChecked());
        assertFalse(again.inGameMusicSwitch.isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.hindi_rb)).isChecked());
        // Turning background music back on starts the service again, and its player is playing.
        again.backgroundMusicSwitch.performClick();
        host.run(100);
        assertTrue(musicPlaying());
    }

    // ------------------------------------------------------------------ 7. background music

    @Test
    public void backgroundMusicPlaysWhileAMusicScreenIsShownAndStopsOnPause() {
        SelectGameActivity a = gameList();
        // The music service is running while the game list is shown.
        assertTrue(musicPlaying());
        drawerRow(a, 6);   // the leaderboard is no music screen: the game list pauses
        host.waitFor(Leaderboard_activity.class, 1000);
        assertFalse(host.services.containsKey(MUSIC));
        host.back();
        host.waitFor(SelectGameActivity.class, 1000);
        assertTrue(musicPlaying());
    }

    // ------------------------------------------------------------------ 8. push notification

    @Test
    public void pushNotificationShowsItsTextAndItsTapOpensTheGameList() {
        host.login("9876543210");
        host.waitFor(SelectGameActivity.class, 3000);
        Bundle message = new Bundle();
        // "gcm.n.e" set to "1" marks the message as a notification payload, and "gcm.n.body" holds
        // its text.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "Gamma is live now!");
        // The service is created and its handler is called directly with the message, as if it had
        // arrived by push.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Gamma is live now!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Since Android O a notification must go to an existing channel, so the channel is looked
        // up by its id.
        assertNotNull("posted on a channel that exists", nm.getNotificationChannel(n.getChannelId()));
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        // Launching the pending intent's saved intent opens the game list, the same as tapping the
        // notification.
        SelectGameActivity opened = (SelectGameActivity) host.launch(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(host.until(() -> opened.adapter != null, REPLY));
        assertSame(opened, host.top());
    }

    @Test
    public void dataOnlyPushPostsNoNotification() {
        Bundle message = new Bundle();
        // A bundle without any "gcm.n." keys carries data only, so the service posts no
        // notification; no login is needed.
        message.putString("quiz", "3");
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
