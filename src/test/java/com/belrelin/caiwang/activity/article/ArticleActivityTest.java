/*
 * Tests the article page, and the image viewer it opens, under Robolectric against a BackendStub
 * seeded for each test. setUp creates a reader and another user, logs in as the reader, saves the
 * tokens for MainActivity and swaps Glide's URL loader so no image request leaves the process.
 * Most tests build the page with the extras a home feed row sends. They then wait until the view
 * count reaches the backend, so the page's startup calls have landed before they act. Helpers at
 * the end walk view trees to find feed rows, comment rows and dialog inputs by their text.
 */
package com.belrelin.caiwang.activity.article;

import static com.belrelin.caiwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.MainActivity;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.TestSupport;
import com.belrelin.caiwang.User;
import com.belrelin.caiwang.activity.ImageViewActivity;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.fragment.BaseFragment;
import com.belrelin.caiwang.model.Article;
import com.belrelin.caiwang.model.Comment;
import com.belrelin.caiwang.model.UserInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.List;

import stubs.Articles;
import stubs.BackendStub;
import stubs.Comments;
import stubs.Users;

/** The article page (job 11) and the image viewer reached from a comment (job 12), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

    private final Gson gson = new Gson();
    private BackendStub backend;
    private Users.Account me;
    private Users.Account other;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        User.setContext(RuntimeEnvironment.getApplication());
        me = newUser();
        other = newUser();
        User.setCurrentToken(backend.users.issueTokens(me).get("access").getAsString());
        // MainActivity reads the saved tokens, so they must be stored, not only set.
        User.saveTokens(); // MainActivity loads the saved ones
        User.setUserInfo(gson.fromJson(backend.users.info(me, me), UserInfo.class));
        keepGlideOffTheNetwork();
    }

    /** A home feed row opens the page: the article and its comments show, the view is counted; no author controls for a reader. */
    @Test
    public void feedRowOpensTheArticleAndItsComments() throws Exception {
        // Set before MainActivity starts, matching the article's type pl5 so its row can appear in
        // the feed.
        BaseFragment.setLottery_category("体彩");
        BaseFragment.setLottery_type("pl5");
        Articles.Article a = backend.articles.add(other.id, "排列5号码分析", "<p>冷热号分析正文</p>", "pl5", LocalDateTime.now());
        comment(a, other, 0, "沙发");
        comment(a, me, 0, "板凳");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The feed loads asynchronously; the row exists only once its answer has been shown.
        waitUntil(() -> feedRow(main.getWindow().getDecorView(), a.title) != null);
        feedRow(main.getWindow().getDecorView(), a.title).performClick();

        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv_comments);
        // views == 1 confirms the page counted exactly one view on the backend.
        waitUntil(() -> rv.getChildCount() == 2 && a.views == 1);

        assertEquals("排列5号码分析", text(activity, R.id.tv_article_title));
        assertEquals("冷热号分析正文", text(activity, R.id.tv_article_content).trim());
        assertEquals(other.nickname, text(activity, R.id.tv_author_name));
        // The views text changes only after the reload that follows the count, so it needs its own
        // wait.
        waitUntil(() -> text(activity, R.id.tv_article_views).equals("浏览 1"));
        assertNotNull(row(rv, "板凳"));
        // The reader is not the author, so both author controls stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_edit_article).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_delete_article).getVisibility());
    }

    /** Left before its answers come, the page drops them without failing. */
    @Test
    public void answersAfterThePageIsLeftAreDropped() throws Exception {
        // With an avatar set, a late showArticle would call Glide on the destroyed page.
        other.avatar = backend.baseUrl() + "media/avatar.png";
        Articles.Article a = backend.articles.add(other.id, "看完就走", "<p>正文</p>", "ssq", LocalDateTime.now());
        // create then destroy: the view count request is already queued when the page goes away.
        Robolectric.buildActivity(ArticleActivity.class, feedIntent(a)).create().destroy();
        // The count has reached the backend, so its answer, and the article reload that follows
        // it, are still to come.
        waitUntil(() -> a.views > 0);
        // Twenty-five rounds of 20 ms idling give those late answers time to run into the
        // isDestroyed guard.
        for (int i = 0; i < 25; i++) { // and the article's answer that follows
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A comment shows once posted; replies through the rows' dialogs show under it. */
    @Test
    public void postingACommentAndAReplyShowsThem() throws Exception {
        Articles.Article a = article(other, "双色球分析", "<p>正文</p>");
        ArticleActivity activity = open(a);
        RecyclerView rv = activity.findViewById(R.id.rv_comments);

        ((EditText) activity.findViewById(R.id.et_comment)).setText("我的第一条评论");
        activity.findViewById(R.id.btn_send_comment).performClick();
        waitUntil(() -> row(rv, "我的第一条评论") != null);
        // Only the success path of sendComment clears the box.
        assertEquals("", text(activity, R.id.et_comment));

        row(rv, "我的第一条评论").findViewById(R.id.tv_reply).performClick();
        // The reply dialog is the most recent dialog Robolectric recorded.
        AlertDialog dialog = latestDialog();
        editText(dialog.getWindow().getDecorView()).setText("我的回复");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LinearLayout replies = row(rv, "我的第一条评论").findViewById(R.id.ll_replies);
        waitUntil(() -> replies.getChildCount() == 1);
        assertEquals("我的回复", ((TextView) replies.getChildAt(0).findViewById(R.id.tv_reply_content)).getText().toString());

        // A reply to that reply is filed under the same comment, right after the reply it answers
        replies.getChildAt(0).findViewById(R.id.tv_reply_to_reply).performClick();
        dialog = latestDialog();
        editText(dialog.getWindow().getDecorView()).setText("回复的回复");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> replies.getChildCount() == 2);
        assertEquals("回复的回复", ((TextView) replies.getChildAt(1).findViewById(R.id.tv_reply_content)).getText().toString());
    }

    /** Blank text is sent neither from the comment box nor from the reply dialog. */
    @Test
    public void anEmptyCommentIsNotSent() throws Exception {
        Articles.Article a = article(other, "排列5分析", "<p>正文</p>");
        comment(a, other, 0, "已有评论");
        ArticleActivity activity = open(a);
        RecyclerView rv = activity.findViewById(R.id.rv_comments);
        waitUntil(() -> rv.getChildCount() == 1);

        ((EditText) activity.findViewById(R.id.et_comment)).setText("   ");
        // Text of spaces alone trims to empty, so the toast shows and no request is made.
        activity.findViewById(R.id.btn_send_comment).performClick();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());

        row(rv, "已有评论").findViewById(R.id.tv_reply).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers its button click through the main looper, so idling runs the handler
        // before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
    }

    /** "View more" loads the first three replies, then the rest, then offers to collapse. */
    @Test
    public void expandingRepliesLoadsMore() throws Exception {
        Articles.Article a = article(other, "七星彩分析", "<p>正文</p>");
        Comments.Comment top = comment(a, other, 0, "楼主");
        // Five replies under the top comment, each with the top comment's id as parent.
        for (int i = 1; i <= 5; i++) {
            comment(a, other, top.id, "回复" + i);
        }
        ArticleActivity activity = open(a);
        RecyclerView rv = activity.findViewById(R.id.rv_comments);
        waitUntil(() -> row(rv, "楼主") != null);
        View row = row(rv, "楼主");
        TextView more = row.findViewById(R.id.tv_view_more_replies);
        LinearLayout replies = row.findViewById(R.id.ll_replies);
        assertEquals("一 展开5条回复", more.getText().toString());

        // The first tap loads three replies and the second the remaining two, after which the
        // label offers to collapse.
        more.performClick();
        waitUntil(() -> replies.getChildCount() == 3);
        more.performClick();
        waitUntil(() -> replies.getChildCount() == 5);
        assertEquals("回复5", ((TextView) replies.getChildAt(4).findViewById(R.id.tv_reply_content)).getText().toString());
        assertEquals("收起", more.getText().toString());
    }

    /** Likes on a comment and on the article change their counts, and a second tap takes them back. */
    @Test
    public void likingACommentAndTheArticleChangesTheirCounts() throws Exception {
        Articles.Article a = article(other, "快乐8分析", "<p>正文</p>");
        Comments.Comment c = comment(a, other, 0, "点赞我");
        ArticleActivity activity = open(a);
        RecyclerView rv = activity.findViewById(R.id.rv_comments);
        waitUntil(() -> row(rv, "点赞我") != null);
        View row = row(rv, "点赞我");

        row.findViewById(R.id.iv_like).performClick();
        // The row's count comes from its own request; c.likes shows that the backend recorded the
        // reader.
        waitUntil(() -> ((TextView) row.findViewById(R.id.tv_like_count)).getText().toString().equals("1"));
        assertTrue(c.likes.contains(me.id));

        // Two taps on the article's like go from 0 to 1 and back to 0, each count taken from the
        // server's answer.
        activity.findViewById(R.id.iv_article_like).performClick();
        waitUntil(() -> text(activity, R.id.tv_article_like_count).equals("1"));
        activity.findViewById(R.id.iv_article_like).performClick();
        waitUntil(() -> text(activity, R.id.tv_article_like_count).equals("0"));
        assertTrue(a.likes.isEmpty());
    }

    /** Only one's own comment has a delete control; deleting hides the row and removes it on the server. */
    @Test
    public void deletingOnesOwnCommentRemovesIt() throws Exception {
        Articles.Article a = article(other, "福彩3D分析", "<p>正文</p>");
        comment(a, other, 0, "别人的评论");
        Comments.Comment mine = comment(a, me, 0, "我的评论");
        ArticleActivity activity = open(a);
        RecyclerView rv = activity.findViewById(R.id.rv_comments);
        waitUntil(() -> rv.getChildCount() == 2);

        // Another user's comment has no delete control.
        assertEquals(View.GONE, row(rv, "别人的评论").findViewById(R.id.tv_reply_remove).getVisibility());
        View row = row(rv, "我的评论");
        View remove = row.findViewById(R.id.tv_reply_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        // Deleting hides the row instead of removing it from the list.
        waitUntil(() -> row.getVisibility() == View.GONE);
        // A direct API call, run synchronously with execute, checks the server side: only the
        // other user's comment is left.
        List<Comment> left = ApiClient.getInstance().getApiService()
                .getArticleParentComment(a.id, 1, 10, 3, 0).execute().body().getData().getResults();
        assertEquals(1, left.size());
        assertNotEquals(mine.id, left.get(0).getId());
    }

    /** The author deletes the article after confirming (editing it: EditorActivityTest). */
    @Test
    public void theAuthorDeletesTheArticle() throws Exception {
        Articles.Article a = article(me, "旧标题", "<p>旧正文</p>");
        ArticleActivity activity = open(a);
        // Waits for the delete control, which follows the article's is_author flag.
        waitUntil(() -> activity.findViewById(R.id.btn_delete_article).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.btn_delete_article).performClick();
        // Confirms the dialog; the page must then finish and the backend must no longer hold the
        // article.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
        assertNull(backend.articles.byId(a.id));
    }

    /** An article the server marks content_visible "false" shows the points notice instead of its content. */
    @Test
    public void aPointsArticleShowsOnlyTheNotice() throws Exception {
        Articles.Article a = article(other, "付费分析", "<p>付费正文</p>");
        // Set before open builds the intent, so the article JSON it carries already reflects the
        // points requirement.
        a.pointsRequired = 20;
        ArticleActivity activity = open(a);

        assertEquals(View.GONE, activity.findViewById(R.id.tv_article_content).getVisibility());
        // The notice for this reader carries the insufficient suffix after the required-points
        // text.
        assertEquals("本文需要20积分查看，您的积分不足", text(activity, R.id.tv_article_locked));
        assertFalse(text(activity, R.id.tv_article_content).contains("付费正文"));
    }

    /** A comment image opens the viewer with its URL; a tap closes the viewer. */
    @Test
    public void aCommentImageOpensTheViewer() throws Exception {
        Articles.Article a = article(other, "图表讨论", "<p>正文</p>");
        Comments.Comment c = comment(a, other, 0, "看图");
        // The image is stored as a path relative to the server.
        c.images.add("/media/comment_images/x.png");
        ArticleActivity activity = open(a);
        RecyclerView rv = activity.findViewById(R.id.rv_comments);
        waitUntil(() -> row(rv, "看图") != null);
        View row = row(rv, "看图");

        ((ViewGroup) row.findViewById(R.id.ll_images)).getChildAt(0).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives that path joined to the media host.
        assertEquals("http://hycw.example/media/comment_images/x.png", viewer.getStringExtra("url"));
        ImageViewActivity image = Robolectric.buildActivity(ImageViewActivity.class, viewer).setup().get();
        // A tap on the full image closes the viewer.
        image.findViewById(R.id.iv_full_image).performClick();
        assertTrue(image.isFinishing());
    }

    // ---- helpers ----

    /** Image URLs name the app's media hosts (*.example): Glide fails them at once instead of asking DNS. */
    private static void keepGlideOffTheNetwork() {
        // Replaces the GlideUrl-to-InputStream loader in the app's Glide registry. Every fetch
        // fails at once with an IOException naming the URL, so Glide reports a load failure
        // without touching DNS or sockets.
        Glide.get(RuntimeEnvironment.getApplication()).getRegistry().replace(GlideUrl.class, InputStream.class,
                new ModelLoaderFactory<GlideUrl, InputStream>() {
                    @Override
                    public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
                        return new ModelLoader<GlideUrl, InputStream>() {
                            @Override
                            public LoadData<InputStream> buildLoadData(GlideUrl url, int width, int height, Options options) {
                                return new LoadData<>(url, new DataFetcher<InputStream>() {
                                    @Override
                                    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
                                        callback.onLoadFailed(new IOException("no network in tests: " + url));
                                    }

                                    @Override
                                    public void cleanup() {}

                                    @Override
                                    public void cancel() {}

                                    @Override
                                    public Class<InputStream> getDataClass() {
                                        return InputStream.class;
                                    }

                                    @Override
                                    public DataSource getDataSource() {
                                        return DataSource.REMOTE;
                                    }
                                });
                            }

                            @Override
                            public boolean handles(GlideUrl url) {
                                // Claims every URL, so no request falls through to another loader.
                                return true;
                            }
                        };
                    }

                    @Override
                    public void teardown() {}
                });
    }

    private Users.Account newUser() {
        // The prefix differs from the profile tests', but the nickname rule is the same: 用户
        // followed by the last five characters.
        String name = "u" + System.nanoTime();
        return backend.users.create(name, "secret1", "用户" + name.substring(name.length() - 5), name + "@example.com");
    }

    private Articles.Article article(Users.Account author, String title, String content) {
        // Every article made here has type dlt and is created at the current time.
        return backend.articles.add(author.id, title, content, "dlt", LocalDateTime.now());
    }

    private Comments.Comment comment(Articles.Article a, Users.Account author, int replyTo, String content) {
        // replyTo 0 makes a top-level comment; another comment's id makes a reply to it.
        return backend.comments.add(a.id, author.id, replyTo, content, LocalDateTime.now());
    }

    /** Opened as a home feed row opens it. */
    private ArticleActivity open(Articles.Article a) throws Exception {
        // setup runs the full lifecycle; waiting for views > 0 means the startup view count has
        // reached the backend.
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, feedIntent(a)).setup().get();
        waitUntil(() -> a.views > 0);
        return activity;
    }

    /** What a home feed row sends: the row's Article as JSON and its id as a String. */
    private Intent feedIntent(Articles.Article a) {
        // Round-trips the data through the app's Article model, so the JSON is exactly what the
        // app's Gson writes for a feed row.
        Article row = gson.fromJson(backend.articles.json(a, me), Article.class);
        return new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("article", gson.toJson(row))
                .putExtra("articleId", String.valueOf(row.getId()));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText editText(View view) {
        // Depth-first search that returns the first EditText under view, or null.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) view).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The home feed row titled {@code title} under {@code v}, or null. */
    private static View feedRow(View v, String title) {
        // Rows are matched by their title view; every node, this one included, is then searched
        // recursively.
        if (v.getId() == R.id.homeArticlesRecyclerView) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                if (title.equals(((TextView) child.findViewById(R.id.title)).getText().toString())) {
                    return child;
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View row = feedRow(((ViewGroup) v).getChildAt(i), title);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /** The comment row whose text is {@code content}, or null. */
    private static View row(RecyclerView rv, String content) {
        // Only rows currently attached to the list are searched.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (content.equals(((TextView) child.findViewById(R.id.tv_content)).getText().toString())) {
                return child;
            }
        }
        return null;
    }
}
