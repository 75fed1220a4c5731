/*
 * Pairs an integer id with a name; both fields are public and mutable.
 */
package com.calmelin.communicator.parameters;

public class NameInfo {
    public int id;
    public String name;

    public NameInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
