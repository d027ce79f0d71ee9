/*
 * Plain bean holding a proxy's host, port, username and password. The port is a primitive int, so
 * a port that was never set reads as 0.
 */
package com.jalvelio.dto.proxy;

public class ProxyTransferModel {
    private String host;
    private int port;
    private String username;
    private String password;

    public String getHost() { return host; }
    public int getPort() { return port; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }

    public void setHost(String host) { this.host = host; }
    public void setPort(int port) { this.port = port; }
    public void setUsername(String username) { this.username = username; }
    public void setPassword(String password) { this.password = password; }
}
