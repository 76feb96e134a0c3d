/*
 * Copies one user's properties and entitlements from the entitlements API server into a user entry
 * on an LDAP profile server, creating the entry or changing it so that it matches. replicateUser
 * drives each run: it reads settings and opens the API proxy once per class load, connects to
 * LDAP, reads the source user, and turns its properties into "-at" attributes and its entitlements
 * into "-pv-ac-", "-pv-al-" and "-pv-de-" attributes. Values from two defaults files fill in any
 * key the source lacks. An existing entry gets one combined add/replace/delete modification; a
 * missing entry is built whole, and the connection is closed either way.
 */
package zenvatia.portalserver.iplanet.authorization;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;

import zenvatia.api.client.APIServerProxy;
import zenvatia.api.client.BadArgumentException;
import zenvatia.api.client.IAPIObject;
import zenvatia.api.client.IApplication;
import zenvatia.api.client.IApplicationFunction;
import zenvatia.api.client.IApplicationURL;
import zenvatia.api.client.IEntity;
import zenvatia.api.client.IExplicitEntitlement;
import zenvatia.api.client.IName;
import zenvatia.api.client.ISparseData;
import zenvatia.api.client.IUser;
import zenvatia.api.client.IUserProperty;
import zenvatia.api.client.IWebServer;
import zenvatia.api.client.ObjectNotFoundException;
import zenvatia.api.client.TransportException;
import zenvatia.api.client.UserNotAuthorizedException;
import zenvatia.portalserver.iplanet.common.CommonUtils;
import zenvatia.portalserver.iplanet.exception.CTAuthorizationException;
import zenvatia.portalserver.iplanet.exception.PropertyException;

/**
 *  Replicates a ClearTrust user's properties and entitlements into
 *  the iPlanet portal profile server.
 */

public class CTReplicator {
	/**
	 * Prepended as the first value of each attribute whose name passes requireHack, ahead of the
	 * real values; it does not set hasValues, so an attribute with nothing else is still dropped.
	 */
	private static final String RESERVED_VALUE		= "0---iwt-Profile-Reversed---0";
	/**
	 * Base name of the two URL privilege lists; getUserPrivileges appends the allow or deny
	 * suffix, giving "iwtuser-urlprivlist-pv-al-" and "iwtuser-urlprivlist-pv-de-".
	 */
	private static final String PORTAL_URI_PRIV_LIST= "iwtuser-urlprivlist";
	
	/**
	 * Marks a profile attribute as a user property: names from the source and from the defaults
	 * file get it appended, and only entry attributes ending with it are compared against them.
	 */
	private static final String ATTRIBUTE_SUFFIX	= "-at";

	/**
	 * Privilege suffixes: "-pv-ac-" holds one true/false value, while "-pv-al-" and "-pv-de-" hold
	 * lists of allowed or denied values; only entry attributes ending in one of these three are
	 * read back as privileges.
	 */
	private static final String PRIVILEGE_BOOLEAN	= "-pv-ac-";	
	private static final String PRIVILEGE_ALLOW		= "-pv-al-";
	private static final String PRIVILEGE_DENY		= "-pv-de-";

	/**
	 * Used in getUserPrivileges, where an application name containing a hyphen is a list privilege
	 * and one without a hyphen is a boolean privilege.
	 */
	private static final int PRIVILEGE_TYPE_NONE	= 0;
	private static final int PRIVILEGE_TYPE_BOOLEAN	= 1;
	private static final int PRIVILEGE_TYPE_LIST	= 2;
	
	/**
	 * LDAP attribute names written when a new profile entry is created; CN also forms both parts
	 * of the user DN.
	 */
	private static final String CN 							= "cn";
	private static final String UID							= "uid";
	private static final String PARENT						= "parent";
	private static final String PROFILE_ID					= "profileid";
	private static final String PROFILE_TYPE				= "profiletype";
	private static final String OC							= "objectClass";
	/**
	 * Both object classes go onto a new entry as one multi-valued objectClass attribute.
	 */
	private static final String[] USER_OC					= { 
		"webtopprofile",
		"webtopuser" 
		};
	private static final String USER_PROFILE_TYPE			= "user";

  	/**
  	 * Static state is shared by every instance and set up once by doInit; ldapConnection is the
  	 * only field that belongs to a single instance.
  	 */
  	private static APIServerProxy apiProxy	= null;
    private static boolean initialized		= false;
	private static boolean debug			= false;
	private static PrintStream logStream	= null;
	private static String logFile			= null;

    private static String separator	 		= null;
	private static String portalWebServer	= null;
	
	/**
	 * Opened by connectToProfileServer at the start of each replicateUser call and closed in that
	 * call's finally block.
	 */
	private LDAPConnection ldapConnection	= null;

	// Profile server specific
	private static String rootDN			= null;
	/**
	 * Together with rootDN these build every user DN as cn=<user>,cn=<portalDomain>,<rootDN>; the
	 * bind DN, password, host and port are reused on every connect.
	 */
	private static String portalDomain		= null;
	private static String userDN			= null;
	private static String userPassword		= null;
	private static String profileServer	= null;
	private static int profilePort			= 0;
	
	/**
	 * Lazily filled caches of the two defaults files, keyed by lower-cased attribute name; once
	 * set, the files are not read again for the life of the class, even if loading left them
	 * empty.
	 */
	private static Hashtable defaultProperties	= null;
	private static Hashtable defaultPrivileges	= null;

  	/**
  	 * A PropertyException from any setting but the log file propagates out of doInit, so
  	 * initialized stays false and the next replicateUser call reads all settings again.
  	 */
  	private static void getProperties() throws PropertyException {
  		logMessage("Calling getProperties");
    	
   		debug 			= CommonUtils.getBooleanProperty("securecontrol.integration.portal.debug");
    	
		portalWebServer	= CommonUtils.getStringProperty("securecontrol.integration.portal.portalserver");
    
    	
    	separator		= CommonUtils.getStringProperty("securecontrol.integration.portal.separator");

    	rootDN			= CommonUtils.getStringProperty("securecontrol.integration.portal.rootdn");
    	portalDomain	= CommonUtils.getStringProperty("securecontrol.integration.portal.portaldomain");
			
    	userDN			= CommonUtils.getStringProperty("securecontrol.integration.portal.dirsvruser");
    	userPassword	= CommonUtils.getStringProperty("securecontrol.integration.portal.dirsvrpasswd");
    	
    	profileServer	= CommonUtils.getStringProperty("securecontrol.integration.portal.profileserver");
    	profilePort		= CommonUtils.getIntProperty("securecontrol.integration.portal.profileport");
	   
    	// The log file is optional: a failure here is ignored and logFile keeps its earlier value,
    	// and while it is null enableDebugIfRequired opens no file.
    	try {
	   		logFile = CommonUtils.getStringProperty("securecontrol.integration.portal.ctauthlog");
    	} 
    	catch (PropertyException e) {
    	}
	}
  
