/* Stand-in for the fingerprint sensor library's error listener (com.c.a.a.a.b.a.a_2): told of an exception. */
package com.c.a.a.a.b.a;

public interface a_2 {
    void a(Throwable throwable);
}
