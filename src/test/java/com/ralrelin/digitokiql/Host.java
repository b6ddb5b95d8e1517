package com.ralrelin.digitokiql;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.ralrelin.digitokiql.iql.Globals;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/**
 * Does the host's part for the app under Robolectric, as Android's activity manager would: starts
 * each activity and service the app asks for, keeps the back stack (CLEAR_TOP included), hands
 * results back to the activity that asked, and drives the main looper's clock while the game-server
 * stand-in answers on its own threads. Intents with no component of the app (browser, share,
 * gallery) are kept in {@link #outside} for the caller to look at or answer.
 */
public class Host {
    public final GameServer server;
    public final List<Intent> outside = new ArrayList<>();
    public final List<String> shown = new ArrayList<>();
    public final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<ActivityController<?>> stack = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Set<ActivityController<?>> pausedFinishing = new HashSet<>();
    private File screens;
    private Activity any;

    public Host() throws Exception {
        // Android creates the manifest's content providers when the app starts; Robolectric does not.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.ralrelin.digitokiql.com.squareup.picasso");
        // The device's media framework plays the app's sounds; Robolectric's needs to be told they
        // exist. Ten minutes long, so no track ends (and loops) within a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        server = GameServer.start(0);
        Globals.Server_url = server.url();
    }

    /** Saves a PNG of each screen shown under this folder. */
    public Host screenshots(File folder) {
        screens = folder;
        folder.mkdirs();
        return this;
    }

    public void stop() {
        // Closes from the top of the stack down.
        for (int i = stack.size() - 1; i >= 0; i--) close(stack.get(i));
        server.stop();
    }

    public Activity launch(Class<? extends Activity> cls) {
        return start(new Intent(RuntimeEnvironment.getApplication(), cls), null, -1);
    }

    public Activity launch(Intent intent) {
        return start(intent, null, -1);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return stack.isEmpty() ? null : (T) stack.get(stack.size() - 1).get();
    }

    /** Runs the app for this much of the main looper's clock, in steps of 100 ms. */
    public void run(long millis) {
        // Rounds up to whole steps: run(250) runs 300 ms.
        for (long t = 0; t < millis; t += 100) step();
    }

    /** Runs the app until the condition holds, for at most this much of the looper's clock. */
    public boolean until(BooleanSupplier condition, long maxMillis) {
        // Checks before each step, so until(c, 1000) runs at most 11 steps, 1100 ms of looper
        // clock, before the last check.
        for (long t = 0; t <= maxMillis; t += 100) {
            if (condition.getAsBoolean()) return true;
            step();
        }
        return condition.getAsBoolean();
    }

    public <T extends Activity> T waitFor(Class<T> cls, long maxMillis) {
        if (!until(() -> cls.isInstance(top()), maxMillis))
            throw new AssertionError("expected " + cls.getSimpleName() + " but the screen is " + name(top()));
        return top();
    }

    /**
     * Logs in through the app's own screens as a user would: LoginActivity with the phone, then
     * OTPActivity with the code that the stand-in sent for it. Ends on the screen that follows.
     */
    public Activity login(String phone) {
        launch(com.ralrelin.digitokiql.iql.LoginActivity.class);
        type(R.id.mobile, phone);
        click(R.id.rltv_submit);
        waitFor(com.ralrelin.digitokiql.iql.OTPActivity.class, 20000);
        type(R.id.otp_et, server.otp(phone));
        click(R.id.verify_btn);
        // Returns whatever screen is on top, without failing if the OTP screen never leaves.
        until(() -> !(top() instanceof com.ralrelin.digitokiql.iql.OTPActivity), 20000);
        return top();
    }

    public void type(int id, String text) {
        ((android.widget.TextView) top().findViewById(id)).setText(text);
    }

    public void back() {
        top().onBackPressed();
        step();
    }

