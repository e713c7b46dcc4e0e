/*
 * Drives the lottery history list inside DrawingRulesEditActivity under Robolectric. The editor is
 * launched for 快乐8, the toolbox dialog's history entry opens the list, and the date spinner is
 * then switched between a custom day and a preset. Every UI action is followed by idling the main
 * looper so that posted work runs, and TestSupport.waitUntil polls until the backend's replies
 * reach the list adapter.
 */
package com.belrelin.caiwang.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.TestSupport;
import com.belrelin.caiwang.activity.DrawingRulesEditActivity;
import com.belrelin.caiwang.service.ScreenRecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import stubs.BackendStub;

/**
 * The history's date picker. Paging, number search and the date presets are in
 * HomeFragmentTest (the history opened from a draw card); here it is opened from the editor's toolbox.
 */
@RunWith(RobolectricTestRunner.class)
public class LotteryHistoryFragmentTest {

    /**
     * "自定义日期" opens the date picker; the chosen day's draw is listed alone. A preset chosen
     * after it, and "自定义日期" cancelled, keep the preset's range on the next page.
     */
    @Test
    public void customDateListsThatDay() throws Exception {
        BackendStub backend = TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        // Makes a bindService call for ScreenRecordingService receive the binder of a service that
        // Robolectric creates, instead of no connection at all.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordingService.class),
                Robolectric.setupService(ScreenRecordingService.class).onBind(null));
        Intent intent = new Intent(app, DrawingRulesEditActivity.class).putExtra("lottery_type", "快乐8");
        DrawingRulesEditActivity editor = Robolectric.buildActivity(DrawingRulesEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.btn_toolbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tool_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = editor.findViewById(R.id.recyclerViewHistory);
        // The first page holds ten draws, so the list is only usable once the adapter reports ten
        // items.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 10);

        ((Spinner) editor.findViewById(R.id.spinnerSearchDate)).setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate day = LocalDate.now().minusDays(30);
        // DatePicker months run from 0, so the month is lowered by one. The assertion below
        // expects the draw at index 30 of the backend's kl8 list to be the one dated that day.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The view holder is awaited too, because the adapter count can change before the
        // RecyclerView has laid out row 0.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1
                && list.findViewHolderForAdapterPosition(0) != null);
        TextView drawNum = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvDrawNum);
        assertTrue(drawNum.getText().toString().contains(backend.lottery.draws("kl8").get(30).drawNum()));

        Spinner dates = editor.findViewById(R.id.spinnerSearchDate);
        dates.setSelection(2); // 最近一个月
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 10);
        dates.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the picker must leave the month preset in force. Scrolling to the tenth row
        // then loads a second page of ten, giving 20.
        ShadowDialog.getLatestDialog().cancel();
        list.scrollToPosition(9);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 20);
    }
}
