/*
 * Holds one grid cell's display text, type, position, enabled flag and icon list, and carries it
 * across Android Parcel boundaries. writeToParcel emits the fields in a fixed order and the Parcel
 * constructor reads them back in that same order, so the two must always change together.
 */
package com.calmelin.parameters;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmelin.widget.IconInfo;

import java.util.ArrayList;

public class CellInfo implements Parcelable {
	public String title;
	public String subtitle;
	public int type;
	public String label;
	public int index;
	public String code;
	public boolean enabled;
	public int row;
	public int column;
	
	public ArrayList<IconInfo> icons;
	
	/**
	 * The list starts empty so that writeToParcel can call icons.size() on a freshly built cell.
	 */
	public CellInfo() {
		icons = new ArrayList<IconInfo>();
	}
	
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeInt(type);
        dest.writeString(label);
        dest.writeInt(index);
        dest.writeString(code);
        // The flag is stored as byte 1 or 0, and the constructor turns any non-zero byte back into
        // true.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(row);
        dest.writeInt(column);
        // The count prefix tells the constructor how many IconInfo records to read, so
        // IconInfo(Parcel) must consume exactly what IconInfo.writeToParcel writes.
        dest.writeInt(icons.size());
        for(int i = 0;i < icons.size();i++) {
        	icons.get(i).writeToParcel(dest, flags);
        }
    }

    public static Creator<CellInfo> CREATOR = new Creator<CellInfo>() {
        public CellInfo createFromParcel(Parcel in) {
            return new CellInfo(in);
        }

        public CellInfo[] newArray(int size) {
            return new CellInfo[size];
        }
    };

    public CellInfo(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        type = in.readInt();
        label = in.readString();
        index = in.readInt();
        code = in.readString();
        enabled = in.readByte() != 0;
        row = in.readInt();
        column = in.readInt();
        int count = in.readInt();
        icons = new ArrayList<IconInfo>();
        for(int i = 0;i < count;i++) {
        	icons.add(new IconInfo(in));
        }
    }
}
