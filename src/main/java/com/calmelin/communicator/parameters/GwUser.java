package com.calmelin.communicator.parameters;

/**
 * A user bound to a gateway; permission 0 is the administrator.
 */
public class GwUser {
    public long userId;
    public String name;
    public byte permission;
}
