/* Stand-in for the TUTK video view (com.tutk.IOTC.Monitor): a plain SurfaceView the camera stream would draw on. */
package com.tutk.IOTC;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class Monitor extends SurfaceView {
    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
