/* Stand-in for the drag-sort list library: told when a row is flung away. */
package com.mobeta.android.dslv;

public interface p {
    void a(int which);
}
