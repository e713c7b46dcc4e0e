// Stand-in for the app's REST backend (which can't be had), written from the app's callers
// (api/LotteryApiService, model/LotteryAnalysisRulesResponse, model/LotteryModelInfoResponse,
// fragment/LotteryDetailFragment, model/AiAnalysisRequest).
package stubs;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * The AI-analysis configuration of each lottery type: rules and prompts, the model to use, the
 * points an analysis costs and the daily limit. Each analysis that reaches model_info counts
 * towards the caller's daily limit and costs the points (VIP and staff users pay none).
 */
public final class Analysis {

    /** Points one analysis costs. */
    public static final int POINTS_REQUIRED = 3;
    /** Analyses per user, type and day. */
    public static final int DAILY_LIMIT = 2;
    /** Draws the app is told to send to the model. */
    public static final int DRAW_COUNT = 30;

    private static final String SYSTEM_PROMPT =
            "你是彩票开奖数据的统计助手。只依据用户给出的开奖数据作答，用Markdown表格列出统计结果。";
    private static final String ANALYSIS_PROMPT =
            "统计每个号码在这些期中出现的次数，指出热号和冷号，并给出下一期的参考号码。";

    /** Analyses used, by "userId:type:day". */
    private final Map<String, Integer> used = new HashMap<>();

    private Analysis() {}

    static Analysis register(BackendStub s) {
        Analysis a = new Analysis();
        String base = "lottery/api/analysis-configs/([^/]+)/";
        s.handle("GET", base + "analysis_rules/", a::rules);
        s.handle("GET", base + "model_info/", a::modelInfo);
        s.handle("GET", base + "points-required/", a::pointsRequired);
        s.handle("GET", base + "check-access/", a::checkAccess);
        return a;
    }

    /** Analyses {@code a} has used today for this type. */
    private int usedToday(Users.Account a, String type) {
        return used.getOrDefault(key(a, type), 0);
    }

    private void rules(Call c) throws Exception {
        Lottery.Kind k = kind(c);
        JsonObject o = new JsonObject();
        o.addProperty("lottery_type", k.code());
        o.addProperty("chinese_name", k.name());
        o.addProperty("draw_count", DRAW_COUNT);
        o.addProperty("today_draw_count", DRAW_COUNT);
        o.addProperty("analysis_prompt", ANALYSIS_PROMPT);
        o.addProperty("system_prompt", SYSTEM_PROMPT);
        c.ok(o);
    }

    private void pointsRequired(Call c) throws Exception {
        kind(c);
        Users.Account a = c.requireUser();
        JsonObject o = new JsonObject();
        o.addProperty("points_required", POINTS_REQUIRED);
        o.addProperty("is_points_enabled", true);
        o.addProperty("user_points", a.points);
        o.addProperty("is_vip", a.isVip);
        o.addProperty("is_staff", a.isStaff);
        o.addProperty("has_enough_points", a.points >= POINTS_REQUIRED);
        c.ok(o);
    }

    private void checkAccess(Call c) throws Exception {
        Lottery.Kind k = kind(c);
        Users.Account a = c.requireUser();
        int count = usedToday(a, k.code());
        JsonObject o = new JsonObject();
        o.addProperty("can_access", count < DAILY_LIMIT);
        o.addProperty("daily_limit", DAILY_LIMIT);
        o.addProperty("used_count", count);
        c.ok(o);
    }

    /**
     * The model to call. Sends no model_key: the app then uses its default model client. Counts
     * the analysis and deducts the points; 403 past the daily limit or without enough points.
     */
    private void modelInfo(Call c) throws Exception {
        Lottery.Kind k = kind(c);
        Users.Account a = c.requireUser();
        int count = usedToday(a, k.code());
        if (count >= DAILY_LIMIT) {
            throw new BackendStub.HttpError(403, "今日分析次数已用完");
        }
        boolean pays = !a.isVip && !a.isStaff;
        if (pays && a.points < POINTS_REQUIRED) {
            throw new BackendStub.HttpError(403, "积分不足");
        }
        used.put(key(a, k.code()), count + 1);
        if (pays) {
            CheckIn.changePoints(a, -POINTS_REQUIRED, "AI分析（" + k.name() + "）");
        }
        JsonObject o = new JsonObject();
        o.addProperty("model_provider", "deepseek");
        o.addProperty("model_type", "deepseek-chat");
        o.addProperty("model_version", "stand-in");
        o.addProperty("base_url", "http://127.0.0.1:" + ModelStub.DEFAULT_PORT + "/");
        c.ok(o);
    }

    private static Lottery.Kind kind(Call c) {
        Lottery.Kind k = Lottery.kind(c.path(1));
        if (k == null) {
            throw new BackendStub.HttpError(404, "unknown lottery type: " + c.path(1));
        }
        return k;
    }

    private static String key(Users.Account a, String type) {
        return a.id + ":" + type + ":" + LocalDate.now();
    }
}
