/*
 * A single-line, centered, white TextView that records a width for callers. setCustomText sets the
 * text and stores its measured width plus padding, or 0 for null or empty text, and getViewWidth
 * returns that value.
 */
package com.bradaria.motupai.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.TextView;

public class CustomTextView extends TextView {
    private int width;

    public CustomTextView(Context context) {
        super(context);
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    /**
     * 设置自定义文字 宽度
     *
     * @param text
     * @param padding
     */
    public void setCustomText(CharSequence text, int padding) {
        TextPaint paint = getPaint();
        // The cast truncates the measured float before the padding is added.
        width = text == null ? 0 : (int) Layout.getDesiredWidth(text, paint) + padding;
        if (text != null && text.length() > 0) {
            setText(text);
        } else {
            //gone
            width =0;
            setText(text);
        }
    }

    public int getViewWidth() {
        return width;
    }
}
