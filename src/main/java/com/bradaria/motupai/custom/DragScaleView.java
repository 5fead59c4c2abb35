/*
 * A text box that the user moves by dragging its body, or resizes by dragging near its
 * bottom-right corner, with the font size stepped so the text fills the box. onTouch records the
 * starting bounds and picks a mode on press. delDrag then applies each move through center, or
 * through right and bottom, lays the view out and posts a LayoutEvent. onLayout sets the ratio and
 * minimum sizes that resizing uses, and onSizeChanged refits the font. onDraw paints a fill or an
 * outline inset by offset, then the text, either across or one character per row.
 */
package com.bradaria.motupai.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.event.LayoutEvent;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;

import de.greenrobot.event.EventBus;

public class DragScaleView extends View implements OnTouchListener {
    /**
     * Width-to-height ratio of the inner box (bounds minus margin), set in onLayout; resizing uses
     * it to keep the box's proportions.
     */
    private float scale = 0;
    /**
     * Set on ACTION_UP: false when the press lasted under 200 ms, true otherwise.
     */
    public boolean isTouch = true;
    protected long downTime;
    /**
     * Mode tags returned by getDirection. Any other value, such as the 0 set on ACTION_UP, makes
     * ACTION_MOVE neither move nor resize the view.
     */
    private final int RIGHT_BOTTOM = 0x14;
    private final int CENTER = 0x19;

    /**
     * Inset between the view bounds and the drawn box; margin counts it once on each side.
     */
    public int offset = BaseApplication.getResDimen(R.dimen.font_icon_height_offset);
    int margin = offset * 2;
    /**
     * 边框画笔
     */
    public Paint borderPaint = new Paint();
    public TextPaint textPaint = new TextPaint();
    protected Paint bgPaint = new Paint();

    /**
     * Text origin computed by onDraw and exposed together with paddingLeft and paddingTop.
     */
    public int mBaseX;
    public int mBaseY;
    /**
     * Extents that setText fits the text against; onSizeChanged stores the last fitted extent
     * here.
     */
    int mMeasureWidth;
    int mMeasureHeight;
    /**
     * 是否是竖排
     */
    public boolean isVertical;
    public String mText;
    public int mTextSize;
    /**
     * 最大适配字体
     */
    int mMaxSize = 200;
    /**
     * 最小适配字体
     */
    int mMinSize = 20;
    public int paddingLeft = 0;
    public int paddingTop = 0;
    public int topMargin = CommonUtil.dip2px(5);
    //背景矩形
    public Rect bgRect = new Rect();
    /**
     * 横坚排 text距离四边的距离
     */
    int padding = CommonUtil.dip2px(15);
    /**
     * Text color and fill color; a fill color of 0 makes onDraw draw a white outline instead of a
     * fill.
     */
    public int mColor, mBgColor;
    public Typeface mTypeface;
    /**
     * When false, touch moves and releases are ignored and no outline is drawn; setStrokeWidth(0)
     * clears it.
     */
    public boolean isDrag=true;

    /**
     * Raw screen coordinates of the previous touch, used to work out the delta of each move.
     */
    protected int lastX;
    protected int lastY;
    /**
     * Limits that dragging and resizing clamp against, set in initScreenW_H.
     */
    protected int screenWidth;
    protected int screenHeight;
    protected int srcX;
    /**
     * Working bounds during a resize: copied from the view on press, then shifted by right and
     * bottom.
     */
    private int oriLeft;
    private int oriRight;
    private int oriTop;
    private int oriBottom;
    private int dragDirection;
    /**
     * Smallest inner size allowed while resizing, recomputed on every layout.
     */
    private int minWidth;
    private int minHeight;

