/* Stand-in for the push observer a com.c.a.a.b.z connection starts with (t.a). */
package com.c.a.a.b;

public final class t {
    public static final t a = new t();
}
