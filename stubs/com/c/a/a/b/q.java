/* Stand-in for the handler a com.c.a.a.b.z connection starts with (q.a). */
package com.c.a.a.b;

public final class q {
    public static final q a = new q();
}
