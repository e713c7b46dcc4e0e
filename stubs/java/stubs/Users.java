// Stand-in for the app's REST backend (which can't be had), written from the app's callers
// (api/LotteryApiService, model/UserInfo, fragment/LoginFragment, TokenAuthenticator, api/ApiClient).
package stubs;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Users, their access and refresh tokens, and e-mail codes, all in memory. Endpoints: login,
 * register, email-code, reset-password, token refresh and token blacklist.
 */
public final class Users {

    /** Lifetime of an access token; tests may lower it (read when a token is issued). */
    public static volatile long accessTokenLifetimeMillis = 5 * 60_000L;
    /** Lifetime of a refresh token. */
    public static volatile long refreshTokenLifetimeMillis = 7 * 24 * 3600_000L;

    /** One user. Points start at 0; only check-in adds points. */
    public static final class Account {
        public final int id;
        public String username;
        /** Kept as typed: this is a stand-in holding test data only. */
        public String password;
        public String nickname;
        public String email;
        public String avatar;
        public String bio;
        public int points;
        public boolean isVip;
        public String vipExpireDate;
        public boolean isStaff;
        /** The day of the last check-in, or null; gives "checked_in_today". */
        public LocalDate lastCheckIn;
        /** Points changes, oldest first: {detail_description, points_change, created_at}. */
        public final List<JsonObject> pointsHistory = new ArrayList<>();

