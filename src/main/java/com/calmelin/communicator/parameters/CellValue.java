package com.calmelin.communicator.parameters;

/** A device's last value: its state byte, the value and the bits of it that are set. */
public class CellValue {
    public byte state;
    public long value;
    public long bits;

    public CellValue(byte state, long value, long bits) {
        this.state = state;
        this.value = value;
        this.bits = bits;
    }
}
