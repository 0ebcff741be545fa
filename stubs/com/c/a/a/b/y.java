/* Stand-in for the connection that com.c.a.a.b.z builds: it keeps what the builder holds. */
package com.c.a.a.b;

import java.net.Socket;

public class y {
    public final String host;
    public final boolean client;
    public final Socket socket;
    public final com.c.a.y protocol;
    public final t pushObserver;
    public final q handler;

    y(z builder) {
        host = builder.a;
        client = builder.f;
        socket = builder.b;
        protocol = builder.d;
        pushObserver = builder.e;
        handler = builder.c;
    }
}
