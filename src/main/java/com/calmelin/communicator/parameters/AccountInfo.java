package com.calmelin.communicator.parameters;

/**
 * An ACCOUNT_TABLE row: the account number, nickname (30 bytes), password (20 bytes) and permission; in
 * CommHelper also the server it logs in to, the session's lic code, whether the row must be saved again (state) and the
 * login status (1 from a successful login until logout).
 */
public class AccountInfo {
    public long account;
    public byte[] nickName = new byte[30];
    public byte[] password = new byte[20];
    public byte permission;
    public int serverIp;
    public short serverPort;
    public short licCode;
    public byte sessionFlag;
    public byte state;
    public byte status;
}
