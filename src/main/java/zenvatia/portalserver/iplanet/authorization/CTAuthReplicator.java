/*
 * Copies a user's portal profile data from the ClearTrust entitlements store into an entry on an
 * LDAP profile server. replicateUser drives each run. doInit loads configuration and the two API
 * proxies once into static fields, and connectToProfileServer opens a per-instance LDAP
 * connection. The user's "iwt" properties and per-application authorization results are then read
 * from ClearTrust and turned into LDAP attributes with lowercase names. If the profile entry
 * exists, its attributes and privileges are compared with those and the differences are sent as
 * one modify request; otherwise a new entry is created. The list of applications comes from a
 * shared ApplicationCache that the first constructor call starts, and the LDAP connection is
 * closed in a finally block.
 */
package zenvatia.portalserver.iplanet.authorization;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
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
import zenvatia.api.client.IName;
import zenvatia.api.client.ISparseData;
import zenvatia.api.client.IUser;
import zenvatia.api.client.IUserProperty;
import zenvatia.api.client.ObjectNotFoundException;
import zenvatia.api.client.TransportException;
import zenvatia.api.client.UserNotAuthorizedException;
import zenvatia.portalserver.iplanet.common.CommonUtils;
import zenvatia.portalserver.iplanet.exception.CTAuthorizationException;
import zenvatia.portalserver.iplanet.exception.PropertyException;
import zenvatia.runtime.RuntimeAPI;
import zenvatia.runtime.RuntimeAPIException;

/**
* Core user profile-server replicator. This class connects to the ClearTrust 
* server to get/set users/application data
*/
public class CTAuthReplicator
{
	/**
	 * Added as the first value of each converted user attribute whose name contains a hyphen but
	 * does not end with one; requireHack decides which names qualify.
	 */
	private static final String  RESERVED_VALUE           	=	"0---iwt-Profile-Reversed---0";
	/**
	 * Base name of the two URI privilege lists built in getUserPrivileges; the allow and deny
	 * suffixes are appended to it.
	 */
	private static final String  PORTAL_URI_PRIV_LIST	  	=	"iwtuser-urlprivlist";
	/**
	 * Suffix that marks a user attribute: getUserAttributes appends it to each property name, and
	 * getAttributesFromEntry keeps only entry attributes ending with it.
	 */
	private static final String  ATTRIBUTE_SUFFIX		  	=	"-at";
	/**
	 * Suffix of boolean privileges, whose table value is a Boolean rather than an Enumeration
	 * until conversion.
	 */
	private static final String  PRIVILEGE_BOOLEAN		  	=	"-pv-ac-";
	/**
	 * Suffixes of list privileges: each function the user was allowed or denied is collected under
	 * the application name plus one of these.
	 */
	private static final String  PRIVILEGE_ALLOW		  	=	"-pv-al-";
	private static final String  PRIVILEGE_DENY			  	=	"-pv-de-";

	/**
	 * Chosen per application in getUserPrivileges: names with a hyphen give list privileges, names
	 * without one give boolean privileges.
	 */
	private static final int 	 PRIVILEGE_TYPE_NONE	  	=	0;
	private static final int 	 PRIVILEGE_TYPE_BOOLEAN   	=	1;
	private static final int 	 PRIVILEGE_TYPE_LIST	  	=	2;
	
	private static final String	 CN						  	= "cn";
	private static final String	 UID					  	= "uid";
	private static final String	 PARENT					  	= "parent";
	private static final String	 PROFILE_ID				  	= "profileid";
	private static final String	 PROFILE_TYPE			  	= "profiletype";
	private static final String	 OC						  	= "objectClass";
	/**
	 * Both object classes are written on every new profile entry.
	 */
	private static final String	 USER_OC[]				  	= { "webtopprofile", "webtopuser" };
	
	private static final String	 USER_PROFILE_TYPE		  	= "user";

	/**
	 * These static handles and settings are shared by all instances and filled by doInit; only
	 * ldapConnection belongs to an instance.
	 */
	private static RuntimeAPI		        runtimeAPI 		= null;
	private static APIServerProxy		    apiProxy   		= null;

	/**
	 * Set only after every doInit step completes, so a failure in any step leaves it false and the
	 * next replicateUser call retries the whole initialization.
	 */
	private static boolean					initialized		= false;
	
	/**
	 * Read from configuration in getProperties; until then logMessage writes only to standard
	 * output.
	 */
	private static boolean  			    debug          	= false;
	private static PrintStream		        logStream		= null;
	private static String				    logFile			= null;

	private static String                   separator 		= null;
	private static String                   portalWebServer = null;

	/**
	 * Replaced on every replicateUser call and disconnected in that call's finally block.
	 */
	private LDAPConnection					ldapConnection	= null;

	private static String					rootDN			= null;
	private static String					portalDomain	= null;
	private static String					userDN			= null;
	private static String					userPassword	= null;
	private static String					profileServer	= null;
	private static int                      profilePort     = 0;
	
	private static ApplicationCache     	appCache		= null;

