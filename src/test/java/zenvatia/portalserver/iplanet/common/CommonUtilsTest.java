/*
 * Checks that CommonUtils refuses settings that are missing or of the wrong type, and that it
 * caches the two ClearTrust connections.
 */
package zenvatia.portalserver.iplanet.common;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import zenvatia.portalserver.iplanet.exception.PropertyException;

public class CommonUtilsTest {

	@Test
	public void aSettingMissingOrNotOfItsTypeIsRefused() throws Exception {
		// rootdn holds no true or false, and separator holds no whole number, so each call should
		// throw.
		String[][] calls = { { "string", "securecontrol.integration.portal.missing" },
				{ "boolean", "securecontrol.integration.portal.rootdn" }, { "int", "securecontrol.integration.portal.separator" } };
		for (int i = 0; i < calls.length; i++) {
			try {
				if (calls[i][0].equals("string")) {
					CommonUtils.getStringProperty(calls[i][1]);
				} else if (calls[i][0].equals("boolean")) {
					CommonUtils.getBooleanProperty(calls[i][1]);
				} else {
					CommonUtils.getIntProperty(calls[i][1]);
				}
				// fail throws an AssertionError, which the PropertyException catch does not take.
				fail(calls[i][1] + " read as " + calls[i][0]);
			} catch (PropertyException e) {
				// refused
			}
		}
	}

	@Test
	public void connectionsAreMadeOnceAndAnewWhenForced() throws Exception {
		assertSame(CommonUtils.getRuntimeAPI(false), CommonUtils.getRuntimeAPI(false));
		// The left side runs first and gives the cached object. The forced call then replaces it,
		// so the two differ.
		assertNotSame(CommonUtils.getRuntimeAPI(false), CommonUtils.getRuntimeAPI(true));
		assertSame(CommonUtils.getEntitlementsConnection(false), CommonUtils.getEntitlementsConnection(false));
		assertNotSame(CommonUtils.getEntitlementsConnection(false), CommonUtils.getEntitlementsConnection(true));
	}
}
