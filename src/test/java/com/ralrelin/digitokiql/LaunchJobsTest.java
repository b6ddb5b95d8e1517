/*
 * Drives the app under Robolectric from its first screens: the splash and slider, the offline
 * dialog, sign-up, phone login with a one-time code, both onboarding paths, later launches with a
 * stored login, and logout from drawer screens. Each test acts only through a fresh Host: it
 * launches screens, clicks, types, waits for a screen on top, and reads host.server for codes sent
 * and open connections. setUp clears the SharedPrefManager singleton and two Globals fields before
 * the Host is built, and tearDown stops it. Helpers read the top screen's text, errors, toasts and
 * default preferences. Two WebSocket wrappers change when frames go out, so that ordering races
 * can be replayed.
 */
package com.ralrelin.digitokiql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.HomeScreen;
import com.ralrelin.digitokiql.iql.LoginActivity;
import com.ralrelin.digitokiql.iql.MainActivity;
import com.ralrelin.digitokiql.iql.NoticeboardActivity;
import com.ralrelin.digitokiql.iql.OTPActivity;
import com.ralrelin.digitokiql.iql.RequestIQLCode;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.SplashScreen;
import com.ralrelin.digitokiql.iql.UserType;
import com.ralrelin.digitokiql.iql.ValidateIQLCode;
import com.ralrelin.digitokiql.iql.Welcome_Screen;
import com.ralrelin.digitokiql.iql.AlphaQuiz.Previous_Quiz_Activity;
import com.ralrelin.digitokiql.iql.BetaQuiz.Beta_GameOver;
import com.ralrelin.digitokiql.iql.Main_Leaderboard.Leaderboard_activity;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.iql.profile.IQLUserProfile;
import com.ralrelin.digitokiql.iql.profile.Open_Participant_Profile;
import com.ralrelin.digitokiql.iql.profile.ProfileSetupActivity;
import com.ralrelin.digitokiql.iql.profile.StudentProfile;
import com.ralrelin.digitokiql.model.User;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

