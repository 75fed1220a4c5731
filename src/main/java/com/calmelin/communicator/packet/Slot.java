/*
 * Pairs an int value with a flag byte, five bytes on the wire inside Frame.
 */
package com.calmelin.communicator.packet;

public class Slot {
    public int value;
    public byte flag;

    public Slot() {
        value = 0;
        flag = 0;
    }

}
