/*
 * Stand-in for iPlanet Portal Server's Login, the base class of its authentication modules
 * (the host program is not rebuilt here). It holds what the modules call, and the one way
 * the portal hands a module a screen: setScreen, then validate(), then getNextScreen.
 */
package com.iplanet.portalserver.auth.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class Login {
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	private String[] tokens = new String[0];
	private int currentState = 1;
	private int nextScreen = -1;

	public abstract void validate() throws LoginException;

	public abstract String getUserTokenId();

	/**
	* Hands the module the screen the user submitted: its number (1 first), the HTTP
	* request and response, and the tokens typed on it.
	*/
	public void setScreen(int state, HttpServletRequest request, HttpServletResponse response, String[] tokens) {
		this.currentState = state;
		this.request = request;
		this.response = response;
		this.tokens = tokens;
		this.nextScreen = -1;
	}

	/**
	* The screen the module asked for after validate(); -1 when there is none.
	*/
	public int getNextScreen() {
		return nextScreen;
	}

	/**
	* The token typed on the current screen at the given place, 1 first.
	*/
	public String getToken(int index) {
		if (index < 1 || index > tokens.length) {
			return null;
		}
		return tokens[index - 1];
	}

	public int getCurrentState() {
		return currentState;
	}

	public void setNextScreen(int screen) {
		nextScreen = screen;
	}

	public HttpServletRequest getHttpServletRequest() {
		return request;
	}

	public HttpServletResponse getHttpServletResponse() {
		return response;
	}
}
