package com.belrelin.caiwang.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.TestSupport;
import com.belrelin.caiwang.activity.DrawingRulesEditActivity;
import com.belrelin.caiwang.service.ScreenRecordingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;

import stubs.BackendStub;
import stubs.Lottery;

@RunWith(RobolectricTestRunner.class)
public class LotteryHistoryFragmentTest {

    private BackendStub backend;
    private View root;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
    }

    /** Opens the history as the editor's toolbox does (the home tab's draw cards are another area). */
    private void open(String type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordingService.class),
                Robolectric.setupService(ScreenRecordingService.class).onBind(null));
        Intent intent = new Intent(app, DrawingRulesEditActivity.class).putExtra("lottery_type", type);
        DrawingRulesEditActivity editor = Robolectric.buildActivity(DrawingRulesEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.btn_toolbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tool_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        root = editor.findViewById(R.id.recyclerViewHistory).getRootView();
        list = root.findViewById(R.id.recyclerViewHistory);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 10);
    }

    private String drawNum(int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvDrawNum))
                .getText().toString();
    }

    private void tapSearchIcon() {
        EditText search = root.findViewById(R.id.etSearchNumber);
        long t = SystemClock.uptimeMillis();
        search.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, search.getWidth() - 2, 5, 0));
    }

    /** Opens on the newest page of the type; scrolling to the end loads the next page. */
    @Test
    public void listsNewestDrawsAndPagesOnScroll() throws Exception {
        open("双色球");
        List<Lottery.Draw> draws = backend.lottery.draws("ssq");
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("第" + draws.get(0).drawNum() + "期", drawNum(0));
        list.scrollToPosition(9);
        list.scrollBy(0, 50);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(19) != null);
        assertEquals("第" + draws.get(19).drawNum() + "期", drawNum(19));
    }

    /** The number search finds the draws holding those digits in order; a number nothing holds says so. */
    @Test
    public void numberSearchFindsDrawsOrSaysNothingMatches() throws Exception {
        open("排列5");
        int[] n = backend.lottery.draws("pl5").get(3).numbers();
        String wanted = "" + n[1] + n[2] + n[3];
        EditText search = root.findViewById(R.id.etSearchNumber);
        int expected = 0;
        for (Lottery.Draw d : backend.lottery.draws("pl5")) {
            expected += d.drawResult().replace(" ", "").contains(wanted) ? 1 : 0;
        }
        int shown = Math.min(expected, 10);
        search.setText(wanted);
        tapSearchIcon();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == shown);
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertTrue(drawNum(0), expected > 0);

        search.setText("999999");
        tapSearchIcon();
        TextView empty = root.findViewById(R.id.tvEmptyView);
        TestSupport.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("暂无开奖记录", empty.getText().toString());
    }

    /** "最近一周" lists the draws from a week ago up to today. */
    @Test
    public void recentWeekPresetListsTheLastWeek() throws Exception {
        open("福彩3D");
        Spinner spinner = root.findViewById(R.id.spinnerSearchDate);
        spinner.setSelection(1);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 8);
    }

    /** "自定义日期" opens the date picker; the chosen day's draw is listed alone. */
    @Test
    public void customDateListsThatDay() throws Exception {
        open("快乐8");
        Spinner spinner = root.findViewById(R.id.spinnerSearchDate);
        spinner.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate day = LocalDate.now().minusDays(30);
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1
                && list.findViewHolderForAdapterPosition(0) != null);
        assertTrue(drawNum(0).contains(backend.lottery.draws("kl8").get(30).drawNum()));
    }
}
