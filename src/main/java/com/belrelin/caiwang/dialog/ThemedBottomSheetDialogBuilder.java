/*
 * Collects a view, a title, a dim amount and a background alpha, then create builds a
 * ThemedBottomSheetDialog from them; each create call makes a new dialog.
 */
package com.belrelin.caiwang.dialog;

import android.app.Activity;
import android.view.View;

/**
 * ThemedBottomSheetDialog 的构建器
 */
public class ThemedBottomSheetDialogBuilder {

    private final Activity activity;
    private View view;
    private CharSequence title;
    /**
     * Default dim of 0.3 when setDimAmount is not called.
     */
    private float dimAmount = 0.3f;
    /**
     * Default alpha of 0.9 when setBackgroundAlpha is not called.
     */
    private float backgroundAlpha = 0.9f;

    public ThemedBottomSheetDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public ThemedBottomSheetDialogBuilder setView(View view) {
        this.view = view;
        return this;
    }

    public ThemedBottomSheetDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public ThemedBottomSheetDialogBuilder setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    public ThemedBottomSheetDialogBuilder setBackgroundAlpha(float backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
        return this;
    }

    // 布局自带标题，这里的标题只作为窗口标题
    public ThemedBottomSheetDialog create() {
        // Alpha and dim are always applied, the title and the view only when non-null; the theme
        // is applied after setContentView.
        ThemedBottomSheetDialog dialog = new ThemedBottomSheetDialog(activity);
        dialog.setBackgroundAlpha(backgroundAlpha);
        dialog.setDimAmount(dimAmount);
        if (title != null) {
            dialog.setTitle(title);
        }
        if (view != null) {
            dialog.setContentView(view);
            dialog.applyThemeToView(view);
        }
        return dialog;
    }
}