	/**
	 * Starts one ApplicationCache for the whole class on the first construction; the class lock
	 * keeps two concurrent constructors from both starting one.
	 */
	public CTAuthReplicator() {
		synchronized (CTAuthReplicator.class) {
			if (appCache == null) {
				appCache = new ApplicationCache();
				appCache.start();
			}
		}
	}

	/**
	* Reads the required properties information from the central properties list.
	*
	* @return        None
	* @exception     PropertyException  
	*/
	private static void getProperties() throws PropertyException {
		// Every property except the log file is required: a missing one throws PropertyException
		// out of doInit, so initialized stays false.
		logMessage("Calling getProperties");
		
		debug				=	CommonUtils.getBooleanProperty( "securecontrol.integration.portal.debug" );
		portalWebServer 	=	CommonUtils.getStringProperty( "securecontrol.integration.portal.portalserver" );
		separator       	= 	CommonUtils.getStringProperty( "securecontrol.integration.portal.separator" );
		rootDN				= 	CommonUtils.getStringProperty( "securecontrol.integration.portal.rootdn" );
		portalDomain		= 	CommonUtils.getStringProperty( "securecontrol.integration.portal.portaldomain" );
		userDN				= 	CommonUtils.getStringProperty( "securecontrol.integration.portal.dirsvruser" );
		userPassword		= 	CommonUtils.getStringProperty( "securecontrol.integration.portal.dirsvrpasswd" );
		profileServer		= 	CommonUtils.getStringProperty( "securecontrol.integration.portal.profileserver" );
		profilePort		    =   CommonUtils.getIntProperty( "securecontrol.integration.portal.profileport" );
		// The log file is optional; when it is absent, logFile stays null and
		// enableDebugIfRequired opens no file stream.
		try {
			logFile		= 	CommonUtils.getStringProperty( "securecontrol.integration.portal.ctauthlog" );
		} catch (PropertyException pE) {
		}
	}
	
	/**
	* Enables debugging if required.
	*
	* @return        None
	* @exception     FileNotFoundException 
	*/
	private static void enableDebugIfRequired() throws FileNotFoundException {
		logMessage("Calling enableDebugIfRequired");
		// The stream is opened at most once per class, and FileOutputStream truncates an existing
		// file of that name.
		if (debug && logStream == null && logFile != null) {
			logMessage("Creating new log stream");
			logStream = new PrintStream( new FileOutputStream( logFile ) );
		}
		
		logMessage("Portal web server:                    "+ portalWebServer );
		logMessage("Separator:                            "+ separator );
		logMessage("Root DN:                              "+ rootDN );
		logMessage("Profile admin user dn:                "+ userDN );
		// The password is masked so it never reaches the logs.
		logMessage("Profile admin user password:          "+ "********" );
		logMessage("Profile server:                       "+ profileServer );
		logMessage("Profile port:                         "+ profilePort );
	}
	
	/**
	* Gets the proxy instance of the ClearTrust Admin API server.
	*
	* @return        None
	* @exception     Exception 
	*/
	private static void getAdminAPI( boolean force ) throws Exception {
		logMessage("Calling getAdminAPI");
		// The proxy is created only while the field is null, so the force flag matters only until
		// one call succeeds; later calls reuse that proxy.
		if ( apiProxy == null ) {
			logMessage("Creating instance of Admin API");
			apiProxy = CommonUtils.getEntitlementsConnection( force );
		} 
	}
	
	/**
	* Gets the proxy instance of the ClearTrust Runtime API server.
	*
	* @return        None
	* @exception     Exception 
	*/
	private static void getRuntimeAPI( boolean force ) throws Exception {
		logMessage("Calling getRuntimeAPI");
		// Same lazy creation as getAdminAPI: once set, the runtime handle is reused and the force
		// flag is not passed again.
		if ( runtimeAPI == null ) {
			logMessage("Creating instance of Runtime API");
			runtimeAPI = CommonUtils.getRuntimeAPI( force );
		} 
	}
	
	/**
	* Initializes the class.
	*
	* @return        None
	* @exception     Exception 
	*/
	private static void doInit() throws Exception {
		if (initialized) {
			return;
		}
		logMessage("Reading the required properties");
		// Properties must be read before logging setup and before the proxies, since the debug
		// flag, the log file and the connection settings come from them.
		getProperties();
		enableDebugIfRequired();

		logMessage("Getting the instance of Admin API server proxy");
		getAdminAPI( false );
		getRuntimeAPI( false );
		
		initialized = true;
	}

	/**
	* Connects to the profile server using the given connection information.
	*
	* @return        None
	* @exception     LDAPException 
	* @exception     CTAuthorizationException 
	*/
	private void connectToProfileServer() throws LDAPException, CTAuthorizationException {
		logMessage("Calling connectToProfileServer");
		// Rejects a missing host or a port below 1 before any network call is made.
		if (profileServer == null || profilePort < 1) {
			throw new CTAuthorizationException("Invalid profile server DNS name or port");
		}

		logMessage("Connecting to profile server");
		ldapConnection = new LDAPConnection();
		// Binds with LDAP protocol version 3, using the configured admin DN and password.
		ldapConnection.connect( 3 /* ldap version is 3 */, profileServer, profilePort, userDN, userPassword);
		// A size limit of 0 removes the client-side limit on the number of search results.
		ldapConnection.setOption( LDAPConnection.SIZELIMIT, new Integer(0) );
	}

