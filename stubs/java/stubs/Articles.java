// Stand-in for the app's REST backend (which can't be had), written from the app's callers
// (api/LotteryApiService, model/Article, model/Author, response/ArticleResponse, response/DataContainer,
// response/ArticlePagingSource, fragment/ChartFragment, adapter/LotteryChartAdapter,
// activity/article/ArticleActivity, activity/UserProfileActivity).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Articles in memory, with their likes and views. Endpoints: api/articles/ (GET: type, page,
 * page_size, timestamp), api/articles/user_articles/, api/articles/{id}/ (GET),
 * api/articles/{id}/toggle_like/, api/articles/{id}/increment_views/ and
 * api/articles/{id}/delete_article/ (author only). Creating and updating articles belong to the
 * editor's group, which can use {@link #add} and {@link #json}.
 *
 * <p>An article with points_required &gt; 0 is visible to its author only: this server sells
 * nothing, so content_visible is "false" for everyone else and the content is not sent.
 */
public final class Articles {

    /** created_at / updated_at, local time: "2026-12-14T08:30:00". */
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** Category (lottery_type) codes and names; "cpmb" is the chart tab's. */
    public static final Map<String, String> CATEGORIES = new LinkedHashMap<>();

    static {
        CATEGORIES.put("pl5", "排列5");
        CATEGORIES.put("qxc", "七星彩");
        CATEGORIES.put("dlt", "大乐透");
        CATEGORIES.put("fc3d", "福彩3D");
        CATEGORIES.put("ssq", "双色球");
        CATEGORIES.put("kl8", "快乐8");
        CATEGORIES.put("cpmb", "彩票图表");
    }

    /** One article. */
    public static final class Article {
        public final int id;
        public final int authorId;
        public String title;
        /** HTML. */
        public String content;
        public String lotteryType;
        public int pointsRequired;
        public int views;
        public final Set<Integer> likes = new LinkedHashSet<>();
        /** Image paths ("/media/..."), which the app prefixes with its media host. */
        public final List<String> images = new ArrayList<>();
        public LocalDateTime createdAt;

        Article(int id, int authorId, String title, String content, String lotteryType, LocalDateTime createdAt) {
            this.id = id;
            this.authorId = authorId;
            this.title = title;
            this.content = content;
            this.lotteryType = lotteryType;
            this.createdAt = createdAt;
        }
    }

    private final BackendStub s;
    private final Map<Integer, Article> articles = new LinkedHashMap<>();
    private int nextId = 1;

    private Articles(BackendStub s) {
        this.s = s;
    }

    static Articles register(BackendStub s) {
        Articles a = new Articles(s);
        a.seed();
        s.users.addInfoExtra((account, viewer, info) ->
                info.addProperty("articles_count", a.list(x -> x.authorId == account.id).size()));
        s.handle("GET", "api/articles/", a::listArticles);
        s.handle("GET", "api/articles/user_articles/", a::userArticles);
        s.handle("GET", "api/articles/(\\d+)/", a::get);
        s.handle("POST", "api/articles/(\\d+)/toggle_like/", a::toggleLike);
        s.handle("POST", "api/articles/(\\d+)/increment_views/", a::incrementViews);
        s.handle("DELETE", "api/articles/(\\d+)/delete_article/", a::delete);
        return a;
    }

    // ---- public API for other groups and tests ----

    /** Adds an article; {@code lotteryType} must be one of {@link #CATEGORIES}. */
    public Article add(int authorId, String title, String content, String lotteryType, LocalDateTime createdAt) {
        if (!CATEGORIES.containsKey(lotteryType)) {
            throw new IllegalArgumentException("unknown lottery type: " + lotteryType);
        }
        Article a = new Article(nextId++, authorId, title, content, lotteryType, createdAt.withNano(0));
        articles.put(a.id, a);
        return a;
    }

    public Article byId(int id) {
        return articles.get(id);
    }

    /** The articles that match, newest first. */
    public List<Article> list(Predicate<Article> filter) {
        List<Article> r = new ArrayList<>();
        for (Article a : articles.values()) {
            if (filter.test(a)) {
                r.add(a);
            }
        }
        r.sort(Comparator.comparing((Article a) -> a.createdAt).thenComparingInt(a -> a.id).reversed());
        return r;
    }

    /** The Article object (model/Article) as {@code viewer} (null: nobody logged in) sees it. */
    public JsonObject json(Article a, Users.Account viewer) {
        Users.Account author = s.users.byId(a.authorId);
        boolean isAuthor = viewer != null && viewer.id == a.authorId;
        boolean visible = a.pointsRequired == 0 || isAuthor;
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("title", a.title);
        o.addProperty("content", visible ? a.content : "");
        o.add("author", author(author));
        JsonObject category = new JsonObject();
        category.addProperty("name", CATEGORIES.get(a.lotteryType));
        o.add("category", category);
        o.addProperty("points_required", a.pointsRequired);
        o.addProperty("points_sufficient", String.valueOf(viewer != null && viewer.points >= a.pointsRequired));
        o.addProperty("content_visible", String.valueOf(visible));
        o.addProperty("views", a.views);
        o.addProperty("created_at", a.createdAt.format(TIME));
        JsonArray images = new JsonArray();
        for (int i = 0; visible && i < a.images.size(); i++) {
            JsonObject image = new JsonObject();
            image.addProperty("id", i + 1);
            image.addProperty("image", a.images.get(i));
            images.add(image);
        }
        o.add("images", images);
        o.addProperty("likes_count", a.likes.size());
        o.addProperty("is_liked", viewer != null && a.likes.contains(viewer.id));
        o.addProperty("is_author", isAuthor);
        return o;
    }

