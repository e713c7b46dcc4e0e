// Stand-in for the app's REST backend (which can't be had), written from the app's callers
// (api/LotteryApiService.checkIn, model/PointsHistoryItem).
package stubs;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The daily check-in: the only way a user gets points. Once a day per user it adds
 * {@link #POINTS} and records a points-history row on the account.
 */
public final class CheckIn {

    /** Points one check-in adds. */
    public static final int POINTS = 10;

    private CheckIn() {}

    static CheckIn register(BackendStub s) {
        CheckIn c = new CheckIn();
        s.handle("POST", "api/users/check-in/", c::checkIn);
        return c;
    }

    /** Changes the points of {@code a} and records the change in its points history. */
    static void changePoints(Users.Account a, int change, String description) {
        a.points += change;
        JsonObject row = new JsonObject();
        row.addProperty("detail_description", description);
        row.addProperty("points_change", change);
        // UTC in the form PointsHistoryAdapter parses
        row.addProperty("created_at", LocalDateTime.now(java.time.ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'")));
        a.pointsHistory.add(row);
    }

    /** 400 on a second check-in the same day. */
    private void checkIn(Call c) throws Exception {
        Users.Account a = c.requireUser();
        LocalDate today = LocalDate.now();
        if (today.equals(a.lastCheckIn)) {
            throw new BackendStub.HttpError(400, "今日已签到");
        }
        a.lastCheckIn = today;
        changePoints(a, POINTS, "每日签到");
        c.ok(BackendStub.base(200, "签到成功", null));
    }
}
