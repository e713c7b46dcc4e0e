/*
 * Wraps a Material bottom sheet with a transparent window, an adjustable dim level and a themed
 * background drawable that rounds only its top corners. Theme colors are read from ThemeManager at
 * construction, and the apply* helpers let callers paint their own views with them. Appearance
 * fields are read at fixed moments: dimAmount in onCreate and setDimAmount, the behavior flags in
 * setContentView(View), and alpha and corner radius each time createDialogBackground builds a
 * drawable. A setter therefore has an effect only if it is called before the matching point.
 */
package com.belrelin.caiwang.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.utils.ThemeManager;

/**
 * 自定义的半透明底部弹窗基类，实现透明背景和上方圆角效果
 * 继承自Material Design的BottomSheetDialog，添加透明度效果和主题支持
 */
public class ThemedBottomSheetDialog extends BottomSheetDialog {
    
    // 外观配置参数
    private float backgroundAlpha = 0.9f; // 背景透明度 (0.0-1.0)
    /**
     * At 0 or below, dimming is switched off by clearing FLAG_DIM_BEHIND instead of setting a zero
     * amount.
     */
    private float dimAmount = 0.3f; // 背景变暗程度
    /**
     * Applied as raw pixels in the drawable, with no dp conversion.
     */
    private int cornerRadius = 16; // 圆角半径（像素）
    private boolean expandedByDefault = true; // 默认展开
    private boolean skipCollapsed = true; // 跳过折叠状态
    private int peekHeight = 0; // 默认高度
    
    // 存储当前主题颜色
    private int backgroundColor;
    /**
     * textColor and primaryColor are read once in the constructor; only backgroundColor is
     * refreshed later, by createDialogBackground.
     */
    private int textColor;
    private int primaryColor;
    
    public ThemedBottomSheetDialog(@NonNull Context context) {
        // 使用自定义样式替代默认样式
        super(context, R.style.TransparentBottomSheetDialog);
        // Colors are fetched before onCreate so the apply* helpers work as soon as the dialog
        // exists.
        initThemeColors(context);
    }
    
    public ThemedBottomSheetDialog(@NonNull Context context, int theme) {
        super(context, theme);
        initThemeColors(context);
    }
    
    /**
     * 初始化主题颜色变量
     */
    private void initThemeColors(Context context) {
        backgroundColor = ThemeManager.getBackgroundColor(context);
        textColor = ThemeManager.getTextColor(context);
        primaryColor = ThemeManager.getPrimaryColor(context);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window settings come after super.onCreate so they override what the style set up.
        super.onCreate(savedInstanceState);
        
        // 设置窗口属性
        if (getWindow() != null) {
            // 设置透明背景
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            
            // 设置背景变暗程度
            if (dimAmount <= 0) {
                // 完全禁用默认背景变暗
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                // 设置自定义背景变暗
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.dimAmount = dimAmount;
                getWindow().setAttributes(lp);
            }
        }
    }
    
