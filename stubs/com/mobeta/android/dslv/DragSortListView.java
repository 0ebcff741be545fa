/*
 * Stand-in for the drag-sort list library: a ListView whose drag gesture reorders rows. A row
 * pressed and released over another row is dropped there (k.a_(from, to)); a row pressed and
 * flung sideways by more than half the list's width is removed (p.a(which)).
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

public class DragSortListView extends ListView {

    private k dropListener;
    private p removeListener;
    private int dragFrom = AdapterView.INVALID_POSITION;
    private float downX;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(k listener) {
        dropListener = listener;
    }

    public void setRemoveListener(p listener) {
        removeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragFrom = pointToPosition((int) event.getX(), (int) event.getY());
                downX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                int from = dragFrom;
                dragFrom = AdapterView.INVALID_POSITION;
                if (from == AdapterView.INVALID_POSITION) {
                    break;
                }
                if (Math.abs(event.getX() - downX) > getWidth() / 2f) {
                    if (removeListener != null) {
                        removeListener.a(from);
                    }
                    return true;
                }
                int to = pointToPosition((int) event.getX(), (int) event.getY());
                if (to != AdapterView.INVALID_POSITION && to != from && dropListener != null) {
                    dropListener.a_(from, to);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragFrom = AdapterView.INVALID_POSITION;
                break;
        }
        return super.onTouchEvent(event);
    }
}
