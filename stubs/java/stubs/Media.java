// Stand-in for the app's REST backend (which can't be had), written from the app's callers
// (api/LotteryApiService, model/Media, response/MediaResponse, activity/editor/MediaPickerDialog,
// adapter/MediaAdapter).
package stubs;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The images and videos each user uploads for the article editor, held in memory, and the files
 * themselves (served under media/). Endpoints: api/user-images/ and api/user-videos/ (list with
 * title search and pages, multipart upload) and DELETE api/user-images/{id}/, api/user-videos/{id}/
 * (owner only).
 */
public final class Media {

    /** One upload; image is set for images, video (and thumbnail when sent) for videos. */
    public static final class Item {
        public final int id;
        public final int ownerId;
        public final String title;
        public String image;
        public String video;
        public String thumbnail;

        Item(int id, int ownerId, String title) {
            this.id = id;
            this.ownerId = ownerId;
            this.title = title;
        }

        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("title", title);
            o.addProperty("image", image);
            o.addProperty("video", video);
            o.addProperty("thumbnail", thumbnail);
            return o;
        }
    }

    private record File(String contentType, byte[] data) {}

    private final BackendStub stub;
    /** Images and videos by id, oldest first, in one list each. */
    private final Map<Integer, Item> images = new LinkedHashMap<>();
    private final Map<Integer, Item> videos = new LinkedHashMap<>();
    private final Map<String, File> files = new HashMap<>();
    private int nextId = 1;

    private Media(BackendStub stub) {
        this.stub = stub;
    }

    static Media register(BackendStub s) {
        Media m = new Media(s);
        s.handle("GET", "api/user-images/", c -> m.list(c, m.images));
        s.handle("POST", "api/user-images/", c -> m.upload(c, m.images, "image"));
        s.handle("DELETE", "api/user-images/(\\d+)/", c -> m.delete(c, m.images));
        s.handle("GET", "api/user-videos/", c -> m.list(c, m.videos));
        s.handle("POST", "api/user-videos/", c -> m.upload(c, m.videos, "video"));
        s.handle("DELETE", "api/user-videos/(\\d+)/", c -> m.delete(c, m.videos));
        s.handle("GET", "media/(.+)", m::file);
        return m;
    }

    /** The user's items whose title holds the search text, newest first, in pages. */
    private void list(Call c, Map<Integer, Item> items) throws Exception {
        Users.Account user = c.requireUser();
        String title = c.query("title") == null ? "" : c.query("title").trim();
        int page = Math.max(1, c.queryInt("page", 1));
        int size = Math.max(1, c.queryInt("page_size", 10));
        List<JsonObject> mine = new ArrayList<>();
        for (Item i : items.values()) {
            if (i.ownerId == user.id && i.title.contains(title)) {
                mine.add(0, i.json());
            }
        }
        int from = Math.min((page - 1) * size, mine.size());
        int to = Math.min(from + size, mine.size());
        JsonObject pagination = new JsonObject();
        pagination.addProperty("has_next", to < mine.size());
        JsonObject data = new JsonObject();
        data.add("results", BackendStub.GSON.toJsonTree(mine.subList(from, to)));
        data.add("pagination", pagination);
        c.ok(BackendStub.base(200, "ok", data));
    }

    /** A multipart upload: "title" plus the file part named after the kind ("image" or "video"). */
    private void upload(Call c, Map<Integer, Item> items, String kind) throws Exception {
        Users.Account user = c.requireUser();
        Map<String, Call.Part> parts = c.multipart();
        Call.Part file = parts.get(kind);
        if (file == null || file.filename == null || file.data.length == 0) {
            throw new BackendStub.HttpError(400, "缺少文件: " + kind);
        }
        Call.Part title = parts.get("title");
        Item item = new Item(nextId++, user.id, title == null ? "" : title.text().trim());
        String url = store(item.id, file);
        if (kind.equals("image")) {
            item.image = url;
        } else {
            item.video = url;
            Call.Part thumbnail = parts.get("thumbnail");
            if (thumbnail != null && thumbnail.filename != null) {
                item.thumbnail = store(item.id, thumbnail);
            }
        }
        items.put(item.id, item);
        c.send(201, BackendStub.base(201, "上传成功", item.json()));
    }

    private String store(int id, Call.Part part) {
        String path = "media/user_uploads/" + id + "_" + part.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        String type = URLConnection.guessContentTypeFromName(part.filename);
        files.put(path, new File(type == null ? "application/octet-stream" : type, part.data));
        return stub.baseUrl() + path;
    }

    private void delete(Call c, Map<Integer, Item> items) throws Exception {
        Users.Account user = c.requireUser();
        Item item = items.get(c.pathInt(1));
        if (item == null) {
            throw new BackendStub.HttpError(404, "未找到");
        }
        if (item.ownerId != user.id) {
            throw new BackendStub.HttpError(403, "只能删除自己上传的文件");
        }
        items.remove(item.id);
        files.keySet().removeIf(path -> path.startsWith("media/user_uploads/" + item.id + "_"));
        c.send(204, null, null);
    }

    /** An upload, or a file that ships in stubs/files/media/ (the banners' ad images). */
    private void file(Call c) throws Exception {
        File f = files.get("media/" + c.path(1));
        if (f == null) {
            try (InputStream in = Media.class.getResourceAsStream("/media/" + c.path(1))) {
                if (in != null) {
                    f = new File(URLConnection.guessContentTypeFromName(c.path(1)), in.readAllBytes());
                }
            }
        }
        if (f == null) {
            throw new BackendStub.HttpError(404, "未找到");
        }
        c.send(200, f.contentType, f.data);
    }
}
