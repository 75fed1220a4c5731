/* Stand-in for the QR scanner library's overlay (com.google.zxing.client.AutoScannerView): draws the scan
 * frame, a centred square, while it has a camera manager. */
package com.google.zxing.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AutoScannerView extends View {
    private final Paint mPaint = new Paint();
    private CameraManager mCameraManager;

    public AutoScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
    }

    public void setCameraManager(CameraManager cameraManager) {
        mCameraManager = cameraManager;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCameraManager == null) return;
        // Fixed square, two thirds of the shorter side (1080x1920 gives 720 wide at 180,600), not
        // the camera manager's frame.
        int side = Math.min(getWidth(), getHeight()) * 2 / 3, left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
        canvas.drawRect(left, top, left + side, top + side, mPaint);
    }
}