	/**
	* Checks of a hyphenated property value is required to be reversed.
	*
	* @return        true  
	*                false 
	*/
	private boolean requireHack( String attributeName ) {
		// Example: "iwtdesktop-x-at" returns true, while "abc" and "abc-" return false. Every key
		// built by getUserAttributes ends in "-at", so each of those keys returns true.
		if ( (attributeName.indexOf( "-" ) != -1) && (!attributeName.endsWith( "-" )) ) {
			return true;
		}
		return false;
	}
	
	/**
	* Checks if a user exists in the profile server.
	*
	* @return        LDAPEntry entry if exists  
	*				 null            if not
	* @exception     LDAPException 
	*/
	private LDAPEntry doesUserExist( String userID ) throws LDAPException {
		logMessage("Calling doesUserExist");
		
		logMessage("Checking to see if user: "+ userID + ", exist in profile server");
		// DN example: user "u1", domain "d1" and rootDN "o=portal" give "cn=u1,cn=d1,o=portal";
		// createProfileUser, deleteProfileUser and modifyProfileUser build the same form.
		String dnToRead = CN + "=" + userID + "," +
						CN + "=" + portalDomain + "," +
						rootDN;
		logMessage("User dn is: "+ dnToRead);
		try {
			LDAPEntry entry = ldapConnection.read( dnToRead );
			return entry;
		} catch (LDAPException lE) {
			// Only a missing entry maps to null, which tells replicateUser to create the user; any
			// other LDAP error propagates.
			if ( lE.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT ) {
				logMessage("User: "+ userID +", does not exist");
				return null;	
			} else {
				throw lE;
			}
		}
	}
	
	/**
	* Creates a new profile entry for the given user.
	*
	* @return        None
	* @exception     CTAuthorizationException 
	* @exception     LDAPException 
	*/
	private void createProfileUser( String userID, Hashtable userProperties, Hashtable userPrivileges ) throws 
			CTAuthorizationException, 
			LDAPException 
	{
    	 logMessage("Calling createProfileUser");
    	 logMessage("Creating new Profile entry for user: "+ userID);

		 LDAPAttributeSet attrSet = new LDAPAttributeSet();
		 // Fixed identity attributes; for user "u1" in domain "d1", parent is "/d1" and profileid
		 // is "/d1/u1".
		 attrSet.add ( new LDAPAttribute( OC, USER_OC ) );
		 attrSet.add ( new LDAPAttribute( CN, userID ) );
		 attrSet.add ( new LDAPAttribute( UID, userID ) );
		 attrSet.add ( new LDAPAttribute( PROFILE_TYPE, USER_PROFILE_TYPE ) );
		 attrSet.add ( new LDAPAttribute( PARENT, "/"+ portalDomain ) );
		 attrSet.add ( new LDAPAttribute( PROFILE_ID, "/"+ portalDomain + "/"+ userID ) );

		logMessage("Adding user attributes");
		// The tables hold LDAPAttribute objects produced by the convert methods; null entries are
		// skipped.
		Enumeration values = userProperties.elements();
		if (values != null) {
			while( values.hasMoreElements() ) {
				LDAPAttribute attribute 	= (LDAPAttribute)values.nextElement();
				if (attribute != null) {
					attrSet.add( attribute );
				}
			}
		}
		
		logMessage("Adding user privileges");
		values = userPrivileges.elements();
		if (values != null) {
			while( values.hasMoreElements() ) {
				LDAPAttribute attribute 	= (LDAPAttribute)values.nextElement();
				if (attribute != null) {
					attrSet.add( attribute );
				}
			}
		}

		// This local userDN shadows the static bind DN field, which keeps its value.
		String userDN = CN + "=" + userID + "," +
						CN + "=" + portalDomain + "," +
						rootDN;
		logMessage("Adding user with dn: "+ userDN);
		LDAPEntry entry = new LDAPEntry( userDN, attrSet );
		// Adding an entry whose DN already exists fails with an LDAPException; replicateUser calls
		// this only after doesUserExist returned null.
		ldapConnection.add( entry );
	}

	/**
	* Deletes the given user from the profile server.
	*
	* @return        None
	* @exception     LDAPException 
	*/
	private void deleteProfileUser( String userID ) throws LDAPException {
		logMessage("Calling deleteProfileUser");
		
		String userDN = CN + "=" + userID + "," +
						CN + "=" + portalDomain + "," +
						rootDN;
		logMessage("Deleting user with dn: "+ userDN);
		ldapConnection.delete( userDN );
	}

	/**
	* Modifies the given user entry.
	*
	* @return        None
	* @exception     LDAPException 
	*/
	private void modifyProfileUser( String userID, LDAPModificationSet modSet ) throws LDAPException {
		logMessage("Calling modifyProfileUser");
		
		String userDN = CN + "=" + userID + "," +
						CN + "=" + portalDomain + "," +
						rootDN;
		logMessage("Modifying user with dn: "+ userDN);
		ldapConnection.modify( userDN, modSet );
	}

