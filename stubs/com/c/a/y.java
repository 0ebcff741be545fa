/* Stand-in for the protocol names that com.c.a.a.b.z's connections speak. */
package com.c.a;

public enum y {
    HTTP_2, SPDY_3
}
