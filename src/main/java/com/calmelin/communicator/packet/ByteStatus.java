package com.calmelin.communicator.packet;

/** A device value read by its bytes: state is the third byte (a lock's bind state, 1 when bound; unbinding clears it). */
public class ByteStatus {
    public byte state;

    public void setValue(int value) {
        state = (byte) (value >> 16);
    }
}
