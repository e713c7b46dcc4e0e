/*
 * Exercises MainActivity's my tab against the in-process backend from TestSupport. Each test
 * creates fresh accounts and seeds follows, comments or releases, either through the backend
 * object or through real HTTP calls. It stores tokens the way login does, then opens the tab and
 * checks its views. Server replies arrive asynchronously, so every check that depends on one goes
 * through waitFor, and list rows are read only after laidOut forces a layout pass. The fields
 * controller and my are filled by openMyTab and read by text and row, so those helpers only work
 * after it.
 */
package com.belrelin.caiwang.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.MainActivity;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.TestSupport;
import com.belrelin.caiwang.User;
import com.belrelin.caiwang.activity.FollowersListActivity;
import com.belrelin.caiwang.activity.auth.AuthActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubs.BackendStub;
import stubs.CheckIn;
import stubs.My;
import stubs.Users;

/** The my tab, reached from MainActivity's navigation_my. */
@RunWith(RobolectricTestRunner.class)
public class MyTest {

    /**
     * Static and never reset, so every account created by any test in the class gets a distinct
     * username: "my1", "my2" and so on.
     */
    private static final AtomicInteger USERS = new AtomicInteger();

    private BackendStub backend;
    private ActivityController<MainActivity> controller;
    /**
     * Root view of the fragment tagged "my", which openMyTab replaces for each test.
     */
    private View my;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // The context is set before the token calls that follow use User.
        User.setContext(RuntimeEnvironment.getApplication());
        // Each test starts logged out.
        User.clearTokens();
        // Clears published releases, so the update check begins with no newer version and
        // updateCheckOffersTheNewerVersion can first expect "当前已是最新版本".
        backend.my.withdrawAll();
    }

    /** Logged out the tab offers to log in; after logging in (back from AuthActivity) it shows the user. */
    @Test
    public void logInFromTheTabShowsTheUser() throws Exception {
        openMyTab();
        assertEquals(View.VISIBLE, my.findViewById(R.id.layout_logged_out).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.layout_logged_in).getVisibility());
        my.findViewById(R.id.btn_login).performClick();
        // Robolectric records the started intent instead of running AuthActivity. The login itself
        // is replayed below by storing tokens directly.
        Intent auth = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());

        Users.Account me = newUser();
        me.isVip = true;
        me.vipExpireDate = "2099-12-31";
        Users.Account fan = newUser();
        follow(fan, me);
        backend.articles.add(me.id, "我的文章", "正文", "cpmb", java.time.LocalDateTime.now());
        logIn(me); // what LoginFragment stores
        // Pausing and resuming puts the activity through onResume again, as returning from
        // AuthActivity would, so the tab reloads with the stored tokens.
        controller.pause().resume();

        waitFor(() -> text(R.id.tv_nickname).equals(me.nickname));
        assertEquals(View.GONE, my.findViewById(R.id.layout_logged_out).getVisibility());
        assertEquals("VIP 会员（2099-12-31 到期）", text(R.id.tv_vip));
        assertEquals("积分 0", text(R.id.tv_points));
        assertEquals("粉丝 1", text(R.id.tv_followers_count));
        assertEquals("关注 0", text(R.id.tv_following_count));
        assertEquals("文章 1", text(R.id.tv_articles_count));
        // The one unread message comes from fan's follow. notificationsAreMarkedRead counts a
        // follow the same way.
        assertEquals("消息（1 未读）", text(R.id.btn_notifications));
        assertEquals(me.id, User.getUserInfo().getId());
    }

    /** Check-in adds points once; the day's second try is refused and adds nothing. */
    @Test
    public void checkInOnceADay() throws Exception {
        Users.Account me = logIn(newUser());
        openMyTab();
        View checkIn = my.findViewById(R.id.btn_check_in);
        // The check-in button is only pressed once the profile has loaded and the button is
        // enabled.
        waitFor(() -> checkIn.isEnabled() && text(R.id.tv_nickname).equals(me.nickname));

        checkIn.performClick();
        // The new account starts at 0 points, so a single check-in shows exactly CheckIn.POINTS.
        waitFor(() -> text(R.id.tv_points).equals("积分 " + CheckIn.POINTS));
        assertEquals("今日已签到", text(R.id.btn_check_in));
        assertFalse(checkIn.isEnabled());

        // performClick calls the listener even on a disabled view, so this second request still
        // reaches the backend, and its refusal arrives as a toast.
        checkIn.performClick();
        waitFor(() -> "签到失败: 今日已签到".equals(ShadowToast.getTextOfLatestToast()));
        // me is the backend's own account object, so this reads the server-side balance: still one
        // check-in's worth.
        assertEquals(CheckIn.POINTS, me.points);
    }

    /** The points history lists the check-in with its sign and its UTC time shown to the minute in the device's zone. */
    @Test
    public void pointsHistoryListsTheCheckIn() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Asia/Shanghai is UTC+8, so the time set below, 06:30:15.750Z, must show as 14:30 local,
        // with the seconds and fraction dropped.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            Users.Account me = logIn(newUser());
            openMyTab();
            my.findViewById(R.id.btn_check_in).performClick();
            waitFor(() -> text(R.id.tv_points).equals("积分 " + CheckIn.POINTS));

            // The entry is edited before the history is opened, so the list's fetch returns this
            // fixed time instead of the real check-in moment.
            me.pointsHistory.get(0).addProperty("created_at", "2026-03-08T06:30:15.750000Z");
            my.findViewById(R.id.btn_points_history).performClick();
            View row = row(0);
            assertEquals("每日签到", ((TextView) row.findViewById(R.id.tv_description)).getText().toString());
            assertEquals("+" + CheckIn.POINTS, ((TextView) row.findViewById(R.id.tv_points_change)).getText().toString());
            assertEquals("2026-03-08 14:30", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
        } finally {
            // Restored in finally so a failed assertion cannot leave later tests in the Shanghai
            // zone.
            TimeZone.setDefault(zone);
        }
    }

    /** Another user's comment arrives unread; tapping it marks it read, "mark all" clears the rest. */
    @Test
    public void notificationsAreMarkedRead() throws Exception {
        Users.Account me = logIn(newUser());
        Users.Account other = newUser();
        int article = backend.articles.add(me.id, "标题", "正文", "cpmb", java.time.LocalDateTime.now()).id;
        follow(other, me);
        JsonObject comment = new JsonObject();
        comment.addProperty("article", article);
        comment.addProperty("content", "写得好");
        post(other, "api/comments/", RequestBody.create(comment.toString(), MediaType.get("application/json")));
        openMyTab();
        // Two unread: the follow and the comment.
        waitFor(() -> text(R.id.btn_notifications).equals("消息（2 未读）"));

        my.findViewById(R.id.btn_notifications).performClick();
        // Row 0 is the comment, because it was posted after the follow.
        View newest = row(0);
        assertEquals("评论消息", ((TextView) newest.findViewById(R.id.tv_type)).getText().toString());
        assertEquals(other.nickname + " 评论了你的文章《标题》：写得好",
                ((TextView) newest.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.tv_unread).getVisibility());

        newest.performClick();
        waitFor(() -> text(R.id.btn_notifications).equals("消息（1 未读）"));
        assertEquals(View.GONE, row(0).findViewById(R.id.tv_unread).getVisibility());
        // Row 1 is the follow, which stays unread until "mark all" below.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.tv_unread).getVisibility());

        my.findViewById(R.id.btn_mark_all_read).performClick();
        waitFor(() -> text(R.id.btn_notifications).equals("消息（0 未读）"));
        assertEquals(View.GONE, row(1).findViewById(R.id.tv_unread).getVisibility());
    }

    /** Followers open FollowersListActivity; following lists in the tab. */
    @Test
    public void followersAndFollowingList() throws Exception {
        Users.Account me = logIn(newUser());
        Users.Account fan = newUser();
        Users.Account idol = newUser();
        follow(fan, me);
        follow(me, idol);
        openMyTab();
        waitFor(() -> text(R.id.tv_following_count).equals("关注 1"));

        // Following is listed in the tab's own rv_list, while followers start a separate activity
        // below.
        my.findViewById(R.id.tv_following_count).performClick();
        assertEquals(idol.nickname, ((TextView) row(0).findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals(1, ((RecyclerView) my.findViewById(R.id.rv_list)).getAdapter().getItemCount());

        my.findViewById(R.id.tv_followers_count).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(FollowersListActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is not launched by Robolectric, so the activity is built from it
        // here.
        FollowersListActivity list = Robolectric.buildActivity(FollowersListActivity.class, intent).setup().get();
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        waitFor(() -> laidOut(rv).getChildCount() == 1);
        assertEquals(fan.nickname, ((TextView) rv.getChildAt(0).findViewById(R.id.tv_nickname)).getText().toString());
    }

    /** The update check offers the stand-in's newer version, and says so when it has none. */
    @Test
    public void updateCheckOffersTheNewerVersion() throws Exception {
        logIn(newUser());
        openMyTab();
        my.findViewById(R.id.btn_check_update).performClick();
        waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());

        // Publishes a release with version code 2 and name 1.1.0, which the next check must offer
        // in a dialog.
        backend.my.publish(new My.Release(2, "1.1.0", "修复问题", false, new byte[] {'P', 'K'}));
        my.findViewById(R.id.btn_check_update).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本：1.1.0",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("修复问题", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** Log out blacklists the refresh token and returns the tab to its logged-out state. */
    @Test
    public void logOutReturnsToLoggedOut() throws Exception {
        Users.Account me = logIn(newUser());
        // The access token is kept before logout so that the backend can be asked afterwards
        // whether it still maps to an account.
        String access = User.getCurrentToken();
        openMyTab();
        waitFor(() -> text(R.id.tv_nickname).equals(me.nickname));

        my.findViewById(R.id.btn_logout).performClick();
        waitFor(() -> my.findViewById(R.id.layout_logged_out).getVisibility() == View.VISIBLE);
        assertFalse(User.isLogin());
        // After logout the backend no longer resolves the old access token to an account.
        assertNull(backend.users.accountForAccessToken(access));
        assertEquals(View.GONE, my.findViewById(R.id.layout_logged_in).getVisibility());
    }

    // ---- helpers ----

    private void openMyTab() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle(); // the tab listener is set in a posted task
        BottomNavigationView nav = controller.get().findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.navigation_my);
        // requireView throws if the fragment has no view yet, so this line depends on the tab
        // switch having already created the fragment.
        my = controller.get().getSupportFragmentManager().findFragmentByTag("my").requireView();
    }

    private Users.Account newUser() {
        int n = USERS.incrementAndGet();
        // The arguments are username, password "secret1", nickname "用户n" and a null fourth value,
        // the same slot seed() fills with an e-mail.
        return backend.users.create("my" + n, "secret1", "用户" + n, null);
    }

    /** Stores the tokens as LoginFragment does, so MainActivity's loadTokens finds them. */
    private Users.Account logIn(Users.Account a) {
        // Tokens are issued directly by the backend object, without an HTTP login. When this runs
        // before openMyTab, MainActivity finds them at setup. Otherwise a pause and resume is
        // needed, as in logInFromTheTabShowsTheUser.
        JsonObject tokens = backend.users.issueTokens(a);
        User.setCurrentToken(tokens.get("access").getAsString());
        User.setRefreshToken(tokens.get("refresh").getAsString());
        User.saveTokens();
        return a;
    }

    private void follow(Users.Account who, Users.Account whom) throws Exception {
        // who becomes a follower of whom. The form field carries whom's id.
        post(who, "api/users/follow/", new FormBody.Builder().add("followed", String.valueOf(whom.id)).build());
    }

    /** A request by another client of the stand-in. */
    private void post(Users.Account as, String path, RequestBody body) throws Exception {
        // A fresh access token is issued for as on every call, so the request is made as that
        // account, independent of the app's stored login.
        Request request = new Request.Builder().url(backend.baseUrl() + path)
                .header("Authorization", "Bearer " + backend.users.issueTokens(as).get("access").getAsString())
                .post(body).build();
        try (okhttp3.Response r = new OkHttpClient().newCall(request).execute()) {
            // The response body is the assertion message, so a failed call shows the server's
            // reply. try-with-resources closes the response.
            assertTrue(r.body().string(), r.isSuccessful());
        }
    }

    private String text(int id) {
        // Only valid for ids whose view is a TextView.
        return ((TextView) my.findViewById(id)).getText().toString();
    }

    /** Row {@code i} of the tab's list, once it is there. */
    private View row(int i) throws Exception {
        RecyclerView rv = my.findViewById(R.id.rv_list);
        waitFor(() -> laidOut(rv).getChildCount() > i);
        // getChildAt counts laid-out children, so it equals adapter position i only while the list
        // sits at its top.
        return rv.getChildAt(i);
    }

    private static RecyclerView laidOut(RecyclerView rv) {
        // Measures and lays out the whole window at exactly 480×800 so the RecyclerView creates
        // child views for its items. Rows that do not fit in 800 pixels are not created.
        View root = rv.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return rv;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // Polls through TestSupport.waitUntil.
        TestSupport.waitUntil(condition);
    }
}
