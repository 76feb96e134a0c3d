package zenvatia.portalserver.iplanet.authentication;

import com.iplanet.portalserver.auth.server.LoginException;

import java.util.HashMap;
import java.util.Map;

import zenvatia.portalserver.iplanet.authorization.CTAuthReplicator;
import zenvatia.portalserver.iplanet.common.ClearTrustLogin;
import zenvatia.portalserver.iplanet.exception.CTAuthorizationException;

/**
 * LDAP login through ClearTrust. The login name may be a plain user id or a full DN.
 */
public class ClearTrustLDAP extends ClearTrustLogin {

	public ClearTrustLDAP() throws LoginException {
		super("SC_LDAP");
	}
	
	public void validate() throws LoginException {
		logMessage("Calling LDAP authentication");
		// get user id from request
		String userID = getToken(1);
		
		logMessage("Request for authenticating user: " + userID);

		// add authentication type and password from session to User Map
		Map userMap = new HashMap();
		// A DN is sent under SC_USER_DN instead of SC_USER_ID, so the choice made by isUserID
		// decides which key ClearTrust sees.
		if (isUserID(userID))	
			userMap.put("SC_USER_ID", userID);
		else
			userMap.put("SC_USER_DN", userID);
		userMap.put("CREDENTIALS", getToken(2));
		userMap.put("AUTHENTICATION_TYPE", "SC_LDAP");
		// IP address of users browser
		userMap.put("SC_END_USER_IP", getHttpServletRequest().getRemoteAddr());
		userMap.put("SC_IS_VALID", "true");

		Map response = new HashMap();				
		try {			
			//attempt to authenticate user
			response = runtimeAPI.authenticate(userMap);
		} catch (Exception e) {
			logMessage("Error authenticating user and password information\n" +
			e.getMessage(), "Error");
			e.printStackTrace();
			throw new LoginException("<ClearTrust PAM> Error authenticating.\n" +
			e.getMessage());
		}  			
		
		String result = (String) response.get("AUTHENTICATION_RESULT");
		logMessage("Authentication result for user \"" + userID + "\": " + result);
		
		// reject the login unless ClearTrust reports a valid user
		if (!result.equals("VALID_USER")){
			logMessage("Authentication failed: " + result, "Error");
			throw new LoginException("<ClearTrust PAM> Authentication failed.\n"+ result);
		}
		
		//store authenticated user
		//the login may be a user DN, so extract the user id from it
		if (isUserID(userID))
			authenticatedUser = userID;
		else{
			// The user id is the value of the first attribute. "uid=jdoe, ou=People" gives "jdoe",
			// and with no comma "cn=jdoe" also gives "jdoe". A name with only a space, "j doe",
			// has no '=', so it is kept whole.
			int end = userID.indexOf(",");
			String auxUserID = userID.substring(userID.indexOf("=")+1, end == -1 ? userID.length() : end);
			authenticatedUser = auxUserID.trim();
		}
		//set user's ClearTrust cookie
		if (ssoEnabled) {
			String cookie = (String) response.get("SC_TOKEN");
			// A missing token is only logged, so the login still succeeds without the SSO cookie.
			if (cookie != null)
				super.setCookie(cookie);
			else{
				String msg = "Invalid token returned by the Runtime API";
				logMessage(msg, "Error");
			} 		
		}
		   
		// propagate roles from Cleartrust if option enabling it is selected
		if (authorizeFromCT){
			//check if user has ClearTrust role, add if necessary
			try {
				logMessage("Replicating user: " + authenticatedUser);
				// Replication uses the extracted id, not the DN that was typed in.
				CTAuthReplicator repl = new CTAuthReplicator();
				repl.replicateUser(authenticatedUser);
			} catch (CTAuthorizationException e) {
				e.printStackTrace();
				logMessage("Error replicating user: " + e.getMessage());
				throw new LoginException(e.getMessage());
			}				
		}		 		
	}
	
	/**
	 * A value with no space, comma or '=' is a plain user id. Any one of these marks it as a DN,
	 * so "j doe" counts as a DN.
	 */
	private boolean isUserID(String userID){
		if (	(userID.indexOf(' ') == -1) &&
				(userID.indexOf(',') == -1) &&
				(userID.indexOf('=') == -1)  ) {			
			return true;
		}
		return false;		
	}
}
