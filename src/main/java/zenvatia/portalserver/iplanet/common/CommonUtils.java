package zenvatia.portalserver.iplanet.common;

import java.io.InputStream;
import java.util.Properties;

import zenvatia.api.client.APIServerProxy;
import zenvatia.api.client.TransportException;
import zenvatia.portalserver.iplanet.exception.PropertyException;
import zenvatia.runtime.RuntimeAPI;
import zenvatia.runtime.RuntimeAPIException;

/**
* Settings and ClearTrust connections shared by the login modules and the replicators.
* The settings are read once from securecontrol.properties on the class path.
*/
public class CommonUtils
{
	private static final String SETTINGS_FILE	= "/securecontrol.properties";

	/**
	 * Filled on the first successful read, then kept. A failed read leaves it null, so the next
	 * call reads the file again.
	 */
	private static Properties		settings	= null;
	private static APIServerProxy	apiProxy	= null;
	private static RuntimeAPI		runtimeAPI	= null;

	private static synchronized Properties getSettings() throws PropertyException {
		if (settings == null) {
			Properties properties = new Properties();
			// A missing file gives a null stream. Properties.load then throws, and the catch turns
			// that into a PropertyException.
			try (InputStream in = CommonUtils.class.getResourceAsStream( SETTINGS_FILE )) {
				properties.load( in );
			} catch (Exception e) {
				throw new PropertyException("Error reading the settings file "+ SETTINGS_FILE +": "+ e);
			}
			// Set only after a full load, so settings from a failed read are never cached.
			settings = properties;
		}
		return settings;
	}

	/**
	* Returns the named setting.
	*
	* @exception     PropertyException  if it is missing
	*/
	public static String getStringProperty( String name ) throws PropertyException {
		String value = getSettings().getProperty( name );
		if (value == null) {
			throw new PropertyException("Missing property: "+ name);
		}
		return value;
	}

	/**
	* Returns the named setting, true or false.
	*
	* @exception     PropertyException  if it is missing or not a boolean
	*/
	public static boolean getBooleanProperty( String name ) throws PropertyException {
		String value = getStringProperty( name );
		// Any case is accepted, as in "TRUE" or "False". Anything else, such as "yes" or an empty
		// value, is refused, not read as false.
		if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
			throw new PropertyException("Property "+ name +" is not a boolean: "+ value);
		}
		return value.equalsIgnoreCase("true");
	}

	/**
	* Returns the named setting, a whole number.
	*
	* @exception     PropertyException  if it is missing or not a number
	*/
	public static int getIntProperty( String name ) throws PropertyException {
		String value = getStringProperty( name );
		try {
			// Properties.load keeps trailing blanks, so a port written as "8080 " fails here.
			return Integer.parseInt( value );
		} catch (NumberFormatException e) {
			throw new PropertyException("Property "+ name +" is not a number: "+ value);
		}
	}

	/**
	* Returns the connection to the ClearTrust Admin API (entitlements) server, made once
	* and made anew when force is true.
	*/
	public static synchronized APIServerProxy getEntitlementsConnection( boolean force ) throws PropertyException, TransportException {
		// The field is set only after the constructor returns. If the new proxy cannot be made,
		// the earlier one stays cached.
		if (apiProxy == null || force) {
			apiProxy = new APIServerProxy( getStringProperty("securecontrol.integration.portal.entitlementsserver"),
					getIntProperty("securecontrol.integration.portal.entitlementsport") );
		}
		return apiProxy;
	}

	/**
	* Returns the ClearTrust Runtime API, made once and made anew when force is true.
	*/
	public static synchronized RuntimeAPI getRuntimeAPI( boolean force ) throws PropertyException, RuntimeAPIException {
		// As above: if the constructor throws, the earlier RuntimeAPI stays cached.
		if (runtimeAPI == null || force) {
			runtimeAPI = new RuntimeAPI( getStringProperty("securecontrol.integration.portal.runtimeserver"),
					getIntProperty("securecontrol.integration.portal.runtimeport") );
		}
		return runtimeAPI;
	}
}
