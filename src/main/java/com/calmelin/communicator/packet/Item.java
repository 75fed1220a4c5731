package com.calmelin.communicator.packet;

/** Value entries of a NvData reply: count x [nvId(2) err(1) value(width)], as copied by PacketBuffer. */
public class Item {
    public byte[] data = new byte[1000];
}