	/**
	* Converts the given user attributes Hashtable to Hashtable containing LDAP attributes
	*
	* @return        Hashtable
	*/
	private Hashtable convertAttrsToLDAPAttributes( Hashtable userProperties ) {
		logMessage("Calling convertAttrsToLDAPAttributes");
		
		// Null or empty input gives an empty table rather than null, so callers can enumerate the
		// result directly.
		if ( userProperties == null || userProperties.size() < 1) {
			logMessage("User properties are empty");
			return new Hashtable();
		}
		Hashtable attrs = new Hashtable( userProperties.size() );

		Enumeration keys = userProperties.keys();
		while ( keys.hasMoreElements() ) {
			String key = (String)keys.nextElement();
			logMessage("Converting attribute: "+ key);
			LDAPAttribute attribute = new LDAPAttribute( key );
			// The reserved value is added before the real values, so it is always the first value
			// of the attribute.
			if ( requireHack( key ) ) {
				attribute.addValue( RESERVED_VALUE );
			}
			boolean hasValues = false;
			// The lookup uses the lowercased key, which matches the lowercase keys
			// getUserAttributes stores. The stored Enumeration is consumed here, so converting the
			// same table a second time finds no values.
			Enumeration values = (Enumeration)userProperties.get( key.toLowerCase() );
			
			if (values != null) {
				while ( values.hasMoreElements() ) {
					hasValues = true;
					attribute.addValue( values.nextElement().toString() );
				}
			}
			// Attributes without any real value are dropped, even if the reserved value was
			// already added to them.
			if ( key != null && attribute != null && hasValues) {
				attrs.put( key.toLowerCase(), attribute  );
			}
		}

		return attrs;
	}

	/**
	* Converts the given user privileges Hashtable to Hashtable containing LDAP attributes
	*
	* @return        Hashtable
	*/
	private Hashtable convertPrivsToLDAPAttributes( Hashtable userPrivileges ) {
		logMessage("Calling convertPrivsToLDAPAttributes");
		
		if ( userPrivileges == null || userPrivileges.size() < 1) {
			logMessage("Privileges are empty");
			return new Hashtable();
		}
		Hashtable attrs = new Hashtable( userPrivileges.size() );

		Enumeration keys = userPrivileges.keys();
		while ( keys.hasMoreElements() ) {
			String key = (String)keys.nextElement();
			logMessage("Converting privilege: "+ key);
			LDAPAttribute attribute = new LDAPAttribute( key );

			Object value			= userPrivileges.get( key.toLowerCase() );
			Enumeration values		= null;
			boolean hasValues		= false;

			// Boolean privileges hold a Boolean that is written as "true" or "false"; for example,
			// "mail-send-pv-ac-" mapped to TRUE becomes the single value "true". Every other key
			// holds an Enumeration, which is drained here.
			if ( key.endsWith( PRIVILEGE_BOOLEAN ) ) {
				hasValues = true;
				attribute.addValue( ((Boolean)value).toString() );				
			} else {
				values = (Enumeration)value;
				if (values != null) {
					while ( values.hasMoreElements() ) {
						hasValues = true;
						attribute.addValue( values.nextElement().toString() );
					}
				}
			}

			// Empty lists, such as a URI list with no entries, are dropped and so are never
			// written.
			if ( key != null && attribute != null && hasValues) {
				attrs.put( key.toLowerCase(), attribute  );
			}
		}

		return attrs;
	}

	/**
	* Fetches the individual user attributes from the given user's entry.
	*
	* @return        Hashtable
	* @exception     CTAuthorizationException
	*/
	private Hashtable getAttributesFromEntry( LDAPEntry entry ) throws CTAuthorizationException {
		logMessage("Calling getAttributesFromEntry");
		if ( entry == null ) {
			logMessage("Invalid entry");
			throw new CTAuthorizationException("Invalid user entry");
		}
		
		LDAPAttributeSet attrSet = entry.getAttributeSet();
		if ( attrSet == null ) {
			logMessage("Invalid attribute set");
			throw new CTAuthorizationException("User entry does not have attributes");
		}
		
		// An entry with no attributes is treated as an error, not as an empty result.
		Enumeration attributes = attrSet.getAttributes();
		if ( attributes == null || !attributes.hasMoreElements() ) {
			logMessage("Invalid attribute list");
			throw new CTAuthorizationException("User entry does not have attributes");
		}
		
		String name;
		Hashtable userProperties = new Hashtable();

		do {
			LDAPAttribute attribute = (LDAPAttribute)attributes.nextElement();
			if ( attribute != null ) {
				name = attribute.getName();
				// Only attributes whose names end with the "-at" suffix and that have at least one
				// string value are returned, keyed by lowercase name; attributes such as cn or
				// objectClass are ignored.
				if ( name != null && name.endsWith( ATTRIBUTE_SUFFIX ) ) {
					logMessage("Adding attribute: "+ name +", to list" );
					Enumeration values = attribute.getStringValues();
					if (values != null && values.hasMoreElements() ) {
						userProperties.put( name.toLowerCase(), attribute );
					}
				}
			}
		} while ( attributes.hasMoreElements() );
		return userProperties;
	}

