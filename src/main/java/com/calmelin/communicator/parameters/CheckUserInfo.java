package com.calmelin.communicator.parameters;

/**
 * A row of CheckNameAdapter. id and index are the two ids the row stands for (a group and its
 * member), or index alone as the position in the list the rows were built from.
 */
public class CheckUserInfo {
    public int id;
    public int index;
    public boolean checked;
    public String name;
    public String info;

    public CheckUserInfo(int id, int index, boolean checked, String name, String info) {
        this(checked, index, name, info);
        this.id = id;
    }

    public CheckUserInfo(boolean checked, int index, String name, String info) {
        this.checked = checked;
        this.index = index;
        this.name = name;
        this.info = info;
    }
}
