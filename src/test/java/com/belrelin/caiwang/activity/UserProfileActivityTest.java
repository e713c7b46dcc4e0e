/*
 * Drives the user profile screen under Robolectric against a BackendStub seeded for each test.
 * setUp creates a viewer and an author, logs in as the viewer with a freshly issued access token
 * and stores the viewer's info in User. One test reaches the profile by tapping a comment's avatar
 * on the article page, then follows, unfollows and opens an article. The other destroys the
 * profile before its answers arrive and checks they are dropped. Assertions on server-driven text
 * go through waitUntil, because every answer arrives asynchronously.
 */
package com.belrelin.caiwang.activity;

import static com.belrelin.caiwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.TestSupport;
import com.belrelin.caiwang.User;
import com.belrelin.caiwang.activity.article.ArticleActivity;
import com.belrelin.caiwang.model.UserInfo;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDateTime;

import stubs.Articles;
import stubs.BackendStub;
import stubs.Users;

/** The user profile (job 12), opened from a comment's avatar on the article page. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    private BackendStub backend;
    private Users.Account me;
    private Users.Account author;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        User.setContext(RuntimeEnvironment.getApplication());
        me = newUser();
        author = newUser();
        // Requests go out as the viewer, so the follow state is the viewer's relation to the
        // author.
        User.setCurrentToken(backend.users.issueTokens(me).get("access").getAsString());
        User.setUserInfo(new Gson().fromJson(backend.users.info(me, me), UserInfo.class));
    }

    /** The profile shows the user and their articles; follow and unfollow change the button and the followers count. */
    @Test
    public void anAvatarOpensTheProfileWhereFollowAndUnfollowChangeIt() throws Exception {
        // The author owns one article and one top-level comment (parent 0); that comment's avatar
        // is the way into the profile.
        Articles.Article a = backend.articles.add(author.id, "作者的文章", "<p>正文</p>", "ssq", LocalDateTime.now());
        backend.comments.add(a.id, author.id, 0, "作者的评论", LocalDateTime.now());
        UserProfileActivity profile = openFromAvatar(a);
        RecyclerView rv = profile.findViewById(R.id.rv_user_articles);
        TextView follow = profile.findViewById(R.id.btn_follow);
        // Waits for both the profile answer (the nickname) and the article page (two list rows)
        // before asserting.
        waitUntil(() -> text(profile, R.id.tv_nickname).equals(author.nickname) && rv.getChildCount() == 2);
        assertEquals("粉丝 0", text(profile, R.id.tv_followers_count));
        assertEquals("文章 1", text(profile, R.id.tv_articles_count));
        assertEquals("关注", follow.getText().toString());

        // Each count comes from the reloaded profile, so waiting on the followers text also waits
        // for the new button label.
        follow.performClick();
        waitUntil(() -> text(profile, R.id.tv_followers_count).equals("粉丝 1"));
        assertEquals("取消关注", follow.getText().toString());
        // Checks the backend itself, not only the screen.
        assertTrue(backend.follows.isFollowing(me.id, author.id));

        follow.performClick();
        waitUntil(() -> text(profile, R.id.tv_followers_count).equals("粉丝 0"));
        assertEquals("关注", follow.getText().toString());
        assertFalse(backend.follows.isFollowing(me.id, author.id));

        // The second row holds the author's article; tapping it must start the article page with
        // the id as a string.
        rv.getChildAt(1).performClick();
        Intent article = shadowOf(profile).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(String.valueOf(a.id), article.getStringExtra("articleId"));
    }

    /** Closed before its answers come, the profile drops them without failing. */
    @Test
    public void answersAfterTheProfileIsClosedAreDropped() throws Exception {
        // An avatar URL sends showProfile down its Glide branch, the call that would fail on a
        // destroyed activity.
        author.avatar = backend.baseUrl() + "media/avatar.png";
        backend.articles.add(author.id, "作者的文章", "<p>正文</p>", "ssq", LocalDateTime.now());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserProfileActivity.start(host, author.id);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Only create runs, so both requests are queued; the activity is then destroyed before any
        // answer arrives.
        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class, intent).create();
        RecyclerView rv = controller.get().findViewById(R.id.rv_user_articles);
        controller.destroy();
        // The article answer still reaches the adapter, which shows that answers do come back
        // after destroy.
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);
        // Idling for about half a second lets the profile answer arrive too; the test passes if
        // that answer is dropped without an exception.
        for (int i = 0; i < 25; i++) { // the profile's answer too
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the article page as a feed row does and taps the avatar of its one comment. */
    private UserProfileActivity openFromAvatar(Articles.Article a) throws Exception {
        // The same extras a feed row sends: the backend's article JSON as the viewer sees it, and
        // its id as a string.
        Intent show = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("article", backend.articles.json(a, me).toString())
                .putExtra("articleId", String.valueOf(a.id));
        ArticleActivity page = Robolectric.buildActivity(ArticleActivity.class, show).setup().get();
        RecyclerView comments = page.findViewById(R.id.rv_comments);
        // Waits for the single comment row before tapping its avatar.
        waitUntil(() -> comments.getChildCount() == 1);
        comments.getChildAt(0).findViewById(R.id.comment_avatar).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    private Users.Account newUser() {
        // nanoTime keeps names unique across tests, and the nickname takes the last five
        // characters: for example, p1234567890 gives 用户67890.
        String name = "p" + System.nanoTime();
        return backend.users.create(name, "secret1", "用户" + name.substring(name.length() - 5), name + "@example.com");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