    /**
     * The behavior settings are read here, so setExpandedByDefault, setSkipCollapsed and
     * setPeekHeight must be called before the content view is set.
     */
    @Override
    public void setContentView(@NonNull View view) {
        // 调用父类方法设置内容视图
        super.setContentView(view);
        
        // 获取底部表单内容容器
        View bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
        // Looks up the Material library's own sheet container; if it is not found, the behavior is
        // left as the library configured it.
        if (bottomSheet != null) {
            // 配置底部表单行为
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
            
            // 设置展开状态
            if (expandedByDefault) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
            
            // 设置高度
            behavior.setPeekHeight(peekHeight);
            
            // 禁止拖动半展开/半收起状态
            behavior.setSkipCollapsed(skipCollapsed);
            
            // 隐藏时关闭对话框
            behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Once the sheet has been swiped fully hidden, the dialog is dismissed rather
                    // than left as an empty dimmed window.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss();
                    }
                }
                
                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
        }
    }
    
    /**
     * 应用当前主题到指定的视图
     * @param view 需要应用主题的视图
     */
    public void applyThemeToView(View view) {
        if (view != null) {
            // Builds a new drawable on every call, using the current alpha, radius and theme
            // background.
            view.setBackground(createDialogBackground());
        }
    }
    
    /**
     * 应用文本颜色到指定的TextView
     * @param textView 需要应用文本颜色的TextView
     */
    public void applyThemeToTextView(TextView textView) {
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }
    
    /**
     * 应用主色调到指定的按钮
     * @param button 需要应用主色调的按钮
     * @param isPrimary 是否为主按钮
     */
    public void applyThemeToButton(Button button, boolean isPrimary) {
        if (button != null) {
            if (isPrimary) {
                // A primary button gets a filled background with white text; a secondary button
                // keeps its background and takes the primary color as its text color.
                button.setBackgroundColor(primaryColor);
                button.setTextColor(Color.WHITE);
            } else {
                button.setTextColor(primaryColor);
            }
        }
    }
    
    /**
     * 创建带有透明度效果和当前主题背景色的GradientDrawable
     */
    protected GradientDrawable createDialogBackground() {
        GradientDrawable drawable = new GradientDrawable();
        Context context = getContext();
        
        // 检查当前主题类型
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // themeType is only logged; the actual color comes from ThemeManager.
        int themeType = preferences.getInt("theme_type", 0);
        
        // 获取当前主题的原始背景色
        backgroundColor = ThemeManager.getBackgroundColor(context);
        
        Log.d("ThemedDialog", "创建对话框背景: 主题类型=" + themeType);
        Log.d("ThemedDialog", "创建对话框背景: 原始背景颜色=" + Integer.toHexString(backgroundColor) + 
              " (R=" + Color.red(backgroundColor) + 
              ", G=" + Color.green(backgroundColor) + 
              ", B=" + Color.blue(backgroundColor) + ")");
        
        // 将alpha值应用到原始背景颜色上
        int alpha = (int)(255 * backgroundAlpha);
        // For example, alpha 0.9 gives 255×0.9 = 229.5, truncated to 229. The RGB values come from
        // the theme color and its own alpha is discarded.
        int colorWithAlpha = Color.argb(
                alpha,
                Color.red(backgroundColor),
                Color.green(backgroundColor),
                Color.blue(backgroundColor)
        );
        
        Log.d("ThemedDialog", "创建对话框背景: 最终颜色=" + Integer.toHexString(colorWithAlpha) + 
              " (R=" + Color.red(backgroundColor) + 
              ", G=" + Color.green(backgroundColor) + 
              ", B=" + Color.blue(backgroundColor) + 
              ", Alpha=" + alpha + ")");
        
        drawable.setColor(colorWithAlpha);
        
        // 上方圆角，底部直角
        drawable.setCornerRadii(new float[]{
                cornerRadius, cornerRadius, // 左上
                cornerRadius, cornerRadius, // 右上
                0, 0, // 右下
                0, 0  // 左下
        });
        
        return drawable;
    }
    
    /**
     * 设置背景透明度
     * @param alpha 透明度 (0.0-1.0)
     */
    public void setBackgroundAlpha(float alpha) {
        // Takes effect only when createDialogBackground next runs, for example through
        // applyThemeToView.
        this.backgroundAlpha = alpha;
        // 注意：此方法仅影响透明度，不影响实际背景颜色
    }
    
    /**
     * 设置背景变暗程度
     * @param dimAmount 变暗程度 (0.0-1.0)
     */
    public void setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        
        // When a window exists the change applies at once; the stored value is also applied in
        // onCreate.
        if (getWindow() != null) {
            if (dimAmount <= 0) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.dimAmount = dimAmount;
                getWindow().setAttributes(lp);
            }
        }
    }
    
    /**
     * 设置圆角半径
     * @param radius 圆角半径（像素）
     */
    public void setCornerRadius(int radius) {
        // Affects only drawables created after this call.
        this.cornerRadius = radius;
    }
    
    /**
     * 设置默认展开状态
     * @param expandedByDefault 是否默认展开
     */
    public void setExpandedByDefault(boolean expandedByDefault) {
        this.expandedByDefault = expandedByDefault;
    }
    
    /**
     * 设置是否跳过折叠状态
     * @param skipCollapsed 是否跳过折叠状态
     */
    public void setSkipCollapsed(boolean skipCollapsed) {
        this.skipCollapsed = skipCollapsed;
    }
    
    /**
     * 设置折叠高度
     * @param peekHeight 折叠高度（像素）
     */
    public void setPeekHeight(int peekHeight) {
        // Read only in setContentView, so a change after content is set has no effect on the
        // sheet.
        this.peekHeight = peekHeight;
    }
    
    /**
     * 获取当前主题背景色
     * @return 背景色
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }
    
    /**
     * 获取当前主题文本色
     * @return 文本色
     */
    public int getTextColor() {
        return textColor;
    }
    
    /**
     * 获取当前主题主色
     * @return 主色
     */
    public int getPrimaryColor() {
        return primaryColor;
    }
}
