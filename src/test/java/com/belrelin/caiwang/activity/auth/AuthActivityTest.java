/*
 * Drives AuthActivity under Robolectric against BackendStub by typing into views found by id,
 * clicking buttons, then waiting on a toast text, the fragment in R.id.fragment_container, or
 * isFinishing. setUp resets the static login state in User and TokenAuthenticator, so one test's
 * tokens never make the next test start logged in. Email codes are read back from backend.users
 * only after the send-code toast appears. The static helpers, logIn above all, are left visible so
 * other tests can log in through the real screen.
 */
package com.belrelin.caiwang.activity.auth;

import static com.belrelin.caiwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.TestSupport;
import com.belrelin.caiwang.TokenAuthenticator;
import com.belrelin.caiwang.User;
import com.belrelin.caiwang.fragment.LoginFragment;
import com.belrelin.caiwang.fragment.RegisterFragment;
import com.belrelin.caiwang.fragment.ResetPasswordFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendStub;

/** Log in, register and reset the password on AuthActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    /**
     * Taken fresh from TestSupport.backend() in setUp, then used to seed accounts and read issued
     * email codes.
     */
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // MainActivity hands itself to User before anything stores tokens.
        User.setContext(RuntimeEnvironment.getApplication());
        // User.clearTokens runs only after setContext, as in the app; without it a login from an
        // earlier test would leave User.isLogin true.
        User.clearTokens();
        TokenAuthenticator.resetRedirectFlag();
    }

    /**
     * The show_register extra picks the first fragment: true shows RegisterFragment, false the
     * login form; setup() carries the activity through create, start and resume.
     */
    static AuthActivity open(boolean showRegister) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .putExtra("show_register", showRegister);
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    static void type(AuthActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static Fragment shown(AuthActivity a) {
        // Idling the main looper lets pending fragment transactions commit, otherwise
        // findFragmentById can still return the fragment that was just replaced.
        ShadowLooper.idleMainLooper();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Fills the login form with the terms box ticked and presses the button. */
    static void submitLogin(AuthActivity a, String account, String password) {
        type(a, R.id.et_account, account);
        type(a, R.id.et_password, password);
        ((CheckBox) a.findViewById(R.id.cb_agree_terms)).setChecked(true);
        // The terms box is ticked on every submit because attemptLogin checks it before anything
        // else.
        a.findViewById(R.id.btn_login).performClick();
    }

    /** Logs in from a fresh AuthActivity and waits until the screen closes. */
    public static void logIn(String account, String password) throws InterruptedException {
        AuthActivity a = open(false);
        submitLogin(a, account, password);
        // Login success is observed only as the activity finishing, so callers return once the
        // tokens are stored.
        waitUntil(a::isFinishing);
    }

    private void waitForToast(String text) throws InterruptedException {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String sendCode(AuthActivity a, String email) throws InterruptedException {
        type(a, R.id.et_email, email);
        a.findViewById(R.id.btn_send_code).performClick();
        // Reading the code before this toast appears could find no code yet for the address.
        waitForToast("验证码已发送");
        return backend.users.lastEmailCode(email);
    }

    @Test
    public void wrongPasswordShowsTheServerError() throws Exception {
        AuthActivity a = open(false);
        // The same account logs in with demo123 in the next test, so only the password is wrong
        // here.
        submitLogin(a, "demo", "wrong-password");
        waitForToast("用户名或密码错误");
        assertFalse(a.isFinishing());
        assertFalse(User.isLogin());
    }

    @Test
    public void rightPasswordStoresTokensAndUserAndFinishes() throws Exception {
        logIn("demo", "demo123");
        assertEquals("演示用户", User.getUserInfo().getNickname());
        // Mode 0 is MODE_PRIVATE; comparing the stored values with User's getters shows the tokens
        // were persisted and not just held in memory.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("user_preferences", 0);
        assertEquals(User.getCurrentToken(), prefs.getString("access_token", null));
        assertEquals(User.getRefreshToken(), prefs.getString("refresh_token", null));
        assertFalse(User.getCurrentToken().isEmpty());
        assertFalse(User.getRefreshToken().isEmpty());
    }

    /** Leaving before the answer: the login still counts, and the closed screen shows nothing. */
    @Test
    public void loginAnswerAfterLeavingIsKeptQuietly() throws Exception {
        ActivityController<AuthActivity> c = Robolectric.buildActivity(AuthActivity.class).setup();
        submitLogin(c.get(), "demo", "demo123");
        // The activity is destroyed before the async answer arrives; User still becomes logged in,
        // and no toast is ever recorded.
        c.pause().stop().destroy();
        waitUntil(User::isLogin);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** attemptLogin: terms box first, then password length, then account; the privacy dialog. */
    @Test
    public void loginFormRules() throws Exception {
        AuthActivity a = open(false);
        type(a, R.id.et_account, "demo");
        type(a, R.id.et_password, "demo123");
        // Account and password are valid here, yet the terms toast appears, which proves the terms
        // check runs first.
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("请阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());

        // "12345" is five characters, one below the six-character minimum.
        submitLogin(a, "demo", "12345");
        assertEquals("密码长度不能少于6位", ((EditText) a.findViewById(R.id.et_password)).getError());

        // An account of two spaces counts as empty, and the password error from the previous
        // submit is gone now that the password is long enough.
        submitLogin(a, "  ", "demo123");
        assertEquals("请输入账号", ((EditText) a.findViewById(R.id.et_account)).getError());
        assertNull(((EditText) a.findViewById(R.id.et_password)).getError());
        assertFalse(User.isLogin());

        a.findViewById(R.id.tv_privacy).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.privacy_policy),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void registerWithTheCodeThenLogIn() throws Exception {
        AuthActivity a = open(true);
        assertTrue(shown(a) instanceof RegisterFragment);
        String code = sendCode(a, "newbie@example.com");
        type(a, R.id.et_username, "newbie");
        type(a, R.id.et_nickname, "新人");
        type(a, R.id.et_password, "secret1");
        type(a, R.id.et_password_confirm, "secret1");
        type(a, R.id.et_email_code, code);
        a.findViewById(R.id.btn_register).performClick();
        waitUntil(() -> shown(a) instanceof LoginFragment);

        submitLogin(a, "newbie", "secret1");
        waitUntil(a::isFinishing);
        assertEquals("新人", User.getUserInfo().getNickname());
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        AuthActivity a = open(true);
        String code = sendCode(a, "wrongcode@example.com");
        type(a, R.id.et_username, "wrongcode");
        type(a, R.id.et_password, "secret1");
        type(a, R.id.et_password_confirm, "secret1");
        // Adding one modulo 1_000_000 and padding to six digits always gives a different six-digit
        // code, e.g. "999999" becomes "000000".
        type(a, R.id.et_email_code, String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000));
        a.findViewById(R.id.btn_register).performClick();
        waitForToast("验证码错误");
        assertTrue(shown(a) instanceof RegisterFragment);
        // Nothing is created for the username when the code is refused.
        assertNull(backend.users.find("wrongcode"));
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() throws Exception {
        // Seeding the account directly gives it a known old password and the email the reset code
        // is sent to.
        backend.users.create("forgetful", "oldpass1", "健忘", "forgetful@example.com");
        AuthActivity a = open(false);
        a.findViewById(R.id.tv_forgot_password).performClick();
        assertTrue(shown(a) instanceof ResetPasswordFragment);
        String code = sendCode(a, "forgetful@example.com");
        type(a, R.id.et_email_code, code);
        type(a, R.id.et_new_password, "newpass1");
        a.findViewById(R.id.btn_reset_password).performClick();
        waitUntil(() -> shown(a) instanceof LoginFragment);

        // The old password must now fail and only the new one log in.
        submitLogin(a, "forgetful", "oldpass1");
        waitForToast("用户名或密码错误");
        submitLogin(a, "forgetful", "newpass1");
        waitUntil(a::isFinishing);
        assertNotEquals("", User.getCurrentToken());
    }
}
