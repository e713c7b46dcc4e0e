/*
 * Offers a chainable builder over ThemedDialogBuilder, where every setter returns this. The
 * message is not passed as plain text: it is a TextView colored from ThemeManager and handed over
 * as the dialog's custom view. The title and buttons are forwarded unchanged, and show both
 * creates and displays the dialog.
 */
package com.belrelin.caiwang.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.belrelin.caiwang.dialog.ThemedDialog;
import com.belrelin.caiwang.dialog.ThemedDialogBuilder;

/**
 * 带消息文字的主题对话框，交给 ThemedDialogBuilder 构建
 */
public class DialogBuilder {

    private final Activity activity;
    private final ThemedDialogBuilder builder;

    public DialogBuilder(Activity activity) {
        this.activity = activity;
        // Created once per DialogBuilder; every setter writes into this same builder.
        this.builder = new ThemedDialogBuilder(activity);
    }

    public DialogBuilder setTitle(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public DialogBuilder setMessage(CharSequence message) {
        // The text color is read from the current theme when this method runs, not when the dialog
        // is shown.
        TextView messageView = new TextView(activity);
        messageView.setText(message);
        // The size is in sp, the default unit of TextView.setTextSize(float).
        messageView.setTextSize(16);
        messageView.setTextColor(ThemeManager.getTextColor(activity));
        builder.setView(messageView);
        return this;
    }

    public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public ThemedDialog show() {
        ThemedDialog dialog = builder.create();
        dialog.show();
        // The dialog is returned so the caller can dismiss it later.
        return dialog;
    }
}
