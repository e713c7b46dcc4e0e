// Stand-in for the app's REST backend (which can't be had), written from the app's callers
// (api/LotteryApiService, model/LotteryDraw, model/LotteryResponse, model/LotteryFrequencyResponse,
// view/GridLayerView, adapter/LotteryHistoryAdapter, fragment/SportsLotteryFragment,
// fragment/LotteryHistoryFragment, view/NumberLayerView).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The draws of pl5, qxc, dlt, fc3d, ssq and kl8, made once from a seeded Random: one a day going
 * back from today, newest first. Endpoints: lottery-api/api/data/ (recent draws or frequency
 * statistics) and lottery-api/api/data/paginated/ (filters and pages).
 *
 * <p>drawResult formats follow the app's parsers: GridLayerView removes spaces for pl5/qxc, removes
 * commas for fc3d, splits dlt on " " and ssq/kl8 on ","; LotteryHistoryAdapter and
 * SportsLotteryFragment accept both. drawTime is "yyyy-MM-dd" (NumberLayerView splits it on "-").
 * drawNum is "yyNNN" for pl5/qxc/dlt and "yyyyNNN" for fc3d/ssq/kl8 (GridLayerView drops the first
 * two characters of ssq/kl8 issues), NNN being the day of the year. total is the draw's ordinal
 * within its type (1 = oldest), which GridLayerView parses as an int and groups rows by.
 */
public final class Lottery {

    public static final int DRAWS_PER_TYPE = 400;
    public static final long SEED = 20261214L;

    /** How one type draws its numbers. */
    public record Kind(String code, String name, int frontCount, int frontMin, int frontMax,
                       int backCount, int backMin, int backMax, boolean digits, String separator,
                       boolean longIssue) {
        /** Digit games (pl5, qxc, fc3d) repeat numbers, keep their order and are searched in order. */
        String format(int n) {
            return digits ? Integer.toString(n) : String.format("%02d", n);
        }
    }

    public static final Map<String, Kind> KINDS = new LinkedHashMap<>();

    static {
        add(new Kind("pl5", "排列5", 5, 0, 9, 0, 0, 0, true, " ", false));
        add(new Kind("qxc", "七星彩", 6, 0, 9, 1, 0, 9, true, " ", false));
        add(new Kind("dlt", "大乐透", 5, 1, 35, 2, 1, 12, false, " ", false));
        add(new Kind("fc3d", "福彩3D", 3, 0, 9, 0, 0, 0, true, ",", true));
        add(new Kind("ssq", "双色球", 6, 1, 33, 1, 1, 16, false, ",", true));
        add(new Kind("kl8", "快乐8", 20, 1, 80, 0, 0, 0, false, ",", true));
    }

    private static void add(Kind k) {
        KINDS.put(k.code, k);
    }

    /** One draw; front and back hold the numbers in drawn (or sorted) order. */
    public record Draw(Kind kind, String drawNum, LocalDate date, int[] front, int[] back, int total) {
        public int[] numbers() {
            int[] all = Arrays.copyOf(front, front.length + back.length);
            System.arraycopy(back, 0, all, front.length, back.length);
            return all;
        }

        public String drawResult() {
            StringBuilder sb = new StringBuilder();
            for (int n : numbers()) {
                if (sb.length() > 0) {
                    sb.append(kind.separator);
                }
                sb.append(kind.format(n));
            }
            return sb.toString();
        }

