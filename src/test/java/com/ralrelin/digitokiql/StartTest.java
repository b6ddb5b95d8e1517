/*
 * Drives the app's first screens through Host under Robolectric. One test starts the splash screen
 * with no stored login and expects it to give way to the home screen. The other logs in by phone
 * number and waits for the game list. Each test builds its own Host, and tearDown stops it.
 */
package com.ralrelin.digitokiql;

import static org.junit.Assert.assertEquals;

import com.ralrelin.digitokiql.iql.HomeScreen;
import com.ralrelin.digitokiql.iql.SplashScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launcherShowsSplashThenHomeWithoutStoredLogin() throws Exception {
        host = new Host();
        host.launch(SplashScreen.class);
        // Four seconds of looper time still falls inside the splash; the next second must bring
        // HomeScreen, and host.shown keeps each screen's simple name in the order shown.
        host.run(4000);
        assertEquals(SplashScreen.class, host.top().getClass());
        host.waitFor(HomeScreen.class, 1000);
        assertEquals(Arrays.asList("SplashScreen", "HomeScreen"), host.shown);
    }

    @Test
    public void loginReachesGameList() throws Exception {
        host = new Host();
        host.login("9876543210");
        host.waitFor(com.ralrelin.digitokiql.iql.SelectGameActivity.class, 3000);
        host.run(3000);
    }
}
