package com.jalvelio.shared.web;

/**
 * Read from webserver.json; a port left out of the JSON reads as 0.
 */
public class WebServerAddress {
    private String host;
    private int port;

    public String getHost() { return host; }
    public int getPort() { return port; }

    public void setHost(String host) { this.host = host; }
    public void setPort(int port) { this.port = port; }
}
