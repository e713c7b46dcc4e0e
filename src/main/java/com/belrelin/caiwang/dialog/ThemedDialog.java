/*
 * A dialog built in code that follows the theme colours. A vertical root holds a hidden title, a
 * content frame and a hidden end-aligned button row, drawn on a transparent window as a rounded
 * card in the theme background colour with adjustable transparency. setTitle, setView and the
 * button methods fill these parts and make them visible, and setBackgroundAlpha redraws the card.
 */
package com.belrelin.caiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belrelin.caiwang.utils.ThemeManager;

/**
 * 跟随主题颜色的圆角对话框：标题、内容视图和底部按钮
 */
public class ThemedDialog extends Dialog {

    private final LinearLayout rootLayout;
    private final TextView titleView;
    private final FrameLayout contentContainer;
    private final LinearLayout buttonLayout;
    /**
     * Read by applyBackground; the constructor draws with this 0.95 before any setter runs.
     */
    private float backgroundAlpha = 0.95f;

    public ThemedDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        // 16dp in pixels, for example 48px at density 3.0; the bottom edge and the title gap use
        // half of it.
        int padding = (int) (16 * density);

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setPadding(padding, padding, padding, padding / 2);

        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(ThemeManager.getPrimaryColor(context));
        titleView.setPadding(0, 0, 0, padding / 2);
        titleView.setVisibility(View.GONE);
        rootLayout.addView(titleView);

        contentContainer = new FrameLayout(context);
        rootLayout.addView(contentContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.END);
        buttonLayout.setVisibility(View.GONE);
        rootLayout.addView(buttonLayout);

        applyBackground();
        setContentView(rootLayout);
        if (getWindow() != null) {
            // A transparent window background lets only the rounded drawable on rootLayout show;
            // the width is 90% of the screen, for example 972px on a 1080px-wide display.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.9f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void applyBackground() {
        int color = ThemeManager.getBackgroundColor(getContext());
        GradientDrawable drawable = new GradientDrawable();
        // Keeps the theme colour's RGB and replaces its alpha: 0.95 gives (int)(255 × 0.95) = 242.
        drawable.setColor(Color.argb((int) (255 * backgroundAlpha), Color.red(color), Color.green(color), Color.blue(color)));
        drawable.setCornerRadius(16 * getContext().getResources().getDisplayMetrics().density);
        rootLayout.setBackground(drawable);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        titleView.setText(title);
        // Only null hides the header; an empty string still shows an empty title row.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }

    public void setView(View view) {
        // Replaces any earlier content; a null view leaves the frame empty.
        contentContainer.removeAllViews();
        if (view != null) {
            contentContainer.addView(view);
        }
    }

    public void setBackgroundAlpha(float alpha) {
        backgroundAlpha = alpha;
        applyBackground();
    }

    public void setDimAmount(float dimAmount) {
        if (getWindow() != null) {
            // Zero or a negative value removes the dim flag altogether rather than dimming by
            // zero.
            if (dimAmount <= 0) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getWindow().setDimAmount(dimAmount);
            }
        }
    }

    public Button setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return addButton(text, listener, DialogInterface.BUTTON_POSITIVE);
    }

    public Button setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return addButton(text, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    // 按钮点击后先回调再关闭对话框；负按钮排在正按钮左侧
    private Button addButton(CharSequence text, DialogInterface.OnClickListener listener, int which) {
        // Each call adds a new button and never replaces an earlier one, so calling the same
        // setter twice gives two buttons.
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setTextColor(ThemeManager.getPrimaryColor(getContext()));
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this, which);
            }
            dismiss();
        });
        // Index 0 puts the negative button first, and END gravity keeps the whole row aligned to
        // the right.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            buttonLayout.addView(button, 0);
        } else {
            buttonLayout.addView(button);
        }
        // The row stays hidden until the first button is added.
        buttonLayout.setVisibility(View.VISIBLE);
        return button;
    }
}