	/**
	* Fetches the individual user privileges from the given user's entry.
	*
	* @return        Hashtable
	* @exception     CTAuthorizationException
	*/
	private Hashtable getPrivilegesFromEntry( LDAPEntry entry ) throws CTAuthorizationException {
		logMessage("Calling getPrivilegesFromEntry");
		if ( entry == null ) {
			logMessage("Invalid entry");
			throw new CTAuthorizationException("Invalid user entry");
		}
		
		LDAPAttributeSet attrSet = entry.getAttributeSet();
		if ( attrSet == null ) {
			logMessage("Invalid attribute set");
			throw new CTAuthorizationException("User entry does not have attributes");
		}
		
		Enumeration attributes = attrSet.getAttributes();
		if ( attributes == null || !attributes.hasMoreElements() ) {
			logMessage("Invalid attribute list");
			throw new CTAuthorizationException("User entry does not have attributes");
		}
		
		String name;
		Hashtable userPrivileges = new Hashtable();

		do {
			LDAPAttribute attribute = (LDAPAttribute)attributes.nextElement();
			if ( attribute != null ) {
				name = attribute.getName();
				// Same scan as getAttributesFromEntry, but it keeps names ending in any of the
				// three privilege suffixes, so profile privileges line up with the keys built by
				// getUserPrivileges.
				if ( name != null && (name.endsWith( PRIVILEGE_BOOLEAN ) || name.endsWith( PRIVILEGE_ALLOW ) || name.endsWith( PRIVILEGE_DENY )) ) {
					logMessage("Adding privilege: "+ name +", to list" );
					Enumeration values = attribute.getStringValues();
					if (values != null && values.hasMoreElements() ) {
						userPrivileges.put( name.toLowerCase(), attribute );
					}
				}
			}
		} while ( attributes.hasMoreElements() );
		return userPrivileges;
	}

	/**
	* Retrieves the ClearTrust user entry for the given user.
	*
	* @return        IUser
	*/
	private IUser getCTUser( String userID ) throws IOException, ObjectNotFoundException, TransportException {
		logMessage("Calling getCTUser");
		// Relies on the apiProxy that doInit has set.
		return apiProxy.getUserAndProperties( userID );
	}

	/**
	* Retrieves the user attributes data from the ClearTrust database.
	*
	* @return        Hashtable
	* @exception     IOException
	* @exception     TransportException 
	* @exception     UserNotAuthorizedException 
	* @exception     CTAuthorizationException
	*/
	private Hashtable getUserAttributes( IUser user ) throws IOException,
															TransportException, 
															UserNotAuthorizedException, 
															CTAuthorizationException 
	{
		logMessage("Calling getUserAttributes from the ClearTrust database");

		Hashtable attributes = new Hashtable();
		if (user == null) {
			throw new CTAuthorizationException("Invalid ClearTrust user");
		}

		int tries 					= 0;
		int size 					= 0;
		boolean loop 				= false;
		IAPIObject userProperties[] = null;

		// The size is read again on each attempt, because getByRange throws BadArgumentException
		// or ArrayIndexOutOfBoundsException when the property set changes between size() and the
		// range read. At most three attempts are made.
		do {
			logMessage("Getting the user properties");
			ISparseData sparseProperties = user.getUserProperties();
			if (sparseProperties == null) {
				return attributes;
			}
			
			logMessage("Getting the user properties size");
			size = sparseProperties.size();
			logMessage("Number of properties: "+ size);
			if ( size < 1) {
				logMessage("Zero user properties. Nothing to do here");
				return attributes;
			}
			loop = false;
			logMessage("Retrieving the properties by range");
			try {
				userProperties = sparseProperties.getByRange( 0, size - 1 );
			} catch( BadArgumentException bE ) {
				bE.printStackTrace();
				logMessage("User properties were modified during this call. Retrying");
				loop = true;
				tries++;
			} catch (ArrayIndexOutOfBoundsException aE) {
				aE.printStackTrace();
				logMessage("User properties were modified during this call. Retrying");
				loop = true;
				tries++;
			}
		} while ( loop && tries < 3 );

		// After a successful read tries is below 3; a null array at that point means there is
		// nothing to convert.
		if ( userProperties == null && tries < 3 ) {
			return attributes;
		}

		// Three failed attempts leave tries at 3 and end the loop, so the call fails instead of
		// returning partial data.
		if (tries > 2 ) {
			throw new CTAuthorizationException("Invalid user properties");
		}
		
		String propertyName = null;
		for ( int i = 0; i < size; i++ ) {
			logMessage("Parsing individual property: "+ i);
			IUserProperty userProperty = (IUserProperty)userProperties[i];
			if (userProperty == null) {
				throw new CTAuthorizationException("Invalid user property");
			}

			propertyName = ((IName)userProperty).getName();

			logMessage("Property name: "+ propertyName);
			// Only properties whose names start with "iwt" are replicated; all others are skipped.
			if ( propertyName != null && propertyName.startsWith( "iwt" ) ) {
				String value = (String)userProperty.getValue();
				logMessage("Property value: "+ value);
				// A null value skips only that property; the remaining properties are still
				// processed.
				if (value == null) {
					CTAuthorizationException e = new CTAuthorizationException("Invalid user property value");
					e.printStackTrace();
					logMessage("Invalid user property values\n"+ e.getMessage(), "Error");
					continue;
				}
	
				Vector values = new Vector();
				// Each character of separator acts as a delimiter, and empty tokens are dropped.
				// For example, separator "|" and value "a||b" give the values "a" and "b".
				StringTokenizer sTokenizer = new StringTokenizer( value, separator );
				String token;
				
				while( sTokenizer.hasMoreTokens() ) {
					token = sTokenizer.nextToken();
					logMessage("Adding value: \""+ token +"\" to the hash");
					values.add( token );					
				}
	
				if (propertyName != null && values != null) {
					logMessage("User property: "+ propertyName + ATTRIBUTE_SUFFIX);
					// Key example: property "iwtDesktop-x" becomes "iwtdesktop-x-at". The value is
					// an Enumeration, which convertAttrsToLDAPAttributes consumes once.
					attributes.put( propertyName.toLowerCase() + ATTRIBUTE_SUFFIX, values.elements() );
				}
			} else {
				logMessage("Property does not look like a iPlanet portal server user property. Skipping");
			}
		}

		return attributes;
	}