	/**
	 * Opens the debug log file at most once, only when debug is on and a file name is set; new
	 * FileOutputStream truncates an existing file. The loaded settings are then logged with the
	 * password masked.
	 */
	private static void enableDebugIfRequired() throws FileNotFoundException {
	    logMessage("Calling enableDebugIfRequired");
	    
	    if (debug && logStream == null && logFile != null) {
	    	logMessage("Creating new log stream");
	        logStream = new PrintStream(new FileOutputStream(logFile));
	    }

		logMessage("Portal web server:                    " + portalWebServer);
		logMessage("Separator:                            " + separator);
		logMessage("Root DN:                              " + rootDN);
	    logMessage("Profile admin user dn:                " + userDN);
	    logMessage("Profile admin user password:          " + "********");
	    logMessage("Profile server:                       " + profileServer);
	    logMessage("Profile port:                         " + profilePort);	
	}
  
	/**
	 * The proxy is created only on the first call; later calls return at once and ignore force.
	 */
	private static void getAdminAPI(boolean force) throws Exception {
	    logMessage("Calling getAdminAPI");
	    
	    if (apiProxy == null) {
	    	logMessage("Creating instance of admin api");
	    	apiProxy = CommonUtils.getEntitlementsConnection(force);
	    }
	}
  
	/**
	 * Setup order matters: settings first, then the log stream, which needs debug and logFile from
	 * them, then the API proxy. initialized is set last, so a failure in any step repeats the
	 * whole setup on the next call.
	 */
	private static void doInit() throws Exception {
	    if (initialized) {
	      return;
	    }
	    
	    getProperties();
	    enableDebugIfRequired();
	    
	    logMessage("Read the required properties");
	    
	    logMessage("Getting the instance of Admin API server proxy");
	    getAdminAPI(false);
	      
	    initialized = true;
	}

	/**
	 * Fails early when no host or a port below 1 is configured; otherwise opens a new connection
	 * and binds with the configured admin DN and password using LDAP protocol version 3.
	 */
	private void connectToProfileServer() throws LDAPException, CTAuthorizationException {
	    logMessage("Calling connectToProfileServer");

	    if (profileServer == null || profilePort < 1) {
			throw new CTAuthorizationException("Invalid profile server DNS name or port");
	    }
	    
	    logMessage ("Connecting to profile server");
	    
	    ldapConnection = new LDAPConnection ();
	    ldapConnection.connect(3, profileServer, profilePort, userDN, userPassword);
	    // A size limit of 0 removes the client-side cap on search results.
	    ldapConnection.setOption(LDAPConnection.SIZELIMIT, new Integer(0));
	}

	/**
	 * True when the name contains a hyphen and does not end with one: "iwtlang-at" passes,
	 * "iwtlang-" and "iwtlang" do not. Both callers pass names ending in "-at", so there it always
	 * passes.
	 */
	private boolean requireHack (String attributeName) {
		return ( ( attributeName.indexOf("-") != -1 ) && ( ! attributeName.endsWith("-") ) );
	}
	
	/**
	 * Reads the entry directly by DN rather than searching; returns null only for NO_SUCH_OBJECT
	 * and rethrows any other LDAP error to replicateUser.
	 */
	private LDAPEntry doesUserExist(String userID) throws LDAPException {
	    logMessage("Calling doesUserExist");
	    
	    logMessage("Checking to see if user: " + userID + ", exist in profile server");
	    
	    // Build ldap dn to read
	    String dnToRead = CN + "=" + userID + "," + CN + "=" + portalDomain + "," + rootDN;
	    
	    // For user "user1", portalDomain "portal" and rootDN "o=org" the DN is
	    // "cn=user1,cn=portal,o=org"; createProfileUser, deleteProfileUser and modifyProfileUser
	    // rebuild the same pattern.
	    logMessage("User dn is: " + dnToRead);

	    LDAPEntry userEntry = null;
	    
	    try {
	    	userEntry = ldapConnection.read(dnToRead);
	    }
	    catch (LDAPException e) {
	    	int resultCode = e.getLDAPResultCode();
	    	if (resultCode == LDAPException.NO_SUCH_OBJECT) {
	    		logMessage("User: " + userID + ", does not exist");
	    		return null;
	    	}
	    	throw e;
	    }
	    
	    return userEntry;
	}

	/**
	 * Builds the whole new entry for one add: fixed identity attributes first, then every
	 * LDAPAttribute from the merged property and privilege tables, which must hold LDAPAttribute
	 * values as the convert and merge steps produce. An LDAP add fails if the entry already
	 * exists, so replicateUser calls this only after doesUserExist returned null.
	 */
	private void createProfileUser(String userID, Hashtable userProperties, Hashtable userPrivileges) 
	throws CTAuthorizationException, LDAPException {
	    logMessage("Calling createProfileUser");
	    
	    logMessage("Creating new Profile entry for user: " + userID);
	    
	    LDAPAttributeSet attrSet = new LDAPAttributeSet();
	    
	    // Add object classes
	    attrSet.add (new LDAPAttribute (OC, USER_OC));
	    attrSet.add (new LDAPAttribute (CN, userID));
	    attrSet.add (new LDAPAttribute (UID, userID));
	    attrSet.add (new LDAPAttribute (PROFILE_TYPE, USER_PROFILE_TYPE));
	    // With portalDomain "portal" and user "user1", parent is "/portal" and profileid is
	    // "/portal/user1".
	    attrSet.add (new LDAPAttribute (PARENT, "/" + portalDomain));
	    attrSet.add (new LDAPAttribute (PROFILE_ID, "/" + portalDomain + "/" + userID));
	    
	    // Add all user properties
	    logMessage("Adding user attributes");
	   	// Only the values are used; the table keys are lower-cased, while each attribute carries
	   	// the name it was built with.
	   	Enumeration values = userProperties.elements();
	    if (values != null) {
		    while (values.hasMoreElements()) {
		    	LDAPAttribute attribute = (LDAPAttribute) values.nextElement();
		    	if (attribute != null) {
		    		attrSet.add (attribute);
		    	}
		    }
	    }
	    
	    // Add all user privileges
	    logMessage("Adding user privileges");
	   	values = userPrivileges.elements();
	    if (values != null) {
		    while (values.hasMoreElements()) {
		    	LDAPAttribute attribute = (LDAPAttribute) values.nextElement();
		    	if (attribute != null) {
		    		attrSet.add (attribute);
		    	}
		    }
	    }

	    // Create the new profile user
	    String userDN = CN + "=" + userID + "," + CN + "=" + portalDomain + "," + rootDN;
	    // This local userDN hides the static bind DN field of the same name; here it is the entry
	    // DN, not the admin DN.
	    logMessage("Adding user with dn: " + userDN);
	    LDAPEntry entry = new LDAPEntry (userDN, attrSet);
	    ldapConnection.add(entry);
	}
	
