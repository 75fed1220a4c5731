package com.calmelin.communicator.packet;

/** The channel types (CHNV_TABLE rows) one gateway has: count entries. */
public class GwAlarmTable {
    public int count;
    public Alarm[] entries = new Alarm[0];
}
