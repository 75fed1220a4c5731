package com.calmelin.communicator.parameters;

/** An ACCOUNT_TABLE row: the account number, nickname (30 bytes), password (20 bytes) and permission. */
public class AccountInfo {
    public long account;
    public byte[] nickName = new byte[30];
    public byte[] password = new byte[20];
    public byte permission;
}
