/*
 * Click handler for an option in the color or size picker dialog. It holds the activity, the eight
 * option layouts and the dialog that it is given. On each click it passes all of them, plus the
 * clicked view, to the activity's handler method, which does the actual work.
 */
package com.belrelin.caiwang.activity;

import android.view.View;
import android.widget.FrameLayout;

import com.belrelin.caiwang.dialog.ThemedBottomSheetDialog;

// 颜色/尺寸选择对话框中选项的点击监听，转发给DrawingRulesEditActivity处理
public final class DrawingRulesColorSizeClickListener implements View.OnClickListener {
    public final DrawingRulesEditActivity activity;
    public final FrameLayout layout1;
    public final FrameLayout layout2;
    public final FrameLayout layout3;
    public final FrameLayout layout4;
    public final FrameLayout layout5;
    public final FrameLayout layout6;
    public final FrameLayout layout7;
    public final FrameLayout layout8;
    public final ThemedBottomSheetDialog dialog;

    /**
     * The layouts are stored in argument order as layout1 to layout8 and are passed back in that
     * same order.
     */
    public DrawingRulesColorSizeClickListener(DrawingRulesEditActivity drawingRulesEditActivity, FrameLayout frameLayout, FrameLayout frameLayout2, FrameLayout frameLayout3, FrameLayout frameLayout4, FrameLayout frameLayout5, FrameLayout frameLayout6, FrameLayout frameLayout7, FrameLayout frameLayout8, ThemedBottomSheetDialog themedBottomSheetDialog) {
        this.activity = drawingRulesEditActivity;
        this.layout1 = frameLayout;
        this.layout2 = frameLayout2;
        this.layout3 = frameLayout3;
        this.layout4 = frameLayout4;
        this.layout5 = frameLayout5;
        this.layout6 = frameLayout6;
        this.layout7 = frameLayout7;
        this.layout8 = frameLayout8;
        this.dialog = themedBottomSheetDialog;
    }

    @Override
    public final void onClick(View view) {
        // Does nothing itself; the activity method receives the clicked view, the eight layouts
        // and the dialog.
        this.activity._lambda$showColorSizePickerDialog$24$com_belrelin_caiwang_activity_DrawingRulesEditActivity(this.layout1, this.layout2, this.layout3, this.layout4, this.layout5, this.layout6, this.layout7, this.layout8, this.dialog, view);
    }
}