    /** The Author object (model/Author) of {@code a}. */
    JsonObject author(Users.Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("nickname", a.nickname);
        o.addProperty("avatar", a.avatar);
        return o;
    }

    // ---- endpoints ----

    /**
     * type (a category code; empty: all), page, page_size, and timestamp (epoch ms; &gt; 0 lists only
     * articles created by then, so later pages don't shift when new articles arrive).
     */
    private void listArticles(Call c) throws Exception {
        String type = c.query("type") == null ? "" : c.query("type").trim();
        String ts = c.query("timestamp");
        long timestamp;
        try {
            timestamp = ts == null || ts.isBlank() ? 0 : Long.parseLong(ts.trim());
        } catch (NumberFormatException e) {
            throw new BackendStub.HttpError(400, "timestamp must be an integer");
        }
        page(c, list(a -> (type.isEmpty() || a.lotteryType.equals(type))
                && (timestamp <= 0 || a.createdAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() <= timestamp)));
    }

    /** user_id, page, page_size: that user's articles. */
    private void userArticles(Call c) throws Exception {
        int userId = c.queryInt("user_id", 0);
        if (s.users.byId(userId) == null) {
            throw new BackendStub.HttpError(404, "用户不存在");
        }
        page(c, list(a -> a.authorId == userId));
    }

    /** {code, message, data: {results, pagination: {page, has_next}}}. */
    private void page(Call c, List<Article> all) throws Exception {
        int page = c.queryInt("page", 1);
        int size = c.queryInt("page_size", 10);
        Users.Account viewer = c.user();
        JsonArray results = new JsonArray();
        int from = Math.min((page - 1) * size, all.size());
        int to = Math.min(from + size, all.size());
        for (Article a : all.subList(from, to)) {
            results.add(json(a, viewer));
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("page", page);
        pagination.addProperty("has_next", to < all.size());
        JsonObject data = new JsonObject();
        data.add("results", results);
        data.add("pagination", pagination);
        c.ok(BackendStub.base(200, "获取成功", data));
    }

    private void get(Call c) throws Exception {
        c.ok(BackendStub.base(200, "获取成功", json(find(c), c.user())));
    }

    private void toggleLike(Call c) throws Exception {
        Users.Account me = c.requireUser();
        Article a = find(c);
        boolean liked = a.likes.add(me.id);
        if (!liked) {
            a.likes.remove(me.id);
        } else {
            s.notify(a.authorId, "like", me.nickname + " 赞了你的文章《" + a.title + "》", me.id);
        }
        JsonObject data = new JsonObject();
        data.addProperty("likes_count", a.likes.size());
        data.addProperty("is_liked", liked);
        c.ok(BackendStub.base(200, liked ? "点赞成功" : "已取消点赞", data));
    }

    private void incrementViews(Call c) throws Exception {
        Article a = find(c);
        a.views++;
        JsonObject data = new JsonObject();
        data.addProperty("views", a.views);
        c.ok(BackendStub.base(200, "ok", data));
    }

    private void delete(Call c) throws Exception {
        Users.Account me = c.requireUser();
        Article a = find(c);
        if (a.authorId != me.id) {
            throw new BackendStub.HttpError(403, "只能删除自己的文章");
        }
        articles.remove(a.id);
        s.comments.removeArticle(a.id);
        c.ok(BackendStub.base(200, "删除成功", null));
    }

    private Article find(Call c) {
        Article a = articles.get(c.pathInt(1));
        if (a == null) {
            throw new BackendStub.HttpError(404, "文章不存在");
        }
        return a;
    }

    // ---- seed data ----

    /** Two authors' articles for each lottery type and the editors' charts ("cpmb"), over the last days. */
    private void seed() {
        Users.Account editor = s.users.create("caiwang", "caiwang123", "彩网编辑", "editor@example.com");
        Users.Account laowang = s.users.create("laowang", "laowang123", "老王", "laowang@example.com");
        Users.Account xiaoli = s.users.create("xiaoli", "xiaoli123", "小李", "xiaoli@example.com");
        LocalDateTime now = LocalDateTime.now();
        List<String> names = new ArrayList<>(CATEGORIES.values()).subList(0, 6);
        for (int i = 0; i < 25; i++) {
            String name = names.get(i % names.size());
            add(editor.id, name + "走势图 第" + (25 - i) + "期",
                    "<p>" + name + "近期开奖走势与号码分布，仅供参考。</p>", "cpmb", now.minusHours(7L * i + 1));
        }
        int t = 0;
        for (String type : new ArrayList<>(CATEGORIES.keySet()).subList(0, 6)) {
            String name = CATEGORIES.get(type);
            for (int i = 0; i < 4; i++) {
                Users.Account author = i % 2 == 0 ? laowang : xiaoli;
                add(author.id, name + "第" + (i + 1) + "期号码分析",
                        "<p>" + author.nickname + "对" + name + "近期号码的冷热分析。</p>", type,
                        now.minusHours(13L * i + 2 * t + 2));
            }
            t++;
        }
        Article paid = add(laowang.id, "双色球独家分析", "<p>只有作者本人可以看到的付费内容。</p>", "ssq", now.minusDays(3));
        paid.pointsRequired = 20;
    }
}
