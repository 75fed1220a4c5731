/* Stand-in for the fingerprint sensor library's authentication callback (com.c.a.a.a.b.a.b): a() match,
 * a(int) no match with the attempts left, a(boolean) failed (timeout or sensor unavailable), b() could not start. */
package com.c.a.a.a.b.a;

public interface b {
    void a();

    void a(int remaining);

    void a(boolean timeoutOrHardwareUnavailable);

    void b();
}