	/**
	* Retrieves the user privileges data from the ClearTrust database for the given user.
	*
	* @return        Hashtable
	* @exception     IOException
	* @exception     TransportException 
	* @exception     UserNotAuthorizedException
	* @exception     RuntimeAPIException
	* @exception     CTAuthorizationException
	*/
	private Hashtable getUserPrivileges( String user ) throws IOException,
													        TransportException, 
														    UserNotAuthorizedException,
															ObjectNotFoundException,
														    RuntimeAPIException, 
														    CTAuthorizationException 
	{
		logMessage("Calling getUserPrivileges from the ClearTrust database");

		Hashtable privilegeList = new Hashtable();

		logMessage("Retrieving the application/function/URIs from application cache");
		// Applications come from the shared ApplicationCache started in the constructor, not from
		// a fresh query.
		Enumeration applications = ApplicationCache.getApplicationCache();
		if ( applications == null || !applications.hasMoreElements() ) {
			logMessage("No applications. Skipping");
			return privilegeList;
		}

		ApplicationCollection collection = null;
		String applicationName	= null;
		String functionName		= null;
		Enumeration functions	= null;
		
		Vector allowURIList 	= new Vector();
		Vector denyURIList	 	= new Vector();

		Map userMap				= new HashMap();
		// The same user map is passed to every authorization call.
		userMap.put( "SC_USER_ID", user );
		
		do {
			logMessage("Retrieving the next application");
			collection		= (ApplicationCollection)applications.nextElement();
			applicationName = collection.getName();

			logMessage("Application: "+ applicationName);
			logMessage("Retrieving the application functions");
			functions		= collection.getApplicationFunctions();

			if (functions != null && functions.hasMoreElements() ) {
				do {
					functionName 	= functions.nextElement().toString();

					logMessage("Function: "+ functionName +", for application: "+ applicationName );

					Map resourceMap = new HashMap();
					resourceMap.put( "TYPE", "APP_FUNCTION" );
					resourceMap.put( "APPLICATION_NAME", applicationName );
					resourceMap.put( "FUNCTION_NAME", functionName );

					// One runtime authorization call is made for each function of each
					// application.
					Map authResultMap	= runtimeAPI.authorize( userMap, resourceMap );

					boolean accessible	= false;
					String authResult	= authResultMap.get( "AUTHORIZATION_RESULT" ).toString();
					String returnCode   = authResultMap.get( "RETURN_CODE" ).toString();
					
					logMessage("Authorization result: "+ authResult);

					// Functions for which the user has no entitlement contribute nothing, not even
					// a deny.
					if ( authResult.equalsIgnoreCase( "NO_ENTITLEMENT_DENY" ) ) {
						logMessage("No entitlement for this user. Skipping");
						continue;
					} 
					
					// A return code that is neither allowed nor denied leaves accessible false, so
					// the code below treats that result like a denial.
					if ( returnCode.equalsIgnoreCase( "ACCESS_ALLOWED" ) ) {
						accessible = true;
					} else if ( returnCode.equalsIgnoreCase( "ACCESS_DENIED" ) ) {
						accessible = false;
					}

					// For the ACCESS function, every URI of the application goes to the allow list
					// or the deny list, and these two lists collect URIs across all applications.
					if ( "ACCESS".equalsIgnoreCase( functionName ) ) {
						/* function name is ACCESS and the application name holds the list of URIs */
						Enumeration uris = collection.getURIs();

						if (uris != null && uris.hasMoreElements() ) {
							do {
								String uri = uris.nextElement().toString();

								if (accessible) {
									allowURIList.add( uri );
								} else {
									denyURIList.add( uri );
								}
							} while (uris.hasMoreElements() );
						} else {
							logMessage("No URIs. Skipping");
						}
					} else {
						/* function name is other than ACCESS */
						int type = PRIVILEGE_TYPE_NONE;

						// Example: application "Mail" gives boolean privileges, while
						// "iwt-Desktop" gives list privileges.
						if (applicationName.indexOf( "-" ) != -1) {
							type = PRIVILEGE_TYPE_LIST;
						} else {
							type = PRIVILEGE_TYPE_BOOLEAN;
						}

						logMessage("Application type: "+ type);

						if (type == PRIVILEGE_TYPE_BOOLEAN) {
							logMessage("Privilege type is boolean");
							// Example: application "Mail" with function "Send", allowed, is stored
							// as "mail-send-pv-ac-" with Boolean true.
							String privilege = applicationName + "-" + functionName + PRIVILEGE_BOOLEAN;
							privilegeList.put( privilege.toLowerCase(), new Boolean(accessible) );
							logMessage("Adding privilege: "+ privilege +", value: "+ accessible );
						} else if (type == PRIVILEGE_TYPE_LIST) {
							logMessage("Privilege type is list");

							Vector values = new Vector();

							String privilege = applicationName + (accessible ? PRIVILEGE_ALLOW : PRIVILEGE_DENY);
							logMessage("Retrieving privilege values for: "+ privilege);
							// The stored value is an Enumeration, which can be read only once. Its
							// old values are copied into a new Vector, the function is appended,
							// and a fresh Enumeration is stored. Example: "iwt-desktop-pv-al-"
							// holding "a", plus an allowed function "b", ends up holding "a" and
							// "b".
							Object temp = privilegeList.get( privilege.toLowerCase() );

							if (temp != null) {
								Enumeration enumeration = (Enumeration)temp;
								String val = null;
								while( enumeration.hasMoreElements() ) {
									val = enumeration.nextElement().toString();
									logMessage("Adding value: "+ val +", for privilege: "+ privilege);
									values.add( val );
								}
							} else {
								logMessage("Oops! Privilege does not hold any values");
							}

							logMessage("Adding the value: "+ functionName +", to the privilege: "+ privilege);
							values.add( functionName );

							if (privilege != null && values != null) {
								privilegeList.put( privilege.toLowerCase(), values.elements() );
							}
						}
 					}
				} while ( functions.hasMoreElements() );
			} else {
				logMessage("No functions for application: "+ applicationName);
			}
		} while( applications.hasMoreElements() );

		logMessage("Adding allow/deny URI list to the privilege list");
		// Both URI lists are always added, even when empty; convertPrivsToLDAPAttributes drops the
		// empty ones.
		if (allowURIList != null) {
			privilegeList.put( PORTAL_URI_PRIV_LIST + PRIVILEGE_ALLOW, allowURIList.elements() );
		}
		
		if (denyURIList != null) {
			privilegeList.put( PORTAL_URI_PRIV_LIST + PRIVILEGE_DENY, denyURIList.elements() );
		}

		
		return privilegeList;
	}

