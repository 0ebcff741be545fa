/*
 * Checks that each build() on z makes a new y from the fields it holds at that moment: SPDY_3
 * first, then HTTP_2 after protocol(), while the host and the REFUSE_INCOMING_STREAMS handler are
 * kept.
 */
package com.c.a.a.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.internal.spdy.IncomingStreamHandler;

import org.junit.Test;

public class zTest {

    @Test
    public void buildsEachConnectionFromItsCurrentFields() throws Exception {
        z builder = new z("example.org", true, null);
        y first = builder.build();
        assertEquals(Protocol.SPDY_3, first.protocol);
        y second = builder.protocol(Protocol.HTTP_2).build();
        assertNotSame(first, second);
        assertEquals(Protocol.HTTP_2, second.protocol);
        assertEquals("example.org", second.host);
        assertEquals(IncomingStreamHandler.REFUSE_INCOMING_STREAMS, second.handler);
    }
}
