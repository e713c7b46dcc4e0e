// Stand-in for the app's REST backend (which can't be had), written from the app's callers
// (api/LotteryApiService, model/UserInfo, activity/UserProfileActivity).
package stubs;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Who follows whom, in memory. Endpoints: api/users/profile/ (GET; user_id, or the caller when
 * absent), api/users/follow/ (form followed) and api/users/follow/unfollow/ (form user_id). Adds
 * followers_count, following_count and is_followed to every UserInfo object the server writes.
 */
public final class Follows {

    /** {@code follower} follows {@code followed} since {@code since}. */
    public record Follow(int follower, int followed, LocalDateTime since) {}

    private final BackendStub s;
    /** Oldest first. */
    private final List<Follow> follows = new ArrayList<>();

    private Follows(BackendStub s) {
        this.s = s;
    }

    static Follows register(BackendStub s) {
        Follows f = new Follows(s);
        s.users.addInfoExtra((account, viewer, info) -> {
            info.addProperty("followers_count", f.followers(account.id).size());
            info.addProperty("following_count", f.following(account.id).size());
            info.addProperty("is_followed", viewer != null && f.isFollowing(viewer.id, account.id));
        });
        s.handle("GET", "api/users/profile/", f::profile);
        s.handle("POST", "api/users/follow/unfollow/", f::unfollow);
        s.handle("POST", "api/users/follow/", f::follow);
        return f;
    }

    // ---- public API for other groups and tests ----

    public boolean isFollowing(int follower, int followed) {
        for (Follow x : follows) {
            if (x.follower == follower && x.followed == followed) {
                return true;
            }
        }
        return false;
    }

    /** The follows of which {@code userId} is the followed one, oldest first. */
    public List<Follow> followers(int userId) {
        List<Follow> r = new ArrayList<>();
        for (Follow x : follows) {
            if (x.followed == userId) {
                r.add(x);
            }
        }
        return r;
    }

    /** The follows of which {@code userId} is the follower, oldest first. */
    public List<Follow> following(int userId) {
        List<Follow> r = new ArrayList<>();
        for (Follow x : follows) {
            if (x.follower == userId) {
                r.add(x);
            }
        }
        return r;
    }

    // ---- endpoints ----

    /** The UserInfo of user_id as the caller sees it (is_followed); without user_id, the caller's own. */
    private void profile(Call c) throws Exception {
        Users.Account viewer = c.user();
        Users.Account a = c.query("user_id") == null ? c.requireUser() : target(c.query("user_id"));
        c.ok(BackendStub.base(200, "获取成功", s.users.info(a, viewer)));
    }

    private void follow(Call c) throws Exception {
        Users.Account me = c.requireUser();
        Users.Account target = target(c.form().get("followed"));
        if (target.id == me.id) {
            throw new BackendStub.HttpError(400, "不能关注自己");
        }
        if (isFollowing(me.id, target.id)) {
            throw new BackendStub.HttpError(400, "已经关注过该用户");
        }
        follows.add(new Follow(me.id, target.id, LocalDateTime.now().withNano(0)));
        s.notify(target.id, "follow", me.nickname + " 关注了你", me.id);
        c.send(201, BackendStub.base(201, "关注成功", null));
    }

    private void unfollow(Call c) throws Exception {
        Users.Account me = c.requireUser();
        Users.Account target = target(c.form().get("user_id"));
        if (!follows.removeIf(x -> x.follower == me.id && x.followed == target.id)) {
            throw new BackendStub.HttpError(400, "尚未关注该用户");
        }
        c.ok(BackendStub.base(200, "已取消关注", null));
    }

    private Users.Account target(String id) {
        Users.Account a = null;
        try {
            a = s.users.byId(Integer.parseInt(id == null ? "" : id.trim()));
        } catch (NumberFormatException e) {
            throw new BackendStub.HttpError(400, "用户ID无效");
        }
        if (a == null) {
            throw new BackendStub.HttpError(404, "用户不存在");
        }
        return a;
    }
}
