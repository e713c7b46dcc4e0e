package com.belrelin.caiwang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belrelin.caiwang.activity.auth.AuthActivity;
import com.belrelin.caiwang.activity.auth.AuthActivityTest;
import com.belrelin.caiwang.api.ApiClient;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Response;
import stubs.Users;

/** The saved session, and TokenAuthenticator's refresh-and-retry or back-to-login on a 401. */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    private final long accessLifetime = Users.accessTokenLifetimeMillis;
    private final long refreshLifetime = Users.refreshTokenLifetimeMillis;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        User.setContext(RuntimeEnvironment.getApplication());
        User.clearTokens();
        // Clears the flag TokenAuthenticator keeps between calls, so the back-to-login path can
        // fire again in this test.
        TokenAuthenticator.resetRedirectFlag();
    }

    @After
    public void restoreLifetimes() {
        Users.accessTokenLifetimeMillis = accessLifetime;
        Users.refreshTokenLifetimeMillis = refreshLifetime;
    }

    /** Session: tokens saved in "user_preferences" come back with loadTokens, and clearTokens drops them. */
    @Test
    public void tokensSurviveARestartUntilCleared() {
        User.setCurrentToken("access-1");
        User.setRefreshToken("refresh-1");
        User.saveTokens();
        // Blanks the in-memory tokens, so the values that loadTokens brings back can only have
        // come from storage.
        User.setCurrentToken("");
        User.setRefreshToken("");

        User.loadTokens();
        assertEquals("access-1", User.getCurrentToken());
        assertEquals("refresh-1", User.getRefreshToken());

        User.clearTokens();
        User.loadTokens();
        // Once cleared, loading gives empty strings rather than the old tokens.
        assertEquals("", User.getCurrentToken());
    }

    @Test
    public void expiredAccessTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        Users.accessTokenLifetimeMillis = 500;
        AuthActivityTest.logIn("demo", "demo123");
        String expired = User.getCurrentToken();
        // 600 ms is more than the 500 ms lifetime, so the token from the login has expired by the
        // call below.
        Thread.sleep(600);
        // Restored before the refresh happens, so the new access token gets the normal lifetime
        // and the retried call succeeds.
        Users.accessTokenLifetimeMillis = accessLifetime;

        Response<JsonObject> r = ApiClient.getInstance().getApiService().getCurrentUserInfo().execute();
        assertEquals(200, r.code());
        // priorResponse is OkHttp's earlier response in the same call: one 401, then the retried
        // 200.
        assertEquals(401, r.raw().priorResponse().code());
        // No response before that 401, so the refresh-and-retry happened exactly once.
        assertNull(r.raw().priorResponse().priorResponse());
        assertNotEquals(expired, User.getCurrentToken());
        // Reloading from storage shows that the refreshed token was saved as well as kept in
        // memory.
        User.loadTokens();
        assertNotEquals(expired, User.getCurrentToken());
    }

    @Test
    public void failedRefreshClearsTheTokensAndOpensLogin() throws Exception {
        Users.accessTokenLifetimeMillis = 300;
        Users.refreshTokenLifetimeMillis = 300;
        AuthActivityTest.logIn("demo", "demo123");
        // 400 ms outlives both 300 ms lifetimes, so the refresh token is rejected as well.
        Thread.sleep(400);

        Response<JsonObject> r = ApiClient.getInstance().getApiService().getCurrentUserInfo().execute();
        // With no usable refresh, the caller gets the original 401 and no retry.
        assertEquals(401, r.code());
        // The login start and the toast are posted to the main looper; idling runs them before
        // they are checked.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("", User.getCurrentToken());
        User.loadTokens();
        // The refresh token is gone from storage too, not only from memory.
        assertEquals("", User.getRefreshToken());
    }
}