	/**
	* Gets the modification set to add, replace, or remove the user attributes.
	*
	* @return        LDAPModificationSet
	*/
	private LDAPModificationSet getModifications( Hashtable ctEntries, Hashtable profileEntries ) {
		logMessage("Calling getModifications");
		
		LDAPModificationSet modSet = new LDAPModificationSet();

		Enumeration ctKeys = ctEntries.keys();
		String key;
		if (ctKeys != null && ctKeys.hasMoreElements() ) {
			do {
				key = ctKeys.nextElement().toString();
				logMessage("ClearTrust entry key: "+ key);
				
				// Keys on both sides are lowercase, as produced by the convert methods and the
				// get-from-entry methods.
				if ( profileEntries.containsKey( key.toLowerCase() ) ) {
					logMessage("Profile server contains the key: "+ key);
					LDAPAttribute ctAttribute = (LDAPAttribute)ctEntries.get( key.toLowerCase() );
					if (ctAttribute != null) {
						// Removing the matched profile attribute keeps it out of the delete pass
						// below, so what remains afterwards are profile attributes that ClearTrust
						// no longer has. This changes the caller's table.
						LDAPAttribute profileAttribute = (LDAPAttribute)profileEntries.remove( key );
						if (profileAttribute == null) {
							// replace
							modSet.add( LDAPModification.REPLACE, ctAttribute );
						} else {
							Enumeration ctValues 		= ctAttribute.getStringValues();
							if (ctValues != null && ctValues.hasMoreElements() ) {
								modSet.add( LDAPModification.REPLACE, ctAttribute );
							} else {
								// remove attibute from profile server
								modSet.add( LDAPModification.DELETE, profileAttribute );
							}
						}
					}
				} else {
					logMessage("Profile server does not contain the key: "+ key);
					// Keys present only in ClearTrust are added. Example: ClearTrust {a-at, b-at}
					// and profile {b-at, c-at} give ADD a-at, REPLACE b-at and DELETE c-at.
					modSet.add( LDAPModification.ADD, (LDAPAttribute)ctEntries.get( key.toLowerCase() ) );
				}
			} while( ctKeys.hasMoreElements() );
		}

		logMessage("Checking for remaining profile keys");		
		Enumeration profileKeys = profileEntries.keys();
		if (profileKeys != null && profileKeys.hasMoreElements() ) {
			do {
				key = profileKeys.nextElement().toString();
				logMessage("Removing profile key: "+ key);		
				// Each leftover profile attribute is deleted together with the values read from
				// the entry.
				modSet.add( LDAPModification.DELETE, (LDAPAttribute)profileEntries.get( key.toLowerCase() ) );
			} while (profileKeys.hasMoreElements() );
		}

		return modSet;
	}

