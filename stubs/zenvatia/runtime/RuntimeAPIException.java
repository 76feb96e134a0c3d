/*
 * Stand-in for the ClearTrust Runtime API (a sign-in service, not rebuilt here); see RuntimeAPI.
 */
package zenvatia.runtime;

public class RuntimeAPIException extends Exception {

	public RuntimeAPIException(String msg) {
		super(msg);
	}
}
