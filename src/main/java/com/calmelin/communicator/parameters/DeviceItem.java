package com.calmelin.communicator.parameters;

/**
 * One row of ButtonItemAdapter / MenuItemAdapter: the id of what the row stands for (control
 * point, gateway, AV, scene or assistant), a drawable name, the name and two info texts.
 */
public class DeviceItem {
    public int id;
    public String imageName;
    public String name;
    public String info;
    public String altInfo;
    public int infoColor;
    public boolean showMenu;
    public String menuImageName;
    public boolean clickable;
    public boolean eatMessage;

    public DeviceItem() {
    }

    public DeviceItem(int id, String imageName, String name, String info, int infoColor, boolean showMenu) {
        this.id = id;
        this.imageName = imageName;
        this.name = name;
        this.info = info;
        this.infoColor = infoColor;
        this.showMenu = showMenu;
    }
}
