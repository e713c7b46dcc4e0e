// Stand-in for the app's REST backend (which can't be had), written from the app's callers
// (api/LotteryApiService, activity/editor/EditorActivity, model/Article, model/UserInfo).
package stubs;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Publishing and updating articles from the article editor, in the articles group's store
 * ({@link Articles}). Endpoints: POST api/articles/ (multipart title, content, lottery_type) and
 * PATCH api/articles/{id}/ (form; author only; a field left out stays as it was). The images of an
 * article are the "/media/..." sources of the img tags in its content.
 */
public final class Editor {

    private static final Pattern IMAGE = Pattern.compile("<img\\b[^>]*\\ssrc=\"(/media/[^\"]+)\"");

    private final BackendStub s;

    private Editor(BackendStub s) {
        this.s = s;
    }

    static Editor register(BackendStub s) {
        Editor e = new Editor(s);
        s.handle("POST", "api/articles/", e::create);
        s.handle("PATCH", "api/articles/(\\d+)/", e::update);
        return e;
    }

    /** {code, message, data: Article, user_info: UserInfo of the author}. */
    private void create(Call c) throws Exception {
        Users.Account me = c.requireUser();
        Map<String, Call.Part> parts = c.multipart();
        String title = parts.containsKey("title") ? parts.get("title").text() : null;
        String content = parts.containsKey("content") ? parts.get("content").text() : null;
        String type = parts.containsKey("lottery_type") ? parts.get("lottery_type").text() : null;
        check(title, content, type);
        Articles.Article a = s.articles.add(me.id, title.trim(), content, type, LocalDateTime.now());
        images(a);
        JsonObject body = BackendStub.base(201, "发布成功", s.articles.json(a, me));
        body.add("user_info", s.users.info(me, me));
        c.send(201, body);
    }

    /** {code, message, data: Article}. */
    private void update(Call c) throws Exception {
        Users.Account me = c.requireUser();
        Articles.Article a = s.articles.byId(c.pathInt(1));
        if (a == null) {
            throw new BackendStub.HttpError(404, "文章不存在");
        }
        if (a.authorId != me.id) {
            throw new BackendStub.HttpError(403, "只能修改自己的文章");
        }
        Map<String, String> form = c.form();
        String title = form.getOrDefault("title", a.title);
        String content = form.getOrDefault("content", a.content);
        String type = form.getOrDefault("lottery_type", a.lotteryType);
        check(title, content, type);
        a.title = title.trim();
        a.content = content;
        a.lotteryType = type;
        images(a);
        c.ok(BackendStub.base(200, "更新成功", s.articles.json(a, me)));
    }

    private static void check(String title, String content, String type) {
        if (title == null || title.isBlank()) {
            throw new BackendStub.HttpError(400, "标题不能为空");
        }
        if (content == null || content.isBlank()) {
            throw new BackendStub.HttpError(400, "内容不能为空");
        }
        if (type == null || !Articles.CATEGORIES.containsKey(type)) {
            throw new BackendStub.HttpError(400, "未知的彩票类型: " + type);
        }
    }

    private static void images(Articles.Article a) {
        a.images.clear();
        Matcher m = IMAGE.matcher(a.content);
        while (m.find()) {
            a.images.add(m.group(1));
        }
    }
}
