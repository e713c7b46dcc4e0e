package com.belrelin.caiwang;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    /** Session: tokens saved in "user_preferences" come back with loadTokens, and clearTokens drops them. */
    @Test
    public void tokensSurviveARestartUntilCleared() {
        User.setContext(RuntimeEnvironment.getApplication());
        User.setCurrentToken("access-1");
        User.setRefreshToken("refresh-1");
        User.saveTokens();
        User.setCurrentToken("");
        User.setRefreshToken("");

        User.loadTokens();
        assertEquals("access-1", User.getCurrentToken());
        assertEquals("refresh-1", User.getRefreshToken());

        User.clearTokens();
        User.loadTokens();
        assertEquals("", User.getCurrentToken());
    }
}
