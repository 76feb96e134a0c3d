/*
 * Drives the login modules through ProfileServer.login, which builds each module by class name,
 * hands it one screen of tokens at a time and calls validate until it asks for no further screen.
 * Each test checks the user id the module reports, the state it ends in and the CTSESSION cookie
 * left on the mock response. Refused logins are checked only by a fragment of the LoginException
 * message. The SSO tests reuse the cookie value from an earlier SecurID login as the CTSESSION
 * request parameter.
 */
package zenvatia.portalserver.iplanet.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static zenvatia.portalserver.iplanet.ProfileServer.login;

import com.iplanet.portalserver.auth.server.Login;
import com.iplanet.portalserver.auth.server.LoginException;

import javax.servlet.http.Cookie;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import zenvatia.portalserver.iplanet.ProfileServer;
import zenvatia.portalserver.iplanet.common.CommonUtils;

public class LoginModulesTest {
	/**
	 * Names are relative to zenvatia.portalserver.iplanet, which ProfileServer.login puts in front
	 * of them.
	 */
	private static final String SECURID = "authentication.ClearTrustSecurID";
	private static final String SSO = "sso.ClearTrustSSO";

	/**
	 * Logins write profile entries, so the directory must be listening first; start() makes the
	 * server only once, so other test classes in the same run can call it too.
	 */
	@BeforeClass
	public static void startProfileServer() throws Exception {
		ProfileServer.start();
	}

	/**
	 * screen() with no tokens still counts as one screen, so validate runs once with an empty
	 * token array.
	 */
	private static String[] screen(String... tokens) {
		return tokens;
	}

