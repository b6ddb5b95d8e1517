/*
 * Tests the profile screens for a logged-in user: viewing, editing name and email, choosing an
 * avatar, cropping and uploading a gallery picture, and closing each screen's socket. Most tests
 * log in through host with a phone the server knows, then open the profile from drawer row 1.
 * Native graphics mode gives bitmaps real pixels, so a picture is checked by the centre pixel of
 * the shown image. picture and find are static and are also used by LaunchJobsTest.
 */
package com.ralrelin.digitokiql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrelin.digitokiql.iql.LoginActivity;
import com.ralrelin.digitokiql.iql.SelectGameActivity;
import com.ralrelin.digitokiql.iql.SplashScreen;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.iql.navigation_drawer.ui.NavigationListView;
import com.ralrelin.digitokiql.iql.profile.Avatar;
import com.ralrelin.digitokiql.iql.profile.EditProfile;
import com.ralrelin.digitokiql.iql.profile.IQLUserProfile;
import com.ralrelin.digitokiql.iql.profile.Open_Participant_Profile;
import com.ralrelin.digitokiql.iql.profile.StudentProfile;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;

/**
 * Native graphics for every test here, so decoding, cropping and getPixel work on real pixel data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {
    /**
     * Expected toast after a successful save, spaces included.
     */
    private static final String UPDATED = " Profile Updated Successfully ";
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a new SharedPrefManager, not one kept in a static field from an
        // earlier test.
        SharedPrefManager.mInstance = null;
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void viewShowsStoredIqlUser() {
        // This number is expected to belong to an IQL participant, whose code and grade rows are
        // visible.
        openProfile("9876543210");
        assertEquals("Riya Sharma", text(R.id.name));
        assertEquals("riya_iql", text(R.id.header_name));
        assertEquals("riya@example.com", text(R.id.email));
        assertEquals("919876543210", text(R.id.mobileNum));
        assertEquals("Delhi Public School", text(R.id.school_name));
        assertEquals("New Delhi", text(R.id.city));
        assertEquals("IQL1001", text(R.id.tv_iql_code));
        assertEquals("8", text(R.id.grade));
        assertShown(true, R.id.tv_iql_code, R.id.grade, R.id.school_name, R.id.city);
    }

    @Test
    public void viewHidesIqlRowsForOpenParticipant() {
        // An open participant has no code or grade rows. They are hidden while the common rows
        // stay shown.
        openProfile("9812345678");
        assertEquals("kabir_open", text(R.id.header_name));
        assertEquals("Mumbai", text(R.id.city));
        assertShown(false, R.id.tv_iql_code, R.id.grade);
        assertShown(true, R.id.name, R.id.email, R.id.mobileNum, R.id.school_name, R.id.city);
    }

    @Test
    public void editAndSaveUpdatesScreenStoreAndNextLaunch() {
        openProfile("9876543210");
        host.click(R.id.edit);
        // Edit unlocks name and email. The mobile number stays locked.
        assertTrue(view(R.id.name).isEnabled() && view(R.id.email).isEnabled());
        assertFalse(view(R.id.mobileNum).isEnabled());
        host.type(R.id.name, "Riya Verma");
        host.type(R.id.email, "riya.v@example.com");
        host.click(R.id.Save);
        // After the toast, the screen shows the new name, the fields are locked again and Save is
        // hidden.
        assertTrue(host.until(() -> toasted(UPDATED), 3000));
        assertEquals("Riya Verma", text(R.id.name));
        assertFalse(view(R.id.email).isEnabled());
        assertShown(false, R.id.Save);
        // The stored user is updated, not only the screen.
        assertEquals("riya.v@example.com", SharedPrefManager.getInstance(host.top()).getUser().getEmail());

        // A fresh launch must show the saved values when the profile is opened again from the
        // drawer.
        host.launch(SplashScreen.class);
        host.waitFor(SelectGameActivity.class, 8000);
        drawer(1);
        host.waitFor(StudentProfile.class, 3000);
        assertEquals("Riya Verma", text(R.id.name));
        assertEquals("riya.v@example.com", text(R.id.email));
    }

    @Test
    public void cancelRestoresNameAndEmail() {
        openProfile("9876543210");
        host.click(R.id.edit);
        host.type(R.id.name, "Someone Else");
        host.type(R.id.email, "else@example.com");
        // Cancel restores the values from before the edit and returns the buttons to view mode.
        host.click(R.id.cancel);
        assertEquals("Riya Sharma", text(R.id.name));
        assertEquals("riya@example.com", text(R.id.email));
        assertFalse(view(R.id.name).isEnabled());
        assertShown(true, R.id.edit, R.id.Close);
        assertShown(false, R.id.Save, R.id.cancel, R.id.camera_btn);
    }

    @Test
    public void invalidEmailShowsErrorAndSendsNothing() {
        openProfile("9876543210");
        host.click(R.id.edit);
        host.type(R.id.email, "riya@");
        host.click(R.id.Save);
        // Time for any request to go out. None must, so no wait toast is shown and Save stays
        // visible.
        host.run(1500);
        assertEquals("Invalid Email", String.valueOf(((TextView) view(R.id.email)).getError()));
        assertFalse(toasted(" Please Wait!"));
        assertShown(true, R.id.Save);
        assertEquals("riya@example.com", SharedPrefManager.getInstance(host.top()).getUser().getEmail());
    }

    @Test
    public void emailHeldByAnotherUserIsRefused() {
        openProfile("9876543210");
        host.click(R.id.edit);
        // This address belongs to another user, so the server refuses it and the old email is
        // shown and kept.
        host.type(R.id.email, "kabir@example.com");
        host.click(R.id.Save);
        assertTrue(host.until(() -> toasted(" Could not update the user , Already exist! "), 3000));
        assertEquals("riya@example.com", text(R.id.email));
        assertShown(false, R.id.Save);
        assertEquals("riya@example.com", SharedPrefManager.getInstance(host.top()).getUser().getEmail());
    }

    @Test
    public void avatarChosenIsShownAndSaved() throws Exception {
        openProfile("9876543210");
        host.click(R.id.edit);
        chooseFromCameraMenu(0);
        Avatar avatar = host.waitFor(Avatar.class, 2000);
        RecyclerView grid = avatar.findViewById(R.id.selectavatar);
        // Waits until all four avatars are listed and the third is bound to a view.
        assertTrue(host.until(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 4
                && grid.findViewHolderForAdapterPosition(2) != null, 3000));
        // The item at position 2 is expected to map to avatar3.png.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.click(R.id.ok_btn);
        host.waitFor(StudentProfile.class, 2000);
        String url = host.server.imageBase() + "avatar3.png";
        assertTrue(toasted("Avatar Selected , Save to Proceed Further"));
        // Decodes the avatar from the server URL and waits until the profile shows a picture with
        // the same centre pixel.
        int colour = centre(BitmapFactory.decodeStream(new URL(url).openStream()));
        assertTrue(host.until(() -> shownColour() == colour, 3000));

        host.click(R.id.Save);
        assertTrue(host.until(() -> toasted(UPDATED), 3000));
        assertEquals(url, SharedPrefManager.getInstance(host.top()).getUser().getProfilePicture());
    }

    @Test
    public void avatarCancelKeepsPicture() {
        openProfile("9876543210");
        String before = SharedPrefManager.getInstance(host.top()).getUser().getProfilePicture();
        host.click(R.id.edit);
        chooseFromCameraMenu(0);
        host.waitFor(Avatar.class, 2000);
        // Lets the avatar screen load before it is cancelled.
        host.run(500);
        host.click(R.id.cancel_btn);
        host.waitFor(StudentProfile.class, 2000);
        assertFalse(toasted("Avatar Selected , Save to Proceed Further"));
        host.click(R.id.Save);
        assertTrue(host.until(() -> toasted(UPDATED), 3000));
        // Cancelling leaves the picture URL as it was, even after a save.
        assertEquals(before, SharedPrefManager.getInstance(host.top()).getUser().getProfilePicture());
    }

    @Test
    public void galleryPictureIsCroppedUploadedSavedAndShown() throws Exception {
        StudentProfile profile = openProfile("9876543210");
        host.click(R.id.edit);
        pickFromGallery(profile, picture(Color.rgb(30, 140, 60), true));
        crop().performClick();
        host.waitFor(StudentProfile.class, 2000);
        // Confirming the crop starts an upload, shown as a ProgressDialog. Hiding it marks the
        // end.
        Dialog uploading = ShadowDialog.getLatestDialog();
        assertTrue(uploading instanceof ProgressDialog);
        assertTrue(host.until(() -> !uploading.isShowing(), 3000));

        // Kept so the test can check that saving replaces the drawable while keeping the colour.
        Drawable cropped = ((ImageView) view(R.id.profilepic)).getDrawable();
        assertTrue(near(shownColour(), Color.rgb(30, 140, 60)));
        host.click(R.id.Save);
        assertTrue(host.until(() -> toasted(UPDATED), 3000));
        String url = SharedPrefManager.getInstance(profile).getUser().getProfilePicture();
        // The stored URL is a file: URI that must name an existing file.
        assertTrue(url, url.startsWith("file:") && new File(URI.create(url)).isFile());
        assertTrue(host.until(() -> ((ImageView) view(R.id.profilepic)).getDrawable() != cropped
                && near(shownColour(), Color.rgb(30, 140, 60)), 3000));
    }

    @Test
    public void pictureThatCannotBeCroppedShowsErrorAndUploadsNothing() throws Exception {
        StudentProfile profile = openProfile("9876543210");
        host.click(R.id.edit);
        pickFromGallery(profile, picture(0, false));
        host.waitFor(StudentProfile.class, 2000);
        // A file that is not an image cannot be cropped, and the message begins with this text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot decode image"));
        host.click(R.id.Save);
        assertTrue(host.until(() -> toasted(UPDATED), 3000));
        // The picture stays avatar1, so nothing was uploaded.
        assertTrue(SharedPrefManager.getInstance(profile).getUser().getProfilePicture().endsWith("/img/avatar1.png"));
    }

    @Test
    public void closeAndBackLeaveTheProfile() {
        openProfile("9876543210");
        // Close and Back both return to the games list.
        host.click(R.id.Close);
        host.waitFor(SelectGameActivity.class, 1000);
        drawer(1);
        host.waitFor(StudentProfile.class, 3000);
        host.back();
        host.waitFor(SelectGameActivity.class, 1000);
    }

    @Test
    public void editProfileUploadsOnceKeepsTheAvatarLogsOutAndClosesItsSocket() throws Exception {
        host.login("9876543210");
        host.waitFor(SelectGameActivity.class, 3000);
        int before = host.server.getConnections().size();
        // EditProfile is launched directly and must open one socket of its own.
        EditProfile p = (EditProfile) host.launch(EditProfile.class);
        assertTrue(host.until(() -> host.server.getConnections().size() == before + 1, 3000));
        host.click(R.id.edit);
        String avatar = cropThenChooseAvatar(p);
        host.click(R.id.Save);
        assertTrue(host.until(() -> toasted(UPDATED), 3000));
        assertEquals(avatar, SharedPrefManager.getInstance(p).getUser().getProfilePicture());

        NavigationListView list = p.findViewById(R.id.expandable_navigation);
        // Row 9 is Logout on this screen. The row is scrolled into view first, because getChildAt
        // counts from the first visible row.
        list.setSelection(9);
        host.run(300);
        list.performItemClick(list.getChildAt(9 - list.getFirstVisiblePosition()), 9, 9);     // Logout
        host.waitFor(LoginActivity.class, 1000);
        // Logout finishes the profile and clears the login, which isLoggedIn reports as an empty
        // string.
        assertTrue(p.isDestroyed());
        assertEquals("", SharedPrefManager.getInstance(p).isLoggedIn());
        // The login screen's socket is open; the profile's is closed.
        assertTrue(host.until(() -> host.server.getConnections().size() == before + 1, 5000));
    }

    @Test
    public void openParticipantProfileUploadsTheCroppedPictureOnce() throws Exception {
        // The same crop-then-avatar sequence on the open-participant profile, whose save returns
        // to the games list.
        host.login("9812345678");
        host.waitFor(SelectGameActivity.class, 3000);
        Open_Participant_Profile p = (Open_Participant_Profile) host.launch(Open_Participant_Profile.class);
        host.click(R.id.edit_button);
        String avatar = cropThenChooseAvatar(p);
        host.click(R.id.save_button);
        host.waitFor(SelectGameActivity.class, 3000);
        assertEquals(avatar, SharedPrefManager.getInstance(p).getUser().getProfilePicture());
    }

    @Test
    public void iqlProfileOpenedWithoutRegistrationDataSavesAndGoesOn() {
        host.login("9876543210");
        host.waitFor(SelectGameActivity.class, 3000);
        // Launched with no extras, as if reached without registration data. The fields are typed
        // in by hand.
        host.launch(IQLUserProfile.class);
        host.click(R.id.edit_button);
        host.type(R.id.name_et, "Riya Sharma");
        host.type(R.id.phone_no, "9876543210");
        host.type(R.id.mail_et, "riya@example.com");
        host.click(R.id.save_button);
        host.waitFor(SelectGameActivity.class, 3000);
        assertTrue(toasted(UPDATED));
    }

    /**
     * The user crops a gallery picture, which is uploaded, then sets avatar 3 instead; the avatar
     * screen's socket closes when it is left. Returns the avatar's URL.
     */
    private String cropThenChooseAvatar(Activity screen) throws Exception {
        // Crops and uploads a picture, then waits until the upload dialog is hidden.
        pickFromGallery(screen, picture(Color.rgb(30, 140, 60), true));
        crop().performClick();
        host.waitFor(screen.getClass(), 2000);
        assertTrue(host.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000));
        // Connections before the avatar screen. It must add one and remove it on leaving.
        int open = host.server.getConnections().size();
        chooseFromCameraMenu(0);
        Avatar avatar = host.waitFor(Avatar.class, 2000);
        assertTrue(host.until(() -> host.server.getConnections().size() == open + 1, 3000));
        RecyclerView grid = avatar.findViewById(R.id.selectavatar);
        assertTrue(host.until(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(2) != null, 3000));
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.click(R.id.ok_btn);
        host.waitFor(screen.getClass(), 2000);
        assertTrue(host.until(() -> host.server.getConnections().size() == open, 5000));
        assertTrue(host.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000));
        // Built from the server's image base, like avatarChosenIsShownAndSaved. Avatar position 2
        // is avatar3.png.
        return host.server.imageBase() + "avatar3.png";
    }

    private StudentProfile openProfile(String phone) {
        // Logs in and opens the profile from drawer row 1.
        host.login(phone);
        host.waitFor(SelectGameActivity.class, 3000);
        drawer(1);
        return host.waitFor(StudentProfile.class, 3000);
    }

    private void drawer(int row) {
        NavigationListView list = host.top().findViewById(R.id.expandable_navigation);
        // Uses getChildAt(row) with no scrolling, so the row must be visible. Row 1 always is.
        list.performItemClick(list.getChildAt(row), row, row);
        host.run(100);
    }

    private void chooseFromCameraMenu(int item) {
        host.click(R.id.camera_btn);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Checks that item 0 is Set Avatar. Item 1 is then taken to be the gallery.
        assertEquals("Set Avatar", shadowOf(menu).getItems()[0].toString());
        shadowOf(menu).clickOnItem(item);
        host.run(100);
    }

    /** The user grants the storage permission the screen asked for, chooses the gallery and picks the file. */
    private void pickFromGallery(Activity profile, File file) {
        // Grants every permission the screen might request, so the menu goes straight to the
        // chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        chooseFromCameraMenu(1);
        // The gallery request is the last intent in host.outside, and it must be a chooser.
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        host.run(200);
    }

    /** A picture as the gallery would have it: a PNG of one colour, or a file that is no image. */
    static File picture(int colour, boolean image) throws Exception {
        // Always the same path in the cache directory, so each call overwrites the last picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!image) {
                // Plain text bytes under a .png name, which no decoder can read.
                out.write("not a picture".getBytes());
                return file;
            }
            // A 300 by 200 bitmap filled with one colour and saved as lossless PNG.
            Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
            b.eraseColor(colour);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The crop screen's confirm button. */
    private Button crop() {
        // Waits for the crop screen, then takes the first Button in its window as the confirm
        // button.
        Activity crop = host.waitFor(CropImageActivity.class, 2000);
        return find((ViewGroup) crop.getWindow().getDecorView());
    }

    static Button find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof Button) return (Button) v;
            // Searches depth-first and returns the first Button, or null. A subgroup with a Button
            // is searched twice: once to test, once to return.
            if (v instanceof ViewGroup && find((ViewGroup) v) != null) return find((ViewGroup) v);
        }
        return null;
    }

    private int shownColour() {
        Drawable d = ((ImageView) view(R.id.profilepic)).getDrawable();
        // 0 when the image view holds no BitmapDrawable.
        return d instanceof BitmapDrawable ? centre(((BitmapDrawable) d).getBitmap()) : 0;
    }

    private static int centre(Bitmap b) {
        // The middle pixel: (150, 100) for a 300 by 200 bitmap.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static boolean near(int a, int b) {
        // Each channel may differ by at most 9, which allows small shifts from cropping and
        // rescaling.
        return Math.abs(Color.red(a) - Color.red(b)) < 10 && Math.abs(Color.green(a) - Color.green(b)) < 10
                && Math.abs(Color.blue(a) - Color.blue(b)) < 10;
    }

    /** Whether a toast with this text was shown (Toasty's toasts carry it in their view). */
    private static boolean toasted(String text) {
        // A plain toast is matched by its text. Toasts with their own view are checked through the
        // last child of that view.
        if (ShadowToast.showedToast(text)) return true;
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (t.getView() instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) t.getView();
                View last = g.getChildAt(g.getChildCount() - 1);
                if (last instanceof TextView && text.equals(((TextView) last).getText().toString())) return true;
            }
        }
        return false;
    }

    private View view(int id) {
        return host.top().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void assertShown(boolean shown, int... ids) {
        // Uses the id's resource name as the failure message, so a failing assert names the view.
        for (int id : ids) assertEquals(host.top().getResources().getResourceEntryName(id), shown, view(id).isShown());
    }
}
