package com.belrelin.caiwang.activity;

import static com.belrelin.caiwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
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

import java.time.LocalDateTime;

import stubs.Articles;
import stubs.BackendStub;
import stubs.Users;

/** The user profile (job 12), opened through UserProfileActivity.start as the comment avatars and followers list open it. */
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
        User.setCurrentToken(backend.users.issueTokens(me).get("access").getAsString());
        User.setUserInfo(new Gson().fromJson(backend.users.info(me, me), UserInfo.class));
    }

    /** The profile shows the user and their articles; follow and unfollow change the button and the followers count. */
    @Test
    public void followAndUnfollowChangeTheProfile() throws Exception {
        Articles.Article a = backend.articles.add(author.id, "作者的文章", "<p>正文</p>", "ssq", LocalDateTime.now());
        UserProfileActivity profile = open(author);
        RecyclerView rv = profile.findViewById(R.id.rv_user_articles);
        TextView follow = profile.findViewById(R.id.btn_follow);
        waitUntil(() -> text(profile, R.id.tv_nickname).equals(author.nickname) && rv.getChildCount() == 2);
        assertEquals("粉丝 0", text(profile, R.id.tv_followers_count));
        assertEquals("文章 1", text(profile, R.id.tv_articles_count));
        assertEquals("关注", follow.getText().toString());

        follow.performClick();
        waitUntil(() -> text(profile, R.id.tv_followers_count).equals("粉丝 1"));
        assertEquals("取消关注", follow.getText().toString());
        assertTrue(backend.follows.isFollowing(me.id, author.id));

        follow.performClick();
        waitUntil(() -> text(profile, R.id.tv_followers_count).equals("粉丝 0"));
        assertEquals("关注", follow.getText().toString());
        assertFalse(backend.follows.isFollowing(me.id, author.id));

        rv.getChildAt(1).performClick();
        Intent article = shadowOf(profile).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(String.valueOf(a.id), article.getStringExtra("articleId"));
    }

    /** One's own profile offers no follow button. */
    @Test
    public void ownProfileHasNoFollowButton() throws Exception {
        UserProfileActivity profile = open(me);
        waitUntil(() -> text(profile, R.id.tv_nickname).equals(me.nickname));
        assertEquals(View.GONE, profile.findViewById(R.id.btn_follow).getVisibility());
    }

    private UserProfileActivity open(Users.Account user) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        UserProfileActivity.start(caller, user.id);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    private Users.Account newUser() {
        String name = "p" + System.nanoTime();
        return backend.users.create(name, "secret1", "用户" + name.substring(name.length() - 5), name + "@example.com");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
