/* Stand-in for the drag-sort list library: told when a dragged row is dropped. */
package com.mobeta.android.dslv;

public interface k {
    void a_(int from, int to);
}
