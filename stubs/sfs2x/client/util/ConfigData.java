/*
 * Stand-in for the SmartFoxServer 2X client's ConfigData: where and how to connect.
 */
package sfs2x.client.util;

public class ConfigData {
    private String host;
    private int port;
    private String zone;
    private int httpPort;
    private boolean useBBox;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public void setUseBBox(boolean useBBox) {
        this.useBBox = useBBox;
    }
}
