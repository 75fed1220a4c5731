/* Stand-in for the QR scanner library's decode result (com.google.zxing.core.g): the decoded text. */
package com.google.zxing.core;

public class g {
    private final String mText;

    public g(String text) {
        mText = text;
    }

    public String a() {
        return mText;
    }
}