    public void click(int id) {
        View v = top().findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " on " + name(top()));
        v.performClick();
        step();
    }

    private void step() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        follow();
    }

    private void follow() {
        boolean changed = true;
        // Starting or finishing one activity can start or finish others, so this repeats until a
        // pass changes nothing.
        while (changed) {
            changed = false;
            // Robolectric keeps one list of started activities for the whole app, newest last.
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            ShadowActivity.IntentForResult next;
            while (any != null && (next = shadowOf(any).getNextStartedActivityForResult()) != null) started.add(0, next);
            while (any != null && shadowOf(any).getNextStartedActivity() != null) ;
            for (ShadowActivity.IntentForResult i : started) {
                start(i.intent, top(), i.requestCode);
                changed = true;
            }
            // Iterates over a copy because finished() removes entries from the stack.
            for (ActivityController<?> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    finished(c);
                    changed = true;
                }
            }
            services();
        }
    }

    /** Starts and stops the services asked for; called after each lifecycle step so their order holds. */
    private void services() {
        Application app = RuntimeEnvironment.getApplication();
        Intent s;
        while ((s = shadowOf(app).getNextStartedService()) != null) serviceStarted(s);
        while ((s = shadowOf(app).getNextStoppedService()) != null) {
            // A stop for a service this host never started is ignored.
            ServiceController<?> sc = services.remove(s.getComponent().getClassName());
            if (sc != null) sc.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private void serviceStarted(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<?> sc = services.get(name);
        try {
            if (sc == null) {
                sc = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, sc);
            }
            // A service already running gets another start command without being created again.
            sc.startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent, Activity from, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals("com.ralrelin.digitokiql")) {
            outside.add(intent);
            return null;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (cls.isInstance(stack.get(i).get())) {
                    while (stack.size() > i) close(stack.get(stack.size() - 1));
                    break;
                }
            }
        }
        if (!stack.isEmpty()) {
            ActivityController<?> below = stack.get(stack.size() - 1);
            below.pause();     // Android pauses it, finishing or not, before the next one starts
            // A finishing activity is paused here and only closed later by follow(); this mark
            // lets close() stop it without pausing it twice.
            if (below.get().isFinishing()) pausedFinishing.add(below);
            // Services stopped during the pause are settled before the new activity can start any
            // of its own.
            services();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        any = c.get();
        if (requestCode >= 0) requestCodes.put(c.get(), requestCode);
        try {
            c.setup();
        } catch (RuntimeException e) {
            // The half-built activity is dropped so top() never returns it, and the failure still
            // reaches the test.
            stack.remove(c);
            throw e;
        }
        if (stack.size() > 1) {
            ActivityController<?> below = stack.get(stack.size() - 2);
            // A finishing activity below is not stopped here; close() stops and destroys it once
            // follow() sees it finishing.
            if (!below.get().isFinishing()) below.stop();
        }
        shown.add(cls.getSimpleName());
        System.out.println("screen: " + cls.getName());
        // Files are numbered by screens shown so far, such as 3-OTPActivity.png.
        if (screens != null) screenshot(c.get(), shown.size() + "-" + cls.getSimpleName());
        return c.get();
    }

    private void finished(ActivityController<?> c) {
        int i = stack.indexOf(c);
        boolean wasTop = i == stack.size() - 1;
        Activity child = c.get();
        close(c);
        // Only children started for a result (request code 0 or more) report back, and always to
        // the activity just below them.
        if (i > 0 && requestCodes.containsKey(child)) {
            ShadowActivity sc = shadowOf(child);
            shadowOf(stack.get(i - 1).get()).receiveResult(child.getIntent(), sc.getResultCode(), sc.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            ActivityController<?> now = stack.get(stack.size() - 1);
            // The activity below comes back to the front only when the top one left; if it is
            // finishing too, the next pass of follow() closes it.
            if (!now.get().isFinishing()) now.restart().resume();
        }
    }

    private void close(ActivityController<?> c) {
        stack.remove(c);
        // Activities marked when paused while finishing skip the second pause.
        try {
            (pausedFinishing.remove(c) ? c : c.pause()).stop().destroy();
        } catch (IllegalStateException ignored) {
            // already past that state
        }
        services();
    }

    private static String name(Activity a) {
        return a == null ? "none" : a.getClass().getSimpleName();
    }

    /** Draws the activity's window into a PNG file. */
    public void screenshot(Activity a, String name) {
        View root = a.getWindow().getDecorView();
        // A window not yet laid out has zero size, and a bitmap needs a positive width and height,
        // so 480 by 800 is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
