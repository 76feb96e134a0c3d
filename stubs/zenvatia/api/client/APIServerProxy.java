/*
 * Stand-in for the ClearTrust Admin API server proxy (ClearTrust, a sign-in service, is not
 * rebuilt here). It answers from the stand-in's data file, cleartrust-data.properties in stubs/,
 * instead of a ClearTrust server: applications with their functions and URLs on named web
 * servers, and users with their properties and explicit entitlements.
 */
package zenvatia.api.client;

import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

public class APIServerProxy {
	private Properties data = new Properties();

	/**
	 * Host and port appear only in the error message, and the data is read from
	 * cleartrust-data.properties on the class path. The ClearTrust proxy connects to the Admin API
	 * server at that host and port instead. A missing file also comes out here as a
	 * TransportException.
	 */
	public APIServerProxy(String host, int port) throws TransportException {
		try {
			InputStream in = APIServerProxy.class.getResourceAsStream("/cleartrust-data.properties");
			data.load(in);
			in.close();
		} catch (Exception e) {
			throw new TransportException("Cannot reach the Admin API server " + host + ":" + port + ": " + e);
		}
	}

	public ISparseData getApplications() {
		Vector applications = new Vector();
		String[] names = names("application.", ".functions");
		for (int i = 0; i < names.length; i++) {
			applications.add(new Application(names[i]));
		}
		return new SparseData(applications);
	}

	public IUser getUserAndProperties(String userID) throws ObjectNotFoundException {
		if (names("user." + userID + ".", "").length == 0) {
			throw new ObjectNotFoundException("No such user: " + userID);
		}
		return new User(userID);
	}

	/**
	* The middles of the data's keys that start with prefix and end with suffix, in order.
	*/
	private String[] names(String prefix, String suffix) {
		TreeSet names = new TreeSet();
		for (Object key : data.keySet()) {
			String name = (String) key;
			if (name.startsWith(prefix) && name.endsWith(suffix) && name.length() > prefix.length() + suffix.length()) {
				names.add(name.substring(prefix.length(), name.length() - suffix.length()));
			}
		}
		return (String[]) names.toArray(new String[0]);
	}

	private String[] list(String key) {
		String value = data.getProperty(key, "").trim();
		return value.length() == 0 ? new String[0] : value.split("\\s*,\\s*");
	}

	private static class SparseData implements ISparseData {
		private Vector items;

		SparseData(Vector items) {
			this.items = items;
		}

		public int size() {
			return items.size();
		}

		public IAPIObject[] getByRange(int from, int to) throws BadArgumentException {
			if (from < 0 || to >= items.size() || from > to) {
				throw new BadArgumentException("Range [" + from + ", " + to + "] outside of 0 to " + (items.size() - 1));
			}
			return (IAPIObject[]) items.subList(from, to + 1).toArray(new IAPIObject[0]);
		}
	}

	private static class Named implements IAPIObject, IName {
		protected String name;

		Named(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private class Application extends Named implements IApplication {

		Application(String name) {
			super(name);
		}

		public ISparseData getApplicationFunctions() {
			Vector functions = new Vector();
			String[] names = list("application." + name + ".functions");
			for (int i = 0; i < names.length; i++) {
				functions.add(new ApplicationFunction(this, names[i]));
			}
			return new SparseData(functions);
		}

		public ISparseData getApplicationURLs() {
			Vector urls = new Vector();
			String[] names = list("application." + name + ".urls");
			for (int i = 0; i < names.length; i++) {
				int at = names[i].lastIndexOf('@');
				urls.add(new ApplicationURL(names[i].substring(0, at), new WebServer(names[i].substring(at + 1))));
			}
			return new SparseData(urls);
		}
	}

	private static class ApplicationFunction extends Named implements IApplicationFunction {
		private IApplication application;

		ApplicationFunction(IApplication application, String name) {
			super(name);
			this.application = application;
		}

		public IApplication getApplication() {
			return application;
		}
	}

	private static class ApplicationURL implements IAPIObject, IApplicationURL {
		private String uri;
		private IWebServer webServer;

		ApplicationURL(String uri, IWebServer webServer) {
			this.uri = uri;
			this.webServer = webServer;
		}

		public String getURI() {
			return uri;
		}

		public IWebServer getWebServer() {
			return webServer;
		}
	}

	private class WebServer extends Named implements IWebServer {

		WebServer(String name) {
			super(name);
		}

		public String getHostname() {
			return data.getProperty("webserver." + name + ".hostname");
		}
	}

	private class User extends Named implements IUser, IEntity {

		User(String name) {
			super(name);
		}

		public ISparseData getUserProperties() {
			Vector properties = new Vector();
			String prefix = "user." + name + ".property.";
			String[] names = names(prefix, "");
			for (int i = 0; i < names.length; i++) {
				properties.add(new UserProperty(names[i], data.getProperty(prefix + names[i])));
			}
			return new SparseData(properties);
		}

		public ISparseData getExplicitEntitlements() {
			Vector entitlements = new Vector();
			String prefix = "user." + name + ".entitlement.";
			String[] names = names(prefix, "");
			for (int i = 0; i < names.length; i++) {
				int dot = names[i].lastIndexOf('.');
				IApplicationFunction function = new ApplicationFunction(new Application(names[i].substring(0, dot)),
						names[i].substring(dot + 1));
				entitlements.add(new ExplicitEntitlement(function, "allow".equalsIgnoreCase(data.getProperty(prefix + names[i]))));
			}
			return new SparseData(entitlements);
		}
	}

	private static class UserProperty extends Named implements IUserProperty {
		private Object value;

		UserProperty(String name, Object value) {
			super(name);
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}

	private static class ExplicitEntitlement implements IAPIObject, IExplicitEntitlement {
		private IApplicationFunction function;
		private boolean accessible;

		ExplicitEntitlement(IApplicationFunction function, boolean accessible) {
			this.function = function;
			this.accessible = accessible;
		}

		public IApplicationFunction getApplicationFunction() {
			return function;
		}

		public boolean isAccessible() {
			return accessible;
		}
	}
}
