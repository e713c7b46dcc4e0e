package com.belrelin.caiwang.activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.dialog.ThemedBottomSheetDialog;
import com.belrelin.caiwang.dialog.ThemedBottomSheetDialogBuilder;
import com.belrelin.caiwang.model.ScreenRecorder;
import com.belrelin.caiwang.model.UndoManager;
import com.belrelin.caiwang.utils.PenManager;
import com.belrelin.caiwang.utils.ThemeAnimationManager;
import com.belrelin.caiwang.utils.ThemeManager;
import com.belrelin.caiwang.view.DrawingView;
import com.belrelin.caiwang.view.NumberLayerView;
import com.belrelin.caiwang.view.TextLayerView;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Activity for editing drawing rules. A freehand DrawingView, a NumberLayerView and a
 * TextLayerView are stacked, and every change on any layer goes through one UndoManager. It
 * implements TextLayerView.OnTextChangedListener so that text moves and edits made inside the
 * layer are recorded too.
 */
public class DrawingRulesEditActivity extends AppCompatActivity implements TextLayerView.OnTextChangedListener {
    /**
     * Static, so the last confirmed text color carries over to the next text dialog, even in a new
     * instance of this activity in the same process. The value -65536 is 0xFFFF0000, opaque red,
     * so a first dialog opens with red checked.
     */
    private static int lastSelectedTextColor = -65536;
    private TextLayerView textLayerView;
    private DrawingView drawingView;
    private NumberLayerView numberLayerView;

    private PenManager penManager;

    private UndoManager undoManager;

    private Handler screenTimeoutHandler;
    private Runnable screenTimeoutRunnable;

    private boolean isRecording;
    private boolean hasUnsavedChanges = false;
    private ScreenRecorder screenRecorder;
    private Handler recordingTimeHandler;

    private ThemeAnimationManager themeAnimationManager;