	/**
	 * Deletes the whole entry at the user DN; the LDAP server reports an error if the entry is
	 * absent.
	 */
	private void deleteProfileUser(String userID) throws LDAPException {
	    logMessage("Calling deleteProfileUser");
	    // Build the user dn
	    String userDN = CN + "=" + userID + "," + CN + "=" + portalDomain + "," + rootDN;
	    logMessage("Deleting user with dn: " + userDN);
	    ldapConnection.delete(userDN);
	}
	
	/**
	 * Sends the whole modification set as one LDAP modify request, which the directory applies as
	 * a unit.
	 */
	private void modifyProfileUser(String userID, LDAPModificationSet modSet) 
	throws LDAPException {
	    logMessage("Calling modifyProfileUser");
	    // Build the user dn
	    String userDN = CN + "=" + userID + "," + CN + "=" + portalDomain + "," + rootDN;
	    logMessage("Modifying user with dn: " + userDN);
	    ldapConnection.modify(userDN, modSet);
	}
	
	/**
	 * Turns the name-to-Enumeration table from getUserAttributes into name-to-LDAPAttribute. Each
	 * Enumeration is drained here, so the input cannot be converted twice. Example: "iwtlang-at"
	 * with values "en" and "fr" becomes an attribute holding the reserved value, "en" and "fr"; a
	 * key whose enumeration yields nothing is left out.
	 */
	private Hashtable convertAttrsToLDAPAttributes (Hashtable userProperties) {
	    logMessage("Calling convertAttrsToLDAPAttributes");
		// A null or empty input yields a new empty table, never null.
		if (userProperties == null || userProperties.size() < 1) {
		    logMessage("User properties are empty");
			return new Hashtable ();
		}
		
		Hashtable attrs = new Hashtable (userProperties.size());
		
		boolean hasValues 		= false;

		for(Enumeration keys = userProperties.keys(); keys.hasMoreElements();){
			String key 				= (String) keys.nextElement();
	
		    logMessage("Converting attribute: " + key);
		    	
		    LDAPAttribute attribute = new LDAPAttribute (key);

		    // Hack
			if (requireHack(key)) {
	      		attribute.addValue(RESERVED_VALUE);
			}
			
			hasValues = false;
			// Keys from getUserAttributes are already lower case, so this lookup finds the entry
			// the key came from.
			Enumeration values = (Enumeration) userProperties.get(key.toLowerCase());
	    	
			if (values != null) {
		    	while (values.hasMoreElements()) {
		    		hasValues = true;
		    		attribute.addValue(values.nextElement().toString());
		    	}
			}
		    
		    if (key != null && attribute != null && hasValues) {
		    	attrs.put(key.toLowerCase(), attribute);
		    }
		}

		return attrs;
	}

	/**
	 * Same conversion for privileges, but the value type follows the key: a "-pv-ac-" key holds a
	 * Boolean that becomes one "true" or "false" value, and any other key holds an Enumeration
	 * drained into the attribute. No reserved value is added here, and empty lists, such as an
	 * empty URL allow list, are dropped.
	 */
	private Hashtable convertPrivsToLDAPAttributes (Hashtable userPrivileges) {
	    logMessage("Calling convertPrivsToLDAPAttributes");
		if (userPrivileges == null || userPrivileges.size() < 1) {
		    logMessage("Privileges are empty");
			return new Hashtable ();
		}
		
		Hashtable attrs = new Hashtable (userPrivileges.size());
		
		boolean hasValues 		= false;

		for(Enumeration keys = userPrivileges.keys(); keys.hasMoreElements();){
			String key 				= (String) keys.nextElement();
	
		    logMessage("Converting privilege: " + key);
		    	
		    LDAPAttribute attribute = new LDAPAttribute (key);
	
		    Object value = userPrivileges.get(key.toLowerCase());

		    hasValues = false;
		    if (key.endsWith(PRIVILEGE_BOOLEAN)) {
		    	hasValues = true;
		    	// Requires a Boolean under "-pv-ac-" keys; getUserPrivileges stores only Boolean
		    	// there, and default privileges are already LDAPAttributes and never pass through
		    	// this method.
		    	attribute.addValue(((Boolean) value).toString());
		    }
		    else {
		    	Enumeration values = (Enumeration) value;
		    	if (values != null) {
		    		while (values.hasMoreElements()) {
		    			hasValues = true;
		    			attribute.addValue(values.nextElement().toString());
		    		}
		    	}
		    }
		    if (key != null && attribute != null && hasValues) {
			    attrs.put(key.toLowerCase(), attribute);
		    }
		}
		return attrs;
	}
	
	/**
	 * Collects the entry's property attributes, those whose name ends in "-at" (case-sensitive)
	 * and has at least one string value, keyed by lower-cased name. An entry with no attributes is
	 * an error rather than an empty result. getModifications later removes matched keys from the
	 * returned table.
	 */
	private Hashtable getAttributesFromEntry(LDAPEntry entry) 
	throws CTAuthorizationException {
	    logMessage("Calling getAttributesFromEntry");

	    if (entry == null) {
	    	logMessage("Invalid entry");
	    	throw new CTAuthorizationException("Invalid user entry");
	    }
	    
	    LDAPAttributeSet attrSet = entry.getAttributeSet();
	    
	    if (attrSet == null) {
	    	logMessage("Invalid attribute set");
	    	throw new CTAuthorizationException("User entry does not have attributes");
	    }
	    
	    Enumeration attributes = attrSet.getAttributes();
	    
	    if (attributes == null || ! attributes.hasMoreElements()) {
	    	logMessage("Invalid attribute list");
	    	throw new CTAuthorizationException("User entry does not have attributes");
	    }

	    Hashtable userProperties = new Hashtable ();
	    
	    // A do/while is enough because the emptiness check above guarantees a first element.
	    do {
	    	LDAPAttribute attribute = (LDAPAttribute) attributes.nextElement();
	    	if (attribute != null) {
			    String name = attribute.getName();
			    if (name != null && name.endsWith(ATTRIBUTE_SUFFIX)) {
			    	logMessage("Adding attribute: " + name + ", to list");
			    	Enumeration values = attribute.getStringValues();
			    	if (values != null && values.hasMoreElements()) {
			    		userProperties.put(name.toLowerCase(), attribute);
			    	}
			    }
	    	}
	    }
	    while (attributes.hasMoreElements());
	    
	    return userProperties;
	}
	
