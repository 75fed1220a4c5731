/* Stand-in for the fingerprint sensor library's manager (com.c.a.a.a.a_2): no sensor. It reports no hardware
 * and no enrolled finger unless a test sets hardware / enrolled; a test then presents a finger with touch(match)
 * on the manager last created (last). */
package com.c.a.a.a;

import android.content.Context;

import com.c.a.a.a.b.a.b;

public class a_2 {
    public static boolean hardware, enrolled;
    public static a_2 last;
    private b mCallback;
    private int mAttemptsLeft;

    public a_2(Context context) {
        last = this;
    }

    /** A switch the app turns on; no effect without a sensor. */
    public void a(boolean on) {
    }

    /** No sensor, so no sensor errors to report. */
    public void a(com.c.a.a.a.b.a.a_2 errorListener) {
    }

    /** Gets the sensor ready. */
    public void a() {
    }

    /** Is there a sensor. */
    public boolean c() {
        return hardware;
    }

    /** Is a finger enrolled. */
    public boolean d() {
        return enrolled;
    }

    /** Starts matching; callback gets the outcome, at most maxAttempts fingers. */
    public void a(int maxAttempts, b callback) {
        mCallback = null;
        if (!hardware || !enrolled) {
            callback.b();
            return;
        }
        mCallback = callback;
        mAttemptsLeft = maxAttempts;
    }

    /** Stops matching. */
    public void b() {
        mCallback = null;
    }

    /** A finger on the sensor while matching: a match, or one attempt used up (the last one ends matching). */
    public void touch(boolean match) {
        b callback = mCallback;
        if (callback == null) return;
        if (match) {
            mCallback = null;
            callback.a();
        } else {
            if (--mAttemptsLeft <= 0) mCallback = null;
            callback.a(mAttemptsLeft);
        }
    }
}
