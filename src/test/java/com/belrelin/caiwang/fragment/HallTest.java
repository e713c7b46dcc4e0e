package com.belrelin.caiwang.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.belrelin.caiwang.AnalysisForegroundService;
import com.belrelin.caiwang.MainActivity;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.TestSupport;
import com.belrelin.caiwang.User;
import com.belrelin.caiwang.api.ApiClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.belrelin.caiwang.viewmodel.LotteryAnalysisViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import stubs.Analysis;
import stubs.BackendStub;
import stubs.CheckIn;
import stubs.Lottery;
import stubs.Users;

/** The hall tab (MainActivity's navigation_hall) and its AI analysis. */
@RunWith(RobolectricTestRunner.class)
public class HallTest {

    private static final AtomicInteger USERS = new AtomicInteger();
    private static final String[] TYPES = {"pl5", "qxc", "dlt", "fc3d", "ssq", "kl8"};

    private BackendStub backend;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        User.setContext(RuntimeEnvironment.getApplication());
        User.clearTokens();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Each of the six pages shows the newest draw of its type. */
    @Test
    public void eachPageShowsItsLatestDraw() throws Exception {
        HallFragment hall = openHall();
        for (String type : TYPES) {
            Lottery.Draw newest = backend.lottery.draws(type).get(0);
            LotteryDetailFragment page = page(hall, type);
            waitFor(() -> text(page, R.id.tvLatestDrawNumber).equals("期号: " + newest.drawNum()));
            assertEquals("开奖结果: " + newest.drawResult(), text(page, R.id.tvLatestDrawResult));
        }
    }

    /** After a visit to another page, tapping the shown page's tab again reloads its draw. */
    @Test
    public void tappingTheShownTabAgainReloadsItsDraw() throws Exception {
        HallFragment hall = openHall();
        LotteryDetailFragment pl5 = page(hall, "pl5");
        page(hall, "qxc");
        assertSame(pl5, page(hall, "pl5"));
        settle();
        backend.failNext = Pattern.compile("lottery-api/api/data/");
        ((TabLayout) hall.requireView().findViewById(R.id.tabLotteryTypes)).getTabAt(0).view.performClick();
        waitFor(() -> backend.failNext == null);
    }

    /** Logged out, starting an analysis asks to log in and calls nothing. */
    @Test
    public void loggedOutAnalysisAsksToLogIn() throws Exception {
        LotteryDetailFragment page = page(openHall(), "pl5");
        page.requireView().findViewById(R.id.btnStartAnalysis).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Points: with no points the analysis is refused; after a check-in the cost is asked for, and
     * cancelling spends nothing.
     */
    @Test
    public void analysisNeedsPointsAndTheirConfirmation() throws Exception {
        Users.Account user = logIn();
        LotteryDetailFragment page = page(openHall(), "dlt");
        View start = page.requireView().findViewById(R.id.btnStartAnalysis);

        start.performClick();
        String refused = "积分不足，使用此模型需要 " + Analysis.POINTS_REQUIRED + " 积分，您当前有 0 积分";
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());

        checkIn();
        start.performClick();
        AlertDialog dialog = confirmDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(CheckIn.POINTS, user.points);
    }

