package com.c.a.a.b;

import java.io.IOException;
import java.net.Socket;

/**
 * Builder whose fields start at q.a, SPDY_3 and t.a until changed.
 */
public class z {
    String a;
    boolean f;
    Socket b;
    com.c.a.y d;
    t e;
    q c;

    public z(String host, boolean secure, Socket socket) {
	this.c = q.a;
	this.d = com.c.a.y.SPDY_3;
	this.e = t.a;
	this.a = host;
	this.f = secure;
	this.b = socket;
    }

    /**
     * Each call creates a new y from this builder's current fields.
     */
    public y a() throws IOException {
	y connection = new y(this);
	return connection;
    }

    public z a(com.c.a.y version) {
	this.d = version;
	return this;
    }
}
