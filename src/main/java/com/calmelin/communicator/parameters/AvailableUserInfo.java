package com.calmelin.communicator.parameters;

/**
 * A row of IndexInfoAdapter: number, name and info text. Lock users also keep their type text.
 */
public class AvailableUserInfo {
    public String indexNo;
    public String name;
    public String info;
    public String typeInfo;

    public AvailableUserInfo() {
    }

    public AvailableUserInfo(String indexNo, String name, String info) {
        this.indexNo = indexNo;
        this.name = name;
        this.info = info;
    }

    /**
     * index is the user's position in the lock's list; it is numbered from 1 like the record rows.
     */
    public AvailableUserInfo(int index, String name, String typeInfo, String info) {
        this((index + 1) + ".", name, info);
        this.typeInfo = typeInfo;
    }
}
