package com.calmelin.communicator.parameters;

/** How a device's state is shown. */
public enum NvStateEnum {
    NVSTATE_NORMAL, NVSTATE_HIGHLIGHT, NVSTATE_OFFLINE, NVSTATE_INVALID, NVSTATE_ALARM, NVSTATE_WARN
}
