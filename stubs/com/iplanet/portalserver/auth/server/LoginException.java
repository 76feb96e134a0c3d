/*
 * Stand-in for iPlanet Portal Server's LoginException (the host program is not rebuilt here):
 * thrown by a login module to refuse a login.
 */
package com.iplanet.portalserver.auth.server;

public class LoginException extends Exception {

	public LoginException(String msg) {
		super(msg);
	}
}
