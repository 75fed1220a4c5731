/* Stand-in for the camera cloud SDK's error record (com.videogo): the error code. */
package com.videogo.errorlayer;

public class ErrorInfo {
    public int errorCode;

    public ErrorInfo(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ErrorInfo " + errorCode;
    }
}
