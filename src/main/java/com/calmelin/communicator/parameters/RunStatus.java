package com.calmelin.communicator.parameters;

/** Where CommHelper is in the login, sync and control sequence. */
public enum RunStatus {
    RUNSTATUS_UNDEF, RUNSTATUS_LOGIN, RUNSTATUS_RELOGIN, RUNSTATUS_FETCH, RUNSTATUS_FETCH_STATUS, RUNSTATUS_GETWIP, RUNSTATUS_CONTROL
}
