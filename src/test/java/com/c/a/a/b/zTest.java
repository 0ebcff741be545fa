package com.c.a.a.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class zTest {

    @Test
    public void buildsEachConnectionFromItsCurrentFields() throws Exception {
        z builder = new z("example.org", true, null);
        y first = builder.a();
        assertEquals(com.c.a.y.SPDY_3, first.protocol);
        y second = builder.a(com.c.a.y.HTTP_2).a();
        assertNotSame(first, second);
        assertEquals(com.c.a.y.HTTP_2, second.protocol);
        assertEquals("example.org", second.host);
        assertEquals(q.a, second.handler);
    }
}
