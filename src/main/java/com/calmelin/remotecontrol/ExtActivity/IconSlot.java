package com.calmelin.remotecontrol.ExtActivity;

/**
 * A placeholder area on a device panel (a field flagged 0x10000): its box in pixels, the value of
 * its node and the node's index in the nvItems / nvStates lists.
 */
public class IconSlot {
    public int x;
    public int y;
    public int width;
    public int height;
    public long value;
    public int index;
}
