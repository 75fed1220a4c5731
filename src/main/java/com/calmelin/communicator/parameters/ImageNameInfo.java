package com.calmelin.communicator.parameters;

/**
 * A row of ImageInfoAdapter; infoColor 0 keeps the text colour the row has.
 */
public class ImageNameInfo {
    public int id;
    public String imageName;
    public String name;
    public String info;
    public int infoColor;

    public ImageNameInfo(int id, String imageName, String name, String info, int infoColor) {
        this.id = id;
        this.imageName = imageName;
        this.name = name;
        this.info = info;
        this.infoColor = infoColor;
    }
}