    public DragScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
        initScreenW_H();
        //加载配置
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoScaleTextView, defStyle, 0);
        a.recycle();

    }

    protected void initScreenW_H() {
        // Height limit: screen height minus four-ninths of the screen width, minus margin, plus
        // the status bar height. Example: 1920 high, 1080 wide, margin 20 and status bar 60 give
        // 1920 - 480 - 20 + 60 = 1480.
        screenHeight = BaseApplication.mScreenHeight - BaseApplication.mScreenWidth * 4 / 9 - margin + BaseApplication.mStatusBarHeight;
        screenWidth = BaseApplication.mScreenWidth;
        borderPaint.setStrokeWidth(4);

    }

    /**
     * A zero width also turns off dragging and the outline, and any other width turns both on; the
     * view is then redrawn.
     */
    public void setStrokeWidth(int width) {
        if (width == 0) {
            this.isDrag = false;
        } else {
            this.isDrag = true;
        }
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public DragScaleView(Context context, AttributeSet attrs) {
        // Delegates to the three-argument constructor, which already registers the listener and
        // sets the limits, so both steps run again here.
        this(context, attrs, R.attr.autoScaleTextViewStyle);
        setOnTouchListener(this);
        initScreenW_H();
    }

    public DragScaleView(Context context) {
        this(context, null, R.attr.autoScaleTextViewStyle);
        setOnTouchListener(this);
        initScreenW_H();
    }


    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The inset fill is drawn whenever a fill color is set, even when isDrag is false.
        if (mBgColor != 0) {
            borderPaint.setStyle(Paint.Style.FILL);
            borderPaint.setColor(mBgColor);
            /**
             * 去除边框的长度 offset
             */
            canvas.drawRect(offset, offset, getWidth() - offset, getHeight() - offset, borderPaint);
        } else {
            // borderPaint is shared by both branches, so its style and color are set again on
            // every draw.
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Style.STROKE);
            if (isDrag){
                canvas.drawRect(offset, offset, getWidth() - offset, getHeight() - offset, borderPaint);
            }

        }

        textPaint.setColor(mColor);
        textPaint.setTypeface(mTypeface);
        textPaint.setTextSize(mTextSize);

        // Each character gets its own row: row i has its baseline at offset + padding + (i + 1) ×
        // font height, so the first baseline sits one font height below the top inset.
        if (isVertical) {
            if (mText != null) {
                //字符个数
                int charCount = mText.length();
                for (int i = 0; i < charCount; i++) {
                    //一个字符的宽度
                    int singleCharWidth = (int) textPaint.measureText("" + mText.charAt(0));
                    //锁边 竖排 居中
                    mBaseX = canvas.getWidth() / 2 - singleCharWidth / 2;
                    //包括了边距的offset
                    int baseY = offset + getFontHeight(mTextSize) * (i + 1) + padding;
                    //锁定baseline Y 起始位
                    if (i == 0) {
                        // mBaseY gets the top of the text column, not the first drawn baseline,
                        // which sits one font height lower.
                        mBaseY = offset + padding;
                    }
                    canvas.drawText("" + mText.charAt(i), mBaseX, baseY, textPaint);
                }
                // The text position measured from the inset box rather than from the view edge.
                paddingLeft = mBaseX - offset;
                paddingTop = padding;
            }

        } else {
            // Centers the string by half its measured width, and places the baseline where ascent
            // and descent balance around the middle. Example: height 100, ascent -30 and descent 8
            // give 50 + 11 = 61.
            mBaseX = (int) (canvas.getWidth() / 2 - textPaint.measureText(mText) / 2);
            mBaseY = (int) (canvas.getHeight() / 2 - (textPaint.descent()+textPaint.ascent()) / 2);
            paddingLeft = mBaseX - offset;
            paddingTop = mBaseY - offset;
            canvas.drawText(mText, mBaseX, mBaseY, textPaint);
        }

    }

    /**
     * paint 字体高度
     *
     * @return
     */

    public int getFontHeight(int textSize) {
        // A fresh Paint with the default typeface is used, so the height ignores mTypeface; it is
        // descent minus ascent, rounded up.
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // Example: bounds of 220 × 120 with margin 20 give a scale of 200 / 100 = 2.0.
        scale = (float) (right - left - margin) / (bottom - top - margin);
        // Vertical mode fixes the minimum width at 25 dp and derives the height from the ratio;
        // horizontal mode fixes the height and derives the width.
        if (isVertical) {
            /**
             * mTextSize 字号大小 会改变 竖排 字体宽度//横排 字体高度
             */
            minWidth = CommonUtil.dip2px(25);
            minHeight = (int) (minWidth / scale);
        } else {
            //横排模式
            minHeight = CommonUtil.dip2px(25);
            minWidth = (int) (minHeight * scale);
        }
        LogUtil.d("DragScaleView onLaout change::" + changed + ",l::" + left + ",t::" + top + ",r::" + right + ",b::" + bottom);
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * 返回true表示消耗了事件。如果返回false，则将计算与触动行为相关的更进一步的事件。
     * 锁定 baseY baseX
     */
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            // The press records the view's bounds, the raw touch point and the time, then chooses
            // resize or drag from where the finger landed inside the view.
            case MotionEvent.ACTION_DOWN:
                oriLeft = v.getLeft();
                oriRight = v.getRight();
                oriTop = v.getTop();
                oriBottom = v.getBottom();
                lastY = (int) event.getRawY();
                lastX = (int) event.getRawX();
                downTime = System.currentTimeMillis();
                srcX = lastX;
                dragDirection = getDirection(v, (int) event.getX(), (int) event.getY());
                break;
        }
        // Moves and releases are handled only while dragging is on; returning false lets the
        // view's own onTouchEvent run as well.
        if (isDrag) {
            delDrag(v, event, action);
            invalidate();
        }
        return false;
    }

    /**
     * Steps mTextSize by 1 until the text fills mMeasureHeight (vertical) or mMeasureWidth
     * (horizontal). Growing stops at mMaxSize; only vertical mode stops shrinking at mMinSize.
     * mText must be non-null.
     */
    public void setText(String text) {
        this.mText = text;
        if (isVertical) {
            //竖排
            int measureHeight = getFontHeight(mTextSize) * mText.length();
            // Example: a font height of 30 over 5 characters gives 150; against a target of 120,
            // the size steps down until the product is 120 or less.
            if (measureHeight > mMeasureHeight) {
                while (measureHeight > mMeasureHeight) {
                    if (mTextSize < mMinSize) {
                        mTextSize = mMinSize;
                        break;
                    }
                    mTextSize--;
                    measureHeight = getFontHeight(mTextSize) * mText.length();
                    LogUtil.d("--mTextSize--::" + mTextSize + "," + isVertical);
                }
            } else {
                while (measureHeight < mMeasureHeight) {
                    mTextSize++;
                    measureHeight = getFontHeight(mTextSize) * mText.length();
                    LogUtil.d("--mTextSize++::" + mTextSize + "," + isVertical);
                    if (mTextSize > mMaxSize) {
                        mTextSize = mMaxSize;
                        break;
                    }
                }
            }
        } else {
            //横排

            textPaint.setTextSize(mTextSize);
            // textPaint is given the current size first, so the width is measured at mTextSize.
            int measureWidth = (int) textPaint.measureText(mText);

            if (measureWidth > mMeasureWidth) {
                while (measureWidth > mMeasureWidth) {
                    mTextSize--;
                    textPaint.setTextSize(mTextSize);
                    measureWidth = (int) textPaint.measureText(mText);
                }
            } else if (measureWidth < mMeasureWidth) {
                while (measureWidth < mMeasureWidth) {
                    mTextSize++;
                    textPaint.setTextSize(mTextSize);
                    measureWidth = (int) textPaint.measureText(mText);
                    if (mTextSize > mMaxSize) {
                        mTextSize = mMaxSize;
                        break;
                    }
                }
            }
            // Stores the width reached, which can overshoot the target by the last one-step
            // growth.
            mMeasureWidth = measureWidth;
        }
        invalidate();
    }

    protected void delDrag(View v, MotionEvent event, int action) {

        switch (action) {

            case MotionEvent.ACTION_UP:

                dragDirection = 0;
                long upTime = System.currentTimeMillis();
                // A press shorter than 200 ms sets isTouch to false.
                if (upTime - downTime < 200) {
                    isTouch = false;
                } else {
                    isTouch = true;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // The deltas are measured from the previous move, not from the press, because
                // lastX and lastY are updated at the end of each move.
                int dx = (int) event.getRawX() - lastX;
                int dy = (int) event.getRawY() - lastY;
                switch (dragDirection) {
                    case RIGHT_BOTTOM:
                        // Vertical resizing follows vertical finger movement and scales the width
                        // by the ratio; horizontal resizing follows horizontal movement. Example:
                        // scale 2.0 and dx 10 widen the box by 10 and lengthen it by 5.
                        if (isVertical) {

                            right(v, (int) (dy * scale));
                            bottom(v, dy);
                        } else {
                            right(v, dx);
                            bottom(v, (int) (dx / scale));
                        }
                        break;
                    case CENTER:
                        center(v, dx, dy);
                        break;
                    default:
                        break;
                }

                /**
                 * 只需调用一次
                 */
                if (dragDirection != CENTER) {
                    // Resizes and the default case apply the working bounds and post them;
                    // center() posts its own event, so drags skip this step.
                    v.layout(oriLeft, oriTop, oriRight, oriBottom);
                    LayoutEvent layoutEvent = new LayoutEvent();
                    layoutEvent.left = oriLeft;
                    layoutEvent.top = oriTop;
                    layoutEvent.right = oriRight;
                    layoutEvent.bottom = oriBottom;
                    layoutEvent.viewId = getId();
                    EventBus.getDefault().post(layoutEvent);
                }


                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
        }
    }

    /**
     * 拖动中心
     *
     * @param v
     * @param dx
     * @param dy
     */
    private void center(View v, int dx, int dy) {
        // Shifts all four edges by the delta, then clamps each side so the box stays within offset
        // of the limits while keeping its size; the result is laid out and posted.
        int left = v.getLeft() + dx;
        int top = v.getTop() + dy;
        int right = v.getRight() + dx;
        int bottom = v.getBottom() + dy;
        // Example: left 5, dx -20 and offset 10 give -15, which is clamped to -10, and right is
        // recomputed to keep the width.
        if (left < -offset) {
            left = -offset;
            right = left + v.getWidth();
        }
        if (right > screenWidth + offset) {
            right = screenWidth + offset;
            left = right - v.getWidth();
        }
        if (top < -offset) {
            top = -offset;
            bottom = top + v.getHeight();
        }
        if (bottom > screenHeight + offset) {
            bottom = screenHeight + offset;
            top = bottom - v.getHeight();
        }
        v.layout(left, top, right, bottom);

        LayoutEvent layoutEvent = new LayoutEvent();
        layoutEvent.left = left;
        layoutEvent.top = top;
        layoutEvent.right = right;
        layoutEvent.bottom = bottom;
        layoutEvent.viewId = getId();
        EventBus.getDefault().post(layoutEvent);
    }

    private void bottom(View v, int dy) {
        // The cap at screenHeight + offset is applied first, then the minimum inner height; when
        // the two conflict, the minimum wins.
        oriBottom += dy;
        if (oriBottom > screenHeight + offset) {
            oriBottom = screenHeight + offset;
        }
        if (oriBottom - oriTop - offset * 2 < minHeight) {
            oriBottom = minHeight + oriTop + offset * 2;
        }
    }

    /**
     * 右边 拉伸
     *
     * @param v
     * @param dx
     */
    private void right(View v, int dx) {
        // The width is capped at screenWidth + offset, then raised if needed so the inner width
        // stays at least minWidth; the minimum wins a conflict.
        oriRight += dx;
        if (oriRight > screenWidth + offset) {
            oriRight = screenWidth + offset;
        }
        if (isVertical) {
            if (oriRight - oriLeft - offset * 2 < minWidth) {
                oriRight = offset * 2 + minWidth + oriLeft;
            }

        } else {
            //横排
            if (oriRight - oriLeft - offset * 2 < minWidth) {
                oriRight = offset * 2 + minWidth + oriLeft;
            }
        }

    }

    /**
     * 获取操作方向
     *
     * @param v
     * @param x
     * @param y
     * @return
     */
    protected int getDirection(View v, int x, int y) {
        int left = v.getLeft();
        int right = v.getRight();
        int bottom = v.getBottom();
        int top = v.getTop();
        /**
         * 距离右下角 margin 以内记为拖拽右下角
         */
        if (right - left - x < margin && bottom - top - y < margin) {
            return RIGHT_BOTTOM;
        }

        return CENTER;
    }

    /**
     * Inner box size, excluding the offset inset on both sides.
     */
    public int getCutWidth() {
        return (getWidth() - offset * 2);
    }

    public int getCutHeight() {
        return (getHeight() - offset * 2);
    }

    /**
     * 改变布局 长宽变化时 计算一个适合 的字体大小
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        //仅在宽度变化时重新计算字号
        if (w != oldw) {
            // Vertical mode fits the text column against h minus margin and two paddings.
            if (isVertical) {
                //竖排
                int measureHeight = getFontHeight(mTextSize) * mText.length();

                // Direction is chosen by comparing with the old height, so a taller view only
                // grows the font and a shorter one only shrinks it, within mMinSize and mMaxSize.
                if (h > oldh) {
                    //向上延伸
                    while (measureHeight < h - margin - padding * 2) {
                        mTextSize++;
                        measureHeight = getFontHeight(mTextSize) * mText.length();
                        LogUtil.d("--mTextSize++::" + mTextSize + "," + isVertical);
                        if (mTextSize > mMaxSize) {
                            mTextSize = mMaxSize;
                            break;
                        }
                    }
                } else {
                    //向下收缩
                    while (measureHeight > h - margin - padding * 2) {
                        if (mTextSize < mMinSize) {
                            mTextSize = mMinSize;
                            break;
                        }
                        mTextSize--;
                        measureHeight = getFontHeight(mTextSize) * mText.length();
                        LogUtil.d("--mTextSize--::" + mTextSize + "," + isVertical);
                    }
                }

                mMeasureHeight = measureHeight;

            } else {
                //横排
                int measureWidth = (int) textPaint.measureText(mText);

                // The horizontal target is w minus margin and one padding. Example: w 400, margin
                // 20 and padding 45 give 335.
                if (w > oldw) {
                    //向右延伸
                    while (measureWidth < w - margin - padding) {
                        mTextSize++;
                        textPaint.setTextSize(mTextSize);
                        measureWidth = (int) textPaint.measureText(mText);
                        LogUtil.d("--mTextSize++::" + mTextSize + "," + isVertical);
                        if (mTextSize > mMaxSize) {
                            mTextSize = mMaxSize;
                            break;
                        }
                    }
                } else {
                    //向左收缩
                    while (measureWidth > w - margin - padding) {
                        if (mTextSize < mMinSize) {
                            mTextSize = mMinSize;
                            break;
                        }
                        mTextSize--;
                        textPaint.setTextSize(mTextSize);
                        measureWidth = (int) textPaint.measureText(mText);
                        LogUtil.d("--mTextSize--::" + mTextSize + "," + isVertical);
                    }
                }
                // Records the width reached, for the next setText to fit against.
                mMeasureWidth = measureWidth;
            }

            invalidate();
        }
    }

}