	/**
	 * Same walk as getAttributesFromEntry, but keeps only attributes ending in "-pv-ac-",
	 * "-pv-al-" or "-pv-de-"; "-at" properties and the identity attributes are skipped.
	 */
	private Hashtable getPrivilegesFromEntry(LDAPEntry entry) 
	throws CTAuthorizationException {
	    logMessage("Calling getPrivilegesFromEntry");
	    
	    if (entry == null) {
	    	logMessage("Invalid entry");
	    	throw new CTAuthorizationException("Invalid user entry");
	    }
	    
	    LDAPAttributeSet attrSet = entry.getAttributeSet();
	    
	    if (attrSet == null) {
	    	logMessage("Invalid attribute set");
	    	throw new CTAuthorizationException("User entry does not have attributes");
	    }
	    
	    Enumeration attributes = attrSet.getAttributes();
	    
	    if (attributes == null || ! attributes.hasMoreElements()) {
	    	logMessage("Invalid attribute list");
	    	throw new CTAuthorizationException("User entry does not have attributes");
	    }

	    Hashtable userPrivileges = new Hashtable ();
	    
	    do {
	    	LDAPAttribute attribute = (LDAPAttribute) attributes.nextElement();
	    	if (attribute != null) {
			    String name = attribute.getName();
			    if (name != null) {
			    	int type = PRIVILEGE_TYPE_NONE;
			    	if (name.endsWith(PRIVILEGE_BOOLEAN)) {
			    		type = PRIVILEGE_TYPE_BOOLEAN;	
			    	}
			    	else if (name.endsWith(PRIVILEGE_ALLOW) || name.endsWith(PRIVILEGE_DENY)) {
			    		type = PRIVILEGE_TYPE_LIST;
			    	}
			    	else {
			    		// In a do/while, continue jumps to the hasMoreElements test, so skipping
			    		// an attribute does not end the loop.
			    		continue;
			    	}
			    	logMessage("Adding privilege: " + name + ", to list");
			    	Enumeration values = attribute.getStringValues();
			    	if (values != null && values.hasMoreElements()) {
			    		userPrivileges.put(name.toLowerCase(), attribute);
			    	}
			    }
	    	}
	    }
	    while (attributes.hasMoreElements());
	    
	    return userPrivileges;
	}
	
	/**
	 * Loads the defaults file once and caches it. Each key gets "-at" appended and its value is
	 * split on the separator into values after the reserved value. Example with separator ",":
	 * "iwtlang=en,fr" gives "iwtlang-at" holding the reserved value, "en" and "fr". A key whose
	 * value yields no tokens is left out.
	 */
	private Hashtable getDefaultProperties() {
	    logMessage("Calling getDefaultProperties");

	    if (defaultProperties != null) {
	    	logMessage ("Returning cached default properties");
	    	return defaultProperties;
	    }
	    
	    // Initialize the properties hash
	    defaultProperties = new Hashtable ();
	    
	    // The cache was set to an empty table just above, so every early return below leaves an
	    // empty or partly filled table cached and the file is not read again.
	    String defaultAttrFile = null;
	    try {
	    	defaultAttrFile = CommonUtils.getStringProperty("securecontrol.integration.portal.defaultattributesfile");
	    	logMessage("Default attributes file: " + defaultAttrFile);
	    }
	    catch (PropertyException e) {
		    logMessage("Invalid default attributes file");
		    e.printStackTrace();
	    }
	    
	    if (defaultAttrFile == null) {
	    	logMessage("Invalid default attributes file");
	    	return defaultProperties;
	    }
	    
	    logMessage("Loading default attributes file");
	    
	    // Read properties file
		Properties properties = new Properties ();

		// Read file
		try (FileInputStream fIS = new FileInputStream(defaultAttrFile)) {
			properties.load(fIS);
		}
		catch (Exception e) {
		    logMessage("Error loading default attributes file: " + e.getMessage());
		    e.printStackTrace();
			return defaultProperties;
		}

	    logMessage("Retrieving the keys");

	    Enumeration keys = properties.propertyNames();
	    if (keys == null) {
	    	return defaultProperties;
	    }

	    boolean hasValues = false;
	    while (keys.hasMoreElements()) {
	    	String key = keys.nextElement().toString();
	    	String value = properties.getProperty(key);

	    	if (value == null) {
	    		continue;
	    	}

	    	key = key + ATTRIBUTE_SUFFIX;
	    	
	    	logMessage("Attribute: " + key + ", value: " + value);
	    	
	    	LDAPAttribute attribute = new LDAPAttribute (key);

		    // Hack
			if (requireHack(key)) {
	      		attribute.addValue(RESERVED_VALUE);
			}
	    	
			hasValues = false;
			// StringTokenizer treats each character of separator as a delimiter and skips empty
			// tokens, so with separator "," the value "a,,b" gives two values.
			StringTokenizer sTokenizer = new StringTokenizer (value, separator);
	    	while (sTokenizer.hasMoreTokens()) {
	    		hasValues = true;
	    		attribute.addValue(sTokenizer.nextToken());
	    	}
		    		    
	    	if (key != null && attribute != null && hasValues) {
	    		defaultProperties.put(key.toLowerCase(), attribute);
	    	}
	    }
	    
	    return defaultProperties;
	}

