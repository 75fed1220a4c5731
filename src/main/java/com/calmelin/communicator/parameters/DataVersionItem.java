package com.calmelin.communicator.parameters;

/** A table whose server version is newer than the local one: its version slot, the fetch type and the version. */
public class DataVersionItem {
    public int type;
    public int dataType;
    public short version;

    public DataVersionItem(int type, int dataType, short version) {
        this.type = type;
        this.dataType = dataType;
        this.version = version;
    }
}
