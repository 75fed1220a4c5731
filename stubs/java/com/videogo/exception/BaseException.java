/* Stand-in for the camera cloud SDK's error (com.videogo): carries an ErrorInfo with the error code. */
package com.videogo.exception;

import com.videogo.errorlayer.ErrorInfo;

public class BaseException extends RuntimeException {
    private final ErrorInfo mErrorInfo;

    public BaseException(int errorCode) {
        super("error " + errorCode);
        mErrorInfo = new ErrorInfo(errorCode);
    }

    public Object getObject() {
        return mErrorInfo;
    }

    public int getErrorCode() {
        return mErrorInfo.errorCode;
    }
}
