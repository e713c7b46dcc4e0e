package com.belrelin.caiwang.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.TestSupport;
import com.belrelin.caiwang.dialog.LotteryNumberBallBottomSheetDialog;
import com.belrelin.caiwang.dialog.NumberSelectionDialog;
import com.belrelin.caiwang.service.ScreenRecordingService;
import com.belrelin.caiwang.view.DrawingView;
import com.belrelin.caiwang.view.GridLayerView;
import com.belrelin.caiwang.view.NumberLayerView;
import com.belrelin.caiwang.view.TextLayerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubs.BackendStub;
import stubs.Lottery;

/**
 * The drawing-rules editor, started as the home tab's type dialog starts it (that step is
 * HomeFragmentTest's): with the extra "lottery_type" holding the Chinese name of the type. Strokes
 * and taps are MotionEvents on the event layer, which routes them to the other layers.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingRulesEditActivityTest {

    private BackendStub backend;
    private ActivityController<DrawingRulesEditActivity> controller;
    private DrawingRulesEditActivity activity;
    private GridLayerView grid;
    private DrawingView drawing;
    private NumberLayerView numbers;
    private TextLayerView texts;
    /**
     * The view that gets every touch; coordinates from cell() are used on it as they stand, so it
     * must line up with the grid.
     */
    private View events;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // ScreenRecorder binds ScreenRecordingService from the editor's onCreate.
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric connects a bindService call only to a service registered this way, so the
        // editor's onCreate gets the binder of a real ScreenRecordingService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordingService.class),
                Robolectric.setupService(ScreenRecordingService.class).onBind(null));
    }

    private void open(String type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawingRulesEditActivity.class)
                .putExtra("lottery_type", type);
        controller = Robolectric.buildActivity(DrawingRulesEditActivity.class, intent).setup();
        activity = controller.get();
        grid = activity.findViewById(R.id.number_grid_view);
        drawing = activity.findViewById(R.id.drawing_view);
        numbers = activity.findViewById(R.id.text_overlay_view);
        texts = activity.findViewById(R.id.text_layer_view);
        events = activity.findViewById(R.id.event_layer_view);
        // Waits for the rows loaded from the backend and for the event layer's height to match the
        // grid's, so a point from cell() hits the same cell in both views.
        TestSupport.waitUntil(() -> grid.getRowCount() > 0 && events.getHeight() == grid.getHeight());
        // onDraw places the number texts that taps and the smart pen look up.
        Canvas canvas = new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888));
        grid.draw(canvas);
        numbers.draw(canvas);
    }

    private void leave() {
        controller.pause().stop().destroy();
    }

    private void touch(int action, float[] p) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, with no modifier keys held.
        MotionEvent e = MotionEvent.obtain(now, now, action, p[0], p[1], 0);
        events.dispatchTouchEvent(e);
        // The event goes back to the pool after dispatch; the views are not expected to keep it.
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drag(float[] from, float[] to) {
        touch(MotionEvent.ACTION_DOWN, from);
        // Four equal moves, the last one on the end point: from (0, 0) to (40, 80) the moves are
        // (10, 20), (20, 40), (30, 60) and (40, 80).
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, new float[]{from[0] + (to[0] - from[0]) * i / 4, from[1] + (to[1] - from[1]) * i / 4});
        }
        touch(MotionEvent.ACTION_UP, to);
    }

    private void tap(float[] p) {
        touch(MotionEvent.ACTION_DOWN, p);
        touch(MotionEvent.ACTION_UP, p);
    }

    /** Centre of the grid cell at (row, grid column); grid column 0 is the issue. */
    private float[] cell(int row, int col) {
        GridLayerView.GridCell c = grid.getCellAt(row, col);
        // Centre of the cell's box: x plus half the width, y plus half the height.
        return new float[]{c.getX() + c.getWidth() / 2, c.getY() + c.getHeight() / 2};
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int undoBadge() {
        TextView badge = activity.findViewById(R.id.tv_undo_count);
        // A hidden badge counts as 0; a visible one must hold an integer.
        return badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
    }

    private void addText(String text) {
        click(R.id.btn_text_tool);
        // The dialog the text tool has just shown.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_text_input)).setText(text);
        // Confirming adds a text item, which later tests read from the text layer.
        d.findViewById(R.id.btn_confirm_text).performClick();
    }

    @Test
    public void gridShowsTheStandInsLast100Draws() throws Exception {
        for (String type : new String[]{"排列5", "双色球"}) {
            open(type);
            List<Lottery.Draw> draws = backend.lottery.draws(type);
            GridLayerView.LotteryData[] rows = grid.getLotteryDataForDrawing();
            // One hundred draws and then four blank rows for the next issues.
            assertEquals(100 + 4, rows.length); // oldest first, then four blank rows
            for (int i : new int[]{0, 99}) {
                Lottery.Draw draw = draws.get(99 - i);
                // endsWith allows the grid to show only the tail of the draw number as the issue.
                assertTrue(draw.drawNum().endsWith(rows[i].getIssue()));
                assertArrayEquals(draw.numbers(), rows[i].getNumbers());
            }
            // The first blank row's issue is one more than the last draw's, e.g. 123 then 124.
            assertEquals(Integer.parseInt(rows[99].getIssue()) + 1, Integer.parseInt(rows[100].getIssue()));
            leave();
        }
    }

    @Test
    public void eachPenModeDrawsAStroke() throws Exception {
        open("大乐透");
        int[] tools = {R.id.tool_smart_pen, R.id.tool_free_draw, R.id.tool_line, R.id.tool_edge_line,
                R.id.tool_dashed_line, R.id.tool_circle, R.id.tool_rectangle, R.id.tool_eraser};
        // The draw mode each tool must set, in the same order as tools.
        int[] modes = {1, 0, 2, 7, 8, 5, 6, 4};
        for (int i = 0; i < tools.length; i++) {
            click(R.id.btn_drawing_tools);
            ShadowDialog.getLatestDialog().findViewById(tools[i]).performClick();
            assertEquals(modes[i], drawing.getDrawMode());
            // Each stroke goes from row 50, grid column 2, to row 53, grid column 5.
            drag(cell(50, 2), cell(53, 5));
            // Every tool, the eraser included, adds exactly one path.
            assertEquals(i + 1, drawing.getPathCount());
        }
        // Eight strokes give eight undo steps on the badge.
        assertEquals(8, undoBadge());
    }

    @Test
    public void aStrokeLiftedOverTheIssueColumnIsFinished() throws Exception {
        open("大乐透");
        // The stroke ends over column 0, the issue column, and still counts as one finished path.
        drag(cell(50, 3), cell(50, 0));
        assertEquals(1, drawing.getPathCount());
    }

    @Test
    public void colourAndSizeChangeThePen() throws Exception {
        open("排列5");
        click(R.id.color_picker_container);
        ShadowDialog.getLatestDialog().findViewById(R.id.color_red).performClick();
        click(R.id.color_picker_container);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.size_seekbar)).setProgress(12);
        // Switched to free drawing so the stroke is not treated as a smart-pen stroke.
        drawing.setDrawMode(DrawingView.MODE_FREE);
        drag(cell(40, 2), cell(45, 4));
        JSONObject stroke = drawing.getPathsAsJson().getJSONObject(0);
        assertEquals(Color.RED, stroke.getInt("color"));
        assertEquals(12, stroke.getInt("strokeWidth"));
    }

    @Test
    public void tappingCellsMarksBallsAndBlankRowsOpenThePicker() throws Exception {
        open("排列5");
        tap(cell(60, 3));
        // The key is "row:column" with the column two less than the grid column: grid (60, 3)
        // gives "60:1".
        assertTrue(numbers.getBallCellsData().containsKey("60:1"));
        // A second tap on the same cell takes the ball away again.
        tap(cell(60, 3));
        assertFalse(numbers.getBallCellsData().containsKey("60:1"));

        tap(cell(100, 3)); // the first blank row
        NumberSelectionDialog picker = (NumberSelectionDialog) ShadowDialog.getLatestDialog();
        ViewGroup choices = picker.findViewById(R.id.grid_numbers);
        // The eighth choice in the picker; the assertion below expects the text "7" from it.
        choices.getChildAt(7).performClick();
        // Picking a number closes the picker.
        assertFalse(picker.isShowing());
        assertEquals("7", numbers.getBallCellData("100:1").getText());

        // The ball is placed as soon as the blank cell is tapped, before the picker has any
        // answer; grid (101, 4) gives "101:2".
        tap(cell(101, 4)); // closing the picker without a choice takes the ball away
        assertTrue(numbers.getBallCellsData().containsKey("101:2"));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(numbers.getBallCellsData().containsKey("101:2"));
    }

    @Test
    public void smartPenAddsTheSumOnPl5Only() throws Exception {
        open("排列5");
        drag(cell(70, 2), cell(70, 3)); // the smart pen is the mode the editor opens with
        // Expected text is the two numbers' sum mod 10, e.g. 7 and 8 give 15, so "5".
        String sum = String.valueOf((grid.getNumber(70, 0) + grid.getNumber(70, 1)) % 10);
        assertEquals(sum, texts.getTextItems().get(0).text);
        leave();

        open("大乐透");
        drag(cell(70, 2), cell(70, 3));
        // On 大乐透 the same drag leaves only a path and adds no text.
        assertEquals(1, drawing.getPathCount());
        assertTrue(texts.getTextItems().isEmpty());
    }

    @Test
    public void textIsAddedEditedAndMoved() throws Exception {
        open("双色球");
        addText("重点");
        TextLayerView.TextItem item = texts.getTextItems().get(0);
        assertEquals("重点", item.text);
        // Centre of the item's box, where taps and the drag start.
        float[] centre = {item.x + item.width / 2, item.y + item.height / 2};

        tap(centre);
        // The second tap, close in time to the first, counts as a double tap.
        tap(centre); // a double tap opens the editor on the item
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.edit_text_input)).setText("改过");
        editor.findViewById(R.id.btn_confirm_text).performClick();
        // The same item object is changed in place, not replaced.
        assertEquals("改过", item.text);

        // Lets time pass so the drag's first touch is not paired with the earlier taps.
        SystemClock.sleep(400);
        float x = item.x, y = item.y;
        drag(centre, new float[]{centre[0] + 40, centre[1] + 60});
        // The item moves by the drag's offset, within half a pixel.
        assertEquals(x + 40, item.x, 0.5);
        assertEquals(y + 60, item.y, 0.5);
        // Three undo steps: adding, editing and moving the text.
        assertEquals(3, undoBadge());

        // Two undos take back the move and the edit; the third takes away the text itself.
        click(R.id.btn_undo_container);
        click(R.id.btn_undo_container);
        assertEquals("重点", texts.getTextItems().get(0).text);
        click(R.id.btn_undo_container);
        assertTrue(texts.getTextItems().isEmpty());
    }

    @Test
    public void trendBallSheetHighlightsTheChosenNumbers() throws Exception {
        open("双色球");
        click(R.id.btn_lottery_ball_container);
        LotteryNumberBallBottomSheetDialog sheet = (LotteryNumberBallBottomSheetDialog) ShadowDialog.getLatestDialog();
        ViewGroup balls = sheet.findViewById(R.id.grid_numbers);
        for (int i = 0; i < balls.getChildCount(); i++) {
            String n = ((TextView) balls.getChildAt(i)).getText().toString();
            if (n.equals("8") || n.equals("14")) {
                balls.getChildAt(i).performClick();
            }
        }
        sheet.findViewById(R.id.btn_confirm).performClick();
        for (int row = 0; row < 100; row++) {
            for (int col = 0; col < 7; col++) {
                int n = grid.getNumber(row, col);
                // Grid column col + 1 shows number col, because column 0 is the issue; a cell is
                // selected exactly when its number is 8 or 14, and the message names the failing
                // row:col.
                assertEquals(row + ":" + col, n == 8 || n == 14, grid.getCellAt(row, col + 1).isSelected());
            }
        }
    }

    @Test
    public void undoClearAndLock() throws Exception {
        open("排列5");
        drawing.setDrawMode(DrawingView.MODE_LINE);
        drag(cell(40, 2), cell(45, 4));
        tap(cell(60, 3));
        // Undo takes back only the last action, the ball, and the line stays.
        click(R.id.btn_undo_container);
        assertTrue(numbers.getBallCellsData().isEmpty());
        assertEquals(1, drawing.getPathCount());
        // The line is the one undo step left.
        assertEquals(1, undoBadge());

        // The first click unlocks into scroll mode, where strokes and taps change nothing.
        click(R.id.btn_lock);
        assertEquals("已解锁，进入滚动模式，不可绘图", ShadowToast.getTextOfLatestToast());
        drag(cell(40, 2), cell(45, 4));
        tap(cell(60, 3));
        assertEquals(1, drawing.getPathCount());
        assertTrue(numbers.getBallCellsData().isEmpty());
        // Clicking again relocks, so drawing works again for the text below.
        click(R.id.btn_lock);

        addText("重点");
        // Clear-all drops paths and text items and leaves nothing to undo.
        click(R.id.btn_clear_all_container);
        assertEquals(0, drawing.getPathCount());
        assertTrue(texts.getTextItems().isEmpty());
        assertEquals(0, undoBadge());
    }

    @Test
    public void leavingSavesAndReopeningRestores() throws Exception {
        open("福彩3D");
        drawing.setDrawMode(DrawingView.MODE_CIRCLE);
        drag(cell(40, 3), cell(42, 4));
        drawing.setDrawMode(DrawingView.MODE_RECTANGLE);
        drag(cell(50, 3), cell(52, 4));
        tap(cell(60, 3));
        addText("重点");
        leave();
        // The save is stored under the type's code, fc3d for 福彩3D, in the app's external files
        // directory.
        File saved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "drawings/fc3d.json");
        assertTrue(new JSONObject(new String(Files.readAllBytes(saved.toPath()))).has("paths"));

        open("福彩3D");
        assertEquals(2, drawing.getPathCount());
        // Reads the view's private paths list, and each entry's path, by reflection.
        for (Object info : (List<?>) ReflectionHelpers.getField(drawing, "paths")) {
            RectF bounds = new RectF();
            ((Path) ReflectionHelpers.getField(info, "path")).computeBounds(bounds, true);
            assertTrue(bounds.width() > 0 && bounds.height() > 0); // circles and rectangles come back whole
        }
        assertTrue(numbers.getBallCellsData().containsKey("60:1"));
        assertEquals("重点", texts.getTextItems().get(0).text);
        leave();

        // Moves the save three days back: 3 × 24 × 3 600 000 = 259 200 000 ms.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600_000L));
        open("福彩3D"); // saves older than two days are not loaded
        // The stale save is skipped, so the editor starts empty.
        assertEquals(0, drawing.getPathCount());
    }

    @Test
    public void saveWritesAPng() throws Exception {
        open("排列5");
        click(R.id.btn_save_toolbar_container);
        // Without the permission the first click only asks for READ_MEDIA_IMAGES and saves
        // nothing.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Collects whatever is written to the image URI with id 1, the one this save is expected
        // to write.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png);
        click(R.id.btn_save_toolbar_container);
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        // The PNG signature starts with 0x89 followed by 'P', 'N', 'G'.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png.toByteArray(), 4));
    }
}