    /** A VIP user is asked for no points: the analysis runs without the confirmation and costs nothing. */
    @Test
    public void vipAnalysisNeedsNoPoints() throws Exception {
        Users.Account user = logIn();
        user.isVip = true;
        LotteryDetailFragment page = page(openHall(), "kl8");
        page.requireView().findViewById(R.id.btnStartAnalysis).performClick();
        waitFor(() -> text(page, R.id.tvAnalysisResult).contains("参考号码"));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, user.points);
    }

    /**
     * A checked-in user confirms; the stand-in's answer, computed from the draws the app
     * sent, streams in with the foreground service on, is paid for, saved, and shown again in a
     * new hall.
     */
    @Test
    public void confirmedAnalysisStreamsIsSavedAndComesBack() throws Exception {
        Users.Account user = logIn();
        checkIn();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        LotteryDetailFragment page = page(openHall(first), "pl5");
        while (app.getNextStoppedService() != null) {
            // drop the stops the pages send when they first see "not streaming"
        }

        page.requireView().findViewById(R.id.btnStartAnalysis).performClick();
        confirmDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] start = new Intent[1];
        waitFor(() -> (start[0] = app.getNextStartedService()) != null);
        assertEquals("START_ANALYSIS", start[0].getAction());
        ServiceController<AnalysisForegroundService> running = Robolectric.buildService(AnalysisForegroundService.class, start[0]);
        AnalysisForegroundService service = running.create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("AI正在分析数据", n.extras.getString(Notification.EXTRA_TITLE));

        List<Lottery.Draw> draws = backend.lottery.draws("pl5");
        String summary = "共分析 " + Analysis.DRAW_COUNT + " 期（期号 " + draws.get(Analysis.DRAW_COUNT - 1).drawNum()
                + " 至 " + draws.get(0).drawNum() + "）";
        waitFor(() -> text(page, R.id.tvAnalysisResult).contains("参考号码")
                && app.getNextStoppedService() != null);
        assertTrue(text(page, R.id.tvAnalysisResult).contains(summary));
        assertFalse(text(page, R.id.tvAnalysisResult).contains("## ")); // rendered as Markdown
        assertEquals(CheckIn.POINTS - Analysis.POINTS_REQUIRED, user.points);
        // A status update that comes after the stop finds no task, and its new service stops itself
        running.destroy();
        Intent late = new Intent(RuntimeEnvironment.getApplication(), AnalysisForegroundService.class).setAction("UPDATE_STATUS");
        assertTrue(shadowOf(Robolectric.buildService(AnalysisForegroundService.class, late)
                .create().startCommand(0, 1).get()).isStoppedBySelf());

        settle(); // the result is saved 300 ms after the stream ends
        first.pause().stop().destroy();
        LotteryDetailFragment again = page(openHall(), "pl5");
        waitFor(() -> text(again, R.id.tvAnalysisResult).contains(summary));
        assertEquals(0, ((ViewFlipper) again.requireView().findViewById(R.id.viewFlipper)).getDisplayedChild());
    }

    /** When the analysis rules can't be had, the page shows the error instead of loading on. */
    @Test
    public void failedRulesRequestShowsTheError() throws Exception {
        logIn();
        checkIn();
        LotteryDetailFragment page = page(openHall(), "dlt");
        backend.failNext = Pattern.compile("lottery/api/analysis-configs/dlt/analysis_rules/");
        page.requireView().findViewById(R.id.btnStartAnalysis).performClick();
        confirmDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(page, R.id.tvErrorMessage).startsWith("获取分析规则失败"));
        assertTrue(page.requireView().findViewById(R.id.fabRefresh).isEnabled());
    }

    /** Past the daily limit the analysis is refused, though the user still has the points. */
    @Test
    public void analysisPastTheDailyLimitIsRefused() throws Exception {
        Users.Account user = logIn();
        checkIn();
        LotteryDetailFragment page = page(openHall(), "ssq");
        View refresh = page.requireView().findViewById(R.id.fabRefresh);
        LotteryAnalysisViewModel vm = new ViewModelProvider(page.requireActivity()).get(LotteryAnalysisViewModel.class);
        for (int i = 1; i <= Analysis.DAILY_LIMIT; i++) {
            ShadowDialog.reset();
            refresh.performClick();
            confirmDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            int left = CheckIn.POINTS - i * Analysis.POINTS_REQUIRED;
            waitFor(() -> user.points == left && !vm.isTypeLoading("ssq") && !vm.isTypeStreaming("ssq"));
        }
        ShadowDialog.reset();
        refresh.performClick();
        confirmDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String refused = "今日分析次数已用完(" + Analysis.DAILY_LIMIT + "/" + Analysis.DAILY_LIMIT + ")，请明天再试";
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals(CheckIn.POINTS - Analysis.DAILY_LIMIT * Analysis.POINTS_REQUIRED, user.points);
    }

    // ---- helpers ----

    private Users.Account logIn() {
        Users.Account a = backend.users.create("hall" + USERS.incrementAndGet(), "secret1", "大厅", null);
        JsonObject tokens = backend.users.issueTokens(a);
        User.setCurrentToken(tokens.get("access").getAsString());
        User.setRefreshToken(tokens.get("refresh").getAsString());
        User.saveTokens(); // MainActivity loads the saved tokens
        return a;
    }

    /** The user checks in as the app does, which is the only way to get points. */
    private static void checkIn() throws Exception {
        assertTrue(ApiClient.getInstance().getApiService().checkIn().execute().isSuccessful());
    }

    private static HallFragment openHall() {
        return openHall(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Selects MainActivity's hall tab, as a user does. */
    private static HallFragment openHall(ActivityController<MainActivity> controller) {
        shadowOf(Looper.getMainLooper()).idle(); // the tab listener is set in a posted task
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_hall);
        return (HallFragment) controller.get().getSupportFragmentManager().findFragmentByTag("hall");
    }

    /** Selects the page of {@code type} and waits until it is resumed. */
    private static LotteryDetailFragment page(HallFragment hall, String type) throws InterruptedException {
        ViewPager2 pager = hall.requireView().findViewById(R.id.viewPager);
        pager.setCurrentItem(Arrays.asList(TYPES).indexOf(type), false);
        LotteryDetailFragment[] found = new LotteryDetailFragment[1];
        waitFor(() -> {
            for (Fragment f : hall.getChildFragmentManager().getFragments()) {
                if (f instanceof LotteryDetailFragment && f.isResumed()
                        && type.equals(f.requireArguments().getString("lottery_type"))) {
                    found[0] = (LotteryDetailFragment) f;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static AlertDialog confirmDialog() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.requireView().findViewById(id)).getText().toString();
    }

    /** Waits for network results, letting the main looper's clock run (the code posts delays). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Lets 500 ms pass on the main looper and the wall clock (for calls that must not come). */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
