package com.selladex.dlc_manager.client.server;

/**
 * One DLC server in servers.json5. Gson reads and writes the fields directly.
 */
public class DlcServerEntry {
    private String name;
    private String host;
    private int port;
    private String password;

    // "host:port" names the entry in the list and as the last selection.
    public String getKey() {
        return host + ":" + port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }
}
