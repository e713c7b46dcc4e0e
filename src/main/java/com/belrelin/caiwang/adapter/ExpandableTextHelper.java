/*
 * Shows text cut to 100 characters plus "...", followed by a tappable toggle that switches between
 * the cut text and the full text. Text of 100 characters or fewer is set as is, with no toggle.
 * The expanded state lives in the helper, so each helper serves one TextView and one text.
 */
package com.belrelin.caiwang.adapter;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

class ExpandableTextHelper {

    private static final int MAX_LENGTH = 100; // 显示字符数

    private boolean isExpanded = false;

    public void setExpandableText(TextView tvContent, String fullText) {
        // fullText must be non-null. Text of exactly 100 characters is still shown whole, without
        // a toggle.
        if (fullText.length() <= MAX_LENGTH) {
            tvContent.setText(fullText);
        } else {
            updateTextView(tvContent, fullText);
        }
    }

    private void updateTextView(TextView tvContent, String fullText) {
        String displayText;
        if (isExpanded) {
            displayText = fullText; // 展开时显示全部文本
        } else {
            // A 150-character text shows its first 100 characters, then "...", then the toggle.
            displayText = fullText.substring(0, Math.min(fullText.length(), MAX_LENGTH)) + "..."; // 未展开时显示部分文本 + "..."
        }

        // The toggle span starts right after the shown text and covers a space plus two
        // characters. For cut text that is positions 103 to 106.
        int start = displayText.length();
        String toggleText = isExpanded ? " 收起" : " 展开";
        SpannableString spannableString = new SpannableString(displayText + toggleText);

        // 设置展开/收起按钮的样式
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Each tap flips the state and rebuilds the whole spannable from the same full
                // text.
                isExpanded = !isExpanded; // 切换展开/收起状态
                updateTextView(tvContent, fullText); // 更新文本
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false); // 去除下划线
                ds.setColor(0xFF9E9E9E); // 设置文本颜色
            }
        };

        spannableString.setSpan(clickableSpan, start, start + toggleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 调整“展开”和“收起”按钮的字体大小
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(30); // 设置字体为 30 像素大小
        // The size is in raw pixels, so the toggle does not scale with screen density.
        spannableString.setSpan(sizeSpan, start, start + toggleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod delivers taps to the ClickableSpan; without it the toggle would not
        // respond.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText(spannableString, TextView.BufferType.SPANNABLE);
    }


}