        Account(int id, String username, String password, String nickname, String email) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.nickname = nickname;
            this.email = email;
        }
    }

    /** Adds or overrides keys of a UserInfo object (counts, is_followed...) for another group. */
    public interface InfoExtra {
        void apply(Account account, Account viewer, JsonObject info);
    }

    private record Refresh(int userId, long expiresAt) {}

    private record Access(int userId, String refresh, long expiresAt) {}

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Refresh> refreshTokens = new HashMap<>();
    private final Map<String, Access> accessTokens = new HashMap<>();
    /** Codes not yet used, by lower-case e-mail. */
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final List<InfoExtra> infoExtras = new ArrayList<>();
    private int nextId = 1;

    private Users() {}

    static Users register(BackendStub s) {
        Users u = new Users();
        // A plain user to try the app with (password "demo123"); like every user it has 0 points.
        u.create("demo", "demo123", "演示用户", "demo@example.com");

        s.handle("POST", "api/users/login/", u::login);
        s.handle("POST", "api/users/register/", u::registerUser);
        s.handle("POST", "api/users/email-code/", u::emailCode);
        s.handle("POST", "api/users/reset-password/", u::resetPassword);
        s.handle("POST", "api/token/refresh/", u::refresh);
        s.handle("POST", "api/token/blacklist/", u::blacklist);
        return u;
    }

    // ---- public API for other groups and tests ----

    /** Adds a user with 0 points; throws IllegalArgumentException if the username is taken. */
    public synchronized Account create(String username, String password, String nickname, String email) {
        if (find(username) != null) {
            throw new IllegalArgumentException("username taken: " + username);
        }
        Account a = new Account(nextId++, username, password, nickname, email);
        accounts.put(a.id, a);
        return a;
    }

    public synchronized Account find(String username) {
        for (Account a : accounts.values()) {
            if (a.username.equals(username)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account byId(int id) {
        return accounts.get(id);
    }

    /** The code issued for this e-mail and not yet used, or null. */
    public synchronized String lastEmailCode(String email) {
        return pendingCodes.get(email.trim().toLowerCase(Locale.ROOT));
    }

    /** Registers a hook that adds keys to every UserInfo object this server writes. */
    public synchronized void addInfoExtra(InfoExtra extra) {
        infoExtras.add(extra);
    }

    /** The UserInfo object of {@code a} as seen by {@code viewer} (null when nobody is logged in). */
    public synchronized JsonObject info(Account a, Account viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("nickname", a.nickname);
        o.addProperty("avatar", a.avatar);
        o.addProperty("bio", a.bio);
        o.addProperty("points", a.points);
        o.addProperty("is_vip", a.isVip);
        o.addProperty("vip_expire_date", a.vipExpireDate);
        o.addProperty("checked_in_today", LocalDate.now().equals(a.lastCheckIn));
        for (InfoExtra e : infoExtras) {
            e.apply(a, viewer, o);
        }
        return o;
    }

    /** Issues a new refresh token and an access token for it: {access, refresh}. */
    public synchronized JsonObject issueTokens(Account a) {
        String refresh = newToken();
        refreshTokens.put(refresh, new Refresh(a.id, System.currentTimeMillis() + refreshTokenLifetimeMillis));
        JsonObject t = new JsonObject();
        t.addProperty("access", newAccess(a.id, refresh));
        t.addProperty("refresh", refresh);
        return t;
    }

    /** The user of an access token that is known, unexpired and whose refresh token still holds. */
    public synchronized Account accountForAccessToken(String token) {
        Access t = accessTokens.get(token);
        if (t == null) {
            return null;
        }
        if (t.expiresAt <= System.currentTimeMillis() || validRefresh(t.refresh) == null) {
            accessTokens.remove(token);
            return null;
        }
        return accounts.get(t.userId);
    }

    // ---- endpoints ----

    /** Form username, password; answers data.user and data.tokens. */
    private synchronized void login(Call c) throws Exception {
        Map<String, String> f = c.form();
        String username = trim(f.get("username"));
        String password = f.get("password");
        if (username.isEmpty() || password == null || password.isEmpty()) {
            throw new BackendStub.HttpError(400, "请输入账号和密码");
        }
        Account a = find(username);
        if (a == null || !a.password.equals(password)) {
            throw new BackendStub.HttpError(400, "用户名或密码错误");
        }
        JsonObject data = new JsonObject();
        data.add("user", info(a, a));
        data.add("tokens", issueTokens(a));
        c.ok(BackendStub.base(200, "登录成功", data));
    }

    /** Form username, password, password_confirm, nickname, email, email_code; answers data.user. */
    private synchronized void registerUser(Call c) throws Exception {
        Map<String, String> f = c.form();
        String username = trim(f.get("username"));
        String password = f.get("password") == null ? "" : f.get("password");
        String confirm = f.get("password_confirm") == null ? "" : f.get("password_confirm");
        String nickname = trim(f.get("nickname"));
        String email = trim(f.get("email"));
        String code = trim(f.get("email_code"));
        if (username.isEmpty()) {
            throw new BackendStub.HttpError(400, "请输入用户名");
        }
        if (!password.equals(confirm)) {
            throw new BackendStub.HttpError(400, "两次输入的密码不一致");
        }
        if (password.length() < 6) {
            throw new BackendStub.HttpError(400, "密码长度不能少于6位");
        }
        if (find(username) != null) {
            throw new BackendStub.HttpError(400, "用户名已存在");
        }
        if (byEmail(email) != null) {
            throw new BackendStub.HttpError(400, "该邮箱已注册");
        }
        useCode(email, code);
        Account a = create(username, password, nickname.isEmpty() ? username : nickname, email);
        JsonObject data = new JsonObject();
        data.add("user", info(a, a));
        c.send(201, BackendStub.base(201, "注册成功", data));
    }

    /** JSON {email}; issues a 6-digit code, kept in memory and printed (no mail is sent). */
    private synchronized void emailCode(Call c) throws Exception {
        String email = trim(Call.string(c.json(), "email"));
        if (!validEmail(email)) {
            throw new BackendStub.HttpError(400, "请输入有效的邮箱");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        pendingCodes.put(email.toLowerCase(Locale.ROOT), code);
        System.out.println("email code for " + email + ": " + code);
        c.ok(BackendStub.base(200, "验证码已发送", null));
    }

    /** JSON {email, code, new_password}. Ends the user's sessions. */
    private synchronized void resetPassword(Call c) throws Exception {
        JsonObject j = c.json();
        String email = trim(Call.string(j, "email"));
        String code = trim(Call.string(j, "code"));
        String password = Call.string(j, "new_password");
        if (password == null || password.length() < 6) {
            throw new BackendStub.HttpError(400, "密码长度不能少于6位");
        }
        Account a = byEmail(email);
        if (a == null) {
            throw new BackendStub.HttpError(400, "该邮箱未注册");
        }
        useCode(email, code);
        a.password = password;
        refreshTokens.values().removeIf(r -> r.userId == a.id);
        accessTokens.values().removeIf(t -> t.userId == a.id);
        c.ok(BackendStub.base(200, "密码已重置", null));
    }

    /**
     * Form refresh; answers {access, refresh} or 401. The refresh token is not rotated: the app's
     * TokenAuthenticator keeps sending the refresh token it was built with.
     */
    private synchronized void refresh(Call c) throws Exception {
        String refresh = trim(c.form().get("refresh"));
        Refresh r = validRefresh(refresh);
        if (r == null) {
            throw new BackendStub.HttpError(401, "refresh token 无效或已过期");
        }
        JsonObject t = new JsonObject();
        t.addProperty("access", newAccess(r.userId, refresh));
        t.addProperty("refresh", refresh);
        c.ok(t);
    }

    /** JSON {refresh}; invalidates it and the access tokens issued with it. */
    private synchronized void blacklist(Call c) throws Exception {
        String refresh = trim(Call.string(c.json(), "refresh"));
        if (validRefresh(refresh) == null) {
            throw new BackendStub.HttpError(400, "refresh token 无效或已过期");
        }
        refreshTokens.remove(refresh);
        accessTokens.values().removeIf(t -> t.refresh.equals(refresh));
        c.ok(BackendStub.base(200, "已退出登录", null));
    }

    // ---- helpers ----

    private Refresh validRefresh(String token) {
        Refresh r = token == null ? null : refreshTokens.get(token);
        if (r != null && r.expiresAt <= System.currentTimeMillis()) {
            refreshTokens.remove(token);
            return null;
        }
        return r;
    }

    private String newAccess(int userId, String refresh) {
        String token = newToken();
        accessTokens.put(token, new Access(userId, refresh, System.currentTimeMillis() + accessTokenLifetimeMillis));
        return token;
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Checks and uses up the pending code of an e-mail; 400 when missing or wrong. */
    private void useCode(String email, String code) {
        String key = email.toLowerCase(Locale.ROOT);
        if (!code.equals(pendingCodes.get(key))) {
            throw new BackendStub.HttpError(400, "验证码错误");
        }
        pendingCodes.remove(key);
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
