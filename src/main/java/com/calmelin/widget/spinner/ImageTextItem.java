package com.calmelin.widget.spinner;

/**
 * One spinner entry: a drawable resource and its text.
 */
public class ImageTextItem {
    public int imageRes;
    public String text;

    public ImageTextItem(int imageRes, String text) {
        this.imageRes = imageRes;
        this.text = text;
    }
}
