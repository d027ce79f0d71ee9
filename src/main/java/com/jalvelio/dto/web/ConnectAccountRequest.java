package com.jalvelio.dto.web;

import com.jalvelio.dto.proxy.ProxyTransferModel;

public class ConnectAccountRequest {
    private String serverName;
    /**
     * A primitive, so a request that never sets the port carries 0.
     */
    private int serverPort;
    private String groupName;
    private String groupCreateKey;
    private String accountName;
    private String accountPassword;
    private String accountEncryptionKey;
    /**
     * Null when the request names no proxy.
     */
    private ProxyTransferModel proxy;

    public String getServerName() { return serverName; }
    public int getServerPort() { return serverPort; }
    public String getGroupName() { return groupName; }
    public String getGroupCreateKey() { return groupCreateKey; }
    public String getAccountName() { return accountName; }
    public String getAccountPassword() { return accountPassword; }
    public String getAccountEncryptionKey() { return accountEncryptionKey; }
    public ProxyTransferModel getProxy() { return proxy; }

    public void setServerName(String serverName) { this.serverName = serverName; }
    public void setServerPort(int serverPort) { this.serverPort = serverPort; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public void setGroupCreateKey(String groupCreateKey) { this.groupCreateKey = groupCreateKey; }
    public void setAccountName(String accountName) { this.accountName = accountName; }
    public void setAccountPassword(String accountPassword) { this.accountPassword = accountPassword; }
    public void setAccountEncryptionKey(String accountEncryptionKey) { this.accountEncryptionKey = accountEncryptionKey; }
    public void setProxy(ProxyTransferModel proxy) { this.proxy = proxy; }
}
