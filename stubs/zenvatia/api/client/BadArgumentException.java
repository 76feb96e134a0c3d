/*
 * Stand-in for the ClearTrust Admin API (a sign-in service, not rebuilt here); see APIServerProxy.
 */
package zenvatia.api.client;

public class BadArgumentException extends Exception {

	public BadArgumentException(String msg) {
		super(msg);
	}
}
