/*
 * Stand-in for the SmartFoxServer 2X client's LoginRequest. The game server's stand-in answers a
 * login from its params alone.
 */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

public class LoginRequest {
    private final ISFSObject params;

    /**
     * Only params are kept. The real request also sends userName, password and zoneName to the
     * server.
     */
    public LoginRequest(String userName, String password, String zoneName, ISFSObject params) {
        this.params = params;
    }

    public ISFSObject getParams() {
        return params;
    }
}
