/*
 * Draws a grip of small square ridges, two columns wide, with as many rows as fit between the top
 * and bottom padding, centred vertically. Ridge size and gap come from dimension resources. The
 * colour comes from the android:color attribute, defaulting to 0x33333333. onSizeChanged records
 * the height that onDraw lays the rows out in, and onMeasure asks for two columns' width and one
 * ridge's height.
 */
package com.welnelin.flashify;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DragGripView extends View {

    private static final int[] styleAttrs = new int[] {
            android.R.attr.gravity,
            android.R.attr.color
    };

    /**
     * Index of android.R.attr.color within styleAttrs, used to read the colour from the typed
     * array.
     */
    private static final int STYLE_COLOR = 1;

    private Paint paint;

    private float ridgeSize, ridgeGap;
    private int gripColor = 0x33333333;

    private int viewHeight;

    public DragGripView(Context context) {
        this(context, null, 0);
    }

    public DragGripView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public DragGripView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        TypedArray a = context.obtainStyledAttributes(set, styleAttrs);
        gripColor = a.getColor(STYLE_COLOR, gripColor);
        a.recycle();

        Resources res = getResources();
        ridgeSize = res.getDimensionPixelSize(R.dimen.drag_grip_ridge_size);
        ridgeGap = res.getDimensionPixelSize(R.dimen.drag_grip_ridge_gap);

        paint = new Paint();
        paint.setColor(gripColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int ridgePairWidth = 2;

        final float left = getPaddingLeft();
        // Each row takes size + gap, and the last row needs no trailing gap, so the gap is added
        // back before dividing. With height 50, no padding, size 4 and gap 4, (50 + 4) / 8
        // truncates to 6 rows.
        int ridgePairCount = (int) ((viewHeight - getPaddingTop() - getPaddingBottom() + ridgeGap)
                / (ridgeSize + ridgeGap));

        // The height the rows actually cover. In the example, 6 * 8 - 4 = 44.
        final float fill = ridgePairCount * (ridgeSize + ridgeGap) - ridgeGap;

        // Splits the leftover space evenly above and below. In the example, (50 - 44) / 2 puts the
        // first row at 3.
        final float top = getPaddingTop() + (viewHeight - getPaddingTop() - getPaddingBottom() - fill) / 2;

        for (int i = 0; i < ridgePairCount; i++) {
            for (int j = 0; j < ridgePairWidth; j++) {
                canvas.drawRect(
                        left + j * (ridgeSize + ridgeGap),
                        top + i * (ridgeSize + ridgeGap),
                        left + (j * (ridgeSize + ridgeGap)) + ridgeSize,
                        top + (i * (ridgeSize + ridgeGap)) + ridgeSize,
                        paint);
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pairWidth = 2;
        // Two columns with one gap between them, plus horizontal padding. Size 4, gap 4 and no
        // padding give 12. The requested height is a single ridge, which resolveSize lets the
        // parent override.
        final int width = (int) ((ridgeSize + ridgeGap) * pairWidth - ridgeGap) + getPaddingLeft() + getPaddingRight();

        setMeasuredDimension(View.resolveSize(width, widthMeasureSpec),
                View.resolveSize((int) ridgeSize, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewHeight = h;
    }
}
