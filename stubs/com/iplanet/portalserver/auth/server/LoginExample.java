/*
 * The start: a stand-in for iPlanet Portal Server's part in a login (the host program is not
 * rebuilt here), and no more. It creates the module named first, hands it each screen and
 * calls validate() until the module sets no next screen or throws, then prints the user id
 * and the cookies set on the response.
 *
 * Arguments: <module class> [--name=value ...] [token ...] [-- token ...]...
 *   --name=value  a request parameter (the SSO token arrives as one)
 *   --            ends the tokens of one screen and starts those of the next
 */
package com.iplanet.portalserver.auth.server;

import java.util.Vector;

import javax.servlet.http.Cookie;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class LoginExample {

	public static void main(String[] args) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		MockHttpServletResponse response = new MockHttpServletResponse();
		Vector screens = new Vector();
		Vector tokens = new Vector();
		screens.add(tokens);
		for (int i = 1; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			if (args[i].equals("--")) {
				tokens = new Vector();
				screens.add(tokens);
			} else if (args[i].startsWith("--") && equals != -1) {
				request.addParameter(args[i].substring(2, equals), args[i].substring(equals + 1));
			} else {
				tokens.add(args[i]);
			}
		}
		String[][] screenTokens = new String[screens.size()][];
		for (int i = 0; i < screens.size(); i++) {
			screenTokens[i] = (String[]) ((Vector) screens.get(i)).toArray(new String[0]);
		}

		int status = 1;
		try {
			Login module = login(args[0], request, response, screenTokens);
			if (module.getNextScreen() == -1) {
				System.out.println("User: " + module.getUserTokenId());
				Cookie[] cookies = response.getCookies();
				for (int i = 0; i < cookies.length; i++) {
					System.out.println("Cookie: " + cookies[i].getName() + "=" + cookies[i].getValue() + "; Path=" + cookies[i].getPath());
				}
				status = 0;
			} else {
				System.out.println("The module waits for screen " + module.getNextScreen());
			}
		} catch (Exception e) {
			System.out.println("Login failed: " + (e.getCause() != null ? e.getCause() : e));
		}
		// the replicators' application cache thread never ends
		System.exit(status);
	}

	/**
	* Creates the module and hands it the screens in turn, as long as it asks for another.
	*/
	public static Login login(String className, MockHttpServletRequest request, MockHttpServletResponse response,
			String[][] screens) throws Exception {
		Login module = (Login) Class.forName(className).getDeclaredConstructor().newInstance();
		int state = 1;
		for (int i = 0; i < screens.length && state != -1; i++) {
			module.setScreen(state, request, response, screens[i]);
			module.validate();
			state = module.getNextScreen();
			System.out.println("Next screen: " + state);
		}
		return module;
	}
}