        /** The JSON of model/LotteryDraw (camelCase keys, all strings). */
        public JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("type", kind.code);
            o.addProperty("drawNum", drawNum);
            o.addProperty("drawTime", date.toString());
            o.addProperty("drawResult", drawResult());
            o.addProperty("total", Integer.toString(total));
            return o;
        }
    }

    /** Draws per type code, newest first. */
    private final Map<String, List<Draw>> draws = new LinkedHashMap<>();

    private Lottery(LocalDate today) {
        Random random = new Random(SEED);
        for (Kind k : KINDS.values()) {
            List<Draw> list = new ArrayList<>();
            for (int i = 0; i < DRAWS_PER_TYPE; i++) {
                LocalDate d = today.minusDays(i);
                String year = Integer.toString(d.getYear());
                String issue = (k.longIssue ? year : year.substring(2)) + String.format("%03d", d.getDayOfYear());
                int[] front = pick(random, k.frontCount, k.frontMin, k.frontMax, k.digits);
                int[] back = pick(random, k.backCount, k.backMin, k.backMax, k.digits);
                list.add(new Draw(k, issue, d, front, back, DRAWS_PER_TYPE - i));
            }
            draws.put(k.code, Collections.unmodifiableList(list));
        }
    }

    static Lottery register(BackendStub s) {
        Lottery l = new Lottery(LocalDate.now());
        s.handle("GET", "lottery-api/api/data/", l::data);
        s.handle("GET", "lottery-api/api/data/paginated/", l::paginated);
        return l;
    }

    private static int[] pick(Random random, int count, int min, int max, boolean repeat) {
        int[] out = new int[count];
        if (repeat) {
            for (int i = 0; i < count; i++) {
                out[i] = min + random.nextInt(max - min + 1);
            }
            return out;
        }
        List<Integer> pool = new ArrayList<>();
        for (int n = min; n <= max; n++) {
            pool.add(n);
        }
        Collections.shuffle(pool, random);
        for (int i = 0; i < count; i++) {
            out[i] = pool.get(i);
        }
        Arrays.sort(out);
        return out;
    }

    // ---- public API for other groups and tests ----

    /** The draws of a type (code or Chinese name), newest first; null for an unknown type. */
    public List<Draw> draws(String type) {
        Kind k = kind(type);
        return k == null ? null : draws.get(k.code);
    }

    /** The kind for a code ("pl5", any case) or a Chinese name ("排列5"/"排列五", "福彩3D"/"福彩3d"...). */
    public static Kind kind(String type) {
        if (type == null) {
            return null;
        }
        String t = type.trim().toLowerCase(Locale.ROOT);
        if (t.equals("排列五")) {
            t = "排列5";
        }
        for (Kind k : KINDS.values()) {
            if (k.code.equals(t) || k.name.toLowerCase(Locale.ROOT).equals(t)) {
                return k;
            }
        }
        return null;
    }

    // ---- endpoints ----

    /**
     * type, data_type, limit. data_type "recent" (the default) answers {data: [newest draws]} with
     * at most limit draws (all when limit is absent or below 1). data_type "frequency" answers
     * statistics over the newest limit draws.
     */
    private void data(Call c) throws Exception {
        List<Draw> list = requireDraws(c.query("type"));
        String dataType = c.query("data_type");
        int limit = c.queryInt("limit", 0);
        if (dataType == null || dataType.isBlank() || dataType.equalsIgnoreCase("recent")) {
            JsonArray data = new JsonArray();
            for (Draw d : newest(list, limit)) {
                data.add(d.json());
            }
            JsonObject o = new JsonObject();
            o.add("data", data);
            c.ok(o);
        } else if (dataType.equalsIgnoreCase("frequency")) {
            c.ok(frequency(newest(list, limit)));
        } else {
            throw new BackendStub.HttpError(400, "unknown data_type: " + dataType);
        }
    }

    /**
     * type, page (from 1), page_size, start_date and end_date (yyyy-MM-dd, inclusive), number,
     * draw_num. number matches pl5/qxc/fc3d draws holding those digits in that order, one after
     * another ("123" or "1 2 3"), and other types' draws holding all those numbers; draw_num matches
     * the issue exactly. All filters sent apply together. Answers {data, pagination: {page,
     * totalPages}}.
     */
    private void paginated(Call c) throws Exception {
        List<Draw> list = requireDraws(c.query("type"));
        int page = c.queryInt("page", 1);
        int pageSize = c.queryInt("page_size", 10);
        if (page < 1 || pageSize < 1) {
            throw new BackendStub.HttpError(400, "page and page_size must be at least 1");
        }
        LocalDate start = date(c, "start_date");
        LocalDate end = date(c, "end_date");
        String number = blankToNull(c.query("number"));
        String drawNum = blankToNull(c.query("draw_num"));

        List<Draw> matched = new ArrayList<>();
        for (Draw d : list) {
            if (start != null && d.date.isBefore(start) || end != null && d.date.isAfter(end)) {
                continue;
            }
            if ((number == null || numberMatches(d, number))
                    && (drawNum == null || drawNum.equals(d.drawNum))) {
                matched.add(d);
            }
        }
        int total = matched.size();
        int totalPages = (total + pageSize - 1) / pageSize;
        JsonArray data = new JsonArray();
        long from = (long) (page - 1) * pageSize;
        for (long i = from; i < Math.min(total, from + pageSize); i++) {
            data.add(matched.get((int) i).json());
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("page", page);
        pagination.addProperty("totalPages", totalPages);
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.add("pagination", pagination);
        c.ok(o);
    }

    // ---- helpers ----

    private List<Draw> requireDraws(String type) {
        if (type == null || type.isBlank()) {
            throw new BackendStub.HttpError(400, "type is required");
        }
        List<Draw> list = draws(type);
        if (list == null) {
            throw new BackendStub.HttpError(400, "unknown type: " + type);
        }
        return list;
    }

    private static List<Draw> newest(List<Draw> list, int limit) {
        return limit < 1 || limit >= list.size() ? list : list.subList(0, limit);
    }

    private static LocalDate date(Call c, String name) {
        String v = blankToNull(c.query(name));
        if (v == null) {
            return null;
        }
        try {
            return LocalDate.parse(v);
        } catch (DateTimeParseException e) {
            throw new BackendStub.HttpError(400, name + " must be yyyy-MM-dd");
        }
    }

    static boolean numberMatches(Draw d, String text) {
        String[] tokens = text.trim().split("[\\s,，]+");
        if (d.kind.digits && tokens.length == 1) {
            tokens = tokens[0].split(""); // "123" is 1, 2, 3
        }
        int[] wanted = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            try {
                wanted[i] = Integer.parseInt(tokens[i]);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        int[] have = d.numbers();
        if (d.kind.digits) {
            for (int i = 0; i + wanted.length <= have.length; i++) {
                boolean run = true;
                for (int j = 0; j < wanted.length && run; j++) {
                    run = have[i + j] == wanted[j];
                }
                if (run) {
                    return true;
                }
            }
            return false;
        }
        Set<Integer> set = new LinkedHashSet<>();
        for (int n : have) {
            set.add(n);
        }
        for (int n : wanted) {
            if (!set.contains(n)) {
                return false;
            }
        }
        return true;
    }

    /**
     * {data: {front_area: [...], back_area: [...]}}, one entry per possible number: count (draws
     * holding it), frequency (count / draws as "12.50%"), avg_miss and max_miss (whole draws
     * between appearances; the model reads ints).
     */
    static JsonObject frequency(List<Draw> newestFirst) {
        List<Draw> chrono = new ArrayList<>(newestFirst);
        Collections.reverse(chrono);
        JsonObject data = new JsonObject();
        Kind k = chrono.isEmpty() ? null : chrono.get(0).kind;
        data.add("front_area", k == null ? new JsonArray() : area(chrono, k, true));
        data.add("back_area", k == null || k.backCount == 0 ? new JsonArray() : area(chrono, k, false));
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    private static JsonArray area(List<Draw> chrono, Kind k, boolean front) {
        int min = front ? k.frontMin : k.backMin;
        int max = front ? k.frontMax : k.backMax;
        int n = chrono.size();
        JsonArray out = new JsonArray();
        for (int num = min; num <= max; num++) {
            int count = 0, run = 0, maxMiss = 0;
            for (Draw d : chrono) {
                boolean hit = false;
                for (int x : front ? d.front : d.back) {
                    hit |= x == num;
                }
                if (hit) {
                    count++;
                    run = 0;
                } else {
                    run++;
                    maxMiss = Math.max(maxMiss, run);
                }
            }
            JsonObject s = new JsonObject();
            s.addProperty("number", k.format(num));
            s.addProperty("count", count);
            s.addProperty("frequency", String.format(Locale.ROOT, "%.2f%%", n == 0 ? 0.0 : 100.0 * count / n));
            s.addProperty("avg_miss", Math.round((n - count) / (double) (count + 1)));
            s.addProperty("max_miss", maxMiss);
            out.add(s);
        }
        return out;
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
