package com.calmelin.communicator.parameters;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmelin.communicator.packet.DataChunk;

/**
 * What the add-device screen gathered for a new device, from which CommHelper.buildNvCp builds its NvControlPoint.
 * subPp is the chosen SubType's SubPp (its code format); editMode is 0 while adding and 1 while editing.
 * It travels to InfraredView as an Intent extra.
 */
public class NvCpBaseInfo implements Parcelable {
    public int gwId;
    public short nvId;
    public short nvType;
    public byte nvPp;
    public short subType;
    public short subPp;
    public long flags;
    public byte pollMode;
    public byte editMode;
    public byte[] name = new byte[20];
    public byte[] desc = new byte[20];
    public byte[] area = new byte[20];
    public DataChunk frameType;

    public NvCpBaseInfo() {
    }

    protected NvCpBaseInfo(Parcel in) {
        gwId = in.readInt();
        nvId = (short) in.readInt();
        nvType = (short) in.readInt();
        nvPp = in.readByte();
        subType = (short) in.readInt();
        subPp = (short) in.readInt();
        flags = in.readLong();
        pollMode = in.readByte();
        editMode = in.readByte();
        in.readByteArray(name);
        in.readByteArray(desc);
        in.readByteArray(area);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gwId);
        dest.writeInt(nvId);
        dest.writeInt(nvType);
        dest.writeByte(nvPp);
        dest.writeInt(subType);
        dest.writeInt(subPp);
        dest.writeLong(this.flags);
        dest.writeByte(pollMode);
        dest.writeByte(editMode);
        dest.writeByteArray(name);
        dest.writeByteArray(desc);
        dest.writeByteArray(area);
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<NvCpBaseInfo> CREATOR = new Creator<NvCpBaseInfo>() {
        public NvCpBaseInfo createFromParcel(Parcel in) {
            return new NvCpBaseInfo(in);
        }

        public NvCpBaseInfo[] newArray(int size) {
            return new NvCpBaseInfo[size];
        }
    };
}
