/*
 * Stand-in for the SmartFoxServer 2X client's ExtensionRequest: a command for the server's
 * extension and its parameters.
 */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

public class ExtensionRequest {
    private final String cmd;
    private final ISFSObject params;

    public ExtensionRequest(String cmd, ISFSObject params) {
        this.cmd = cmd;
        this.params = params;
    }

    public String getCmd() {
        return cmd;
    }

    public ISFSObject getParams() {
        return params;
    }
}
