/*
 * Holds dialog settings until create builds a ThemedDialog and applies the title, view, alpha and
 * dim, then the negative button before the positive one. The dialog field ties the builder to the
 * dialog it built, so button setters called after that go straight to it instead of being stored.
 */
package com.belrelin.caiwang.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

/**
 * ThemedDialog 的构建器。create() 之后再调用的 setNegativeButton 直接加到已创建的对话框上。
 */
public class ThemedDialogBuilder {

    private final Activity activity;
    private CharSequence title;
    private View view;
    private float dimAmount = 0.3f;
    /**
     * Same default as ThemedDialog itself; the dim default of 0.3 is passed on every create.
     */
    private float backgroundAlpha = 0.95f;
    private CharSequence positiveText;
    private DialogInterface.OnClickListener positiveListener;
    private CharSequence negativeText;
    private DialogInterface.OnClickListener negativeListener;
    /**
     * Null until create; every create call replaces it with a new dialog, and later button setters
     * go to the newest one.
     */
    private ThemedDialog dialog;

    public ThemedDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public ThemedDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public ThemedDialogBuilder setView(View view) {
        this.view = view;
        return this;
    }

    public ThemedDialogBuilder setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    public ThemedDialogBuilder setBackgroundAlpha(float backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
        return this;
    }

    public ThemedDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        if (dialog != null) {
            dialog.setPositiveButton(text, listener);
        } else {
            positiveText = text;
            positiveListener = listener;
        }
        return this;
    }

    public ThemedDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        if (dialog != null) {
            dialog.setNegativeButton(text, listener);
        } else {
            negativeText = text;
            negativeListener = listener;
        }
        return this;
    }

    public ThemedDialog create() {
        dialog = new ThemedDialog(activity);
        if (title != null) {
            dialog.setTitle(title);
        }
        // Called even when view is null, which only leaves the content area empty.
        dialog.setView(view);
        dialog.setBackgroundAlpha(backgroundAlpha);
        dialog.setDimAmount(dimAmount);
        // Adding the negative button before the positive one, together with ThemedDialog inserting
        // negatives at index 0, keeps the order cancel then confirm.
        if (negativeText != null) {
            dialog.setNegativeButton(negativeText, negativeListener);
        }
        if (positiveText != null) {
            dialog.setPositiveButton(positiveText, positiveListener);
        }
        return dialog;
    }
}
