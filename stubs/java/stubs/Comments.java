// Stand-in for the app's REST backend (which can't be had), written from the app's callers
// (api/LotteryApiService, model/Comment, request/CommentRequest, response/CommentResponse,
// response/CommentPagingSource, adapter/CommentViewHolder, adapter/ChildCommentContainer,
// activity/article/ArticleActivity).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Comments on articles, in memory. Replies are two-level: a reply to a reply is kept under the
 * same top-level comment (its "parent" is always the top-level comment, which is how
 * CommentViewHolder and ChildCommentContainer file reply rows). Endpoints: api/comments/hierarchical/
 * (top-level comments, newest first, each with the first page of its replies), api/comments/replies/
 * (offset/limit, oldest first), api/comments/ (POST), api/comments/{id}/toggle_like/ and
 * api/comments/{id}/ (DELETE, author only).
 */
public final class Comments {

    /** One comment; parentId is 0 for a top-level comment, else the top-level comment's id. */
    public static final class Comment {
        public final int id;
        public final int articleId;
        public final int authorId;
        public final int parentId;
        public final String content;
        public final LocalDateTime createdAt;
        public final Set<Integer> likes = new LinkedHashSet<>();
        /** Image paths ("/media/..."), which the app prefixes with its media host. */
        public final List<String> images = new ArrayList<>();

        Comment(int id, int articleId, int authorId, int parentId, String content, LocalDateTime createdAt) {
            this.id = id;
            this.articleId = articleId;
            this.authorId = authorId;
            this.parentId = parentId;
            this.content = content;
            this.createdAt = createdAt;
        }
    }

    private final BackendStub s;
    /** In creation order, so oldest first. */
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private int nextId = 1;

    private Comments(BackendStub s) {
        this.s = s;
    }

    static Comments register(BackendStub s) {
        Comments c = new Comments(s);
        c.seed();
        s.handle("GET", "api/comments/hierarchical/", c::hierarchical);
        s.handle("GET", "api/comments/replies/", c::replies);
        s.handle("POST", "api/comments/", c::create);
        s.handle("POST", "api/comments/(\\d+)/toggle_like/", c::toggleLike);
        s.handle("DELETE", "api/comments/(\\d+)/", c::delete);
        return c;
    }

    // ---- public API for other groups and tests ----

    /**
     * Adds a comment on an article, or a reply when {@code replyTo} is not 0 (filed under the
     * top-level comment of {@code replyTo}).
     */
    public Comment add(int articleId, int authorId, int replyTo, String content, LocalDateTime createdAt) {
        int parentId = 0;
        if (replyTo != 0) {
            Comment to = comments.get(replyTo);
            if (to == null || to.articleId != articleId) {
                throw new IllegalArgumentException("no comment " + replyTo + " on article " + articleId);
            }
            parentId = to.parentId == 0 ? to.id : to.parentId;
        }
        Comment c = new Comment(nextId++, articleId, authorId, parentId, content, createdAt.withNano(0));
        comments.put(c.id, c);
        return c;
    }