    private TextView tvUndoCount;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("DrawingRulesEditActivity", "收到权限请求结果: requestCode=" + requestCode);
        // Request code 1002 is the microphone request and 1003 is the storage request. Recording
        // starts only after both have been answered. A refused microphone still goes on to ask for
        // storage and then records without audio.
        if (requestCode == 1002) {
            // Microphone permission result
            if (grantResults.length > 0 && grantResults[0] == 0) {
                Log.d("DrawingRulesEditActivity", "麦克风权限已授予");
                if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    Log.d("DrawingRulesEditActivity", "请求存储权限");
                    requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1003);
                } else {
                    startScreenRecording(true);
                }
            } else {
                Log.d("DrawingRulesEditActivity", "麦克风权限被拒绝");
                Toast.makeText(this, R.string.audio_permission_required, 0).show();
                if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1003);
                } else {
                    startScreenRecording(false);
                }
            }
        } else if (requestCode == 1003) {
            // Storage permission result
            if (grantResults.length > 0 && grantResults[0] == 0) {
                Log.d("DrawingRulesEditActivity", "存储权限已授予");
                // The audio choice is read back from screenRecorder here because this branch has
                // no record of the microphone result. screenRecorder must already exist before a
                // 1003 request is made, or this line throws.
                startScreenRecording(this.screenRecorder.isWithAudio());
            } else {
                Log.d("DrawingRulesEditActivity", "存储权限被拒绝");
                Toast.makeText(this, R.string.storage_permission_required, 0).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending screen-timeout callbacks are removed first so they cannot run against a
        // destroyed activity. The fields are then nulled so a second cleanup skips this block.
        if (this.screenTimeoutHandler != null && this.screenTimeoutRunnable != null) {
            this.screenTimeoutHandler.removeCallbacks(this.screenTimeoutRunnable);
            this.screenTimeoutHandler = null;
            this.screenTimeoutRunnable = null;
        }
        // An ongoing recording is stopped before the recorder is released, because stopping needs
        // the recorder still live.
        if (this.isRecording) {
            stopScreenRecording();
        }
        if (this.screenRecorder != null) {
            this.screenRecorder.release();
        }
        // Passing null removes every pending callback and message, which stops the recording-time
        // ticker from posting after destroy.
        if (this.recordingTimeHandler != null) {
            this.recordingTimeHandler.removeCallbacksAndMessages(null);
            this.recordingTimeHandler = null;
        }
        if (this.themeAnimationManager != null) {
            this.themeAnimationManager.cleanup();
        }
    }

    /**
     * The badge shows the undo history size and is hidden at zero. Visibility 0 is View.VISIBLE
     * and 8 is View.GONE.
     */
    private void updateUndoCount() {
        int count = this.undoManager.getHistorySize();
        if (count > 0) {
            this.tvUndoCount.setVisibility(0);
            this.tvUndoCount.setText(String.valueOf(count));
        } else {
            this.tvUndoCount.setVisibility(8);
        }
    }

    /**
     * Dialog for adding new text. The font size starts from penManager's current text size and the
     * color from lastSelectedTextColor. Confirming with blank or whitespace-only text only closes
     * the dialog and adds nothing.
     */
    private void showTextEditorDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_text_editor, null);
        ThemedBottomSheetDialogBuilder builder = new ThemedBottomSheetDialogBuilder(this);
        builder.setView(dialogView);
        builder.setTitle("添加文字");
        builder.setDimAmount(0.0f);
        builder.setBackgroundAlpha(0.95f);
        ThemedBottomSheetDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // The dialog is 80% of the screen width; on a 1080 px wide display it is 864 px.
            layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8d);
            dialog.getWindow().setAttributes(layoutParams);
        }
        EditText editText = dialogView.findViewById(R.id.edit_text_input);
        ImageButton btnClose = dialogView.findViewById(R.id.btn_close);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm_text);
        ImageButton btnFontSizeDecrease = dialogView.findViewById(R.id.btn_font_size_decrease);
        ImageButton btnFontSizeIncrease = dialogView.findViewById(R.id.btn_font_size_increase);
        final TextView tvFontSize = dialogView.findViewById(R.id.tv_font_size);
        RadioGroup radioGroupStyle = dialogView.findViewById(R.id.radio_group_text_style);
        RadioButton radioSolid = dialogView.findViewById(R.id.radio_solid_text);
        RadioButton radioHollow = dialogView.findViewById(R.id.radio_hollow_text);
        View colorRed = dialogView.findViewById(R.id.color_red);
        View colorBlue = dialogView.findViewById(R.id.color_blue);
        View colorGreen = dialogView.findViewById(R.id.color_green);
        View colorCyan = dialogView.findViewById(R.id.color_cyan);
        View colorPurple = dialogView.findViewById(R.id.color_purple);
        View colorOrange = dialogView.findViewById(R.id.color_orange);
        View colorBlack = dialogView.findViewById(R.id.color_black);
        View colorWhite = dialogView.findViewById(R.id.color_white);
        ImageView checkRed = dialogView.findViewById(R.id.check_red);
        ImageView checkBlue = dialogView.findViewById(R.id.check_blue);
        ImageView checkGreen = dialogView.findViewById(R.id.check_green);
        ImageView checkCyan = dialogView.findViewById(R.id.check_cyan);
        ImageView checkPurple = dialogView.findViewById(R.id.check_purple);
        ImageView checkOrange = dialogView.findViewById(R.id.check_orange);
        ImageView checkBlack = dialogView.findViewById(R.id.check_black);
        ImageView checkWhite = dialogView.findViewById(R.id.check_white);
        int bgColor = ThemeManager.getBackgroundColor(this);
        int textColor = ThemeManager.getTextColor(this);
        int primaryColor = ThemeManager.getPrimaryColor(this);
        // In a dark theme, controls are drawn white (-1 is 0xFFFFFFFF), because the primary color
        // may not stand out against a dark background.
        int controlColor = ThemeManager.isDarkTheme(this) ? -1 : primaryColor;
        TextView titleText = dialogView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setTextColor(controlColor);
        }
        if (btnClose != null) {
            btnClose.setColorFilter(controlColor);
        }
        tvFontSize.setTextColor(controlColor);
        TextView labelFontSize = dialogView.findViewById(R.id.label_font_size);
        TextView labelStyle = dialogView.findViewById(R.id.label_style);
        TextView labelColor = dialogView.findViewById(R.id.label_color);
        if (labelFontSize != null) {
            labelFontSize.setTextColor(textColor);
        }
        if (labelStyle != null) {
            labelStyle.setTextColor(textColor);
        }
        if (labelColor != null) {
            labelColor.setTextColor(textColor);
        }
        radioSolid.setButtonTintList(ColorStateList.valueOf(controlColor));
        radioHollow.setButtonTintList(ColorStateList.valueOf(controlColor));
        radioSolid.setTextColor(controlColor);
        radioHollow.setTextColor(controlColor);
        btnConfirm.setBackgroundColor(ThemeManager.isDarkTheme(this) ? Color.parseColor("#333333") : controlColor);
        tvFontSize.setText(String.valueOf(this.penManager.getTextSize()));
        // An AtomicInteger is used as a mutable holder that the click lambdas can capture and
        // change, since captured locals must be effectively final.
        final AtomicInteger selectedTextColor = new AtomicInteger(lastSelectedTextColor);
        updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        btnFontSizeDecrease.setOnClickListener(v -> {
            // The size label is the only store of the chosen size, so it must always hold a plain
            // integer or parseInt throws.
            int size = Integer.parseInt(tvFontSize.getText().toString());
            // Steps of 2 keep the size between 8 and 72 only when it starts on an even value. For
            // example 9 can go 9→7, then stops at 7. Without the guard, repeated taps would keep
            // going past either end.
            if (size > 8) {
                tvFontSize.setText(String.valueOf(size - 2));
            }
        });
        btnFontSizeIncrease.setOnClickListener(v -> {
            int size = Integer.parseInt(tvFontSize.getText().toString());
            if (size < 72) {
                tvFontSize.setText(String.valueOf(size + 2));
            }
        });
        colorRed.setOnClickListener(v -> {
            selectedTextColor.set(-65536);
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        colorBlue.setOnClickListener(v -> {
            // The literal ints are opaque ARGB colors: blue 0xFF0000FF, green 0xFF00FF00, cyan
            // 0xFF00FFFF, black 0xFF000000 and white 0xFFFFFFFF.
            selectedTextColor.set(-16776961);
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        colorGreen.setOnClickListener(v -> {
            selectedTextColor.set(-16711936);
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        colorCyan.setOnClickListener(v -> {
            selectedTextColor.set(-16711681);
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        colorPurple.setOnClickListener(v -> {
            selectedTextColor.set(Color.parseColor("#9C27B0"));
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        colorOrange.setOnClickListener(v -> {
            selectedTextColor.set(Color.parseColor("#FF9800"));
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        colorBlack.setOnClickListener(v -> {
            selectedTextColor.set(-16777216);
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        colorWhite.setOnClickListener(v -> {
            selectedTextColor.set(-1);
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        btnClose.setOnClickListener(v -> dialog.dismiss());
        btnConfirm.setOnClickListener(v -> {
            String text = editText.getText().toString().trim();
            if (!text.isEmpty()) {
                Log.d("DrawingRulesEditActivity", "showTextEditorDialog: 开始添加文本，text=" + text);
                int textSize = Integer.parseInt(tvFontSize.getText().toString());
                boolean isHollow = radioHollow.isChecked();
                // The remembered color is updated only on a real add, so closing or an empty
                // confirm leaves it as it was.
                lastSelectedTextColor = selectedTextColor.get();
                this.penManager.setTextSize(textSize);
                Log.d("DrawingRulesEditActivity", "showTextEditorDialog: 准备调用textLayerView.addText()");
                Log.d("DrawingRulesEditActivity", "showTextEditorDialog: textLayerView=" + (this.textLayerView != null ? "非空" : "空") + ", 可见性=" + (this.textLayerView != null ? this.textLayerView.getVisibility() == 0 ? "可见" : "不可见" : "未知"));
                // The returned item is stored in the undo record so that an undo can find and
                // remove this exact item. The trailing true is passed straight to addText.
                TextLayerView.TextItem textItem = this.textLayerView.addText(text, selectedTextColor.get(), textSize, isHollow, true);
                Log.d("DrawingRulesEditActivity", "showTextEditorDialog: textLayerView.addText()调用完成，返回textItem=" + (textItem != null ? textItem.id : "null"));
                UndoManager.TextOperationData textData = new UndoManager.TextOperationData(text, selectedTextColor.get(), textSize, isHollow, textItem);
                // The add is recorded with addTextOperation, not recordOperation. Every other
                // change in this class goes through recordOperation.
                this.undoManager.addTextOperation(textData);
                Log.d("DrawingRulesEditActivity", "showTextEditorDialog: 已添加到撤销管理器");
                updateUndoCount();
                this.hasUnsavedChanges = true;
                this.textLayerView.invalidate();
                Log.d("DrawingRulesEditActivity", "showTextEditorDialog: 已调用textLayerView.invalidate()");
            }
            dialog.dismiss();
            // This runs on every confirm, including an empty one, so the text layer is shown again
            // after the dialog closes.
            ensureTextLayerVisibility();
        });
        dialog.show();
    }

    /**
     * Dialog for editing an existing text item, prefilled from it. Unlike the add dialog, an empty
     * confirm shows a toast and keeps the dialog open.
     */
    private void showTextEditorDialog(final TextLayerView.TextItem textItem) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_text_editor, null);
        ThemedBottomSheetDialogBuilder builder = new ThemedBottomSheetDialogBuilder(this);
        builder.setView(dialogView);
        builder.setTitle("编辑文字");
        builder.setDimAmount(0.0f);
        final EditText editText = dialogView.findViewById(R.id.edit_text_input);
        final TextView tvFontSize = dialogView.findViewById(R.id.tv_font_size);
        ImageButton btnFontSizeDecrease = dialogView.findViewById(R.id.btn_font_size_decrease);
        ImageButton btnFontSizeIncrease = dialogView.findViewById(R.id.btn_font_size_increase);
        final RadioGroup radioGroupStyle = dialogView.findViewById(R.id.radio_group_text_style);
        final RadioButton radioSolid = dialogView.findViewById(R.id.radio_solid_text);
        final RadioButton radioHollow = dialogView.findViewById(R.id.radio_hollow_text);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm_text);
        final ImageButton btnClose = dialogView.findViewById(R.id.btn_close);
        int bgColor = ThemeManager.getBackgroundColor(this);
        int textColor = ThemeManager.getTextColor(this);
        int primaryColor = ThemeManager.getPrimaryColor(this);
        if (ThemeManager.isDarkTheme(this)) {
            primaryColor = -1;
        }
        dialogView.setBackgroundColor(bgColor);
        TextView titleText = dialogView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        if (btnClose != null) {
            btnClose.setColorFilter(textColor);
        }
        TextView labelFontSize = dialogView.findViewById(R.id.label_font_size);
        TextView labelStyle = dialogView.findViewById(R.id.label_style);
        TextView labelColor = dialogView.findViewById(R.id.label_color);
        TextView[] labels = {labelFontSize, labelStyle, labelColor};
        for (int i = 0; i < 3; i++) {
            TextView label = labels[i];
            if (label != null) {
                label.setTextColor(textColor);
            }
        }
        tvFontSize.setTextColor(textColor);
        if (btnFontSizeDecrease != null) {
            btnFontSizeDecrease.setColorFilter(textColor);
        }
        if (btnFontSizeIncrease != null) {
            btnFontSizeIncrease.setColorFilter(textColor);
        }
        radioSolid.setButtonTintList(ColorStateList.valueOf(primaryColor));
        radioHollow.setButtonTintList(ColorStateList.valueOf(primaryColor));
        radioSolid.setTextColor(textColor);
        radioHollow.setTextColor(textColor);
        btnConfirm.setBackgroundColor(ThemeManager.isDarkTheme(this) ? -16777216 : primaryColor);
        final View btnRed = dialogView.findViewById(R.id.color_red);
        final View btnBlue = dialogView.findViewById(R.id.color_blue);
        final View btnGreen = dialogView.findViewById(R.id.color_green);
        final View btnCyan = dialogView.findViewById(R.id.color_cyan);
        final View btnPurple = dialogView.findViewById(R.id.color_purple);
        final View btnOrange = dialogView.findViewById(R.id.color_orange);
        final View btnBlack = dialogView.findViewById(R.id.color_black);
        final ImageView checkRed = dialogView.findViewById(R.id.check_red);
        final ImageView checkBlue = dialogView.findViewById(R.id.check_blue);
        final ImageView checkGreen = dialogView.findViewById(R.id.check_green);
        final ImageView checkCyan = dialogView.findViewById(R.id.check_cyan);
        final ImageView checkPurple = dialogView.findViewById(R.id.check_purple);
        final ImageView checkOrange = dialogView.findViewById(R.id.check_orange);
        final ImageView checkBlack = dialogView.findViewById(R.id.check_black);
        editText.setText(textItem.text);
        // The item size is truncated to int because the size label must parse as an integer.
        tvFontSize.setText(String.valueOf((int) textItem.size));
        // A one-element array serves as the mutable holder for the color chosen in the lambdas.
        final int[] selectedColor = {textItem.color};
        // Style 0 means solid and any other value means hollow; confirm writes back 0 or 1.
        if (textItem.style == 0) {
            radioSolid.setChecked(true);
        } else {
            radioHollow.setChecked(true);
        }
        final ThemedBottomSheetDialog dialog = builder.create();
        btnFontSizeDecrease.setOnClickListener(v -> {
            int size = Integer.parseInt(tvFontSize.getText().toString());
            // The lower limit here is 10, not the add dialog's 8, and the upper limit comes from
            // penManager.getTextMaxSize(). An odd starting size again moves only in odd steps.
            if (size > 10) {
                tvFontSize.setText(String.valueOf(size - 2));
            }
        });
        btnFontSizeIncrease.setOnClickListener(v -> {
            int size = Integer.parseInt(tvFontSize.getText().toString());
            if (size < this.penManager.getTextMaxSize()) {
                tvFontSize.setText(String.valueOf(size + 2));
            }
        });
        btnClose.setOnClickListener(v -> dialog.dismiss());
        final Runnable hideAllCheckmarks = () -> {
            checkRed.setVisibility(8);
            checkBlue.setVisibility(8);
            checkGreen.setVisibility(8);
            checkCyan.setVisibility(8);
            checkPurple.setVisibility(8);
            checkOrange.setVisibility(8);
            checkBlack.setVisibility(8);
        };
        // Only one checkmark is visible at a time. A color not in this list, such as white or a
        // purple or orange from the add dialog, leaves none checked. Colors are compared by exact
        // ARGB value: -65281 is 0xFFFF00FF.
        final Consumer<Integer> updateColorSelection = color -> {
            hideAllCheckmarks.run();
            if (color == -65536) {
                checkRed.setVisibility(0);
            } else if (color == -16776961) {
                checkBlue.setVisibility(0);
            } else if (color == -16711936) {
                checkGreen.setVisibility(0);
            } else if (color == -16711681) {
                checkCyan.setVisibility(0);
            } else if (color == -65281) {
                checkPurple.setVisibility(0);
            } else if (color == Color.parseColor("#FFA500")) {
                checkOrange.setVisibility(0);
            } else if (color == -16777216) {
                checkBlack.setVisibility(0);
            }
        };
        updateColorSelection.accept(selectedColor[0]);
        View.OnClickListener colorClickListener = v -> {
            int newColor;
            if (v == btnRed) {
                newColor = -65536;
            } else if (v == btnBlue) {
                newColor = -16776961;
            } else if (v == btnGreen) {
                newColor = -16711936;
            } else if (v == btnCyan) {
                newColor = -16711681;
            } else if (v == btnPurple) {
                newColor = -65281;
            } else if (v == btnOrange) {
                newColor = Color.parseColor("#FFA500");
            } else {
                newColor = -16777216;
            }
            selectedColor[0] = newColor;
            updateColorSelection.accept(newColor);
        };
        btnRed.setOnClickListener(colorClickListener);
        btnBlue.setOnClickListener(colorClickListener);
        btnGreen.setOnClickListener(colorClickListener);
        btnCyan.setOnClickListener(colorClickListener);
        btnPurple.setOnClickListener(colorClickListener);
        btnOrange.setOnClickListener(colorClickListener);
        btnBlack.setOnClickListener(colorClickListener);
        btnConfirm.setOnClickListener(v -> {
            String newText = editText.getText().toString().trim();
            if (newText.isEmpty()) {
                Toast.makeText(this, "请输入文字", 0).show();
                return;
            }
            int newSize = Integer.parseInt(tvFontSize.getText().toString());
            int newStyle = radioSolid.isChecked() ? 0 : 1;
            lastSelectedTextColor = selectedColor[0];
            this.penManager.setTextSize(newSize);
            // The change is applied through the layer itself rather than recorded here; any undo
            // record reaches this class through onTextChanged.
            this.textLayerView.updateTextItem(textItem, newText, selectedColor[0], newSize, newStyle);
            dialog.dismiss();
        });
        // The parent exists only once the dialog has attached the view, so this check may find
        // none before show().
        if (dialogView.getParent() instanceof View) {
            ((View) dialogView.getParent()).setBackgroundColor(bgColor);
        }
        // Width is set after show() because window attributes can be replaced while the dialog is
        // shown. A width of -1 is MATCH_PARENT.
        dialog.show();
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = -1;
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Must run after the three layer views are assigned, since the UndoManager and the listeners
     * hold them. Each listener marks the document changed, records the operation and then
     * refreshes the badge, in that order so the badge counts the new entry.
     */
    private void setupUndoManager() {
        this.undoManager = new UndoManager(this.drawingView, this.numberLayerView, this.textLayerView);

        this.textLayerView.setOnTextChangedListener(this);

        this.drawingView.setOnDrawingChangedListener(() -> {
            hasUnsavedChanges = true;
            // Strokes are recorded with an empty DrawingOperationData and carry no stroke content
            // of their own.
            UndoManager.DrawingOperationData drawingData = new UndoManager.DrawingOperationData();
            this.undoManager.recordOperation(drawingData);
            updateUndoCount();
        });

        this.numberLayerView.setOnBallsChangedListener(data -> {
            hasUnsavedChanges = true;
            this.undoManager.recordOperation(data);
            updateUndoCount();
        });
    }

    @Override
    public void onTextChanged(UndoManager.TextOperationData data) {
        hasUnsavedChanges = true;
        this.undoManager.recordOperation(data);
        updateUndoCount();
    }

    @Override
    public void onTextEdit(TextLayerView.TextItem textItem) {
        showTextEditorDialog(textItem);
    }

}
