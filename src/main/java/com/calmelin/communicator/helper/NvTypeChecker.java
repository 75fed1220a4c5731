package com.calmelin.communicator.helper;

/** Device kinds learned with one key: machine types 4 and 5, which the RF learn dialog gives a single row. */
public class NvTypeChecker {
    public static boolean isSingleKeyType(int typeId) {
        return typeId == 4 || typeId == 5;
    }
}
