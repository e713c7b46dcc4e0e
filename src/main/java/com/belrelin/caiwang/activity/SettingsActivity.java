/*
 * Edits the app theme and the maximum pen and text sizes. The theme index is read from
 * "app_settings"/"theme_type", shown as the checked radio button and applied without recreating
 * the activity. Choosing another button maps its id back to an index through THEME_BUTTON_IDS and
 * passes that index to ThemeManager.applyTheme. Both size controls share setupSizeSeekBar, which
 * offsets the progress by a per-control minimum and hands every new size straight to PenManager.
 */
package com.belrelin.caiwang.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.utils.PenManager;
import com.belrelin.caiwang.utils.ThemeManager;

/**
 * 设置：主题（"app_settings"/"theme_type"）与画笔、文字的最大尺寸
 * 绘图界面回到前台时读取这些设置（主题切换动画由ThemeAnimationManager按theme_type的变化播放）
 */
public class SettingsActivity extends AppCompatActivity {

    // 主题单选按钮，顺序即主题序号
    private static final int[] THEME_BUTTON_IDS = {
            R.id.rbThemeDefault, R.id.rbThemeDark, R.id.rbThemeRed, R.id.rbThemeGreen
    };
    /**
     * Progress 0 means this size, so the pen bar starts at 10 and the text bar at 20.
     */
    private static final int MIN_PEN_MAX_SIZE = 10;
    private static final int MIN_TEXT_MAX_SIZE = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(v -> finish());

        int themeType = getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("theme_type", 0);
        RadioGroup rgTheme = findViewById(R.id.rgTheme);
        // The stored index indexes the array directly, so it must be 0-3. Checking before the
        // listener is set keeps this initial check from calling applyTheme.
        rgTheme.check(THEME_BUTTON_IDS[themeType]);
        ThemeManager.applyThemeWithoutRecreate(this, themeType);
        // Only a matching id applies a theme; ids outside the array are ignored.
        rgTheme.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < THEME_BUTTON_IDS.length; i++) {
                if (THEME_BUTTON_IDS[i] == checkedId) {
                    ThemeManager.applyTheme(this, i);
                }
            }
        });

        PenManager penManager = PenManager.getInstance(this);
        TextView tvPenMaxSize = findViewById(R.id.tvPenMaxSize);
        SeekBar seekPenMaxSize = findViewById(R.id.seekPenMaxSize);
        setupSizeSeekBar(seekPenMaxSize, tvPenMaxSize, MIN_PEN_MAX_SIZE, penManager.getPenMaxSize(),
                penManager::setPenMaxSize);

        TextView tvTextMaxSize = findViewById(R.id.tvTextMaxSize);
        SeekBar seekTextMaxSize = findViewById(R.id.seekTextMaxSize);
        setupSizeSeekBar(seekTextMaxSize, tvTextMaxSize, MIN_TEXT_MAX_SIZE, penManager.getTextMaxSize(),
                penManager::setTextMaxSize);
    }

    private interface SizeSetter {
        void set(int size);
    }

    // 进度条从min开始，拖动时保存
    private void setupSizeSeekBar(SeekBar seekBar, TextView label, int min, int value, SizeSetter setter) {
        // The progress is the value minus the minimum, clamped at 0: a pen size of 25 gives
        // progress 15. A stored value below the minimum shows progress 0 while the label shows the
        // real value.
        seekBar.setProgress(Math.max(0, value - min));
        label.setText(String.valueOf(value));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser is not checked, so every change is saved; progress 15 on the pen bar
                // saves 25.
                int size = progress + min;
                label.setText(String.valueOf(size));
                setter.set(size);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }
}
