package com.belrelin.caiwang.activity;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.dialog.ThemedBottomSheetDialog;
import com.belrelin.caiwang.dialog.ThemedBottomSheetDialogBuilder;
import com.belrelin.caiwang.utils.PenManager;
import com.belrelin.caiwang.view.DrawingView;
import com.belrelin.caiwang.view.NumberLayerView;
import com.belrelin.caiwang.view.TextLayerView;

/**
 * Editing screen that hosts the drawing canvas and the number layer, with bottom-sheet dialogs for
 * pen color, size and drawing mode; it also listens for text changes from the text layer.
 */
public class DrawingRulesEditActivity extends AppCompatActivity
        implements TextLayerView.OnTextChangedListener{

    private ImageButton btnDrawingTools; // 画笔工具按钮
    private DrawingView drawingView; // 画布视图
    private NumberLayerView numberLayerView; // 号码图层视图
    private PenManager penManager; // 画笔管理器
    /**
     * Holds the last mode passed to drawingView.setDrawMode; the values used here are 0, 1, 2 and
     * 4 to 8.
     */
    private int currentDrawMode; // 当前绘制模式
    private int currentColor; // 当前画笔颜色
    
    // 颜色和大小选择对话框
    private void showColorSizePickerDialog() {
        // 使用带有主题的BottomSheetDialog
        View view = getLayoutInflater().inflate(R.layout.dialog_color_size_picker, null);
        
        // 使用自定义的ThemedBottomSheetDialogBuilder
        ThemedBottomSheetDialogBuilder builder = new ThemedBottomSheetDialogBuilder(this);
        builder.setView(view);
        builder.setTitle("颜色和大小");
        builder.setDimAmount(0f); // 设置为0，禁用背景暗化
        builder.setBackgroundAlpha(0.95f); // 设置背景透明度，产生半透明效果
        ThemedBottomSheetDialog dialog = builder.create();
        
        // 设置对话框宽度为屏幕的70%
        if (dialog.getWindow() != null) {
            android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Width is 70% of the screen in pixels, e.g. 1080 px wide gives 756 px.
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.7); // 宽度设为屏幕宽度的70%
            dialog.getWindow().setAttributes(lp);
        }
        
        // 获取关闭按钮
        ImageButton closeButton = view.findViewById(R.id.btn_close);
        
        // 获取颜色选择器
        FrameLayout colorRed = view.findViewById(R.id.color_red);
        FrameLayout colorBlue = view.findViewById(R.id.color_blue);
        FrameLayout colorGreen = view.findViewById(R.id.color_green);
        FrameLayout colorCyan = view.findViewById(R.id.color_cyan);
        FrameLayout colorPurple = view.findViewById(R.id.color_purple);
        FrameLayout colorOrange = view.findViewById(R.id.color_orange);
        FrameLayout colorPink = view.findViewById(R.id.color_pink);
        FrameLayout colorBlack = view.findViewById(R.id.color_black);
        
        // 获取颜色板和尺寸板
        LinearLayout colorPanel = view.findViewById(R.id.color_panel);
        LinearLayout sizePanel = view.findViewById(R.id.size_panel);
        
        // 获取当前主题颜色
        int primaryColor = com.belrelin.caiwang.utils.ThemeManager.getPrimaryColor(this);
        int backgroundColor = com.belrelin.caiwang.utils.ThemeManager.getBackgroundColor(this);
        int textColor = com.belrelin.caiwang.utils.ThemeManager.getTextColor(this);
        boolean isDarkTheme = com.belrelin.caiwang.utils.ThemeManager.isDarkTheme(this);
        
        // 根据主题调整图标颜色
        int iconColor = isDarkTheme ? Color.WHITE : primaryColor;
        
        // 应用主题颜色到面板背景
        LinearLayout[] panels = {colorPanel, sizePanel};
        for (LinearLayout panel : panels) {
            if (panel != null) {
                // 设置面板背景
                GradientDrawable background = new GradientDrawable();
                background.setColor(backgroundColor);
                // Alpha 240 out of 255 leaves the panel slightly see-through over the undimmed
                // canvas.
                background.setAlpha(240); // 设置透明度
                background.setCornerRadius(16);
                background.setStroke(2, Color.LTGRAY);
                panel.setBackground(background);
                
                // 设置面板内文字颜色为主题文本颜色
                for (int i = 0; i < panel.getChildCount(); i++) {
                    View child = panel.getChildAt(i);
                    if (child instanceof TextView) {
                        ((TextView) child).setTextColor(textColor);
                    }
                }
            }
        }
        
        // 应用颜色到圆形按钮
        FrameLayout[] colorButtons = {colorRed, colorBlue, colorGreen, colorCyan, colorPurple, colorOrange, colorPink, colorBlack};
        // The order of this array must match colorButtons one to one, since index i pairs a button
        // with its color; reordering either list paints a button in the wrong color.
        int[] colorValues = {PenManager.PREDEFINED_COLORS[0], PenManager.PREDEFINED_COLORS[1], 
                           PenManager.PREDEFINED_COLORS[2], PenManager.PREDEFINED_COLORS[3],
                           PenManager.PREDEFINED_COLORS[4], PenManager.PREDEFINED_COLORS[5],
                           PenManager.PREDEFINED_COLORS[6], PenManager.PREDEFINED_COLORS[7]};
        
        for (int i = 0; i < colorButtons.length; i++) {
            FrameLayout colorButton = colorButtons[i];
            if (colorButton != null) {
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.OVAL);
                bg.setColor(colorValues[i]);
                bg.setStroke(2, Color.WHITE);
                colorButton.setBackground(bg);
                
                // 重要：必须向颜色按钮内添加勾选图标
                addCheckmarkToColorView(colorButton, colorValues[i]);
            }
        }
        
        // 更新颜色选择器中的勾选图标
        updateColorCheckmarks(view, currentColor);
        
        // 获取大小设置
        SeekBar sizeSeekBar = view.findViewById(R.id.size_seekbar);
        TextView sizeValueText = view.findViewById(R.id.size_value);
        
        // 设置当前画笔大小
        int currentSize = penManager.getPenSize();
        // Progress is set before the max, so a size above the SeekBar's current max (100 by
        // default) is clamped before setMax raises the limit, and the thumb can start below the
        // real pen size.
        sizeSeekBar.setProgress(currentSize);
        sizeSeekBar.setMax(penManager.getPenMaxSize());
        sizeValueText.setText(String.valueOf(currentSize));
        
        // 设置进度变化监听器
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sizeValueText.setText(String.valueOf(progress));
                // A progress of 0 is still shown in the label, but stroke width and pen size never
                // go below 1, so dragging to the far left leaves the pen one pixel wide.
                int sizeToSet = progress < 1 ? 1 : progress;
                drawingView.setStrokeWidth(sizeToSet);
                penManager.setPenSize(sizeToSet);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 不需要处理
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 不需要处理
            }
        });
        
        // 根据当前主题调整SeekBar和其他视图的颜色
        sizeValueText.setTextColor(iconColor);
        
        // 设置SeekBar的颜色 - 暗色模式使用白色，亮色模式使用primaryColor
        boolean useWhiteInDarkMode = com.belrelin.caiwang.utils.ThemeManager.isDarkTheme(this);
        // This is the same test as isDarkTheme above, and iconColor is already white in dark mode,
        // so both branches give iconColor.
        int sliderColor = useWhiteInDarkMode ? Color.WHITE : iconColor;
        sizeSeekBar.setProgressTintList(android.content.res.ColorStateList.valueOf(sliderColor));
        sizeSeekBar.setThumbTintList(android.content.res.ColorStateList.valueOf(sliderColor));
        
        // 设置进度背景颜色 - 暗色模式使用灰色
        if (useWhiteInDarkMode) {
            sizeSeekBar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.GRAY));
        }
        
        if (closeButton != null) {
            closeButton.setColorFilter(textColor);
            closeButton.setOnClickListener(v -> dialog.dismiss());
        }
        
        // 设置标题文本颜色
        LinearLayout dialogRoot = (LinearLayout) view;
        if (dialogRoot.getChildCount() > 0) {
            View header = dialogRoot.getChildAt(0);
            if (header instanceof RelativeLayout) {
                for (int i = 0; i < ((RelativeLayout) header).getChildCount(); i++) {
                    View child = ((RelativeLayout) header).getChildAt(i);
                    if (child instanceof TextView) {
                        // 确保标题使用主题文本颜色
                        ((TextView) child).setTextColor(textColor);
                        // Only the first TextView in the header is recolored.
                        break; // 一旦找到并设置了就退出循环
                    }
                }
            }
        }
        
        // 设置点击事件：所有颜色按钮共用一个监听器
        View.OnClickListener colorClickListener = v -> {
            // Defaults to the last predefined color, so a click from any view not matched below
            // behaves like the black button.
            int selectedColor = PenManager.PREDEFINED_COLORS[7];
            if (v == colorRed) {
                selectedColor = PenManager.PREDEFINED_COLORS[0];
            } else if (v == colorBlue) {
                selectedColor = PenManager.PREDEFINED_COLORS[1];
            } else if (v == colorGreen) {
                selectedColor = PenManager.PREDEFINED_COLORS[2];
            } else if (v == colorCyan) {
                selectedColor = PenManager.PREDEFINED_COLORS[3];
            } else if (v == colorPurple) {
                selectedColor = PenManager.PREDEFINED_COLORS[4];
            } else if (v == colorOrange) {
                selectedColor = PenManager.PREDEFINED_COLORS[5];
            } else if (v == colorPink) {
                selectedColor = PenManager.PREDEFINED_COLORS[6];
            } else if (v == colorBlack) {
                selectedColor = PenManager.PREDEFINED_COLORS[7];
            }
            drawingView.setColor(selectedColor);
            updateColorIndicator(selectedColor);
            
            // 同步号码球颜色
            if (numberLayerView != null) {
                // Index -2 is passed alongside 0 to 9, so every ball the number layer knows by
                // these indices takes the chosen pen color; invalidate then redraws them all at
                // once.
                numberLayerView.setBallColor(-2, selectedColor);
                for (int i = 0; i < 10; i++) {
                    numberLayerView.setBallColor(i, selectedColor);
                }
                numberLayerView.invalidate();
            }
            
            // 点击缩放动画结束后关闭对话框
            v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(50)
                    .withEndAction(() -> v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(50)
                            .withEndAction(() -> dialog.dismiss()).start()).start();
        };
        // These calls have no null checks, unlike the background loop above, so every color view
        // id must exist in the layout.
        colorRed.setOnClickListener(colorClickListener);
        colorBlue.setOnClickListener(colorClickListener);
        colorGreen.setOnClickListener(colorClickListener);
        colorCyan.setOnClickListener(colorClickListener);
        colorPurple.setOnClickListener(colorClickListener);
        colorOrange.setOnClickListener(colorClickListener);
        colorPink.setOnClickListener(colorClickListener);
        colorBlack.setOnClickListener(colorClickListener);
        
        // 显示对话框
        dialog.show();
    }
    
    // 更新颜色选择器中的勾选图标
    private void updateColorCheckmarks(View dialogView, int selectedColor) {
        // 找到所有颜色圆形视图
        FrameLayout colorRed = dialogView.findViewById(R.id.color_red);
        FrameLayout colorBlue = dialogView.findViewById(R.id.color_blue);
        FrameLayout colorGreen = dialogView.findViewById(R.id.color_green);
        FrameLayout colorCyan = dialogView.findViewById(R.id.color_cyan);
        FrameLayout colorPurple = dialogView.findViewById(R.id.color_purple);
        FrameLayout colorOrange = dialogView.findViewById(R.id.color_orange);
        FrameLayout colorPink = dialogView.findViewById(R.id.color_pink);
        FrameLayout colorBlack = dialogView.findViewById(R.id.color_black);
        
        // 直接查找每个颜色视图中的勾选图标
        ImageView checkRed = findCheckmarkInColorView(colorRed);
        ImageView checkBlue = findCheckmarkInColorView(colorBlue);
        ImageView checkGreen = findCheckmarkInColorView(colorGreen);
        ImageView checkCyan = findCheckmarkInColorView(colorCyan);
        ImageView checkPurple = findCheckmarkInColorView(colorPurple);
        ImageView checkOrange = findCheckmarkInColorView(colorOrange);
        ImageView checkPink = findCheckmarkInColorView(colorPink);
        ImageView checkBlack = findCheckmarkInColorView(colorBlack);
        
        // 首先隐藏所有勾选图标
        if (checkRed != null) checkRed.setVisibility(View.GONE);
        if (checkBlue != null) checkBlue.setVisibility(View.GONE);
        if (checkGreen != null) checkGreen.setVisibility(View.GONE);
        if (checkCyan != null) checkCyan.setVisibility(View.GONE);
        if (checkPurple != null) checkPurple.setVisibility(View.GONE);
        if (checkOrange != null) checkOrange.setVisibility(View.GONE);
        if (checkPink != null) checkPink.setVisibility(View.GONE);
        if (checkBlack != null) checkBlack.setVisibility(View.GONE);
        
        // 然后显示选中颜色的勾选图标
        if (selectedColor == PenManager.PREDEFINED_COLORS[0] && checkRed != null) {
            checkRed.setVisibility(View.VISIBLE);
        } else if (selectedColor == PenManager.PREDEFINED_COLORS[1] && checkBlue != null) {
            checkBlue.setVisibility(View.VISIBLE);
        } else if (selectedColor == PenManager.PREDEFINED_COLORS[2] && checkGreen != null) {
            checkGreen.setVisibility(View.VISIBLE);
        } else if (selectedColor == PenManager.PREDEFINED_COLORS[3] && checkCyan != null) {
            checkCyan.setVisibility(View.VISIBLE);
        } else if (selectedColor == PenManager.PREDEFINED_COLORS[4] && checkPurple != null) {
            checkPurple.setVisibility(View.VISIBLE);
        } else if (selectedColor == PenManager.PREDEFINED_COLORS[5] && checkOrange != null) {
            checkOrange.setVisibility(View.VISIBLE);
        } else if (selectedColor == PenManager.PREDEFINED_COLORS[6] && checkPink != null) {
            checkPink.setVisibility(View.VISIBLE);
        } else if (selectedColor == PenManager.PREDEFINED_COLORS[7] && checkBlack != null) {
            checkBlack.setVisibility(View.VISIBLE);
        }
    }
    
    // 辅助方法：在颜色视图中查找勾选图标
    private ImageView findCheckmarkInColorView(FrameLayout colorView) {
        // Returns the first ImageView child, or null when the view is null or has none;
        // addCheckmarkToColorView depends on the same first-match rule.
        if (colorView == null) return null;
        
        for (int i = 0; i < colorView.getChildCount(); i++) {
            View child = colorView.getChildAt(i);
            if (child instanceof ImageView) {
                return (ImageView) child;
            }
        }
        
        return null;
    }
    
    // 辅助方法：向颜色视图添加勾选图标
    private void addCheckmarkToColorView(FrameLayout colorView, int color) {
        // 检查是否已有勾选图标
        boolean hasCheckmark = false;
        for (int i = 0; i < colorView.getChildCount(); i++) {
            if (colorView.getChildAt(i) instanceof ImageView) {
                hasCheckmark = true;
                break;
            }
        }
        
        // 如果没有勾选图标，则添加一个
        if (!hasCheckmark) {
            // 创建勾选图标
            ImageView checkmark = new ImageView(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            checkmark.setLayoutParams(params);
            checkmark.setImageResource(R.drawable.ic_check);
            checkmark.setScaleX(1.2f);
            checkmark.setScaleY(1.2f);
            checkmark.setColorFilter(Color.WHITE);
            checkmark.setVisibility(View.GONE); // 默认隐藏
            colorView.addView(checkmark);
        }
        
        // 查找勾选图标，更新可见性
        ImageView checkmark = null;
        for (int i = 0; i < colorView.getChildCount(); i++) {
            View child = colorView.getChildAt(i);
            if (child instanceof ImageView) {
                checkmark = (ImageView) child;
                break;
            }
        }
        
        // 更新勾选图标可见性
        if (checkmark != null) {
            checkmark.setVisibility(currentColor == color ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * 显示画笔工具对话框
     */
    private void showDrawingToolsDialog() {
        // 使用带有主题的BottomSheetDialog
        View view = getLayoutInflater().inflate(R.layout.dialog_drawing_tools, null);
        
        // 使用自定义的ThemedBottomSheetDialogBuilder
        ThemedBottomSheetDialogBuilder builder = new ThemedBottomSheetDialogBuilder(this);
        builder.setView(view);
        builder.setTitle("画笔工具");
        builder.setDimAmount(0f); // 设置为0，禁用背景暗化
        builder.setBackgroundAlpha(0.95f); // 设置背景透明度，产生半透明效果
        ThemedBottomSheetDialog dialog = builder.create();
        
        // 设置对话框宽度为屏幕的70%
        if (dialog.getWindow() != null) {
            android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.7); // 宽度设为屏幕宽度的70%
            dialog.getWindow().setAttributes(lp);
        }
        
        // 获取关闭按钮
        ImageButton closeButton = view.findViewById(R.id.btn_close);
        
        // 获取当前主题颜色
        int primaryColor = com.belrelin.caiwang.utils.ThemeManager.getPrimaryColor(this);
        // The results of these two calls are discarded; only the primary color and the dark flag
        // are used in this dialog.
        com.belrelin.caiwang.utils.ThemeManager.getBackgroundColor(this);
        com.belrelin.caiwang.utils.ThemeManager.getTextColor(this);
        boolean isDarkTheme = com.belrelin.caiwang.utils.ThemeManager.isDarkTheme(this);
        
        // 根据主题调整图标颜色
        int iconColor = isDarkTheme ? Color.WHITE : primaryColor;
        
        // 设置关闭按钮颜色
        if (closeButton != null) {
            closeButton.setColorFilter(iconColor);
        }
        
        // 设置标题颜色
        TextView titleTextView = view.findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setTextColor(iconColor);
        }
        
        // 获取所有工具项
        View smartPen = view.findViewById(R.id.tool_smart_pen);
        View eraser = view.findViewById(R.id.tool_eraser);
        View line = view.findViewById(R.id.tool_line);
        View freeDraw = view.findViewById(R.id.tool_free_draw);
        View circle = view.findViewById(R.id.tool_circle);
        View rectangle = view.findViewById(R.id.tool_rectangle);
        View edgeLine = view.findViewById(R.id.tool_edge_line);
        View dashedLine = view.findViewById(R.id.tool_dashed_line);
        
        // 设置所有图标和文本颜色
        View[] toolViews = {smartPen, eraser, line, freeDraw, circle, rectangle, edgeLine, dashedLine};
        for (View toolView : toolViews) {
            // The instanceof check already rejects null, so a missing tool view is simply skipped
            // here.
            if (toolView != null && toolView instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) toolView;
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    if (child instanceof TextView) {
                        ((TextView) child).setTextColor(iconColor);
                    } else if (child instanceof ImageView) {
                        // 暗色模式下图标使用纯白色
                        ImageView icon = (ImageView) child;
                        icon.setColorFilter(isDarkTheme ? Color.WHITE : iconColor);
                    }
                }
            }
        }
        
        // 确保对话框标题也使用主题颜色
        dialog.setOnShowListener(dialogInterface -> {
            if (dialog.getWindow() != null) {
                View titleView = dialog.getWindow().findViewById(com.google.android.material.R.id.title);
                if (titleView instanceof TextView) {
                    ((TextView) titleView).setTextColor(iconColor);
                }
            }
            
            // 确保标题文本也使用主题颜色
            TextView titleText = dialog.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setTextColor(iconColor);
            }
        });
        
        // 设置关闭按钮点击事件
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> dialog.dismiss());
        }
        
        // 设置点击事件
        smartPen.setOnClickListener(v -> {
            drawingView.setDrawMode(1);
            currentDrawMode = 1;
            btnDrawingTools.setImageResource(R.drawable.ic_smart_pen);
            dialog.dismiss();
        });
        
        eraser.setOnClickListener(v -> {
            drawingView.setDrawMode(4);
            currentDrawMode = 4;
            btnDrawingTools.setImageResource(R.drawable.ic_eraser);
            dialog.dismiss();
        });
        
        line.setOnClickListener(v -> {
            drawingView.setDrawMode(2);
            currentDrawMode = 2;
            btnDrawingTools.setImageResource(R.drawable.ic_line);
            dialog.dismiss();
        });
        
        freeDraw.setOnClickListener(v -> {
            drawingView.setDrawMode(0);
            currentDrawMode = 0;
            btnDrawingTools.setImageResource(R.drawable.ic_free_draw);
            dialog.dismiss();
        });
        
        circle.setOnClickListener(v -> {
            drawingView.setDrawMode(5);
            currentDrawMode = 5;
            btnDrawingTools.setImageResource(R.drawable.ic_circle);
            dialog.dismiss();
        });
        
        rectangle.setOnClickListener(v -> {
            drawingView.setDrawMode(6);
            currentDrawMode = 6;
            btnDrawingTools.setImageResource(R.drawable.ic_rectangle);
            dialog.dismiss();
        });
        
        // 设置线和虚线模式点击事件
        if (edgeLine != null) {
            edgeLine.setOnClickListener(v -> {
                drawingView.setDrawMode(7);
                currentDrawMode = 7;
                btnDrawingTools.setImageResource(R.drawable.ic_edge_line);
                dialog.dismiss();
            });
        }
        
        if (dashedLine != null) {
            dashedLine.setOnClickListener(v -> {
                drawingView.setDrawMode(8);
                currentDrawMode = 8;
                btnDrawingTools.setImageResource(R.drawable.ic_dashed_line);
                dialog.dismiss();
            });
        }
        
        // 显示对话框
        dialog.show();
    }
}
