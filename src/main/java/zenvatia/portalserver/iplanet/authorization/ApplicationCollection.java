/*
 * Holds one cached application: its name, a list of function names, and a table from URI to web
 * server name. ApplicationCache fills it during a refresh, and callers of the cache read it. Every
 * setter and adder silently ignores null or empty input.
 */
package zenvatia.portalserver.iplanet.authorization;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ApplicationCollection {
	private String applicationName = null;
	private Vector applicationFunctions = null;
	private Hashtable uris = null;

	/**
	 * Package-private, so only code in this package can create one.
	 */
	ApplicationCollection() {
		this.applicationFunctions = new Vector();
		this.uris = new Hashtable();
	}

	public void setName(String _applicationName) {
		if ((_applicationName == null) || (_applicationName.equalsIgnoreCase(""))) {
			return;
		}
		this.applicationName = _applicationName;
	}

	public void addApplicationFunction(String _applicationFunction) {
		if ((_applicationFunction == null) || (_applicationFunction.equalsIgnoreCase(""))) {
			return;
		}
		this.applicationFunctions.add(_applicationFunction);
	}

	/**
	 * Both values must be non-empty. Adding the same URI again keeps the last web server, since
	 * Hashtable.put replaces the old value.
	 */
	public void addApplicationURIAndWebServer(String _applicationURI, String _webServer) {
		if ((_applicationURI == null) || (_applicationURI.equalsIgnoreCase(""))) {
			return;
		}
		if ((_webServer == null) || (_webServer.equalsIgnoreCase(""))) {
			return;
		}
		this.uris.put(_applicationURI, _webServer);
	}

	public String getName() {
		return this.applicationName;
	}

	public Enumeration getApplicationFunctions() {
		return this.applicationFunctions.elements();
	}

	/**
	 * Returns the internal table itself, not a copy.
	 */
	public Hashtable getURIsAndWebServers() {
		return this.uris;
	}

	public Enumeration getURIs() {
		return this.uris.keys();
	}

	/**
	 * Returns "" for null or empty input, and null for a URI that is not in the table.
	 */
	public String getWebServerForURI(String _uri) {
		if ((_uri == null) || (_uri.equalsIgnoreCase(""))) {
			return "";
		}

		return (String) this.uris.get(_uri);
	}
}
