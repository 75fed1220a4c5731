/*
 * Mutable holder for one resolved expression segment: display text, starting bit position and a
 * value byte.
 */
package com.calmelin.communicator;

public class ExpreItem {
    public String text;
    public byte bitPos;
    public byte value;

    public ExpreItem(String text, byte bitPos, byte value) {
        this.text = text;
        this.bitPos = bitPos;
        this.value = value;
    }
}