	/**
	* Logs the given message to the log file.
	*
	* @return        None
	*/
	private static void logMessage(String msg) {
		logMessage(msg, "Info");
	}
	
	/**
	* Logs the given message of a given type to the log file.
	*
	* @return        None
	*/
	private static void logMessage(String msg, String type) {
		// Messages go to the file only when debug is on and the stream is open; standard output
		// always receives them.
		if (debug && logStream != null) {
			logStream.println(new Date() +" - <CTAuthReplicator>: "+ msg);
		}
		System.out.println(new Date() +" - <CTAuthReplicator>: "+ msg);
	}
	
	/**
	 * Drains the given enumeration, logging each value, and returns a fresh enumeration over a
	 * copy, since the original cannot be read again. Null or empty input gives an empty
	 * enumeration.
	 */
	private Enumeration printEnumeration( Enumeration enumeration ) {
		if (enumeration == null || !enumeration.hasMoreElements() ) {
			return new Vector().elements();	
		}
		
		Vector vector = new Vector();
		String temp;
		do {
			temp = enumeration.nextElement().toString();
			vector.add( temp );
			logMessage("Value: "+ temp );
		} while( enumeration.hasMoreElements() );
		
		return vector.elements();
	}

	/**
	* Retrieves user data from ClearTrust database, gets iPlanet user profile data
	* from profile server and replicates the ClearTrust data onto the profile server.
	*
	* @return        None
	* @exception     CTAuthorizationException
	*/
	public void replicateUser( String user ) throws CTAuthorizationException {
		logMessage("Calling replicateUser");
		
		if (user == null) {
			logMessage("Invalid user");
			throw new CTAuthorizationException("Invalid user id");
		}
	
		try {
			// Must run before connecting, because the server, port and bind credentials come from
			// the properties it loads.
			doInit();

			connectToProfileServer();
			
			// A user unknown to ClearTrust throws here, before the profile server is changed.
			IUser ctUser			= getCTUser( user );
 			LDAPEntry userEntry		= doesUserExist( user );

			// Both tables use lowercase keys that match the keys read back from the profile entry,
			// and the comparison in getModifications depends on that match.
			Hashtable ctUserAttributes	= convertAttrsToLDAPAttributes( getUserAttributes( ctUser ) );

			Hashtable ctUserPrivileges	= convertPrivsToLDAPAttributes( getUserPrivileges( user ) );

			if (userEntry != null) {
				Hashtable profileAttributes	= getAttributesFromEntry( userEntry );
				Hashtable profilePrivileges	= getPrivilegesFromEntry( userEntry );

				LDAPModificationSet attrModSet = getModifications( ctUserAttributes, profileAttributes );
				LDAPModificationSet privModSet = getModifications( ctUserPrivileges, profilePrivileges );
				
				LDAPModification modification;
				
				// Attribute and privilege changes are merged into one set, so the entry is updated
				// with a single modify request.
				LDAPModificationSet modSet = new LDAPModificationSet();
				int i = 0;
				for (i = 0; i < attrModSet.size(); i++) {
					modification = attrModSet.elementAt(i);
					modSet.add( modification.getOp(), modification.getAttribute() );
				}
					
				for (i = 0; i < privModSet.size(); i++) {
					modification = privModSet.elementAt(i);
					modSet.add( modification.getOp(), modification.getAttribute() );
				}
					
				// When nothing differs, no request is sent to the server.
				if ( (attrModSet.size() + privModSet.size()) > 0 ) {
					modifyProfileUser( user, modSet );
				} else {
					logMessage("Nothing to modify");	
				}
				
			} else {
				logMessage("User does not exist in profile server. Creating");
				createProfileUser( user, ctUserAttributes, ctUserPrivileges );
			}
		} catch( Exception e ) {
			logMessage("Error: "+ e.getMessage() );
			e.printStackTrace();
			// Every failure, whether from LDAP, the APIs or the properties, surfaces as a
			// CTAuthorizationException that carries only the original message.
			throw new CTAuthorizationException( e.getMessage() );
		} finally {
			try {
				// Runs after both success and failure, so each call releases the connection it
				// opened.
				if (ldapConnection != null && ldapConnection.isConnected()) {
					ldapConnection.disconnect();
				}
			} catch (LDAPException e) {
				logMessage("Error disconnecting from profile server: "+ e.getMessage());
			}
		}
	}
}
