/*
 * Checks what a login leaves in the user's entry on the in-memory profile server. After one login,
 * it checks attribute values, function flags and URL lists. After the entry is tampered with, it
 * checks that a second login rewrites it and that no LDAP connection stays open. A last test reads
 * the application cache that a replicator fills.
 */
package zenvatia.portalserver.iplanet.authorization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static zenvatia.portalserver.iplanet.ProfileServer.entry;
import static zenvatia.portalserver.iplanet.ProfileServer.login;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import zenvatia.portalserver.iplanet.ProfileServer;

public class ReplicationTest {
	/**
	 * Expected as the first value of every multi-valued -at attribute asserted below.
	 */
	private static final String RESERVED = "0---iwt-Profile-Reversed---0";

	@BeforeClass
	public static void startProfileServer() throws Exception {
		ProfileServer.start();
	}

	/**
	 * This adds an attribute that no login writes and changes the locale, so the next login must
	 * remove the first and restore the second for the assertions to pass.
	 */
	private static void tamper(String user) throws Exception {
		ProfileServer.start().modify(ProfileServer.userDN(user),
				new Modification(ModificationType.ADD, "iwtstale-pv-ac-", "true"),
				new Modification(ModificationType.REPLACE, "iwtuser-locale-at", "fr_FR"));
	}

	/**
	 * This turns each element into its string, so the Vector's toString gives the "[a, b]" form
	 * compared below.
	 */
	private static Vector list(Enumeration values) {
		Vector list = new Vector();
		while (values.hasMoreElements()) {
			list.add(values.nextElement().toString());
		}
		return list;
	}

	@Test
	public void authReplicatorWritesPropertiesAndAuthorizedFunctions() throws Exception {
		// The server lives for the whole run, so the entry is removed first to make this login
		// create it from scratch.
		ProfileServer.deleteEntry("alice");
		login("authentication.ClearTrustBasic", new String[] { "alice", "alice-pw" });
		Entry entry = entry("alice");
		assertArrayEquals(new String[] { "webtopprofile", "webtopuser" }, entry.getObjectClassValues());
		assertArrayEquals(new String[] { RESERVED, "en_US" }, entry.getAttributeValues("iwtuser-locale-at"));
		assertArrayEquals(new String[] { RESERVED, "news", "stocks", "weather" }, entry.getAttributeValues("iwtdesktop-channels-at"));
		assertFalse(entry.hasAttribute("department-at"));
		assertEquals("true", entry.getAttributeValue("iwtdesktop-edit-pv-ac-"));
		assertEquals("false", entry.getAttributeValue("iwtdesktop-customize-pv-ac-"));
		assertEquals("fileserver", entry.getAttributeValue("iwtnetfile-hosts-pv-al-"));
		assertEquals("printserver", entry.getAttributeValue("iwtnetfile-hosts-pv-de-"));
		assertArrayEquals(new String[] { "/portal/desktop" }, entry.getAttributeValues("iwtuser-urlprivlist-pv-al-"));
		// The replicator must also have written to target/ctauth.log.
		assertTrue(new File("target/ctauth.log").length() > 0);

		tamper("alice");
		login("authentication.ClearTrustBasic", new String[] { "alice", "alice-pw" });
		entry = entry("alice");
		assertEquals("alice", entry.getAttributeValue("cn"));
		assertNull(entry.getAttributeValue("iwtstale-pv-ac-"));
		assertArrayEquals(new String[] { RESERVED, "en_US" }, entry.getAttributeValues("iwtuser-locale-at"));
		assertEquals("true", entry.getAttributeValue("iwtdesktop-edit-pv-ac-"));
		// openConnections waits up to 50 times 100 ms for disconnects before it answers, so a
		// connection that stays open shows up as a non-zero count.
		assertEquals(0, ProfileServer.openConnections());
	}

	@Test
	public void replicatorWritesEntitlementsMergedWithDefaults() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// This login only yields bob's token. The entry it writes is deleted next, so what follows
		// shows only what the SSO login writes.
		login("authentication.ClearTrustBasic", new MockHttpServletRequest(), response, new String[] { "bob", "bob-pw" });
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("CTSESSION", response.getCookie("CTSESSION").getValue());
		ProfileServer.deleteEntry("bob");

		login("sso.ClearTrustSSO", request, new MockHttpServletResponse(), new String[0]);
		Entry entry = entry("bob");
		assertArrayEquals(new String[] { RESERVED, "de_DE" }, entry.getAttributeValues("iwtuser-locale-at"));
		assertFalse(entry.hasAttribute("iwtuser-signature-at"));
		assertArrayEquals(new String[] { RESERVED, "UTC" }, entry.getAttributeValues("iwtuser-timezone-at"));
		assertEquals("true", entry.getAttributeValue("iwtdesktop-edit-pv-ac-"));
		assertEquals("printserver", entry.getAttributeValue("iwtnetfile-hosts-pv-al-"));
		assertArrayEquals(new String[] { "/portal/desktop" }, entry.getAttributeValues("iwtuser-urlprivlist-pv-de-"));
		assertEquals("true", entry.getAttributeValue("iwtmail-send-pv-ac-"));
		assertArrayEquals(new String[] { "inbox", "sent" }, entry.getAttributeValues("iwtmail-folders-pv-al-"));

		tamper("bob");
		login("sso.ClearTrustSSO", request, new MockHttpServletResponse(), new String[0]);
		entry = entry("bob");
		assertNull(entry.getAttributeValue("iwtstale-pv-ac-"));
		assertArrayEquals(new String[] { RESERVED, "de_DE" }, entry.getAttributeValues("iwtuser-locale-at"));
		assertEquals("true", entry.getAttributeValue("iwtmail-send-pv-ac-"));
		assertEquals(0, ProfileServer.openConnections());
	}

	@Test
	public void applicationCacheHoldsPortalApplicationsAndTheirPortalURIs() throws Exception {
		// The object is made only for its effect on ApplicationCache. The enumeration must give
		// exactly iwtDesktop, then iwtNetFile-hosts, in that order.
		new CTAuthReplicator();
		Enumeration applications = ApplicationCache.getApplicationCache();
		ApplicationCollection desktop = (ApplicationCollection) applications.nextElement();
		assertEquals("iwtDesktop", desktop.getName());
		assertEquals("[ACCESS, edit, customize]", list(desktop.getApplicationFunctions()).toString());
		assertEquals("[/portal/desktop]", list(desktop.getURIs()).toString());
		assertEquals("iwtNetFile-hosts", ((ApplicationCollection) applications.nextElement()).getName());
		assertFalse(applications.hasMoreElements());
	}
}
