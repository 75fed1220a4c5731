package com.calmelin.communicator.parameters;

/** A device's state as shown: its text and how it is drawn. */
public class McmdInfo {
    public String message;
    public NvStateEnum state;
    public int index;
}
