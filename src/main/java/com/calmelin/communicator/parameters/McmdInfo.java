package com.calmelin.communicator.parameters;

/** A device's state as shown: its text, how it is drawn and, for a failed scene step, the number shown after the text. */
public class McmdInfo {
    public String message;
    public NvStateEnum state;
    public int errorCode;
}
