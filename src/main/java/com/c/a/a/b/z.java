/*
 * Holds the settings for a y (host name, client flag, socket, protocol, push observer and incoming
 * stream handler) and hands itself to the y constructor in build. Only protocol has a setter here,
 * so the other values come from the constructor.
 */
package com.c.a.a.b;

import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.internal.spdy.IncomingStreamHandler;
import com.squareup.okhttp.internal.spdy.PushObserver;

import java.io.IOException;
import java.net.Socket;

/**
 * Builder whose fields start at REFUSE_INCOMING_STREAMS, SPDY_3 and CANCEL until changed.
 */
public class z {
    String hostName;
    boolean client;
    Socket socket;
    Protocol protocol;
    PushObserver pushObserver;
    IncomingStreamHandler handler;

    public z(String host, boolean secure, Socket socket) {
	this.handler = IncomingStreamHandler.REFUSE_INCOMING_STREAMS;
	this.protocol = Protocol.SPDY_3;
	this.pushObserver = PushObserver.CANCEL;
	this.hostName = host;
	// The parameter named secure is what ends up in the client field.
	this.client = secure;
	this.socket = socket;
    }

    public y build() throws IOException {
	return new y(this);
    }

    /**
     * Replaces the SPDY_3 default and returns this builder, so the call can be chained before
     * build.
     */
    public z protocol(Protocol version) {
	this.protocol = version;
	return this;
    }
}