	/**
	 * Loads the default privileges file once and caches it. A value of true or false in any case
	 * makes a boolean privilege named by the lower-cased key plus "-pv-ac-"; otherwise the key
	 * must already end in "-pv-al-" or "-pv-de-" and its value is split into a list. Example with
	 * separator ",": "iwtdesktop-edit=TRUE" gives "iwtdesktop-edit-pv-ac-" with value "TRUE", and
	 * "iwtapps-pv-al-=a,b" gives a two-value list.
	 */
	private Hashtable getDefaultPrivileges() {
	    logMessage("Calling getDefaultPrivileges");

	    if (defaultPrivileges != null) {
	    	logMessage ("Returning cached default privileges");
	    	return defaultPrivileges;
	    }
	    
	    // Initialize the properties hash
	    defaultPrivileges = new Hashtable ();
	    
	    // As with the properties file, the empty table set just above is what stays cached when
	    // any step below returns early.
	    String defaultPrivFile = null;
	    try {
	    	defaultPrivFile = CommonUtils.getStringProperty("securecontrol.integration.portal.defaultprivilegesfile");
	    	logMessage("Default privileges file: " + defaultPrivFile);
	    }
	    catch (PropertyException e) {
		    logMessage("Invalid default privileges file");
		    e.printStackTrace();
	    }
	    
	    if (defaultPrivFile == null) {
	    	logMessage("Invalid default privileges file");
	    	return defaultPrivileges;
	    }
	    
	    logMessage("Loading default privileges file");
	    
	    // Read properties file
		Properties properties = new Properties ();

		// Read file
		try (FileInputStream fIS = new FileInputStream(defaultPrivFile)) {
			properties.load(fIS);
		}
		catch (Exception e) {
		    logMessage("Error loading default privileges file: " + e.getMessage());
		    e.printStackTrace();
			return defaultPrivileges;
		}

	    Enumeration keys = properties.propertyNames();
	    if (keys == null) {
	    	return defaultPrivileges;
	    }

	    boolean hasValues = false;
	    while (keys.hasMoreElements()) {
	    	String key = keys.nextElement().toString();
	    	String value = properties.getProperty(key);

	    	if (value == null) {
	    		continue;
	    	}
	    	
	    	LDAPAttribute attribute = new LDAPAttribute (key);

	    	// Assume its a boolean if true or false found
	    	if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
	    		logMessage("Privilege: " + key + ", value: " + value);
	    		attribute = new LDAPAttribute(key.toLowerCase() + PRIVILEGE_BOOLEAN, value);
	    		defaultPrivileges.put(key.toLowerCase() + PRIVILEGE_BOOLEAN, attribute);
	    		continue;
	    	}
	    	else if (key.endsWith(PRIVILEGE_ALLOW) || key.endsWith(PRIVILEGE_DENY)) {
	    		hasValues = false;
	    		StringTokenizer sTokenizer = new StringTokenizer (value, separator);
	    		while (sTokenizer.hasMoreTokens()) {
	    			hasValues = true;
	    			attribute.addValue(sTokenizer.nextToken());
	    		}
	    		logMessage("Privilege: " + key + ", value: " + value);
	    		if (key != null && hasValues) {
	    			defaultPrivileges.put(key.toLowerCase(), attribute);
	    		}
	    	}
	    	else {
	    		// Keys that are neither boolean-valued nor list-suffixed are logged and left out
	    		// of the cache.
	    		logMessage("Invalid privilege: " + key);
	    	}
	    }
	    
