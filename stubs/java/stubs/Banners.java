// Stand-in for the app's REST backend (which can't be had), written from the app's callers
// (api/LotteryApiService, model/Banner, response/BannerResponse, fragment/HomeFragment).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The home tab's banners. Endpoints: api/banners/ad/ and api/banners/activity/ (the active rows of
 * that kind, in their order: {code, banners: [{id, image_url, url, title, activity_type,
 * description}]}) and POST api/banners/ad/{id}/record-click/ (counts a click on an active ad).
 */
public final class Banners {

    /** One banner row; kind is "ad" or "activity". */
    public static final class Banner {
        public final int id;
        public final String kind;
        public final String imageUrl;
        public final String url;
        public final String title;
        public final String activityType;
        public final String description;
        public boolean active = true;
        public int clicks;

        Banner(int id, String kind, String imageUrl, String url, String title, String activityType, String description) {
            this.id = id;
            this.kind = kind;
            this.imageUrl = imageUrl;
            this.url = url;
            this.title = title;
            this.activityType = activityType;
            this.description = description;
        }
    }

    private final List<Banner> rows = new ArrayList<>();

    static Banners register(BackendStub s) {
        Banners b = new Banners();
        b.seed(s.baseUrl());
        s.handle("GET", "api/banners/ad/", c -> b.list(c, "ad"));
        s.handle("GET", "api/banners/activity/", c -> b.list(c, "activity"));
        s.handle("POST", "api/banners/ad/(\\d+)/record-click/", b::recordClick);
        return b;
    }

    // ---- public API for tests ----

    /** The active banners of a kind, in order. */
    public synchronized List<Banner> active(String kind) {
        List<Banner> r = new ArrayList<>();
        for (Banner row : rows) {
            if (row.kind.equals(kind) && row.active) {
                r.add(row);
            }
        }
        return r;
    }

    public synchronized Banner byId(int id) {
        for (Banner row : rows) {
            if (row.id == id) {
                return row;
            }
        }
        return null;
    }

    // ---- endpoints ----

    private synchronized void list(Call c, String kind) throws Exception {
        JsonArray banners = new JsonArray();
        for (Banner row : active(kind)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", row.id);
            o.addProperty("image_url", row.imageUrl);
            o.addProperty("url", row.url);
            o.addProperty("title", row.title);
            o.addProperty("activity_type", row.activityType);
            o.addProperty("description", row.description);
            banners.add(o);
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", 200);
        body.add("banners", banners);
        c.ok(body);
    }

    private synchronized void recordClick(Call c) throws Exception {
        Banner row = byId(c.pathInt(1));
        if (row == null || !row.kind.equals("ad") || !row.active) {
            throw new BackendStub.HttpError(404, "广告不存在");
        }
        row.clicks++;
        c.ok(BackendStub.base(200, "记录成功", null));
    }

    // ---- seed data ----

    /** Two ads (images on this server's address, so nothing leaves 127.0.0.1), two activities and an inactive ad. */
    private void seed(String base) {
        rows.add(new Banner(1, "ad", base + "media/banners/ad1.png", "https://www.example.com/promo/1",
                "开奖提醒", null, null));
        rows.add(new Banner(2, "ad", base + "media/banners/ad2.png", "https://www.example.com/promo/2",
                "走势图工具", null, null));
        Banner old = new Banner(3, "ad", base + "media/banners/ad3.png", "https://www.example.com/promo/3",
                "已下线的广告", null, null);
        old.active = false;
        rows.add(old);
        rows.add(new Banner(4, "activity", null, null, "注册彩网账号", "注册",
                "注册后可以发帖、评论和关注作者"));
        rows.add(new Banner(5, "activity", null, "https://www.example.com/notice/live-draw", "开奖直播上线", "公告",
                "首页开奖直播可看体彩、福彩的开奖过程"));
    }
}