    /** The replies under a top-level comment, oldest first. */
    private List<Comment> repliesOf(int parentId) {
        List<Comment> r = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.parentId == parentId && parentId != 0) {
                r.add(c);
            }
        }
        return r;
    }

    /** Drops the comments of a deleted article. */
    void removeArticle(int articleId) {
        comments.values().removeIf(c -> c.articleId == articleId);
    }

    // ---- endpoints ----

    /** article_id, page, page_size, replies_page_size. */
    private void hierarchical(Call c) throws Exception {
        int articleId = article(c.queryInt("article_id", 0));
        int page = c.queryInt("page", 1);
        int size = c.queryInt("page_size", 10);
        int repliesSize = c.queryInt("replies_page_size", 3);
        Users.Account viewer = c.user();
        List<Comment> top = new ArrayList<>();
        for (Comment x : comments.values()) {
            if (x.articleId == articleId && x.parentId == 0) {
                top.add(0, x);
            }
        }
        int from = Math.min((page - 1) * size, top.size());
        int to = Math.min(from + size, top.size());
        JsonArray results = new JsonArray();
        for (Comment x : top.subList(from, to)) {
            JsonObject o = json(x, viewer);
            List<Comment> replies = repliesOf(x.id);
            JsonArray items = new JsonArray();
            for (Comment r : replies.subList(0, Math.min(repliesSize, replies.size()))) {
                items.add(json(r, viewer));
            }
            JsonObject r = new JsonObject();
            r.add("items", items);
            r.addProperty("total", replies.size());
            r.addProperty("has_more", replies.size() > items.size());
            o.add("replies", r);
            results.add(o);
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("has_more", to < top.size());
        c.ok(BackendStub.base(200, "获取成功", data(results, pagination)));
    }

    /** article_id, parent_id (a top-level comment), offset, limit. */
    private void replies(Call c) throws Exception {
        int articleId = article(c.queryInt("article_id", 0));
        Comment parent = comments.get(c.queryInt("parent_id", 0));
        if (parent == null || parent.articleId != articleId || parent.parentId != 0) {
            throw new BackendStub.HttpError(404, "评论不存在");
        }
        int offset = c.queryInt("offset", 0);
        int limit = c.queryInt("limit", 10);
        Users.Account viewer = c.user();
        List<Comment> all = repliesOf(parent.id);
        int from = Math.min(offset, all.size());
        int to = Math.min(from + limit, all.size());
        JsonArray results = new JsonArray();
        for (Comment r : all.subList(from, to)) {
            results.add(json(r, viewer));
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("has_more", to < all.size());
        c.ok(BackendStub.base(200, "获取成功", data(results, pagination)));
    }

    /** JSON {article, content, parent (null: a top-level comment)}; answers 201 with the new comment. */
    private void create(Call c) throws Exception {
        Users.Account me = c.requireUser();
        JsonObject body = c.json();
        String content = Call.string(body, "content");
        if (content == null || content.trim().isEmpty()) {
            throw new BackendStub.HttpError(400, "评论内容不能为空");
        }
        int articleId = article(intOf(body.get("article")));
        JsonElement p = body.get("parent");
        int replyTo = p == null || p.isJsonNull() ? 0 : intOf(p);
        Comment to = replyTo == 0 ? null : comments.get(replyTo);
        if (replyTo != 0 && (to == null || to.articleId != articleId)) {
            throw new BackendStub.HttpError(400, "回复的评论不存在");
        }
        Comment x = add(articleId, me.id, replyTo, content.trim(), LocalDateTime.now());
        if (to == null) {
            Articles.Article a = s.articles.byId(articleId);
            s.notify(a.authorId, "comment", me.nickname + " 评论了你的文章《" + a.title + "》：" + x.content, me.id);
        } else {
            s.notify(to.authorId, "reply", me.nickname + " 回复了你的评论：" + x.content, me.id);
        }
        c.send(201, BackendStub.base(201, "评论成功", json(x, me)));
    }

    private void toggleLike(Call c) throws Exception {
        Users.Account me = c.requireUser();
        Comment x = find(c);
        boolean liked = x.likes.add(me.id);
        if (!liked) {
            x.likes.remove(me.id);
        } else {
            s.notify(x.authorId, "like", me.nickname + " 赞了你的评论：" + x.content, me.id);
        }
        JsonObject data = new JsonObject();
        data.addProperty("likes_count", x.likes.size());
        data.addProperty("is_liked", liked);
        c.ok(BackendStub.base(200, liked ? "点赞成功" : "已取消点赞", data));
    }

    /** Author only; a top-level comment goes with its replies. */
    private void delete(Call c) throws Exception {
        Users.Account me = c.requireUser();
        Comment x = find(c);
        if (x.authorId != me.id) {
            throw new BackendStub.HttpError(403, "只能删除自己的评论");
        }
        comments.values().removeIf(y -> y.id == x.id || (x.parentId == 0 && y.parentId == x.id));
        c.ok(BackendStub.base(200, "删除成功", null));
    }

    // ---- helpers ----

    /** The Comment object (model/Comment) as {@code viewer} sees it; replies are added by the caller. */
    private JsonObject json(Comment x, Users.Account viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", x.id);
        o.addProperty("article", x.articleId);
        o.add("author", s.articles.author(s.users.byId(x.authorId)));
        o.addProperty("content", x.content);
        Comment parent = comments.get(x.parentId);
        if (parent == null) {
            o.add("parent", null);
            JsonObject replies = new JsonObject();
            replies.add("items", new JsonArray());
            replies.addProperty("total", repliesOf(x.id).size());
            replies.addProperty("has_more", !repliesOf(x.id).isEmpty());
            o.add("replies", replies);
        } else {
            JsonObject p = new JsonObject();
            p.addProperty("id", parent.id);
            o.add("parent", p);
        }
        o.addProperty("created_at", x.createdAt.format(Articles.TIME));
        o.addProperty("likes_count", x.likes.size());
        o.addProperty("is_liked", viewer != null && x.likes.contains(viewer.id));
        o.addProperty("is_author", viewer != null && viewer.id == x.authorId);
        o.addProperty("is_hot", x.likes.size() >= 10);
        o.addProperty("display_time", displayTime(x.createdAt));
        o.addProperty("ip_location", "本地");
        JsonArray images = new JsonArray();
        for (int i = 0; i < x.images.size(); i++) {
            JsonObject image = new JsonObject();
            image.addProperty("image_url", x.images.get(i));
            images.add(image);
        }
        o.add("images", images);
        return o;
    }

    /** "刚刚", "5分钟前", "3小时前", else "MM-dd HH:mm". */
    static String displayTime(LocalDateTime t) {
        Duration d = Duration.between(t, LocalDateTime.now());
        if (d.toMinutes() < 1) {
            return "刚刚";
        }
        if (d.toHours() < 1) {
            return d.toMinutes() + "分钟前";
        }
        if (d.toDays() < 1) {
            return d.toHours() + "小时前";
        }
        return t.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"));
    }

    private static JsonObject data(JsonArray results, JsonObject pagination) {
        JsonObject data = new JsonObject();
        data.add("results", results);
        data.add("pagination", pagination);
        return data;
    }

    private int article(int id) {
        if (s.articles.byId(id) == null) {
            throw new BackendStub.HttpError(404, "文章不存在");
        }
        return id;
    }

    private Comment find(Call c) {
        Comment x = comments.get(c.pathInt(1));
        if (x == null) {
            throw new BackendStub.HttpError(404, "评论不存在");
        }
        return x;
    }

    private static int intOf(JsonElement e) {
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    // ---- seed data ----

    /** A discussion on the newest 排列5 article: three comments, one with five replies and one with an image. */
    private void seed() {
        Articles.Article a = s.articles.list(x -> x.lotteryType.equals("pl5")).get(0);
        Users.Account laowang = s.users.find("laowang");
        Users.Account xiaoli = s.users.find("xiaoli");
        Users.Account demo = s.users.find("demo");
        LocalDateTime t = LocalDateTime.now().minusHours(5);
        Comment first = add(a.id, xiaoli.id, 0, "分析得很到位，这期我也关注012路。", t);
        first.likes.add(laowang.id);
        for (int i = 1; i <= 5; i++) {
            add(a.id, i % 2 == 0 ? laowang.id : demo.id, first.id, "第" + i + "条回复：同意楼上的看法。", t.plusMinutes(10L * i));
        }
        Comment withImage = add(a.id, demo.id, 0, "附上我整理的走势截图。", t.plusHours(1));
        withImage.images.add("/media/comment_images/trend_1.png");
        add(a.id, laowang.id, 0, "感谢大家支持，下期继续。", t.plusHours(2));
    }
}