	/**
	 * MockHttpServletRequest stores the value exactly as given, so any URL decoding has to happen
	 * in the module.
	 */
	private static MockHttpServletRequest tokenRequest(String token) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("CTSESSION", token);
		return request;
	}

	/**
	 * Any exception other than LoginException escapes and fails the test. The AssertionError from
	 * fail is not caught here, so a login that passes cannot slip through.
	 */
	private static void assertFails(String message, String module, MockHttpServletRequest request, String[]... screens) throws Exception {
		try {
			login(module, request, new MockHttpServletResponse(), screens);
			fail("the login passed");
		} catch (LoginException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	/**
	 * The cookie value is checked by asking the Runtime API to resolve it back to SC_USER_ID.
	 */
	@Test
	public void basicLogsTheUserInAndSetsTheClearTrustToken() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		Login module = login("authentication.ClearTrustBasic", new MockHttpServletRequest(), response, screen("alice", "alice-pw"));
		assertEquals("alice", module.getUserTokenId());
		Cookie cookie = response.getCookie("CTSESSION");
		assertEquals("/", cookie.getPath());
		assertEquals("alice", CommonUtils.getRuntimeAPI(false).getTokenValue(cookie.getValue(), "SC_USER_ID"));
	}

	@Test
	public void ldapTakesAUserIdOrADN() throws Exception {
		assertEquals("alice", login("authentication.ClearTrustLDAP", screen("alice", "alice-pw")).getUserTokenId());
		assertEquals("alice", login("authentication.ClearTrustLDAP", screen("cn=alice,ou=people,o=zenvatia", "alice-pw")).getUserTokenId());
	}

	@Test
	public void ntLogsTheUserInToTheDomain() throws Exception {
		assertEquals("alice", login("authentication.ClearTrustNT", screen("alice", "alice-pw", "zenvatia")).getUserTokenId());
	}

	/**
	 * getCurrentState is the state last passed to setScreen, that is, the screen the module asked
	 * for after the one before. For nina, 2 means her passcode led to a new-PIN screen, and "1234"
	 * was given twice there. For ned, 3 means a next-code screen. Alice's single screen leaves the
	 * state at 1.
	 */
	@Test
	public void securIDFollowsTheScreenClearTrustAsksFor() throws Exception {
		Login module = login(SECURID, screen("alice", "112233"));
		assertEquals(1, module.getCurrentState());
		assertEquals("alice", module.getUserTokenId());

		MockHttpServletResponse response = new MockHttpServletResponse();
		module = login(SECURID, new MockHttpServletRequest(), response, screen("nina", "445566"), screen("1234", "1234"));
		assertEquals(2, module.getCurrentState());
		assertEquals(-1, module.getNextScreen());
		assertEquals("nina", module.getUserTokenId());
		assertTrue(response.getCookie("CTSESSION") != null);

		module = login(SECURID, screen("ned", "778899"), screen("990011"));
		assertEquals(3, module.getCurrentState());
		assertEquals(-1, module.getNextScreen());
		assertEquals("ned", module.getUserTokenId());
	}

	@Test
	public void ssoReadsTheURLEncodedTokenOfAnEarlierLogin() throws Exception {
		MockHttpServletResponse earlier = new MockHttpServletResponse();
		login(SECURID, new MockHttpServletRequest(), earlier, screen("ned", "778899"), screen("990011"));
		String token = earlier.getCookie("CTSESSION").getValue();
		// The token must contain +, / and =, or the encodings below would have nothing to
		// exercise.
		assertTrue(token, token.contains("+") && token.contains("/") && token.contains("="));

		// For example, a token a+b/c= becomes a+b%2fc%3d, which arrives either as a%2bb%2fc%3d or,
		// with the plus read as a space, as a b%2fc%3d.
		String encoded = token.replace("/", "%2f").replace("=", "%3d");
		String[] arrivals = { encoded.replace("+", "%2b"), encoded.replace("+", " ") };
		for (int i = 0; i < arrivals.length; i++) {
			MockHttpServletResponse response = new MockHttpServletResponse();
			assertEquals("ned", login(SSO, tokenRequest(arrivals[i]), response, screen()).getUserTokenId());
			// The module must decode both forms back to the exact original token before it sets
			// the cookie again.
			assertEquals(token, response.getCookie("CTSESSION").getValue());
		}
	}

	@Test
	public void loginsFailOnWhatClearTrustRefuses() throws Exception {
		assertFails("Authentication failed.\nINVALID_PASSWORD", "authentication.ClearTrustBasic", new MockHttpServletRequest(),
				screen("alice", "wrong"));
		assertFails("INVALID_PASSWORD", "authentication.ClearTrustLDAP", new MockHttpServletRequest(),
				screen("cn=alice,ou=people,o=zenvatia", "wrong"));
		assertFails("INVALID_NT_DOMAIN", "authentication.ClearTrustNT", new MockHttpServletRequest(), screen("alice", "alice-pw", "OTHER"));
		assertFails("INVALID_PASSCODE", SECURID, new MockHttpServletRequest(), screen("alice", "000000"));
		assertFails("INVALID_NEXT_CODE", SECURID, new MockHttpServletRequest(), screen("ned", "778899"), screen("000000"));
	}

	/**
	 * Each pair is given on screen 2, which nina's passcode leads to. The pairs hold a letter,
	 * nine digits, two different PINs, or a single token, and for that last pair getToken(2) gives
	 * null.
	 */
	@Test
	public void securIDRefusesABadNewPinPairBeforeAskingClearTrust() throws Exception {
		String[][] pairs = { { "12a4", "12a4" }, { "123456789", "123456789" }, { "1234", "1235" }, { "1234" } };
		for (int i = 0; i < pairs.length; i++) {
			assertFails("Invalid new pin", SECURID, new MockHttpServletRequest(), screen("nina", "445566"), pairs[i]);
		}
	}

	@Test
	public void ssoFailsWithoutATokenItCanRead() throws Exception {
		assertFails("ClearTrust token is not present", SSO, new MockHttpServletRequest(), screen());
		assertFails("Authentication failed", SSO, tokenRequest("bm90IGEgdG9rZW4%3d"), screen());
	}
}
