package com.calmelin.communicator.parameters;

/** The user operation that a running sync belongs to. */
public enum OperaAction {
    OPERAACTION_NONE, OPERAACTION_REFRESH, OPERAACTION_CONFIG, OPERAACTION_UPDATE, OPERAACTION_LOGIN
}
