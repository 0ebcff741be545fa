/* Stand-in for the connection that com.c.a.a.b.z builds: it keeps what the builder holds. */
package com.c.a.a.b;

import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.internal.spdy.IncomingStreamHandler;
import com.squareup.okhttp.internal.spdy.PushObserver;

import java.net.Socket;

public class y {
    public final String host;
    public final boolean client;
    public final Socket socket;
    public final Protocol protocol;
    public final PushObserver pushObserver;
    public final IncomingStreamHandler handler;

    /**
     * Only copies fields; OkHttp's own connection also starts a reader thread.
     */
    y(z builder) {
        host = builder.hostName;
        client = builder.client;
        socket = builder.socket;
        protocol = builder.protocol;
        pushObserver = builder.pushObserver;
        handler = builder.handler;
    }
}
