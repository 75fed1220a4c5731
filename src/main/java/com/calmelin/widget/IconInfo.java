package com.calmelin.widget;

import android.os.Parcel;

/**
 * One icon of a page or cell: where it sits, which image it shows and which field it stands for.
 * typeId is the icon's field id; the node tag CellLayout gives it is gwId_nvId_typeId.
 */
public class IconInfo {
    public int gwId;
    public int nvId;
    public int typeId;
    public String imageName;
    public int width;
    public int height;
    public short x;
    public short y;
    public int textColor;
    // 0: taps are ignored
    public int clickable;
    public int displayMode;
    public String text;
    public String subText;

    public IconInfo() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public IconInfo(Parcel in) {
        gwId = in.readInt();
        nvId = in.readInt();
        typeId = in.readInt();
        imageName = in.readString();
        width = in.readInt();
        height = in.readInt();
        x = (short) in.readInt();
        y = (short) in.readInt();
        textColor = in.readInt();
        clickable = in.readInt();
        displayMode = in.readInt();
        text = in.readString();
        subText = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gwId);
        dest.writeInt(nvId);
        dest.writeInt(typeId);
        dest.writeString(imageName);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(textColor);
        dest.writeInt(clickable);
        dest.writeInt(displayMode);
        dest.writeString(text);
        dest.writeString(subText);
    }
}