/** Issue 5: launch, sign-up, login with OTP, onboarding, re-login and logout, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {
    /**
     * Phone number the tests expect the server to know as a registered user. The code screen
     * receives it with a 91 prefix: 9876543210 becomes 919876543210.
     */
    private static final String RIYA = "9876543210";
    /**
     * Expected error text for both a registered phone and a registered email, read from whichever
     * field the test targets.
     */
    private static final String REGISTERED = "You might have already registered. Please sign in.";
    /**
     * Rebuilt for every test in setUp and stopped in tearDown, so no screen or connection outlives
     * its test.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Dropping the singleton makes the next getInstance build a new manager instead of reusing
        // one kept in a static field from an earlier test.
        SharedPrefManager.mInstance = null;
        // Static flags are set to a known start, so a flow completed in one test cannot steer the
        // screens of the next.
        Globals.isFlowCompleted = false;
        Globals.screenName = "";
        host = new Host();
    }

    @After
    public void tearDown() {
        // Stops the host after every test, including failed ones, because JUnit runs @After
        // methods either way.
        host.stop();
    }

    // ------------------------------------------------------------------ job 1
    @Test
    public void firstLaunchFillsSplashBarThenHomeSliderAndLoginChoice() throws Exception {
        // The cast is safe because launch returns the started activity.
        SplashScreen splash = (SplashScreen) host.launch(SplashScreen.class);
        ProgressBar bar = splash.findViewById(R.id.progressBar);
        // The bar's range is 4500, the same count the splash later reaches when it hands over to
        // the home screen.
        assertEquals(4500, bar.getMax());
        // host.run advances the looper's clock. After 2000 ms the progress must lie between 1000
        // and 3000, about one unit per millisecond with slack either side.
        host.run(2000);
        assertTrue(bar.getProgress() > 1000 && bar.getProgress() < 3000);
        host.run(2000);
        // At 4000 ms the splash is still on top. The home screen must follow within the next 1000
        // ms, and by then the bar is full at 4500.
        assertEquals(SplashScreen.class, host.top().getClass());
        HomeScreen home = host.waitFor(HomeScreen.class, 1000);
        assertEquals(4500, bar.getProgress());

        ViewPager pager = home.findViewById(R.id.viewPager);
        // Measured in wall-clock time. The first turn to page 1 only has to happen, while the
        // interval from page 1 to page 2 must fall between 1500 and 3500 ms.
        assertTrue(realUntil(() -> pager.getCurrentItem() == 1, 5000) >= 0);
        long next = realUntil(() -> pager.getCurrentItem() == 2, 5000);
        assertTrue("next page after " + next + " ms", next > 1500 && next < 3500);

        host.click(R.id.go_to_login);
        host.waitFor(MainActivity.class, 500);
        // The slider left behind stops turning and has let go of its sound pool.
        int page = pager.getCurrentItem();
        // With the login choice opened, no page change may occur within 2500 ms. That span is
        // longer than the interval measured above, so -1 means the timer was stopped.
        assertEquals(-1, realUntil(() -> pager.getCurrentItem() != page, 2500));
        assertNull(home.soundPool);
        // Going back lands on the home screen again, so opening the login choice did not finish
        // it.
        host.back();
        host.waitFor(HomeScreen.class, 500);
    }

    // ------------------------------------------------------------------ job 2
    @Test
    public void offlineLaunchShowsConnectionDialogRetryAndExit() {
        // The active network is reported as disconnected before launch, so the splash finds no
        // connection.
        setConnected(false);
        host.launch(SplashScreen.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Positive is retry. While still offline, it must open a new dialog object that is shown,
        // not leave the old one.
        button(dialog, DialogInterface.BUTTON_POSITIVE);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotEquals(dialog, again);
        assertTrue(again.isShowing());

        setConnected(true);
        // Retrying once the network is back lets the splash continue to the home screen within 5
        // s.
        button(again, DialogInterface.BUTTON_POSITIVE);
        host.waitFor(HomeScreen.class, 5000);

        setConnected(false);
        SplashScreen splash = (SplashScreen) host.launch(SplashScreen.class);
        // Negative is exit, and the splash must be finishing afterwards.
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }

    // ------------------------------------------------------------------ job 3
    @Test
    public void signUpChecksUsernameValidatesAndOpensOtpWithNewUser() {
        ProfileSetupActivity setup = openSignUp();
        // Gives the screen a second to try the account prefill before the fields are checked.
        host.run(1000);
        // No Play services here: the Google account prefill leaves the fields as they are.
        assertEquals("", text(R.id.username));
        assertEquals("", text(R.id.user_email));
        host.type(R.id.username, "riya_iql");
        // The availability label is filled in from a server answer, so the test polls for it.
        // riya_iql is expected to be taken and new_kid free.
        assertTrue(host.until(() -> "Not Available".equals(text(R.id.checkAvailability)), 3000));
        host.type(R.id.username, "new_kid");
        assertTrue(host.until(() -> "Available".equals(text(R.id.checkAvailability)), 3000));
        fill("new_kid", "Neha Kid", "neha@example.com", "9123456789");
        ((CheckBox) setup.findViewById(R.id.terms_checkbox)).setChecked(true);
        // The wrapper sleeps 300 ms after each real send, so the reply is handled while the screen
        // is still inside send().
        setup.ws = slowToReturn(setup.ws);     // the reply may come before send() returns
        host.click(R.id.relative_submit_profile);

        // The OTP screen must receive the new user as a serializable User extra, with the fields
        // typed above.
        OTPActivity otp = host.waitFor(OTPActivity.class, 3000);
        User user = (User) otp.getIntent().getSerializableExtra("UserData");
        assertEquals("new_kid", user.getUsername());
        assertEquals("Neha Kid", user.getPerson_name());
        // The 91 prefix is added to the typed number: 9123456789 becomes 919123456789.
        assertEquals("919123456789", otp.getIntent().getStringExtra("phone"));
        // A code recorded on the server for this number shows that submit also asked for an OTP.
        assertTrue(host.server.otp("9123456789") != null);
    }

    @Test
    public void signUpRefusesBadInputAndRegisteredPhoneOrEmail() {
        ProfileSetupActivity setup = openSignUp();
        CheckBox terms = setup.findViewById(R.id.terms_checkbox);
        terms.setChecked(true);
        fill("", "Neha", "neha@example.com", "9123456789");
        host.click(R.id.relative_submit_profile);
        // An empty username is reported with this text on the username field.
        assertEquals("Please enter your Name", error(R.id.username));

        // Six digits are too few for a phone number.
        fill("neha_k", "Neha", "neha@example.com", "912345");
        host.click(R.id.relative_submit_profile);
        assertEquals("Enter a valid phone number", error(R.id.userPhone));

        // An address with no dot in its domain is refused.
        fill("neha_k", "Neha", "neha@example", "9123456789");
        host.click(R.id.relative_submit_profile);
        assertEquals("Email ID is not valid", error(R.id.user_email));

        // All fields are valid, but with the box unchecked only a toast is shown.
        terms.setChecked(false);
        fill("neha_k", "Neha", "neha@example.com", "9123456789");
        host.click(R.id.relative_submit_profile);
        assertEquals("Accept terms and conditions", toastText());

        terms.setChecked(true);
        fill("neha_k", "Neha", "neha@example.com", RIYA);
        host.click(R.id.relative_submit_profile);
        // The registered check is answered by the server, so the test polls first. The assert that
        // follows reports the actual text if polling timed out.
        host.until(() -> REGISTERED.equals(error(R.id.userPhone)), 3000);
        assertEquals(REGISTERED, error(R.id.userPhone));

        // This email belongs to a user the server already has, though the phone is free.
        fill("neha_k", "Neha", "kabir@example.com", "9123456789");
        host.click(R.id.relative_submit_profile);
        host.until(() -> REGISTERED.equals(error(R.id.user_email)), 3000);
        assertEquals(REGISTERED, error(R.id.user_email));

        // A taken username refuses the signup, and the loader stops.
        fill("riya_iql", "Neha", "neha@example.com", "9123456789");
        host.click(R.id.relative_submit_profile);
        // The loader must be hidden again after the refusal, and the screen must stay on top.
        assertTrue(host.until(() -> setup.findViewById(R.id.loader).getVisibility() == View.GONE, 3000));
        assertEquals(ProfileSetupActivity.class, host.top().getClass());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)                  // crops the picked photo
    public void signUpUploadsAPictureOnceClosesItsSocketAndSignsUpAfterALateUsernameCheck() throws Exception {
        // Open connections before the screen exists. Opening sign-up must add exactly one.
        int before = host.server.getConnections().size();
        ProfileSetupActivity setup = openSignUp();
        assertTrue(host.until(() -> host.server.getConnections().size() == before + 1, 3000));
        // With read permission granted, the camera button goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File photo = ProfileJobsTest.picture(Color.BLUE, true);
        pickPhoto(setup, photo);
        // Clicks the first Button found in the crop screen's decor view, its confirm button.
        ProfileJobsTest.find((ViewGroup) host.top().getWindow().getDecorView()).performClick();
        host.waitFor(ProfileSetupActivity.class, 1000);
        // The upload is done once a URL is set and the progress dialog is hidden.
        assertTrue(host.until(() -> setup.uploadedImageUrl != null && !setup.progressDialog.isShowing(), 3000));
        // Picked again, but the user leaves the crop screen: the first picture is not uploaded again.
        int dialogs = ShadowDialog.getShownDialogs().size();
        pickPhoto(setup, photo);
        host.back();
        host.waitFor(ProfileSetupActivity.class, 1000);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        host.back();
        // Leaving sign-up must close its socket, taking the count back to where it was.
        assertTrue(host.until(() -> host.server.getConnections().size() == before, 5000));

        // The username is changed just before Submit, so its check is answered after the signup was sent.
        ProfileSetupActivity again = openSignUp();
        fill("late_kid", "Late Kid", "late@example.com", "9123456781");
        ((CheckBox) again.findViewById(R.id.terms_checkbox)).setChecked(true);
        // fill has already waited for the late_kid check. From here the next frame, the late_kid2
        // check, is held back until submit sends the signup.
        again.ws = heldUntilNextSend(again.ws);
        host.type(R.id.username, "late_kid2");
        host.click(R.id.relative_submit_profile);
        // Even with the check's answer arriving after the signup, the signup must still open the
        // OTP screen.
        host.waitFor(OTPActivity.class, 3000);
    }

    // ------------------------------------------------------------------ job 4
    @Test
    public void loginRefusesShortNumberSendsUnknownToSignUpAndOpensOtp() {
        host.launch(MainActivity.class);
        host.click(R.id.login_user_button);
        host.waitFor(LoginActivity.class, 500);

        // Five digits are refused locally, before any request is made.
        host.type(R.id.mobile, "98765");
        host.click(R.id.rltv_submit);
        assertEquals(" Please Enter 10 digit Mobile Number ", toastText());

        // A number the server does not know gets the sign-up toast, and the login screen stays.
        host.type(R.id.mobile, "9000000001");
        host.click(R.id.rltv_submit);
        assertTrue(host.until(() -> "You need to sign up first!".equals(toastText()), 3000));
        assertEquals(LoginActivity.class, host.top().getClass());
        host.click(R.id.register_1);
        host.waitFor(ProfileSetupActivity.class, 500);
        // The number typed at login is carried into the sign-up form.
        assertEquals("9000000001", text(R.id.userPhone));
        host.back();
        host.waitFor(LoginActivity.class, 500);

        host.type(R.id.mobile, RIYA);
        host.click(R.id.rltv_submit);
        // The toast comes while the login screen is still on top. The OTP screen follows within
        // 2.5 s.
        assertTrue(host.until(() -> " Sending OTP ".equals(toastText()), 3000));
        assertEquals(LoginActivity.class, host.top().getClass());
        OTPActivity otp = host.waitFor(OTPActivity.class, 2500);
        assertEquals("919876543210", otp.getIntent().getStringExtra("phone"));

        // Back from a freshly launched login screen must reach MainActivity, so neither the
        // earlier login screen nor the OTP screen is left below it.
        host.launch(LoginActivity.class);
        host.back();
        host.waitFor(MainActivity.class, 500);
    }

    @Test
    public void loginOfUserWithoutEmailOpensOtp() {
        // The server's record for this user loses its email. The user passed to the OTP screen
        // must then carry an empty string.
        host.server.dropEmail(RIYA);
        host.launch(LoginActivity.class);
        host.type(R.id.mobile, RIYA);
        host.click(R.id.rltv_submit);
        OTPActivity otp = host.waitFor(OTPActivity.class, 3000);
        assertEquals("", ((User) otp.getIntent().getSerializableExtra("UserData")).getEmail());
    }

    @Test
    public void loginAndIqlCodeScreensCloseTheirSocketsWhenLeft() {
        host.launch(MainActivity.class);
        // Counted after MainActivity is up, so only the login screen's socket is measured.
        int before = host.server.getConnections().size();
        host.launch(LoginActivity.class);
        assertTrue(host.until(() -> host.server.getConnections().size() == before + 1, 3000));
        host.back();
        host.waitFor(MainActivity.class, 500);
        assertTrue(host.until(() -> host.server.getConnections().size() == before, 5000));

        host.launch(RequestIQLCode.class);
        host.click(R.id.have_code);
        host.waitFor(ValidateIQLCode.class, 500);
        // The code-entry screen also opens one socket, and leaving it must close it.
        assertTrue(host.until(() -> host.server.getConnections().size() == before + 1, 3000));
        host.back();
        host.waitFor(RequestIQLCode.class, 500);
        assertTrue(host.until(() -> host.server.getConnections().size() == before, 5000));
    }

    // ------------------------------------------------------------------ job 5
    @Test
    public void otpRefusesWrongCodeThenStoresLoginAndOpensGames() {
        openOtpFor(RIYA);
        String code = host.server.otp(RIYA);
        // Picks a code sure to differ from the real one: if the real one is 0000, 1111 is typed.
        host.type(R.id.otp_et, code.equals("0000") ? "1111" : "0000");
        host.click(R.id.verify_btn);
        assertTrue(host.until(() -> "Invalid OTP".equals(toastText()), 3000));
        assertEquals(OTPActivity.class, host.top().getClass());
        // A refused code stores no token.
        assertEquals("", prefs().getString("TOKEN", ""));

        host.type(R.id.otp_et, code);
        host.click(R.id.verify_btn);
        host.waitFor(SelectGameActivity.class, 3000);
        assertFalse(prefs().getString("TOKEN", "").isEmpty());
        assertTrue(prefs().getBoolean("ISFLOWCOMPLETED", false));
        // The server gives this user id 1.
        assertEquals(1, prefs().getInt("USER_ID", -1));
    }

    // ------------------------------------------------------------------ job 6
    @Test
    public void iqlParticipantOnboardingFillsProfileFromCodeAndCompletesFlow() {
        // Signs up a new user and verifies the code. A new user is sent to the welcome screen, not
        // the games.
        signUp("arjun_r", "arjun.r@example.com", "9123456780");
        host.waitFor(Welcome_Screen.class, 3000);
        host.click(R.id.play_now);
        host.waitFor(UserType.class, 500);
        host.click(R.id.iql_participant);
        host.waitFor(RequestIQLCode.class, 500);
        host.click(R.id.have_code);
        host.waitFor(ValidateIQLCode.class, 500);

        // Submitting an empty field puts this error on the field without any request.
        host.click(R.id.enter);
        assertEquals("Field Can't be Empty", error(R.id.code_et));
        host.type(R.id.code_et, "IQL9999");
        host.click(R.id.enter);
        // Matched with contains because only part of the refusal text is fixed.
        assertTrue(host.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("seems incorrect"), 3000));

        // A known code opens the IQL profile with the fields the server holds for it.
        host.type(R.id.code_et, "IQL1002");
        host.click(R.id.enter);
        host.waitFor(IQLUserProfile.class, 3000);
        assertEquals("Arjun Rao", text(R.id.name_et));
        assertEquals("9", text(R.id.class_et));
        assertEquals("National Public School", text(R.id.school_et));
        assertEquals("Bengaluru", text(R.id.city_et));
        assertEquals("2010-09-30", text(R.id.dob_et));
        assertEquals("IQL1002", text(R.id.iqlcode));

        host.click(R.id.save_button);
        host.waitFor(SelectGameActivity.class, 3000);
        // Saving stores the code and grade, and marks the flow complete.
        assertEquals("IQL1002", prefs().getString("IQLCODE", ""));
        assertEquals("9", prefs().getString("IQLGRADE", ""));
        assertTrue(prefs().getBoolean("ISFLOWCOMPLETED", false));
        // The server now has the flow completed: a new login goes straight to the games.
        assertEquals(SelectGameActivity.class, host.login("9123456780").getClass());
    }

    @Test
    public void openParticipantOnboardingCompletesFlow() {
        // In-game music is turned off before the welcome screen is created, so its player is never
        // started.
        prefs().edit().putBoolean("inGameMusic", false).commit();
        signUp("open_kid", "open.kid@example.com", "9123456789");
        Welcome_Screen welcome = host.waitFor(Welcome_Screen.class, 3000);
        assertFalse(prefs().getString("TOKEN", "").isEmpty());
        assertFalse(prefs().getBoolean("ISFLOWCOMPLETED", false));
        MediaPlayer music = welcome.mp;
        host.click(R.id.play_now);
        // Its music, never started with the in-game music off, is released all the same.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        host.click(R.id.open_participant);
        host.waitFor(Open_Participant_Profile.class, 500);
        // The email from sign-up is shown in the open-participant profile.
        assertEquals("open.kid@example.com", text(R.id.mail_et));
        host.click(R.id.save_button);
        host.waitFor(SelectGameActivity.class, 3000);
        assertTrue(prefs().getBoolean("ISFLOWCOMPLETED", false));
        assertEquals(SelectGameActivity.class, host.login("9123456789").getClass());
    }

    // ------------------------------------------------------------------ job 7
    @Test
    public void laterLaunchWithStoredLoginGoesToGames() {
        host.login(RIYA);
        host.waitFor(SelectGameActivity.class, 3000);
        // A second splash launch while logged in must open the games list itself, not just reveal
        // the one already below.
        host.launch(SplashScreen.class);
        assertShownAfterSplash(SelectGameActivity.class);
    }

    @Test
    public void laterLaunchOfUserWithoutCompletedFlowGoesToWelcome() {
        signUp("new_kid", "kid@example.com", "9123456789");
        host.waitFor(Welcome_Screen.class, 3000);
        host.launch(SplashScreen.class);
        assertShownAfterSplash(Welcome_Screen.class);
    }

    @Test
    public void laterLaunchWithTokenServerForgotSignsInAgainAndStoresNewToken() {
        host.login(RIYA);
        host.waitFor(SelectGameActivity.class, 3000);
        String old = prefs().getString("TOKEN", "");
        // The server forgets the token. The splash must sign in again and store a different,
        // non-empty token.
        host.server.dropToken(RIYA);
        host.launch(SplashScreen.class);
        assertShownAfterSplash(SelectGameActivity.class);
        String now = prefs().getString("TOKEN", "");
        assertFalse(now.isEmpty());
        assertNotEquals(old, now);
    }

    @Test
    public void laterLaunchOfUserServerNoLongerHasClearsLoginAndGoesHome() {
        host.login(RIYA);
        host.waitFor(SelectGameActivity.class, 3000);
        // The server forgets the user. The splash must clear the stored token and user id and send
        // the user home.
        host.server.dropUser(RIYA);
        host.launch(SplashScreen.class);
        assertShownAfterSplash(HomeScreen.class);
        assertEquals("", prefs().getString("TOKEN", ""));
        assertEquals(-1, prefs().getInt("USER_ID", -1));
    }

    // ------------------------------------------------------------------ job 8
    @Test
    public void logoutFromGameListClearsLoginAndNextLaunchGoesHome() {
        host.login(RIYA);
        host.waitFor(SelectGameActivity.class, 3000);
        // Drawer row 10 is Logout on these screens.
        drawer(10);
        host.waitFor(LoginActivity.class, 1000);
        assertEquals("", prefs().getString("TOKEN", ""));
        host.launch(SplashScreen.class);
        // With the login cleared, the next launch goes to the home screen.
        host.waitFor(HomeScreen.class, 5000);
    }

    @Test
    public void logoutFromOtherDrawerScreensClearsLogin() {
        // Drawer rows paired by index with the screen each one opens.
        int[] items = {1, 5, 6};
        Class<?>[] screens = {StudentProfile.class, NoticeboardActivity.class, Leaderboard_activity.class};
        for (int i = 0; i < items.length; i++) {
            host.login(RIYA);
            host.waitFor(SelectGameActivity.class, 3000);
            drawer(items[i]);
            assertEquals(screens[i], host.top().getClass());
            // Lets the screen finish loading before its drawer is used.
            host.run(1000);
            drawer(10);
            host.waitFor(LoginActivity.class, 1000);
            // The screen's simple name is the failure message, telling which screen's logout
            // failed.
            assertEquals(screens[i].getSimpleName(), "", prefs().getString("TOKEN", ""));
        }
        // The second loop reaches game screens from list rows 0 and 1, each with its own button.
        int[] rows = {0, 1};
        int[] buttons = {R.id.previous_quiz_btn, R.id.result_btn};
        Class<?>[] games = {Previous_Quiz_Activity.class, Beta_GameOver.class};
        for (int i = 0; i < rows.length; i++) {
            host.login(RIYA);
            SelectGameActivity select = host.waitFor(SelectGameActivity.class, 3000);
            ListView list = select.findViewById(R.id.List_view);
            // Waits for the list to be filled, with more than three rows.
            assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3, 3000));
            // No item view is passed, only position and id.
            list.performItemClick(null, rows[i], rows[i]);
            host.run(1000);
            host.click(buttons[i]);
            host.run(1000);
            assertEquals(games[i], host.top().getClass());
            drawer(10);
            host.waitFor(LoginActivity.class, 1000);
            assertEquals(games[i].getSimpleName(), "", prefs().getString("TOKEN", ""));
        }
    }

    // ------------------------------------------------------------------ helpers
    private ProfileSetupActivity openSignUp() {
        // Sign-up is reached from MainActivity, as a user reaches it.
        host.launch(MainActivity.class);
        host.click(R.id.signup_user_button);
        return host.waitFor(ProfileSetupActivity.class, 500);
    }

    /** The user taps the camera button and picks this photo; the crop screen opens. */
    private void pickPhoto(ProfileSetupActivity setup, File photo) {
        host.click(R.id.camera_btn);
        // The last intent in host.outside is the picker request. Answering it OK with the file's
        // URI acts as if the user picked the photo.
        shadowOf(setup).receiveResult(host.outside.get(host.outside.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        host.waitFor(CropImageActivity.class, 1000);
    }

    private void fill(String username, String name, String email, String phone) {
        // School and city are always the same values, because the tests only vary the other four
        // fields.
        host.type(R.id.username, username);
        host.type(R.id.nme, name);
        host.type(R.id.user_email, email);
        host.type(R.id.userPhone, phone);
        host.type(R.id.userschool, "Kendriya Vidyalaya");
        host.type(R.id.usercity, "Pune");
        // A user types slower than this: let the username check answer before Submit.
        host.until(() -> !"Checking".equals(text(R.id.checkAvailability)), 3000);
    }

    /** Signs a new user up through MainActivity and enters the code the stand-in sent. */
    private void signUp(String username, String email, String phone) {
        // Uses the same form path as the sign-up tests, then types the code the server recorded
        // for this phone.
        ProfileSetupActivity setup = openSignUp();
        fill(username, "New Kid", email, phone);
        ((CheckBox) setup.findViewById(R.id.terms_checkbox)).setChecked(true);
        host.click(R.id.relative_submit_profile);
        host.waitFor(OTPActivity.class, 3000);
        host.type(R.id.otp_et, host.server.otp(phone));
        host.click(R.id.verify_btn);
    }

    private void openOtpFor(String phone) {
        // The test waits up to 5 s because the code screen appears only after the server answers.
        host.launch(LoginActivity.class);
        host.type(R.id.mobile, phone);
        host.click(R.id.rltv_submit);
        host.waitFor(OTPActivity.class, 5000);
    }

    /** Waits for the screen the splash opens and checks it is that one (not one already below). */
    private void assertShownAfterSplash(Class<?> screen) {
        // host.shown lists the simple names of the screens shown, in order. This waits until the
        // splash is no longer the latest entry.
        host.until(() -> !host.shown.get(host.shown.size() - 1).equals("SplashScreen"), 3000);
        // The last two entries must be the splash and then the expected screen. For example, a
        // list ending in SelectGameActivity, SplashScreen, SelectGameActivity passes.
        assertEquals(Arrays.asList("SplashScreen", screen.getSimpleName()), host.shown.subList(host.shown.size() - 2, host.shown.size()));
    }

    /** Opens the drawer, brings the item into view as a user scrolls to it, and taps it. */
    private void drawer(int item) {
        ((DrawerLayout) host.top().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // setSelection scrolls the row into view, and getChildAt counts from the first visible
        // row. Item 10 with row 4 first on screen is child 6.
        ExpandableListView list = host.top().findViewById(R.id.expandable_navigation);
        list.setSelection(item);
        host.run(300);
        list.performItemClick(list.getChildAt(item - list.getFirstVisiblePosition()), item, item);
        host.run(300);
    }

    /** The socket, with send() returning only after the server had time to answer. */
    private static WebSocket slowToReturn(WebSocket ws) {
        // Every call goes to the real socket. Only the text form of send adds the delay.
        return new WebSocket() {
            @Override public Request request() { return ws.request(); }
            @Override public long queueSize() { return ws.queueSize(); }
            @Override public boolean send(String text) {
                boolean sent = ws.send(text);
                // The sleep follows the real send, so the server's reply can arrive before send
                // returns. An interrupt is re-flagged on the thread.
                try { Thread.sleep(300); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return sent;
            }
            @Override public boolean send(ByteString bytes) { return ws.send(bytes); }
            @Override public boolean close(int code, String reason) { return ws.close(code, reason); }
            @Override public void cancel() { ws.cancel(); }
        };
    }

    /** The socket, sending a frame only together with the next one (a username check slow to go out). */
    private static WebSocket heldUntilNextSend(WebSocket ws) {
        return new WebSocket() {
            // The first text frame passed to send, kept back.
            String held;
            @Override public Request request() { return ws.request(); }
            @Override public long queueSize() { return ws.queueSize(); }
            @Override public boolean send(String text) {
                // The first call only stores the frame and reports success.
                if (held == null) {
                    held = text;
                    return true;
                }
                // The held frame goes first, just ahead of the frame that released it. && skips
                // the second send if the first fails.
                return ws.send(held) && ws.send(text);
            }
            @Override public boolean send(ByteString bytes) { return ws.send(bytes); }
            @Override public boolean close(int code, String reason) { return ws.close(code, reason); }
            @Override public void cancel() { ws.cancel(); }
        };
    }

    private static void button(Dialog dialog, int which) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        // Runs what the click posted to the main thread before the test reads the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Type Wi-Fi, subtype 0, available. Detailed and plain state both follow the flag.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Waits real time (the slider's java.util.Timer runs on its own thread); returns the ms waited or -1. */
    private static long realUntil(java.util.function.BooleanSupplier condition, long maxMillis) throws InterruptedException {
        // Polls every 20 ms, idling the main looper each time so posted UI work runs.
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < maxMillis) {
            shadowOf(Looper.getMainLooper()).idle();
            // Returns the milliseconds waited until the condition first held, or -1 after
            // maxMillis.
            if (condition.getAsBoolean()) return System.currentTimeMillis() - start;
            Thread.sleep(20);
        }
        return -1;
    }

    private String text(int id) {
        // Always reads from the current top screen, so the id must exist there.
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private String error(int id) {
        CharSequence e = ((TextView) host.top().findViewById(id)).getError();
        // null when the field shows no error.
        return e == null ? null : e.toString();
    }

    private static SharedPreferences prefs() {
        // The default preferences, where the tests read TOKEN, USER_ID and the flow flag.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Text of the latest toast, plain or Toasty (whose text sits in the toast's own view). */
    private static String toastText() {
        // null when no toast was shown.
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        // A toast without its own view is read through the shadow. Otherwise the first TextView in
        // its view holds the text.
        if (toast.getView() == null) return ShadowToast.getTextOfLatestToast();
        return findText(toast.getView());
    }

    private static String findText(View v) {
        // Depth-first search that returns the first TextView's text, or null if the tree has none.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = findText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }
}
