/*
 * Exercises the editor's toolbox sheet and its record and "more" buttons. Each test opens
 * DrawingRulesEditActivity with a type name, as the home dialog does. tool() reopens the sheet and
 * taps a tool. find and collect walk a dialog's view tree in layout order, so withText and click
 * can reach buttons by their labels. The tests check the last-year list, the per-type notepad and
 * its add-numbers, bet and calculator dialogs, the history fragment, the trend and quick-pick
 * intents, and a settings round trip. The last test records the screen, using a proxy projection
 * token in place of the system consent.
 */
package com.belrelin.caiwang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.TestSupport;
import com.belrelin.caiwang.fragment.LotteryHistoryFragment;
import com.belrelin.caiwang.model.ScreenRecorder;
import com.belrelin.caiwang.service.ScreenRecordingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stubs.BackendStub;

/** The editor's toolbox sheet, its "more" and record buttons, started as the home dialog starts the editor. */
@RunWith(RobolectricTestRunner.class)
public class DrawingToolboxTest {

    private BackendStub backend;
    private ActivityController<DrawingRulesEditActivity> controller;
    private DrawingRulesEditActivity editor;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // ScreenRecorder binds ScreenRecordingService from the editor's onCreate.
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric connects a bindService call only to a registered service, so the recorder's
        // bind from onCreate reaches a real ScreenRecordingService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordingService.class),
                Robolectric.setupService(ScreenRecordingService.class).onBind(null));
    }

    private void open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawingRulesEditActivity.class)
                .putExtra("lottery_type", type);
        controller = Robolectric.buildActivity(DrawingRulesEditActivity.class, intent).setup();
        editor = controller.get();
        // Runs the work the editor posted during setup before the test touches it.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails the test at once if no dialog has been shown yet.
        assertNotNull(d);
        return d;
    }

    /** Opens the toolbox sheet and taps one of its tools. */
    private void tool(int id) {
        // The sheet is opened fresh for every tool, so each call needs no earlier state.
        editor.findViewById(R.id.btn_toolbox).performClick();
        idle();
        latestDialog().findViewById(id).performClick();
        idle();
    }

    /** The views of the dialog that match, in layout order. */
    private static List<View> find(Dialog d, Predicate<View> match) {
        List<View> out = new ArrayList<>();
        // Starts at the decor view, so every view in the dialog's window is searched.
        collect(d.getWindow().getDecorView(), match, out);
        return out;
    }

    private static void collect(View v, Predicate<View> match, List<View> out) {
        // The parent is checked before its children, which keeps the list in layout order.
        if (match.test(v)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), match, out);
            }
        }
    }

    private static List<View> withText(Dialog d, String text) {
        // Matches the whole text exactly, so "1" does not match "12".
        return find(d, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static void click(Dialog d, String text) {
        // Clicks the first match and then idles the looper; with no match, get(0) throws.
        withText(d, text).get(0).performClick();
        idle();
    }

    private static String result(Dialog calc) {
        return ((TextView) calc.findViewById(R.id.tv_result)).getText().toString();
    }

    /** Last-year draws: the draw on today's date a year ago (the stand-in holds 400 days). */
    @Test
    public void lastYearListsTheDrawOnThatDateAYearAgo() throws Exception {
        open("排列5");
        tool(R.id.tool_last_year);
        // The dialog with the list appears only after the data arrives, so the test waits for it
        // first.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view) != null);
        RecyclerView rv = latestDialog().findViewById(R.id.recycler_view);
        // Waits until the first row has been bound, since its text is read below.
        TestSupport.waitUntil(() -> rv.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, rv.getAdapter().getItemCount());
        String drawNum = backend.lottery.draws("pl5").stream()
                .filter(d -> d.date().equals(LocalDate.now().minusYears(1))).findFirst().get().drawNum();
        assertEquals("第" + drawNum + "期",
                ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvDrawNum)).getText().toString());
        latestDialog().findViewById(R.id.btn_close).performClick();
        assertFalse(latestDialog().isShowing());
    }

    /** Notepad: the text is kept per type when the dialog closes. */
    @Test
    public void notepadKeepsItsTextPerType() {
        open("排列5");
        tool(R.id.tool_notepad);
        Dialog pad = latestDialog();
        ((EditText) pad.findViewById(R.id.et_notepad_content)).setText("12345\n67890");
        // Closing the notepad is what keeps the text; reopening shows it.
        pad.findViewById(R.id.btn_close_notepad).performClick();
        idle();
        tool(R.id.tool_notepad);
        assertEquals("12345\n67890", ((EditText) latestDialog().findViewById(R.id.et_notepad_content)).getText().toString());

        // The editor is destroyed and the other type opened, whose notepad starts empty.
        controller.pause().stop().destroy();
        open("大乐透");
        tool(R.id.tool_notepad);
        assertEquals("", ((EditText) latestDialog().findViewById(R.id.et_notepad_content)).getText().toString());
    }

    /** Add numbers (pl5): one digit per position gives "12345"; several, and an empty position, give "1/2/x/45". */
    @Test
    public void addNumbersInsertsThePattern() {
        open("排列5");
        tool(R.id.tool_notepad);
        Dialog pad = latestDialog();
        EditText note = pad.findViewById(R.id.et_notepad_content);
        // Cleared so the note ends up holding only the inserted pattern.
        note.setText("");
        click(pad, "添加号码");
        Dialog add = latestDialog();
        withText(add, "1").get(0).performClick();
        click(add, "确定");
        // With a single position chosen, confirming is refused with this toast and nothing is
        // inserted.
        assertEquals("前4位至少需要选择2位", ShadowToast.getTextOfLatestToast());
        // get(n) is the n-th button with that label in layout order.
        withText(add, "2").get(1).performClick();
        withText(add, "4").get(3).performClick();
        withText(add, "5").get(3).performClick();
        withText(add, "6").get(4).performClick();
        click(add, "确定");
        assertEquals("1/2/x/45", note.getText().toString());
    }

    /** Bet calculator: counts groups per line and totals them at 2 yuan, then at the price set for a type. */
    @Test
    public void betCalculatorTotalsWithThePricesSet() {
        open("排列5");
        tool(R.id.tool_notepad);
        Dialog pad = latestDialog();
        ((EditText) pad.findViewById(R.id.et_notepad_content)).setText("12345\n12/34/5/6/7");
        click(pad, "计算");
        Dialog bets = latestDialog();
        // 1 group + 2×2 groups, at 2.0 each
        assertEquals(1, withText(bets, "10.0元").size());
        TextView compound = (TextView) withText(bets, "复式直选:    设置金额").get(0);
        ((Spanned) compound.getText()).getSpans(0, compound.getText().length(), ClickableSpan.class)[0].onClick(compound);
        idle();
        Dialog price = latestDialog();
        ((EditText) find(price, v -> v instanceof EditText).get(0)).setText("1.5");
        click(price, "确定");
        // With 1.5 for the compound line: 1 × 2.0 + 4 × 1.5 = 8.0.
        assertEquals(1, withText(bets, "8.0元").size());
    }

    /** Calculator: 12+3×4 gives 24, the result feeds on (÷5 = 4.8), a leading minus works, "12+" is refused. */
    @Test
    public void calculatorEvaluatesAndRefusesAnUnfinishedExpression() {
        open("排列5");
        tool(R.id.tool_calculator);
        Dialog calc = latestDialog();
        for (String key : new String[]{"1", "2", "+", "3", "×", "4", "="}) {
            click(calc, key);
        }
        // Multiplication binds first: 12 + 3 × 4 = 12 + 12 = 24.
        assertEquals("24", result(calc));
        for (String key : new String[]{"÷", "5", "="}) {
            click(calc, key);
        }
        // The shown result feeds the next step: 24 ÷ 5 = 4.8.
        assertEquals("4.8", result(calc));
        for (String key : new String[]{"C", "-", "7", "%", "3", "="}) {
            click(calc, key);
        }
        // A leading minus gives -7, and -7 % 3 is -1, the sign following the left operand as
        // Java's % does.
        assertEquals("-1", result(calc));
        for (String key : new String[]{"C", "1", "2", "+", "="}) {
            click(calc, key);
        }
        // An expression ending in an operator shows the error text and a toast.
        assertEquals("错误", result(calc));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("计算错误"));
    }

    /** History opens over the editor with the type's draws; its back arrow returns to the editor. */
    @Test
    public void historyOpensOverTheEditor() throws Exception {
        open("双色球");
        tool(R.id.tool_history);
        RecyclerView list = editor.findViewById(R.id.recyclerViewHistory);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 10);
        // The fragment sits in android.R.id.content, over the editor in the same activity.
        assertTrue(editor.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LotteryHistoryFragment);
        editor.findViewById(R.id.ivBack).performClick();
        idle();
        // After the back arrow the history view is gone from the editor's tree.
        assertNull(editor.findViewById(R.id.recyclerViewHistory));
    }

    /** Trend and "more" in the sheet start their screens with the editor's type as a code. */
    @Test
    public void trendAndMoreStartTheirScreensWithTheType() {
        open("大乐透");
        tool(R.id.tool_trend);
        Intent trend = shadowOf(editor).getNextStartedActivity();
        assertEquals(TrendChartActivity.class.getName(), trend.getComponent().getClassName());
        // The type is passed as its code, dlt, not as the Chinese name the editor was opened with.
        assertEquals("dlt", trend.getStringExtra("lottery_type"));
        tool(R.id.tool_more);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(QuickPickActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("dlt", pick.getStringExtra("lottery_type"));
    }

    /** The "more" button opens SettingsActivity; a theme and a pen maximum chosen there apply in the editor on return. */
    @Test
    public void settingsChosenThereApplyInTheEditor() {
        open("排列5");
        View toolbar = editor.findViewById(R.id.toolbar);
        // The toolbar colour before any theme is chosen.
        assertEquals(0xFF1976D2, ((ColorDrawable) toolbar.getBackground()).getColor());
        editor.findViewById(R.id.btn_more_container).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The editor is paused and stopped as it would be under the settings screen.
        controller.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settings.get().findViewById(R.id.rbThemeRed).performClick();
        ((SeekBar) settings.get().findViewById(R.id.seekPenMaxSize)).setProgress(20);
        // Settings is finished before the editor comes back, so its choices are in place when the
        // editor resumes.
        settings.pause().stop().destroy();
        // Restarting and resuming is what makes the editor pick up the new theme and pen limit.
        controller.restart().resume();
        idle();
        assertEquals(0xFFD32F2F, ((ColorDrawable) toolbar.getBackground()).getColor());
        editor.findViewById(R.id.color_picker_container).performClick();
        idle();
        // The size slider's maximum follows the pen maximum chosen in settings.
        assertEquals(30, ((SeekBar) latestDialog().findViewById(R.id.size_seekbar)).getMax());
    }

    /**
     * The system's consent screen answers with a MediaProjection token; this stand-in token (a
     * proxy of IMediaProjection) lets MediaProjectionManager.getMediaProjection and the recorder
     * run as on a device.
     */
    private static Intent consentResult() {
        // The binder placed in the consent result; it carries the proxy below.
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    // The proxy answers every IMediaProjection method without a real projection.
                    Class<?> r = method.getReturnType();
                    if (method.getName().equals("asBinder")) return token;
                    // The flags passed in come back unchanged.
                    if (method.getName().equals("applyVirtualDisplayFlags")) return args[0];
                    if (r == boolean.class) return true;
                    if (r == int.class) return -1;
                    // Any other method returns true for boolean, -1 for int and null otherwise.
                    return null;
                });
        // attachInterface makes the binder's queryLocalInterface return the proxy, so the code
        // that reads the token gets it directly without any IPC.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        // The token is put in the result under the extra key the projection manager reads.
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return data;
    }

    /**
     * Record with sound: options > consent, with no storage permission asked for on Android 10 and
     * later > the foreground service starts and the recorder runs with audio; record again stops
     * with the file path.
     */
    @Test
    public void recordingStartsTheServiceAndStopsWithASavedPath() {
        Application app = RuntimeEnvironment.getApplication();
        // Audio is granted up front, so recording with sound asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open("排列5");
        editor.findViewById(R.id.btn_record_container).performClick();
        idle();
        ListView options = (ListView) find(latestDialog(), v -> v instanceof ListView).get(0);
        // Taps the first option in the record dialog's list.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        idle();
        assertNull(shadowOf(editor).getLastRequestedPermission()); // Android 10+: no storage permission
        ShadowActivity.IntentForResult consent = shadowOf(editor).getNextStartedActivityForResult();
        // The consent screen is started for a result with request code 1000.
        assertEquals(1000, consent.requestCode);

        // Delivers RESULT_OK with the proxy token, as the system consent screen would.
        shadowOf(editor).receiveResult(consent.intent, Activity.RESULT_OK, consentResult());
        Intent started = shadowOf(app).getNextStartedService();
        // Intents without an action are skipped; the first one with an action is the start
        // request.
        while (started.getAction() == null) { // the recorder's bindService is listed too
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals("START_RECORDING", started.getAction());
        ScreenRecordingService service = Robolectric.buildService(ScreenRecordingService.class, started)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Moves the looper clock 600 ms, so the record label's timer has updated.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The record label is the second child of the record button's parent.
        TextView label = (TextView) ((ViewGroup) editor.findViewById(R.id.btn_record).getParent()).getChildAt(1);
        assertTrue(label.getText().toString(), label.getText().toString().endsWith("s"));
        // The recorder is a private field, read here by reflection.
        assertTrue(((ScreenRecorder) ReflectionHelpers.getField(editor, "screenRecorder")).isWithAudio());

        editor.findViewById(R.id.btn_record_container).performClick();
        idle();
        String saved = null;
        // Goes through every toast shown and keeps the last one that starts with the saved prefix.
        for (Toast t : shadowOf(app).getShownToasts()) {
            String text = String.valueOf((CharSequence) ReflectionHelpers.getField(shadowOf(t), "text"));
            saved = text.startsWith("录屏已保存: ") ? text : saved;
        }
        assertNotNull(saved);
        // The path ends in screen_record_, eight digits, an underscore, six digits and .mp4.
        assertTrue(saved, saved.matches("录屏已保存: /.*/screen_record_\\d{8}_\\d{6}\\.mp4"));
        assertEquals("录屏", label.getText().toString());
        // Stopping the recording stops the service through stopService.
        assertEquals(ScreenRecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The stop action is sent to the built service by hand, so its own stopping can be
        // checked.
        service.onStartCommand(new Intent("STOP_RECORDING"), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).isStoppedBySelf());
    }
}
