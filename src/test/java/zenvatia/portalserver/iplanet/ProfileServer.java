package zenvatia.portalserver.iplanet;

import com.iplanet.portalserver.auth.server.Login;
import com.iplanet.portalserver.auth.server.LoginExample;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import zenvatia.portalserver.iplanet.common.CommonUtils;

/**
* Test helper: the profile server, the UnboundID in-memory directory started once on the
* configured port and loaded from stubs/profile-server.ldif, counting its open
* connections, and logins through the start.
*/
public class ProfileServer {
	/**
	 * Prefix of the keys in securecontrol.properties, the same keys CommonUtils reads.
	 */
	private static final String SETTING = "securecontrol.integration.portal.";

	private static InMemoryDirectoryServer server = null;
	private static AtomicInteger openConnections = new AtomicInteger();

	/**
	 * Started once per JVM. Every test class shares this server and its entries, so what one test
	 * writes is still there for the next.
	 */
	public static synchronized InMemoryDirectoryServer start() throws Exception {
		if (server == null) {
			InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(CommonUtils.getStringProperty(SETTING + "rootdn"));
			config.addAdditionalBindCredentials(CommonUtils.getStringProperty(SETTING + "dirsvruser"),
					CommonUtils.getStringProperty(SETTING + "dirsvrpasswd"));
			config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("profile", CommonUtils.getIntProperty(SETTING + "profileport")));
			// With no schema, entries may carry any attribute name without a definition for it.
			config.setSchema(null);
			config.setAccessLogHandler(new Handler() {
				public void publish(LogRecord record) {
					// The count follows the wording of the access log messages. A record matching
					// neither text leaves it unchanged.
					if (record.getMessage().contains("] CONNECT ")) {
						openConnections.incrementAndGet();
					} else if (record.getMessage().contains("] DISCONNECT ")) {
						openConnections.decrementAndGet();
					}
				}
				public void flush() {
				}
				public void close() {
				}
			});
			server = new InMemoryDirectoryServer(config);
			// The import clears the directory first, but it runs only at the first start. The path
			// is relative to the working directory.
			server.importFromLDIF(true, "stubs/profile-server.ldif");
			server.startListening();
		}
		return server;
	}

	/**
	* The connections to the profile server still open, once it has had some seconds to see them closed.
	*/
	public static int openConnections() throws InterruptedException {
		// Waits at most 50 × 100 ms = 5 s and stops as soon as the count reaches 0. A count still
		// above 0 is returned as it is.
		for (int i = 0; i < 50 && openConnections.get() > 0; i++) {
			Thread.sleep(100);
		}
		return openConnections.get();
	}

	/**
	 * For alice, portaldomain d and rootdn o=x this gives "cn=alice,cn=d,o=x". The user goes in
	 * unescaped.
	 */
	public static String userDN(String user) throws Exception {
		return "cn=" + user + ",cn=" + CommonUtils.getStringProperty(SETTING + "portaldomain") + ","
				+ CommonUtils.getStringProperty(SETTING + "rootdn");
	}

	/**
	* The user's profile entry, or null.
	*/
	public static Entry entry(String user) throws Exception {
		return start().getEntry(userDN(user));
	}

	public static void deleteEntry(String user) throws Exception {
		// Checked first because deleting an absent entry throws an LDAPException.
		if (entry(user) != null) {
			start().delete(userDN(user));
		}
	}

	/**
	* Logs in with the module as the portal does, one array of tokens a screen.
	*/
	public static Login login(String module, MockHttpServletRequest request, MockHttpServletResponse response,
			String[]... screens) throws Exception {
		// The module name is relative to this package: "sso.ClearTrustSSO" becomes
		// zenvatia.portalserver.iplanet.sso.ClearTrustSSO.
		return LoginExample.login("zenvatia.portalserver.iplanet." + module, request, response, screens);
	}

	/**
	 * A fresh request and response each time, so no parameter or cookie carries over from another
	 * login.
	 */
	public static Login login(String module, String[]... screens) throws Exception {
		return login(module, new MockHttpServletRequest(), new MockHttpServletResponse(), screens);
	}
}
