package com.belrelin.caiwang.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.dialog.ThemedBottomSheetDialog;
import com.belrelin.caiwang.dialog.ThemedBottomSheetDialogBuilder;
import com.belrelin.caiwang.dialog.ThemedDialog;
import com.belrelin.caiwang.dialog.ThemedDialogBuilder;
import com.belrelin.caiwang.utils.Calculator;
import com.belrelin.caiwang.utils.NotepadManager;
import com.belrelin.caiwang.utils.ThemeManager;
import com.belrelin.caiwang.view.TextLayerView;

public class DrawingRulesEditActivity extends AppCompatActivity implements
        TextLayerView.OnTextChangedListener {
    
    // 数据相关
    private String lotteryType;
    
    private void showCalculatorDialog() {
        ThemedBottomSheetDialogBuilder builder = new ThemedBottomSheetDialogBuilder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_calculator, null);
        builder.setView(dialogView);
        
        int primaryColor = ThemeManager.getPrimaryColor(this);
        int backgroundColor = ThemeManager.getBackgroundColor(this);
        int textColor = ThemeManager.getTextColor(this);
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        
        ThemedBottomSheetDialog dialog = builder.create();
        
        if (dialog.getWindow() != null) {
            View bottomSheet = dialog.getWindow().findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(backgroundColor);
            }
        }
        
        ImageButton closeButton = dialogView.findViewById(R.id.btn_close_calculator);
        if (closeButton != null) {
            closeButton.setColorFilter(isDarkTheme ? Color.WHITE : primaryColor);
            closeButton.setOnClickListener(v -> dialog.dismiss());
        }
        
        TextView calculatorTitle = dialogView.findViewById(R.id.calculator_title);
        if (calculatorTitle != null) {
            calculatorTitle.setTextColor(primaryColor);
        }
        
        TextView tvExpression = dialogView.findViewById(R.id.tv_expression);
        TextView tvResult = dialogView.findViewById(R.id.tv_result);
        
        tvExpression.setTextColor(textColor);
        tvResult.setTextColor(textColor);
        
        LinearLayout expressionLayout = (LinearLayout) tvExpression.getParent();
        if (expressionLayout != null) {
            expressionLayout.setBackgroundColor(Color.parseColor(isDarkTheme ? "#2A2A2A" : "#F5F5F5"));
        }
        
        StringBuilder expression = new StringBuilder();
        
        int[] openBrackets = {0};
        int[] closeBrackets = {0};
        
        View.OnClickListener numberListener = v -> {
            Button button = (Button) v;
            String buttonText = button.getText().toString();
            
            expression.append(buttonText);
            tvExpression.setText(expression.toString());
            
            // The expression may be incomplete, such as open brackets. Failures are only logged
            // and the last shown result stays in place.
            try {
                String result = Calculator.calculate(expression.toString());
                tvResult.setText(result);
            } catch (Exception e) {
                Log.e("DrawingRulesEditActivity", "计算错误: " + e.getMessage());
            }
        };
        
        View.OnClickListener operatorListener = v -> {
            Button button = (Button) v;
            String operator = button.getText().toString();
            
            // Only "-" may start an empty expression, to allow a leading negative sign.
            if (expression.length() == 0 && !"-".equals(operator)) {
                return;
            }
            
            if (expression.length() > 0) {
                char lastChar = expression.charAt(expression.length() - 1);
                // A second operator replaces the trailing one, so "5+" then "×" gives "5×" instead
                // of "5+×".
                if (lastChar == '+' || lastChar == '-' || lastChar == '×' || lastChar == '÷' || lastChar == '%') {
                    if (operator.equals("(") || operator.equals(")")) {
                        // 允许输入括号
                    } else {
                        expression.deleteCharAt(expression.length() - 1);
                    }
                }
            }
            
            // The result is not recalculated here, because an expression ending in an operator
            // would not evaluate.
            expression.append(operator);
            tvExpression.setText(expression.toString());
        };
        
        dialogView.findViewById(R.id.btn_0).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_1).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_2).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_3).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_4).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_5).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_6).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_7).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_8).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_9).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_dot).setOnClickListener(numberListener);
        
        dialogView.findViewById(R.id.btn_add).setOnClickListener(operatorListener);
        dialogView.findViewById(R.id.btn_subtract).setOnClickListener(operatorListener);
        dialogView.findViewById(R.id.btn_multiply).setOnClickListener(operatorListener);
        dialogView.findViewById(R.id.btn_divide).setOnClickListener(operatorListener);
        // Percent goes through the operator path, so it replaces a trailing operator and is not
        // evaluated on entry.
        dialogView.findViewById(R.id.btn_percent).setOnClickListener(operatorListener);
        
        dialogView.findViewById(R.id.btn_bracket).setOnClickListener(v -> {
            // Opens a bracket when all brackets are balanced, the expression is empty, or it ends
            // in an operator or "(". Otherwise it closes one. Example: "2×(3" gives ")" and "2×("
            // gives "(".
            if (openBrackets[0] == closeBrackets[0] || expression.length() == 0 || 
                "+-×÷%(".indexOf(expression.charAt(expression.length() - 1)) != -1) {
                expression.append("(");
                openBrackets[0]++;
            } else {
                expression.append(")");
                closeBrackets[0]++;
            }
            tvExpression.setText(expression.toString());
            
            try {
                String result = Calculator.calculate(expression.toString());
                tvResult.setText(result);
            } catch (Exception e) {
            }
        });
        
        dialogView.findViewById(R.id.btn_clear).setOnClickListener(v -> {
            expression.setLength(0);
            tvExpression.setText("");
            tvResult.setText("0");
            openBrackets[0] = 0;
            closeBrackets[0] = 0;
        });
        
        dialogView.findViewById(R.id.btn_delete).setOnClickListener(v -> {
            if (expression.length() > 0) {
                // Undoes the bracket counters with the deleted character so the open/close choice
                // on the bracket button stays balanced.
                if (expression.charAt(expression.length() - 1) == '(') {
                    openBrackets[0]--;
                } else if (expression.charAt(expression.length() - 1) == ')') {
                    closeBrackets[0]--;
                }
                
                expression.deleteCharAt(expression.length() - 1);
                tvExpression.setText(expression.toString());
                
                if (expression.length() == 0) {
                    tvResult.setText("0");
                } else {
                    try {
                        String result = Calculator.calculate(expression.toString());
                        tvResult.setText(result);
                    } catch (Exception e) {
                    }
                }
            }
        });
        
        dialogView.findViewById(R.id.btn_equals).setOnClickListener(v -> {
            if (expression.length() > 0) {
                try {
                    String finalResult = Calculator.calculate(expression.toString());
                    tvResult.setText(finalResult);
                    
                    // The result replaces the expression so the next input continues from it. The
                    // bracket counts reset because the result holds no brackets.
                    expression.setLength(0);
                    expression.append(finalResult);
                    tvExpression.setText(expression.toString());
                    
                    openBrackets[0] = 0;
                    closeBrackets[0] = 0;
                } catch (Exception e) {
                    // Only the equals button shows errors; live updates in the other listeners
                    // fail silently.
                    tvResult.setText("错误");
                    Toast.makeText(this, "计算错误: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        // The show listener is set after show(), so it may not run for this showing. The
        // background was already applied before showing.
        dialog.show();
        
        dialog.setOnShowListener(dialogInterface -> {
            View bottomSheet = dialog.getWindow().findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(backgroundColor);
            }
            
            TextView titleView = dialogView.findViewById(R.id.calculator_title);
            if (titleView != null) {
                titleView.setTextColor(primaryColor);
            }
        });
    }
    
    private void showNotepadDialog() {
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_notepad, null);
        builder.setView(dialogView);
        builder.setDimAmount(0.0f);
        
        int primaryColor = ThemeManager.getPrimaryColor(this);
        int backgroundColor = ThemeManager.getBackgroundColor(this);
        int textColor = ThemeManager.getTextColor(this);
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        
        ThemedDialog dialog = builder.create();
        
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            // 设置窗口背景为透明
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Translucent);
        }
        
        ImageButton closeButton = dialogView.findViewById(R.id.btn_close_notepad);
        if (closeButton != null) {
            closeButton.setColorFilter(isDarkTheme ? Color.WHITE : primaryColor);
            closeButton.setOnClickListener(v -> dialog.dismiss());
        }
        
        TextView notepadTitle = dialogView.findViewById(R.id.notepad_title);
        if (notepadTitle != null) {
            notepadTitle.setTextColor(primaryColor);
        }
        
        EditText notepadEditText = dialogView.findViewById(R.id.et_notepad_content);
        notepadEditText.setTextColor(textColor);
        notepadEditText.setHintTextColor(Color.GRAY);
        
        if (isDarkTheme) {
            notepadEditText.setBackgroundResource(R.drawable.bg_edit_text_dark);
        }
        
        // Notes are keyed by the normalized lottery type, so type variants share one note. The
        // same key is used to save on dismiss.
        NotepadManager notepadManager = NotepadManager.getInstance(this);
        String normalizedLotteryType = getNormalizedLotteryType(lotteryType);
        
        String savedNote = notepadManager.loadNote(normalizedLotteryType);
        notepadEditText.setText(savedNote);
        // Puts the cursor at the end of the loaded note. This assumes loadNote returns a non-null
        // string.
        notepadEditText.setSelection(savedNote.length());
        
        // 底部按钮布局
        LinearLayout bottomButtonsLayout = dialogView.findViewById(R.id.notepad_bottom_buttons);
        // Falls back to a code-built row when the layout has no button bar, and attaches it only
        // if the root view is a ViewGroup.
        if (bottomButtonsLayout == null) {
            // 如果布局中没有底部按钮布局，创建一个
            bottomButtonsLayout = new LinearLayout(this);
            bottomButtonsLayout.setId(View.generateViewId());
            bottomButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            bottomButtonsLayout.setLayoutParams(bottomParams);
            bottomButtonsLayout.setPadding(16, 16, 16, 16);
            
            // 将底部按钮布局添加到对话框视图中
            if (dialogView instanceof ViewGroup) {
                ((ViewGroup) dialogView).addView(bottomButtonsLayout);
            }
        }
        
        // 创建清空按钮
        Button btnClear = new Button(this);
        btnClear.setText("清空");
        btnClear.setBackgroundColor(primaryColor);
        btnClear.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
        );
        clearParams.setMargins(0, 0, 8, 0);
        btnClear.setLayoutParams(clearParams);
        
        // 创建计算按钮
        Button btnCalculate = new Button(this);
        btnCalculate.setText("计算");
        btnCalculate.setBackgroundColor(primaryColor);
        btnCalculate.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams calculateParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
        );
        calculateParams.setMargins(0, 0, 8, 0);
        btnCalculate.setLayoutParams(calculateParams);
        
        // 创建添加号码按钮
        Button btnAddNumbers = new Button(this);
        btnAddNumbers.setText("添加号码");
        btnAddNumbers.setBackgroundColor(primaryColor);
        btnAddNumbers.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams addNumbersParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
        );
        addNumbersParams.setMargins(8, 0, 0, 0);
        btnAddNumbers.setLayoutParams(addNumbersParams);
        
        // 只有排列5、福彩3D和七星彩显示添加号码按钮
        String normalizedType = getNormalizedLotteryType(lotteryType);
        // The add-numbers button is shown only for pl5, fc3d and qxc, the only types
        // showAddNumbersDialog has digit counts for.
        btnAddNumbers.setVisibility(!"pl5".equals(normalizedType) && !"fc3d".equals(normalizedType)
                && !"qxc".equals(normalizedType) ? View.GONE : View.VISIBLE);
        
        // 设置计算按钮的点击事件
        btnCalculate.setOnClickListener(v -> {
            String content = notepadEditText.getText().toString();
            if (!content.isEmpty()) {
                calculateAndShowBetInfo(content);
            } else {
                Toast.makeText(this, "记事本内容为空", Toast.LENGTH_SHORT).show();
            }
        });
        
        // 设置清空按钮的点击事件
        btnClear.setOnClickListener(v -> {
            notepadEditText.setText("");
        });
        
        // 设置添加号码按钮的点击事件
        btnAddNumbers.setOnClickListener(v -> {
            showAddNumbersDialog(normalizedType, notepadEditText);
        });
        
        // 添加按钮到底部按钮布局
        bottomButtonsLayout.addView(btnClear);
        bottomButtonsLayout.addView(btnCalculate);
        bottomButtonsLayout.addView(btnAddNumbers);
        
        // 设置对话框父视图的背景颜色
        if (dialogView.getParent() instanceof View) {
            ((View) dialogView.getParent()).setBackgroundColor(backgroundColor);
        }
        
        // Saves on every dismissal, whether from the close button, a back press or an outside tap,
        // so edits are not lost.
        dialog.setOnDismissListener(dialogInterface -> {
            String content = notepadEditText.getText().toString();
            notepadManager.saveNote(normalizedLotteryType, content);
        });
        
        dialog.show();
        
        // 设置对话框宽度为屏幕宽度
        if (dialog.getWindow() != null) {
            // The width is set after show(), because the window attributes are applied once the
            // window exists. The copy keeps the gravity and animation set earlier.
            android.view.WindowManager.LayoutParams layoutParams = new android.view.WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    private void showAddNumbersDialog(String lotteryType, EditText notepadEditText) {
        // 根据彩票类型设置位数
        int digitCount;
        // Unknown types fall back to 5 positions. Only pl5, fc3d and qxc reach here through the
        // notepad button.
        switch (lotteryType) {
            case "pl5":
                digitCount = 5;
                break;
            case "fc3d":
                digitCount = 3;
                break;
            case "qxc":
                digitCount = 7;
                break;
            default:
                digitCount = 5;
        }

        // 创建对话框构建器
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this);
        builder.setTitle("添加号码");
        builder.setDimAmount(0.0f);

        // 创建对话框视图
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_numbers, null);
        
        // 获取主题颜色
        int primaryColor = ThemeManager.getPrimaryColor(this);
        int backgroundColor = ThemeManager.getBackgroundColor(this);
        int textColor = ThemeManager.getTextColor(this);
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        
        // 对于深色主题，使用黑色文本
        int numberTextColor = isDarkTheme ? Color.BLACK : textColor;

        // 使用布局文件中的ScrollView和LinearLayout
        LinearLayout container = null;
        // Uses the layout's ScrollView and its first LinearLayout child when both exist. Otherwise
        // it builds a fresh ScrollView and LinearLayout and replaces dialogView before setView.
        if (dialogView instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) dialogView;
            if (scrollView.getChildCount() > 0 && scrollView.getChildAt(0) instanceof LinearLayout) {
                container = (LinearLayout) scrollView.getChildAt(0);
            }
        }
        if (container == null) {
            // 布局文件中没有可用的容器时，创建新的ScrollView和LinearLayout
            ScrollView scrollView = new ScrollView(this);
            container = new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            container.setPadding(16, 16, 16, 16);
            scrollView.addView(container);
            dialogView = scrollView;
        }

        // 存储每个位置选中的数字
        boolean[][] selectedNumbers = new boolean[digitCount][15]; // 最大15个数字（0-14）

        // 为每位创建号码行
        for (int i = 0; i < digitCount; i++) {
            // 添加位标题
            TextView positionTitle = new TextView(this);
            positionTitle.setText("第" + (i + 1) + "位");
            positionTitle.setTextColor(primaryColor);
            positionTitle.setTextSize(16);
            positionTitle.setPadding(0, 16, 0, 8);
            container.addView(positionTitle);

            // 彩7的最后一位（第7位）0-14
            boolean isLastPositionInQxc = "qxc".equals(lotteryType) && (i == digitCount - 1);
            
            // Only the last qxc position gets a second row for 10-14; all other positions show
            // only 0-9.
            if (isLastPositionInQxc) {
                // 彩7最后一位，显示15个数字，分两行
                createNumberRow(container, selectedNumbers, i, 0, 10, primaryColor, numberTextColor);
                createNumberRow(container, selectedNumbers, i, 10, 15, primaryColor, numberTextColor);
            } else {
                // 其他位数，显示10个数字
                createNumberRow(container, selectedNumbers, i, 0, 10, primaryColor, numberTextColor);
            }
        }

        // 添加按钮
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setPadding(0, 24, 0, 0);

        Button returnButton = new Button(this);
        returnButton.setText("取消");
        returnButton.setTextColor(Color.WHITE);
        returnButton.setBackgroundColor(primaryColor);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        layoutParams.setMargins(8, 0, 8, 0);
        returnButton.setLayoutParams(layoutParams);

        Button confirmButton = new Button(this);
        confirmButton.setText("确定");
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setBackgroundColor(primaryColor);
        layoutParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        layoutParams.setMargins(8, 0, 8, 0);
        confirmButton.setLayoutParams(layoutParams);

        buttonLayout.addView(returnButton);
        buttonLayout.addView(confirmButton);
        container.addView(buttonLayout);

        builder.setView(dialogView);
        ThemedDialog dialog = builder.create();

        returnButton.setOnClickListener(v -> {
            dialog.dismiss();
        });

        final int finalDigitCount = digitCount;
        // Validation and formatting of the picks. finalNumbers only records "more than one pick"
        // per position and is never read afterwards; count and validNumbers drive the output.
        confirmButton.setOnClickListener(v -> {
            // 构建被选中的数字字符串
            boolean[][] finalNumbers = new boolean[finalDigitCount][1];
            boolean[] validNumbers = new boolean[finalDigitCount];
            int[] count = new int[finalDigitCount];
            int validCount = 0;

            // 检查每个位置是否有有效选择
            for (int i = 0; i < finalDigitCount; i++) {
                boolean hasSelection = false;
                int selectedCount = 0;
                
                // 彩7最后一位（第7位）0-14，其他位置0-9
                int maxNum = ("qxc".equals(lotteryType) && i == finalDigitCount - 1) ? 15 : 10;
                
                for (int j = 0; j < maxNum; j++) {
                    if (selectedNumbers[i][j]) {
                        hasSelection = true;
                        selectedCount++;
                    }
                }
                
                count[i] = selectedCount;
                if (hasSelection) {
                    validNumbers[i] = true;
                    validCount++;
                    
                    // 选中多个数字时标记该位为多选
                    if (selectedCount > 1) {
                        finalNumbers[i][0] = true;
                    }
                }
            }

            // 检查有效选择是否符合要求
            if ("fc3d".equals(lotteryType)) {
                // 福彩3D：每位至少选择一个号码
                if (validCount < finalDigitCount) {
                    Toast.makeText(DrawingRulesEditActivity.this, "福彩3D每个位至少选择一个号码", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if ("pl5".equals(lotteryType) || "qxc".equals(lotteryType)) {
                // 排列5/彩7：前4位至少选择2位
                int selectedInFront4 = 0;
                // Math.min guards digit counts under 4; pl5 and qxc always have 5 and 7 positions,
                // so four positions are always checked here.
                for (int i = 0; i < Math.min(4, finalDigitCount); i++) {
                    if (validNumbers[i]) {
                        selectedInFront4++;
                    }
                }
                // Example: pl5 with positions 1 and 3 picked passes; with only position 2 picked
                // it is rejected and the dialog stays open.
                if (selectedInFront4 < 2) {
                    Toast.makeText(DrawingRulesEditActivity.this, "前4位至少需要选择2位", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // 构建最终号码字符串
            StringBuilder finalNumberString = new StringBuilder();
            
            // 检查是否所有位置都是单选
            boolean allSingleSelection = true;
            // A single plain number is written only when every position has exactly one pick; any
            // empty or multi-pick position switches to the x and slash format below.
            for (int i = 0; i < finalDigitCount; i++) {
                if (!validNumbers[i] || count[i] > 1) {
                    allSingleSelection = false;
                    break;
                }
            }
            
            if (allSingleSelection) {
                // 所有位置都是单选，生成单个号码
                for (int i = 0; i < finalDigitCount; i++) {
                    // 彩7最后一位（第7位）0-14，其他位置0-9
                    int maxNum = ("qxc".equals(lotteryType) && i == finalDigitCount - 1) ? 15 : 10;
                    for (int j = 0; j < maxNum; j++) {
                        if (selectedNumbers[i][j]) {
                            // j is appended as decimal text, so the qxc last position may add two
                            // characters (10-14). The string is then longer than the position
                            // count.
                            finalNumberString.append(j);
                            break;
                        }
                    }
                }
            } else {
                // 有未选择的位置时只生成前4位，未选择的位置显示"x"
                int positionLimit = finalDigitCount;
                
                // 检查是否需要分隔显示（任意位置选择多个号码）
                boolean needMultiLine = false;
                for (int i = 0; i < finalDigitCount; i++) {
                    if (!validNumbers[i]) {
                        // Any unpicked position cuts the output to the first four positions.
                        // Example: pl5 picks 1,2 and empty,3,empty give "12x3", and position 5 is
                        // dropped even if it was picked.
                        positionLimit = 4;
                    }
                    if (count[i] > 1) {
                        needMultiLine = true;
                    }
                }
                
                // 逐位生成号码
                for (int i = 0; i < positionLimit; i++) {
                    StringBuilder lineBuilder = new StringBuilder();
                    
                    // 彩7最后一位（第7位）0-14，其他位置0-9
                    int maxNum = ("qxc".equals(lotteryType) && i == finalDigitCount - 1) ? 15 : 10;
                    for (int j = 0; j < maxNum; j++) {
                        if (selectedNumbers[i][j]) {
                            lineBuilder.append(j);
                        }
                    }
                    
                    // 即使没有选择号码，也显示"x"
                    if (lineBuilder.length() == 0) {
                        // With any multi-pick position, every emitted position is separated by
                        // "/", for example "12/x/3/4". Otherwise positions are joined with no
                        // separator, for example "1x34".
                        if (needMultiLine) {
                            // 分隔模式下，该位置显示"x"
                            finalNumberString.append("x");
                            
                            // 如果不是最后一位，添加分隔符
                            if (i < positionLimit - 1) {
                                finalNumberString.append("/");
                            }
                        } else {
                            // 连续模式下，继续显示"x"
                            finalNumberString.append("x");
                        }
                    } else {
                        // 该位置有选择号码
                        if (needMultiLine) {
                            // 分隔模式下，添加该位号码
                            finalNumberString.append(lineBuilder);
                            
                            // 如果不是最后一位，添加分隔符
                            if (i < positionLimit - 1) {
                                finalNumberString.append("/");
                            }
                        } else {
                            // 连续模式下，添加该位置号码
                            finalNumberString.append(lineBuilder);
                        }
                    }
                }
            }

            // 添加到记事本内容中
            if (notepadEditText != null && finalNumberString.length() > 0) {
                // 在光标位置插入
                int cursorPos = notepadEditText.getSelectionStart();
                String currentContent = notepadEditText.getText().toString();
                
                // 检查是否需要在前面添加换行符
                String prefix = "";
                // Adds newlines only where the neighbouring character is not already a line break,
                // so the inserted number sits on its own line. At the start or end of the text, no
                // newline is added on that side.
                if (cursorPos > 0 && currentContent.charAt(cursorPos - 1) != '\n') {
                    prefix = "\n";
                }
                
                // 检查是否需要在后面添加换行符
                String suffix = "";
                // cursorPos equal to length means the end of the text; the bound check keeps
                // charAt in range.
                if (cursorPos < currentContent.length() && currentContent.charAt(cursorPos) != '\n') {
                    suffix = "\n";
                }
                
                String newContent = currentContent.substring(0, cursorPos) + prefix + finalNumberString + suffix + 
                                     currentContent.substring(cursorPos);
                notepadEditText.setText(newContent);
                // 将光标移动到插入的内容之后
                notepadEditText.setSelection(cursorPos + prefix.length() + finalNumberString.length() + suffix.length());
            }

            dialog.dismiss();
        });

        dialog.show();
    }
    
    /**
     * Adds one row of toggles for numbers start to end-1 at position positionIndex. Each tap flips
     * selectedNumbers[positionIndex][number]. The end value must not exceed the column count of
     * the selection array (15).
     */
    private void createNumberRow(LinearLayout container, boolean[][] selectedNumbers, int positionIndex, int start, int end, int primaryColor, int numberTextColor) {
        // 创建一行数字
        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        rowLayout.setGravity(Gravity.CENTER);

        for (int i = start; i < end; i++) {
            TextView numberButton = new TextView(this);
            numberButton.setText(String.valueOf(i));
            numberButton.setGravity(Gravity.CENTER);
            
            // 设置正常状态文字颜色（使用计算好的颜色）
            numberButton.setTextColor(numberTextColor);
            
            // 设置初始背景（未选中状态）
            android.graphics.drawable.GradientDrawable normalDrawable = new android.graphics.drawable.GradientDrawable();
            normalDrawable.setShape(GradientDrawable.OVAL);
            normalDrawable.setColor(Color.WHITE);
            normalDrawable.setStroke(1, Color.LTGRAY);
            numberButton.setBackground(normalDrawable);
            
            // 设置点击状态（选中状态）
            int number = i;
            numberButton.setOnClickListener(v -> {
                // Selection state lives only in the array and the confirm step reads it from
                // there; the background swap is only visual.
                selectedNumbers[positionIndex][number] = !selectedNumbers[positionIndex][number];
                if (selectedNumbers[positionIndex][number]) {
                    // 选中状态：主题颜色背景，白色文字
                    android.graphics.drawable.GradientDrawable selectedDrawable = new android.graphics.drawable.GradientDrawable();
                    selectedDrawable.setShape(GradientDrawable.OVAL);
                    selectedDrawable.setColor(primaryColor);
                    numberButton.setBackground(selectedDrawable);
                    numberButton.setTextColor(Color.WHITE);
                } else {
                    // 未选中状态：白色背景，正常样式
                    android.graphics.drawable.GradientDrawable normalDrawable2 = new android.graphics.drawable.GradientDrawable();
                    normalDrawable2.setShape(GradientDrawable.OVAL);
                    normalDrawable2.setColor(Color.WHITE);
                    normalDrawable2.setStroke(1, Color.LTGRAY);
                    numberButton.setBackground(normalDrawable2);
                    numberButton.setTextColor(numberTextColor);
                }
            });
            
            // 设置布局参数
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(2, 2, 2, 2);
            numberButton.setLayoutParams(params);
            
            rowLayout.addView(numberButton);
        }
        
        container.addView(rowLayout);
    }
}
