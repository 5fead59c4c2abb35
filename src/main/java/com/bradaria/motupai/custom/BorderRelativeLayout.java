/*
 * A RelativeLayout that paints solid strips along any chosen set of its four edges, on top of its
 * children. The color, per-edge flags and thickness come from XML attributes, from the code
 * constructor, or from the setters. dispatchDraw reads them on every pass after the children are
 * drawn. The setters only store values and do not call invalidate, so a change shows on the next
 * redraw.
 */
package com.bradaria.motupai.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.utils.CommonUtil;

@SuppressLint({"Recycle", "DrawAllocation"})
public class BorderRelativeLayout extends RelativeLayout {

    // Border state read by dispatchDraw: an ARGB color, one flag per edge, and the strip thickness
    // in pixels.
    int mBorderColor;
    boolean mBorderLeft;
    boolean mBorderTop;
    boolean mBorderRight;
    boolean mBorderBottom;
    int mBorderWidth;

    public BorderRelativeLayout(Context context) {
        super(context);
    }

    public BorderRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        //init custom attrs
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BorderTextView);
        // The BorderTextView styleable is shared. A default color of 0 is fully transparent.
        mBorderColor = ta.getColor(R.styleable.BorderTextView_borderColor, 0);
        // Each edge defaults to on when its attribute is absent, so a layout that sets only a
        // color and a width gets a full box.
        mBorderLeft = ta.getBoolean(R.styleable.BorderTextView_borderLeft, true);
        mBorderTop = ta.getBoolean(R.styleable.BorderTextView_borderTop, true);
        mBorderRight = ta.getBoolean(R.styleable.BorderTextView_borderRight, true);
        mBorderBottom = ta.getBoolean(R.styleable.BorderTextView_borderBottom, true);
        // getDimension converts units such as dp to pixels and the cast drops the fraction; a
        // missing attribute gives 0, a zero-width strip that paints nothing.
        mBorderWidth = (int) ta.getDimension(R.styleable.BorderTextView_borderWidth, 0);

    }

    // Code-built variant: the color passes through BaseApplication.getResColor before it is
    // stored, the thickness is fixed at 1 dp, and children are centered.
    public BorderRelativeLayout(Context context, int color, boolean left, boolean top, boolean right, boolean bottom) {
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

    // Stores the new edge flags without invalidating, so a view already on screen keeps its old
    // strips until something redraws it.
    public void setBorder(boolean left, boolean top, boolean right, boolean bottom) {
        mBorderLeft = left;
        mBorderTop = top;
        mBorderRight = right;
        mBorderBottom = bottom;
    }

    // Takes pixels, unlike the 1 dp default that the code constructor converts for itself.
    public void setBorderWidth(int width){
        mBorderWidth=width;
    }
    public void setBorderColor(int color){
        mBorderColor=color;
    }

    // Reads no attributes, so color, flags and width keep their defaults of 0 and false, and no
    // strip is drawn until the setters are used.
    public BorderRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Strips are painted after super.dispatchDraw, so they land above the children rather than
        // under them.
        super.dispatchDraw(canvas);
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
            // Example: width 300 and thickness 3 give a strip from x 297 to 300; where two enabled
            // edges meet, their strips overlap at the corner.
            canvas.drawRect(getWidth() - mBorderWidth, 0, getWidth(), getHeight(), paint);//right
        }
        if (mBorderBottom) {
            canvas.drawRect(0, getHeight() - mBorderWidth, getWidth(), getHeight(), paint);//bottom
        }
    }
}