	    return defaultPrivileges;
	}

	/**
	 * Overlays defaults under the source values: a key already in ctValues keeps the source value,
	 * and each default key missing from it is copied in. ctValues is changed in place and
	 * returned. When ctValues is null or empty the cached defaults table itself comes back, so the
	 * result must not be altered. Example: defaults {a, b} and source {b, c} give a, the source's
	 * b, and c.
	 */
	private Hashtable merge(Hashtable defaultValues, Hashtable ctValues) {
	    logMessage("Calling merge");
	    
	    if (defaultValues == null || defaultValues.size() < 1) {
	    	logMessage("Default values are empty, returning ClearTrust values");
	    	return (ctValues == null) ? new Hashtable () : ctValues;
	    }

	    if (ctValues == null || ctValues.size() < 1) {
	    	logMessage("ClearTrust values are empty, returning default values");
	    	return (defaultValues == null) ? new Hashtable () : defaultValues;
	    }

	    logMessage("Merging default and ClearTrust values");
	    
	    // Loop through default values and grab all values not found in ctValues
	    Enumeration defaultKeys = defaultValues.keys();
	    if (defaultKeys != null) {
	    	while (defaultKeys.hasMoreElements()) {
	    		String key = defaultKeys.nextElement().toString();
	    		logMessage("Default key: " + key);
	    		// Both tables are keyed in lower case by this class, so the lowercasing here
	    		// leaves keys unchanged.
	    		if (ctValues.containsKey(key.toLowerCase())) {
	    			logMessage("ClearTrust contains key: " + key);
	    		}
	    		else {
	    			logMessage("ClearTrust does not contain key: " + key);
	    			ctValues.put(key.toLowerCase(), defaultValues.get(key.toLowerCase()));
	    		}
	    	}
	    }
	    
	    return ctValues;
	}
	
	/**
	 * Relies on doInit having created apiProxy; fetches the user together with its properties in
	 * one call.
	 */
	private IUser getCTUser(String userID) 
	throws IOException, ObjectNotFoundException, TransportException {
	    logMessage("Calling getCTUser");
	    // Retrieve the required user
	    return apiProxy.getUserAndProperties(userID);
	}

	/**
	 * Reads the source user's properties and keeps those whose name starts with "iwt", splitting
	 * each value on the separator. Example with separator ",": "iwtLang" = "en,fr" maps
	 * "iwtlang-at" to an Enumeration of "en" and "fr". A null value is logged and skipped rather
	 * than thrown.
	 */
	private Hashtable getUserAttributes(IUser user) 
	throws IOException, 
	       TransportException, 
	       UserNotAuthorizedException, 
	       CTAuthorizationException {
	    logMessage("Calling getUserAttributes from the ClearTrust database");

	    Hashtable attributes = new Hashtable ();

	    if (user == null) {
	      throw new CTAuthorizationException("Invalid ClearTrust user");
	    }

	    ISparseData sparseProperties 	= null;
	    IAPIObject[] userProperties	= null;

	    int tries 	= 0;
	    int size  	= 0;
	    boolean loop	= false;
	    
	    // Reads the size and then the full range; if the set changes in between, the range read
	    // throws and the whole read repeats, up to three attempts. Example: failing once and then
	    // succeeding leaves tries at 1 and continues.
	    do {
	    	logMessage("Getting the user properties");
	    	sparseProperties = user.getUserProperties();
	    	if (sparseProperties == null) {
	    		return attributes;
	    	}
	    
	    	logMessage("Getting the user properties size");
	    	size = sparseProperties.size();
	    	logMessage("Number of properties: " + size);
	    	if (size < 1) {
	    		logMessage("Zero user properties. Nothing to do here");
	    		return attributes;
	    	}
	    	
	    	loop = false;
	    	logMessage("Retrieving the properties by range");
	    	try {
	    		userProperties = sparseProperties.getByRange(0, size - 1);
	    	}
	    	catch (BadArgumentException e) {
	    	    e.printStackTrace();
	    	    logMessage("User properties were modified during this call. Retrying");
	    		loop = true;
	    		tries++;
	    	}
	    	catch (ArrayIndexOutOfBoundsException e) {
	    	    e.printStackTrace();
	    	    logMessage("User properties were modified during this call. Retrying");
	    		loop = true;
	    		tries++;
	    	}
	    } while (loop && tries < 3);
	    
	    // Reaching here with tries at 3 means every attempt failed, which is an error; a null
	    // array after a successful read gives an empty result.
	    if (userProperties == null && tries < 3) {
	      return attributes;
	    }
	    else if (tries > 2) {
	      throw new CTAuthorizationException("Invalid user properties");
	    }

	    // size is the count read in the same attempt that returned userProperties.
	    for (int i=0; i<size; i++) {
	    	logMessage("Parsing individual property: " + i);
	      
	      IUserProperty userProperty = (IUserProperty) userProperties[i];
	      if (userProperty == null) {
	        throw new CTAuthorizationException("Invalid user property");
	      }
	      
	      String propertyName =  ((IName) userProperty).getName();
	      logMessage("Property name: " + propertyName);
	      
	      if (propertyName == null || ! propertyName.startsWith("iwt")) {
	    	logMessage("Property does not look like a iPlanet portal server user property. Skipping");
	    	continue;
	      }
	      
	      String value = (String) userProperty.getValue();
	      logMessage("Property value: " + value);
	      
	      if(value == null) {
	    	CTAuthorizationException e = new CTAuthorizationException("Invalid user property value");
	    	e.printStackTrace();
	        logMessage("Invalid user property values\n" + e.getMessage(), "Error");
	      }
	      else {
	    	Vector values 				= new Vector ();
	    	StringTokenizer sTokenizer 	= new StringTokenizer (value, separator);
	    	while (sTokenizer.hasMoreTokens()) {
	    		String token = sTokenizer.nextToken();
	    		logMessage("Adding value: \"" + token + "\" to the hash");
	    		values.add(token);
	    	}
	      
	    	if (propertyName != null && values != null) {
		    	logMessage("User property: " + propertyName + ATTRIBUTE_SUFFIX);
	    		attributes.put(propertyName.toLowerCase() + ATTRIBUTE_SUFFIX, values.elements());
	    	}
	      }
	    }
	    
	    return attributes;
	}

	/**
	 * Turns the user's explicit entitlements into privilege entries. An "ACCESS" function puts the
	 * application's URLs on the configured portal web server into the allow or deny URL list, by
	 * the entitlement's accessible flag. Any other function of an application named "iwt..."
	 * becomes a boolean "-pv-ac-" entry or a function name in a "-pv-al-"/"-pv-de-" list. Boolean
	 * keys map to Boolean and all other keys to Enumeration, as convertPrivsToLDAPAttributes
	 * expects.
	 */
	private Hashtable getUserPrivileges(IUser user) 
	throws  IOException, 
	        TransportException, 
	        UserNotAuthorizedException,
	        ObjectNotFoundException,
	        CTAuthorizationException {
	    logMessage("Calling getUserPrivileges from the ClearTrust database");
  
		Hashtable privilegeList 	= new Hashtable ();

	    int size = 0;
	    int tries = 0;
	    boolean loop = false;
	    IAPIObject[] entitlements = null;
	    // Same retry scheme as getUserAttributes, up to three attempts; zero entitlements returns
	    // an empty table before the URL lists are added.
	    do {
		    logMessage("Retrieving the explicit entitlements for the user");
		    
		    ISparseData sparseEntitlements = ((IEntity) user).getExplicitEntitlements();
		    if (sparseEntitlements == null) {
		    	throw new CTAuthorizationException("Invalid explicit entitlement list");
		    }
		    
		    logMessage("Retrieving the size of explicit entitlements");
		    
		    size = sparseEntitlements.size();
		    logMessage("Number of explicit entitlements: " + size);
		    if (size < 1) {
		    	logMessage("Number of explicit entitlements is zero. Nothing to do here");
		    	return privilegeList;
		    }
		    
		    logMessage("Retrieving user entitlements by range");
		    loop = false;
		    try {
			    entitlements = sparseEntitlements.getByRange(0, size - 1);
		    }
		    catch (BadArgumentException e) {
		    	logMessage("User entitlements were modified during this call. Retrying");
		    	loop = true;
		    	tries += 1;
		    }
	    	catch (ArrayIndexOutOfBoundsException e) {
		    	logMessage("User entitlements were modified during this call. Retrying");
		    	loop = true;
		    	tries += 1;
	    	}
	    } while (loop && tries < 3);
	    
	    // Unlike the property read, a null array is also an error here.
	    if (entitlements == null || tries > 2) {
	    	throw new CTAuthorizationException("Invalid user entitlements");
	    }

	    Vector allowURIList = new Vector ();  
	    Vector denyURIList = new Vector ();

	    for (int i=0; i<size; i++) {
	    	logMessage("Parsing individual entitlement: " + i);
	      
	    	// A null entitlement, function, application, URL or web server aborts the whole
	    	// replication with a CTAuthorizationException instead of skipping that item.
	    	IExplicitEntitlement entitlement = (IExplicitEntitlement) entitlements[i];
    	    if (entitlement == null) {
    	    	throw new CTAuthorizationException("Invalid entitlement");
    	    }
    	    
    	    IApplicationFunction applicationFunction = null;
    	    logMessage("Getting application function");
    	    applicationFunction = entitlement.getApplicationFunction();
    	    if (applicationFunction == null) {
				throw new CTAuthorizationException("Invalid application function");
    	    }
    	    
	    	IApplication application = null;
	    	logMessage("Getting application for function");
	    	application = applicationFunction.getApplication(); 
    	    if (application == null) {
	      		throw new CTAuthorizationException("Invalid application");
    	    }
    	    
    	    logMessage("Checking the access on the entitlements");
    	    boolean accessible = entitlement.isAccessible();
    	    
    	    // Retrieve the name of the application function
			logMessage("Getting function name on application function");
    	    String functionName = ((IName) applicationFunction).getName();
    	    logMessage("Function: " + functionName + ", is accessible: " + accessible);
    	    
    	    // The match ignores case, so "access" and "Access" also take the URL path.
    	    if ("ACCESS".equalsIgnoreCase(functionName)) {
    	    	logMessage("Function name is \"ACCESS\". Parsing for URIs");

    	    	IAPIObject[] applicationURIs	= null;
    	    	
    	    	int numURIs 		= 0;
			    // tries is reset because the entitlement read above used the same counter, giving
			    // each URL read its own three attempts.
			    tries = 0;
			    do {
			    	// Parsing application URI's
   			    	logMessage("Retrieving application URIs");
    			    ISparseData sparseURIs = application.getApplicationURLs();

    			    if (sparseURIs == null) {
    		    		throw new CTAuthorizationException("Invalid application URIs");
    			    }
    			    
    			    logMessage("Retrieving application URIs size");
    			    numURIs = sparseURIs.size();
    			    logMessage("Number of application URIs: " + numURIs);
    			    if (numURIs < 1) {
    				    logMessage("Zero application URIs. Nothing to do here");
    				    // break leaves the do/while with numURIs at 0, so the check and loop below
    				    // do nothing for this entitlement.
    				    break;
    			    }
    			    
    			    logMessage("Retrieving appliaction URI by range");
    			    loop = false;
    			    try {
    			    	applicationURIs = sparseURIs.getByRange(0, numURIs - 1);
    			    }
    	    		catch (BadArgumentException e) {
    			    	logMessage("User application URIs were modified during this call. Retrying");
    	    			loop = true;
    	    			tries += 1;
    	    		}
    		    	catch (ArrayIndexOutOfBoundsException e) {
    			    	logMessage("User application URIs were modified during this call. Retrying");
    			    	loop = true;
    			    	tries += 1;
    		    	}
			    } while(loop && tries < 3);
    	    	
			    // Only a non-empty URL set can fail this check; with zero URLs applicationURIs
			    // stays null.
			    if (numURIs > 0 && (applicationURIs == null || tries > 2)) {
			    	throw new CTAuthorizationException("Invalid user application URIs");
			    }
    	    	
			    for (int j = 0; j < numURIs; j++) {
			    	logMessage("Parsing individual application URI: " + j);
			    	IApplicationURL applicationURI = (IApplicationURL) applicationURIs[j];
			    	
			    	if (applicationURI == null) {
		    			throw new CTAuthorizationException("Invalid application URI");
			    	}
			    	
			    	// Retrieve web server associated with the application URI
			    	IWebServer webServer = null;
			    	logMessage("Retrieving the web server associated with the application uri");
			    	webServer	= applicationURI.getWebServer();
			    	if (webServer == null) {
			    		throw new CTAuthorizationException("Invalid web server");
			    	}
			    	    
			    	// Get URI
			    	logMessage("Retrieving the URI");
			    	String uri	= applicationURI.getURI();
			    	
			    	// Get webserver host name
			    	logMessage("Retrieving the web server host name");
			    	String webServerHost	= webServer.getHostname();
			    	logMessage("Application URI: " + uri + ", Web server: " + webServerHost);
			    	
			    	// Host names are compared case-insensitively with the configured portal web
			    	// server, and URLs on other servers are skipped.
			    	if (portalWebServer.equalsIgnoreCase(webServerHost)) {
			    		logMessage("URI is added to the " + (accessible ? "allow" : "deny") + " list");
			    		if (accessible) {
			    			allowURIList.add(uri);
			    		}
			    		else {
			    			denyURIList.add(uri);
			    		}
			    	}
			    	else {
			    		logMessage("URI does not apply here. Skipping");
			    		continue;
			    	}
			    }
    	    }
    	    else {
    	    	logMessage("Application function is not \"ACCESS\"");
    	    	
    	      	// Built the privilege string
    	      	String applicationName = ((IName) application).getName();
    	      	logMessage("Application name: " + applicationName);
    	      	
    	      	// The "iwt" prefix test on the application name is case-sensitive, although the
    	      	// keys it produces are lower-cased.
    	      	if (! applicationName.startsWith("iwt")) {
    	      		logMessage("Application does not apply here. Skipping");
    	      		continue;
    	      	}
    	      	
    	      	// Retrieve application type
    	      	int type = PRIVILEGE_TYPE_NONE;
    	      	
    	      	// Example: application "iwtDesktop" with function "edit" gives boolean key
    	      	// "iwtdesktop-edit-pv-ac-"; application "iwtMail-x" with function "read", when
    	      	// accessible, adds "read" to "iwtmail-x-pv-al-".
    	      	if (applicationName.indexOf("-") != -1) {
    	      		type = PRIVILEGE_TYPE_LIST;
    	      	}
    	      	else {
    	      		type = PRIVILEGE_TYPE_BOOLEAN;
    	      	}

    	      	logMessage("Application type: " + type);
    	      	
    	      	if (type == PRIVILEGE_TYPE_BOOLEAN) {
    	      		logMessage("Privilege type is boolean");
    	      		String privilege = applicationName + "-" + functionName + PRIVILEGE_BOOLEAN;
    	      		// A later entitlement for the same application and function replaces the
    	      		// earlier Boolean.
    	      		privilegeList.put(privilege.toLowerCase(), new Boolean(accessible));
    	      		logMessage("Adding privilege: " + privilege + ", value: " + accessible);
    	      	}
    	      	else if (type == PRIVILEGE_TYPE_LIST) {
    	      		logMessage("Privilege type is list");
    	      		
    	      		Vector values 		= new Vector ();
    	      		
    	      		String privilege = applicationName + (accessible ? PRIVILEGE_ALLOW : PRIVILEGE_DENY);
    	      		
    	      		logMessage("Retrieving privilege values for: " + privilege);

    	      		// Entries are stored under the lower cased privilege name
    	      		Object temp = privilegeList.get(privilege.toLowerCase());
    	      		// An Enumeration can be read only once, so the stored list is drained into a
    	      		// new Vector, the function name appended, and a fresh Enumeration stored back.
    	      		// Example: stored "read" plus function "write" stores "read" and "write".
    	      		if (temp != null) {
    	      			Enumeration enumeration = (Enumeration) temp;
    	      			while (enumeration.hasMoreElements()) {
   	      					String val = enumeration.nextElement().toString();
	  	      				logMessage("Adding value: " + val + ", for privilege: " + privilege);
 	      					values.add(val);
    	      			}
    	      		}
    	      		else {
    	      			logMessage("Oops! Privilege does not hold any values");
    	      		}
    	      		logMessage("Adding the value: " + functionName + ", to the privilege: " + privilege);
    	      		values.add(functionName);
    	      		if (privilege != null && values != null) {
	    	      		privilegeList.put(privilege.toLowerCase(), values.elements());
    	      		}
    	      	}
    	    }
    	}

  		// Both URL lists are always added, even when empty; convertPrivsToLDAPAttributes drops an
  		// empty one, and getModifications then deletes that list from the profile entry if it is
  		// there.
  		logMessage("Adding allow/deny URI list to the privilege list");
    	if (allowURIList != null) {
    		privilegeList.put(PORTAL_URI_PRIV_LIST + PRIVILEGE_ALLOW, allowURIList.elements());
    	}
    	if (denyURIList != null) {
    		privilegeList.put(PORTAL_URI_PRIV_LIST + PRIVILEGE_DENY, denyURIList.elements());
    	}
    	
    	return privilegeList;
  	}

	/**
	 * Diffs source entries against profile entries of one kind. A key in both gives REPLACE with
	 * the source attribute, or DELETE of the profile attribute when the source attribute has no
	 * values; a key only in the source gives ADD; a key only on the profile gives DELETE. Example:
	 * source {a, b} and profile {b, c} give ADD a, REPLACE b, DELETE c.
	 */
	private LDAPModificationSet getModifications(Hashtable ctEntries, Hashtable profileEntries) {
	    logMessage("Calling getModifications");

	    LDAPModificationSet modSet = new LDAPModificationSet ();

	    Enumeration ctKeys = ctEntries.keys();
	    if (ctKeys != null && ctKeys.hasMoreElements()) {
	    	do {
	    		String key = ctKeys.nextElement().toString();
    		    logMessage("ClearTrust entry key: " + key);
	    		if (profileEntries.containsKey(key.toLowerCase())) {
	    		    logMessage("Profile server contains the key: " + key);
	    			LDAPAttribute ctAttribute = (LDAPAttribute) ctEntries.get(key.toLowerCase());
	    			if (ctAttribute == null) {
	    				continue;
	    			}
	    			// Removing the matched key from profileEntries, the caller's table, is what
	    			// keeps it out of the DELETE pass below.
	    			LDAPAttribute profileAttribute = (LDAPAttribute) profileEntries.remove(key);
	    			if (profileAttribute == null) {
	    				modSet.add (LDAPModification.REPLACE, ctAttribute);
	    			}
	    			else {
	    				Enumeration ctValues 		= ctAttribute.getStringValues();

	    				if (ctValues != null && ctValues.hasMoreElements()) {
	    					modSet.add (LDAPModification.REPLACE, ctAttribute);
	    				}
	    				else {
	    					modSet.add (LDAPModification.DELETE, profileAttribute);
	    				}
	    			}
	    	    }
	    		else {
	    			logMessage("Profile server does not contain the key: " + key);
	    			modSet.add (LDAPModification.ADD, (LDAPAttribute) ctEntries.get(key.toLowerCase()));
	    		}
	    	} while (ctKeys.hasMoreElements());
	    }

	    logMessage("Checking for remaining profile keys");
	    
	    // Whatever is left in profileEntries exists only on the profile entry and is deleted.
	    Enumeration profileKeys = profileEntries.keys();
	    if (profileKeys != null && profileKeys.hasMoreElements()) {
    		do {
    			String key = profileKeys.nextElement().toString();
    			logMessage("Removing profile key: " + key);
				modSet.add (LDAPModification.DELETE, (LDAPAttribute) profileEntries.get(key.toLowerCase()));
    		} while (profileKeys.hasMoreElements());
	    }
	    
	    return modSet;
	}
	
	/**
	 * Logs msg with type "Info".
	 */
	private static void logMessage(String msg) {
		logMessage(msg, "Info");
	}

	/**
	 * Each message goes to standard output with a timestamp, and also to the log file when debug
	 * is on and enableDebugIfRequired has opened the stream.
	 */
	private static void logMessage(String msg, String type) {
		if (debug && logStream != null) {
			logStream.println(new Date() + " - <CTReplicator>: " + msg);	
		}
		System.out.println(new Date() + " - <CTReplicator>: " + msg);
	}
	
	/**
	 * Drains the enumeration while logging each value and returns a new Enumeration over the
	 * collected strings, since the input cannot be read again; null or empty input gives an empty
	 * Enumeration.
	 */
	private Enumeration printEnumeration(Enumeration enumeration) {
		if (enumeration != null && enumeration.hasMoreElements()) {
	   		Vector vector = new Vector ();	
			do {
				String temp = enumeration.nextElement().toString();
				vector.add(temp);
				logMessage("Value: " + temp);
			} while (enumeration.hasMoreElements());
			return vector.elements();
		}
		else {
			return new Vector ().elements();
		}
	}

	/**
	 * Order matters: doInit must run before the proxy and settings are used, and the connection
	 * must be open before doesUserExist. Defaults are merged after conversion, so both sides hold
	 * LDAPAttribute values. Any exception is logged and rethrown as a CTAuthorizationException
	 * carrying only its message.
	 */
	public void replicateUser(String user) throws CTAuthorizationException {
		logMessage("Calling replicateUser");
		if (user == null) {
			logMessage("Invalid user");
			throw new CTAuthorizationException("Invalid user id");
		}
		try {
			doInit();
			connectToProfileServer();
			IUser ctUser 			= getCTUser(user);
			// A null entry means the user is new and is created below; other lookup errors end the
			// run.
			LDAPEntry userEntry 	= doesUserExist(user);
			// Conversion drains the Enumerations from getUserAttributes and getUserPrivileges, so
			// each table is converted exactly once.
			Hashtable ctUserAttributes	= convertAttrsToLDAPAttributes(getUserAttributes(ctUser));
			Hashtable ctUserPrivileges	= convertPrivsToLDAPAttributes(getUserPrivileges(ctUser));
			ctUserAttributes	= merge(getDefaultProperties(), ctUserAttributes);
			ctUserPrivileges	= merge(getDefaultPrivileges(), ctUserPrivileges);

			if (userEntry != null) {
				Hashtable profileAttributes	= getAttributesFromEntry(userEntry);
				Hashtable profilePrivileges	= getPrivilegesFromEntry(userEntry);
				
				LDAPModificationSet attrModSet	= getModifications(ctUserAttributes, profileAttributes);
				LDAPModificationSet privModSet	= getModifications(ctUserPrivileges, profilePrivileges);
				
				// Attribute changes are copied in first and privilege changes after, so one modify
				// request updates both.
				LDAPModificationSet modSet	= new LDAPModificationSet ();

				LDAPModification modification = null;
				for (int i=0; i<attrModSet.size(); i++) {
					modification = attrModSet.elementAt(i);
					modSet.add(modification.getOp(), modification.getAttribute());
				}

				for (int i=0; i<privModSet.size(); i++) {
					modification = privModSet.elementAt(i);
					modSet.add(modification.getOp(), modification.getAttribute());
				}

				// When the entry already matches, no modify request is sent.
				if (attrModSet.size() + privModSet.size() > 0) {
					modifyProfileUser(user, modSet);
				}
				else {
					logMessage("Nothing to modify");
				}
			}
			else {
				logMessage("User does not exist in profile server. Creating");
				// createProfileUser receives the merged tables, so defaults reach a new entry just
				// as they reach an updated one.
				createProfileUser(user, ctUserAttributes, ctUserPrivileges);
			}
		}
		catch (Exception e) {
			logMessage("Error: " + e.getMessage());
			e.printStackTrace();
			throw new CTAuthorizationException (e.getMessage());
		}
		finally {
			try {
				// Runs after success and failure alike; a disconnect error is only logged, so the
				// result or the exception from the try block still stands.
				if (ldapConnection != null && ldapConnection.isConnected()) {
					ldapConnection.disconnect();
				}
			}
			catch (LDAPException e) {
				logMessage("Error disconnecting from profile server: " + e.getMessage());
			}
		}
	}
}
