// Stand-in for the app's REST backend (which can't be had), written from the app's callers
// (fragment/MyFragment, adapter/PointsHistoryAdapter, NotificationAdapter, FollowingAdapter,
// activity/FollowersListActivity, utils/AppUpdateManager and the models they read).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The my tab: points history, notifications (made by {@link BackendStub#notify} where other users
 * like, comment, reply or follow) and their read state, follower/following lists, and app updates
 * with the APKs they name. Adds unread_notifications_count to every UserInfo object.
 */
public final class My {

    /** A version the server offers, with the APK it serves. */
    public record Release(int versionCode, String versionName, String releaseNotes, boolean forceUpdate, byte[] apk) {}

    private static final DateTimeFormatter FOLLOW_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");

    private final BackendStub s;
    /** Ids of the notices their recipient has read. */
    private final Set<Integer> read = new HashSet<>();
    /** Oldest first; none at the start (the app's own version is the newest). */
    private final List<Release> releases = new ArrayList<>();

    private My(BackendStub s) {
        this.s = s;
    }

    static My register(BackendStub s) {
        My m = new My(s);
        s.users.addInfoExtra((account, viewer, info) ->
                info.addProperty("unread_notifications_count", m.unread(account.id).size()));
        s.handle("GET", "api/users/points/history/", m::pointsHistory);
        s.handle("GET", "api/notifications/notifications/", m::notifications);
        s.handle("POST", "api/notifications/notifications/mark_all_read/", m::markAllRead);
        s.handle("POST", "api/notifications/notifications/(\\d+)/mark_read/", m::markRead);
        s.handle("GET", "api/users/follow/followers/", c -> m.follows(c, true));
        s.handle("GET", "api/users/follow/following/", c -> m.follows(c, false));
        s.handle("GET", "api/app/check-update/", m::checkUpdate);
        s.handle("GET", "api/app/apk/(\\d+)/", m::apk);
        return m;
    }

    // ---- public API for tests ----

    /** Offers a new version from now on. */
    public synchronized void publish(Release r) {
        releases.add(r);
    }

    /** Withdraws every version offered. */
    public synchronized void withdrawAll() {
        releases.clear();
    }

    // ---- endpoints ----

    /** data {results (newest first), pagination} of the caller's points changes. */
    private void pointsHistory(Call c) throws Exception {
        Users.Account me = c.requireUser();
        List<JsonObject> rows = new ArrayList<>(me.pointsHistory);
        java.util.Collections.reverse(rows);
        page(c, rows);
    }

    /** The caller's notifications, newest first: {id, type, content, sender, created_at, is_read}. */
    private void notifications(Call c) throws Exception {
        Users.Account me = c.requireUser();
        List<JsonObject> rows = new ArrayList<>();
        for (BackendStub.Notice n : mine(me.id)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id());
            o.addProperty("type", n.type());
            o.addProperty("content", n.content());
            Users.Account sender = s.users.byId(n.senderId());
            o.add("sender", sender == null ? null : s.users.info(sender, me));
            o.addProperty("created_at", n.createdAt());
            o.addProperty("is_read", read.contains(n.id()));
            rows.add(0, o);
        }
        page(c, rows);
    }

    /** 404 unless the notice is the caller's. */
    private void markRead(Call c) throws Exception {
        Users.Account me = c.requireUser();
        int id = c.pathInt(1);
        if (mine(me.id).stream().noneMatch(n -> n.id() == id)) {
            throw new BackendStub.HttpError(404, "通知不存在");
        }
        read.add(id);
        c.ok(BackendStub.base(200, "已标记为已读", null));
    }

    private void markAllRead(Call c) throws Exception {
        Users.Account me = c.requireUser();
        for (BackendStub.Notice n : mine(me.id)) {
            read.add(n.id());
        }
        c.ok(BackendStub.base(200, "已全部标记为已读", null));
    }

    /** The caller's followers or followed users, oldest follow first: {user, follow_time}. */
    private void follows(Call c, boolean followers) throws Exception {
        Users.Account me = c.requireUser();
        List<JsonObject> rows = new ArrayList<>();
        for (Follows.Follow f : followers ? s.follows.followers(me.id) : s.follows.following(me.id)) {
            JsonObject o = new JsonObject();
            o.add("user", s.users.info(s.users.byId(followers ? f.follower() : f.followed()), me));
            o.addProperty("follow_time", f.since().format(FOLLOW_TIME));
            rows.add(o);
        }
        page(c, rows);
    }

    /** data: the newest version above version_code, or null when there is none. */
    private synchronized void checkUpdate(Call c) throws Exception {
        int current = c.queryInt("version_code", 0);
        Release newest = null;
        for (Release r : releases) {
            if (r.versionCode() > current && (newest == null || r.versionCode() > newest.versionCode())) {
                newest = r;
            }
        }
        if (newest == null) {
            c.ok(BackendStub.base(200, "当前已是最新版本", null));
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("version_code", newest.versionCode());
        data.addProperty("version_name", newest.versionName());
        data.addProperty("release_notes", newest.releaseNotes());
        data.addProperty("force_update", newest.forceUpdate());
        data.addProperty("download_url", s.baseUrl() + "api/app/apk/" + newest.versionCode() + "/");
        c.ok(BackendStub.base(200, "发现新版本", data));
    }

    private synchronized void apk(Call c) throws Exception {
        for (Release r : releases) {
            if (r.versionCode() == c.pathInt(1)) {
                c.send(200, "application/vnd.android.package-archive", r.apk());
                return;
            }
        }
        throw new BackendStub.HttpError(404, "安装包不存在");
    }

    // ---- helpers ----

    /** Read state and notices are touched by the handlers, which run one at a time. */
    private List<BackendStub.Notice> mine(int userId) {
        synchronized (s) {
            return s.notices.stream().filter(n -> n.recipientId() == userId).toList();
        }
    }

    private List<BackendStub.Notice> unread(int userId) {
        return mine(userId).stream().filter(n -> !read.contains(n.id())).toList();
    }

    /** {code, message, data: {results, pagination: {has_next}}}. */
    private static void page(Call c, List<JsonObject> all) throws Exception {
        int page = c.queryInt("page", 1);
        int size = c.queryInt("page_size", 10);
        if (page < 1 || size < 1) {
            throw new BackendStub.HttpError(400, "page 和 page_size 须为正数");
        }
        int from = Math.min((page - 1) * size, all.size());
        int to = Math.min(from + size, all.size());
        JsonArray results = new JsonArray();
        all.subList(from, to).forEach(results::add);
        JsonObject pagination = new JsonObject();
        pagination.addProperty("has_next", to < all.size());
        JsonObject data = new JsonObject();
        data.add("results", results);
        data.add("pagination", pagination);
        c.ok(BackendStub.base(200, "获取成功", data));
    }
}
