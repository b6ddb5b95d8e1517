package com.ralrelin.digitokiql;

import com.ralrelin.digitokiql.iql.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start example: launches the manifest's launcher activity under Robolectric as its host, with
 * the game-server stand-in running on this machine, runs the app's own timers for a few seconds of
 * the main looper's clock, prints each screen's class and saves a PNG of each under target/screens.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host().screenshots(new File("target/screens"));
        try {
            host.launch(SplashScreen.class);
            // Long.getLong reads the system property start.millis and falls back to 8000 ms when
            // it is unset or not a number. For example, -Dstart.millis=15000 runs fifteen seconds
            // of looper time.
            host.run(Long.getLong("start.millis", 8000));
            // top() can be null once every screen has finished, so the last screenshot is taken
            // only when a screen remains.
            if (host.top() != null) host.screenshot(host.top(), "last-" + host.top().getClass().getSimpleName());
        } finally {
            host.stop();
        }
    }
}
