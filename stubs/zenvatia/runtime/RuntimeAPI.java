/*
 * Stand-in for the ClearTrust Runtime API (ClearTrust, a sign-in service, is not rebuilt here).
 * It answers from the stand-in's data file, cleartrust-data.properties in stubs/, instead of a
 * ClearTrust server: it authenticates users (Basic, LDAP, NT, SecurID), issues and reads their
 * tokens, and authorizes application functions by the users' explicit entitlements.
 */
package zenvatia.runtime;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads every answer from cleartrust-data.properties on the class path, loaded once in the
 * constructor. The host and port passed to the constructor appear only in its error message,
 * unlike the ClearTrust Runtime API, which connects to the server at that host and port.
 */
public class RuntimeAPI {
	private static final int DIGEST_LENGTH = 20;

	private Properties data = new Properties();

	public RuntimeAPI(String host, int port) throws RuntimeAPIException {
		try {
			InputStream in = RuntimeAPI.class.getResourceAsStream("/cleartrust-data.properties");
			data.load(in);
			in.close();
		} catch (Exception e) {
			throw new RuntimeAPIException("Cannot reach the Runtime API server " + host + ":" + port + ": " + e);
		}
	}

	/**
	* Authenticates the user named by SC_USER_ID or SC_USER_DN; answers AUTHENTICATION_RESULT,
	* and SC_TOKEN when the user is known.
	*/
	public Map authenticate(Map userMap) throws RuntimeAPIException {
		String user = (String) userMap.get("SC_USER_ID");
		if (user == null) {
			user = findUserByDN((String) userMap.get("SC_USER_DN"));
		}
		String type = (String) userMap.get("AUTHENTICATION_TYPE");

		String result;
		if (user == null || !userExists(user)) {
			result = "USER_NOT_FOUND";
		} else if ("SC_SECURID".equals(type)) {
			result = authenticateSecurID(user, userMap);
		} else if (!matches(value(user, "password"), userMap.get("CREDENTIALS"))) {
			result = "INVALID_PASSWORD";
		} else if ("SC_NT".equals(type) && !String.valueOf(userMap.get("SC_NT_DOMAIN")).equalsIgnoreCase(value(user, "ntdomain"))) {
			result = "INVALID_NT_DOMAIN";
		} else {
			result = "VALID_USER";
		}

		Map response = new HashMap();
		response.put("AUTHENTICATION_RESULT", result);
		if (result.equals("VALID_USER") || result.endsWith("_ACCEPTED")) {
			response.put("SC_TOKEN", issueToken("SC_USER_ID=" + user + "\nAUTHENTICATION_TYPE=" + type));
		}
		return response;
	}

	/**
	* Authorizes an application function (TYPE APP_FUNCTION) for the user by the user's explicit entitlement.
	*/
	public Map authorize(Map userMap, Map resourceMap) throws RuntimeAPIException {
		String access = value((String) userMap.get("SC_USER_ID"),
				"entitlement." + resourceMap.get("APPLICATION_NAME") + "." + resourceMap.get("FUNCTION_NAME"));
		Map response = new HashMap();
		if (access == null) {
			response.put("AUTHORIZATION_RESULT", "NO_ENTITLEMENT_DENY");
		} else {
			response.put("AUTHORIZATION_RESULT", "EXPLICIT_" + access.toUpperCase());
		}
		response.put("RETURN_CODE", "allow".equalsIgnoreCase(access) ? "ACCESS_ALLOWED" : "ACCESS_DENIED");
		return response;
	}

	/**
	* Reads the value named key from a token that authenticate issued.
	*/
	public String getTokenValue(String token, String key) throws RuntimeAPIException {
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(token);
		} catch (IllegalArgumentException e) {
			throw new RuntimeAPIException("Unreadable token: " + e.getMessage());
		}
		int length = bytes.length - DIGEST_LENGTH;
		if (length < 0 || !Arrays.equals(digest(Arrays.copyOf(bytes, length)), Arrays.copyOfRange(bytes, length, bytes.length))) {
			throw new RuntimeAPIException("Unreadable token: its digest does not match");
		}
		Properties values = new Properties();
		try {
			values.load(new StringReader(new String(bytes, 0, length, StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new RuntimeAPIException("Unreadable token: " + e.getMessage());
		}
		return values.getProperty(key);
	}

	private String authenticateSecurID(String user, Map userMap) {
		String next = value(user, "securid.next");
		if (userMap.containsKey("SC_SECURID_NEW_PIN")) {
			return "NEW_PIN_REQUIRED".equals(next) ? "NEW_PIN_ACCEPTED" : "NEW_PIN_REJECTED";
		}
		if (userMap.containsKey("SC_SECURID_NEXT_CODE")) {
			return matches(value(user, "securid.nextcode"), userMap.get("SC_SECURID_NEXT_CODE")) ? "NEXT_CODE_ACCEPTED" : "INVALID_NEXT_CODE";
		}
		if (!matches(value(user, "securid.passcode"), userMap.get("CREDENTIALS"))) {
			return "INVALID_PASSCODE";
		}
		return next == null ? "VALID_USER" : next;
	}

	// A token is its values followed by their SHA-1 digest, in Base64.
	private String issueToken(String values) throws RuntimeAPIException {
		byte[] bytes = values.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream token = new ByteArrayOutputStream();
		token.write(bytes, 0, bytes.length);
		byte[] digest = digest(bytes);
		token.write(digest, 0, digest.length);
		return Base64.getEncoder().encodeToString(token.toByteArray());
	}

	private byte[] digest(byte[] bytes) throws RuntimeAPIException {
		try {
			return MessageDigest.getInstance("SHA-1").digest(bytes);
		} catch (Exception e) {
			throw new RuntimeAPIException(e.getMessage());
		}
	}

	private String findUserByDN(String dn) {
		for (Object key : data.keySet()) {
			String name = (String) key;
			if (name.endsWith(".dn") && data.getProperty(name).equalsIgnoreCase(dn)) {
				return name.substring("user.".length(), name.length() - ".dn".length());
			}
		}
		return null;
	}

	private boolean userExists(String user) {
		for (Object key : data.keySet()) {
			if (((String) key).startsWith("user." + user + ".")) {
				return true;
			}
		}
		return false;
	}

	private boolean matches(String expected, Object given) {
		return expected != null && expected.equals(given);
	}

	private String value(String user, String name) {
		return data.getProperty("user." + user + "." + name);
	}
}
