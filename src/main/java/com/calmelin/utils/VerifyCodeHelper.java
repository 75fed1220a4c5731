/*
 * Makes captcha images from one shared instance: each createBitmap call picks a new four-character
 * code, stores it and draws it in dark random colors with three lighter noise lines, and getCode
 * returns the code from the most recent call.
 */
package com.calmelin.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/** Draws the login captcha: four random letters or digits on a bitmap; getCode returns the last one drawn. */
public class VerifyCodeHelper {
    private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    private static VerifyCodeHelper instance;
    private final Random random = new Random();
    /**
     * Empty until the first createBitmap call; each later call overwrites it.
     */
    private String code = "";

    public static synchronized VerifyCodeHelper getInstance() {
        if (instance == null) instance = new VerifyCodeHelper();
        return instance;
    }

    public Bitmap createBitmap(int width, int height, int backgroundColor) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) sb.append(CHARS[random.nextInt(CHARS.length)]);
        code = sb.toString();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The OR forces full opacity, so a color given without an alpha byte still paints a solid
        // background.
        canvas.drawColor(0xFF000000 | backgroundColor);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(height * 0.6f);
        for (int i = 0; i < code.length(); i++) {
            paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            // Each character sits 0.3 of a quarter into its own quarter of the width: for width
            // 200 the x positions are 15, 65, 115 and 165.
            canvas.drawText(String.valueOf(code.charAt(i)), width * (i + 0.3f) / 4, height * 0.7f, paint);
        }
        for (int i = 0; i < 3; i++) {
            paint.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            canvas.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return code;
    }
}
