/*
 * A TextView that paints solid strips along chosen edges after its own text, with color, per-edge
 * flags and thickness taken from XML, from a constructor, or from the public fields. It also keeps
 * a width figure for callers. setCustomText sets it from the measured text plus padding,
 * setViewWidth sets it directly, and getViewWidth returns it. In the shown code only getViewWidth
 * reads this figure.
 */
package com.bradaria.motupai.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.utils.CommonUtil;

@SuppressLint({"Recycle", "DrawAllocation"})
public class BorderTextView extends TextView {

    public int mBorderColor;
    boolean mBorderLeft;
    boolean mBorderTop;
    boolean mBorderRight;
    boolean mBorderBottom;
    public int mBorderWidth;
    // Caller-facing width in pixels; it is 0 after null or empty text is set.
    int width;

    // Code-built variant with all four edges on, 1 dp thickness and centered text; the color
    // passes through BaseApplication.getResColor.
    public BorderTextView(Context context,int color) {
        super(context);
        mBorderColor = BaseApplication.getResColor(color);
        mBorderLeft = true;
        mBorderTop = true;
        mBorderRight = true;
        mBorderBottom = true;

        mBorderWidth = CommonUtil.dip2px(1);

        this.setGravity(Gravity.CENTER);
    }

    // Same as the two-argument constructor, except the caller picks which edges get a strip.
    public BorderTextView(Context context, int color, boolean left, boolean top, boolean right, boolean bottom) {
        super(context);
        //init custom attrs
        mBorderColor = BaseApplication.getResColor(color);
        mBorderLeft = left;
        mBorderTop = top;
        mBorderRight = right;
        mBorderBottom = bottom;
        mBorderWidth = CommonUtil.dip2px(1);
        this.setGravity(Gravity.CENTER);
    }


    public BorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //init custom attrs
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BorderTextView);
        // A default color of 0 is transparent.
        mBorderColor = ta.getColor(R.styleable.BorderTextView_borderColor, 0);
        // Absent edge attributes default to on.
        mBorderLeft = ta.getBoolean(R.styleable.BorderTextView_borderLeft, true);
        mBorderTop = ta.getBoolean(R.styleable.BorderTextView_borderTop, true);
        mBorderRight = ta.getBoolean(R.styleable.BorderTextView_borderRight, true);
        mBorderBottom = ta.getBoolean(R.styleable.BorderTextView_borderBottom, true);
        // Thickness in pixels, truncated; an absent attribute gives 0 and no visible strip.
        mBorderWidth = (int) ta.getDimension(R.styleable.BorderTextView_borderWidth, 0);

    }

    // Reads no attributes, so color 0, all edges off and thickness 0 leave nothing to draw.
    public BorderTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Strips are painted after the text, so a thick strip can cover glyphs that sit close to
        // an edge.
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(mBorderColor);
        //left top right bottom
        if (mBorderLeft) {
            canvas.drawRect(0, 0, mBorderWidth, getHeight(), paint);//left
        }
        if (mBorderTop) {
            canvas.drawRect(0, 0, getWidth(), mBorderWidth, paint);//top
        }
        if (mBorderRight) {
            canvas.drawRect(getWidth() - mBorderWidth, 0, getWidth(), getHeight(), paint);//right
        }
        if (mBorderBottom) {
            canvas.drawRect(0, getHeight() - mBorderWidth, getWidth(), getHeight(), paint);//bottom
        }
    }

    /**
     * 设置自定义文字 宽度
     *
     * @param text
     * @param padding
     */
    public void setCustomText(CharSequence text, int padding) {
        TextPaint paint = getPaint();
        // Example: text measuring 57.8 px with padding 20 gives 57 + 20 = 77, because the cast
        // truncates before the padding is added.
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

    // Replaces the stored figure without touching the text.
    public void setViewWidth(int w){
        width=w;
    }
}
