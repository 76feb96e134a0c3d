/*
 * Runs a multi-step SecurID login against the ClearTrust runtime API, branching on the state
 * number that getCurrentState reports on each call to validate. State 1 sends the user id and
 * passcode, then moves to the new-PIN screen (2) or the next-code screen (3), or finishes at once.
 * States 2 and 3 send a new PIN or next code for the user id that state 1 stored in
 * authenticatedUser. Each success path ends in handleSuccessfulAuth. Any unexpected result or
 * runtime API error throws LoginException.
 */
package zenvatia.portalserver.iplanet.authentication;

import com.iplanet.portalserver.auth.server.LoginException;

import java.util.HashMap;
import java.util.Map;

import zenvatia.portalserver.iplanet.authorization.CTAuthReplicator;
import zenvatia.portalserver.iplanet.common.ClearTrustLogin;
import zenvatia.portalserver.iplanet.exception.CTAuthorizationException;

public class ClearTrustSecurID extends ClearTrustLogin {

	public ClearTrustSecurID() throws LoginException {
		super("SC_SECURID");
	}

	public void validate() throws LoginException {
		logMessage("Calling SecurID authentication");
		// The states handled below are the screen numbers this method passes to setNextScreen; 1
		// is the first submission.
		int currentState = getCurrentState();
		logMessage("Current state is: " + currentState);
		
		if (currentState == 1){
			String userID = getToken(1);
			
			logMessage("Request for authenticating user: " + userID + ", state: " + currentState);
			
			// The second token is sent under CREDENTIALS; states 2 and 3 put their own key in its
			// place.
			Map userMap = getUserMap(userID, "CREDENTIALS", 
					getToken(2), 
					getHttpServletRequest().getRemoteAddr());			
			
			logMessage("Authenticating user: " + userID);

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
			
			// The constant is the receiver, so a missing AUTHENTICATION_RESULT (null) matches no
			// branch and fails the login in the final else.
			if ("NEW_PIN_REQUIRED".equalsIgnoreCase(result)){
				logMessage("New pin required. Moving to second screen");
				setNextScreen(2);				
			}
			else if ("NEXT_CODE_REQUIRED".equalsIgnoreCase(result)){
				logMessage("Next code required. Moving to third screen");
				setNextScreen(3);
			}
			else if ("VALID_USER".equalsIgnoreCase(result)){
				// here is end of the sequence, nextScreen==-1
				setNextScreen(-1);
				handleSuccessfulAuth(userID, response);						
			}
			else{
				logMessage("Authentication failed: " + result, "Error");
				throw new LoginException("<ClearTrust PAM> Authentication failed.\n"+ result);				
			}
			
			// Set even when moving to screen 2 or 3, because those states get no user id token and
			// read authenticatedUser instead.
			authenticatedUser = userID;		
			
		}
		else if (currentState == 2){
			String newPin = getToken(1);
			String compPin = getToken(2);
			boolean wrongParam = false;
			// parseInt rejects non-digit input, and a null token also throws
			// NumberFormatException, so wrongParam is already true before the null checks run.
			// Example: "1234"/"1234" passes; "12a4" is rejected, and so is a mismatch such as
			// "1234"/"1235". "123456789" parses but fails the length limit of 8.
			try{
				Integer.parseInt(newPin);
				Integer.parseInt(compPin);
			}
			catch (NumberFormatException nfe){
				wrongParam = true;
			}
			
			if (	(newPin == null) || 
					(compPin == null) ||
					(newPin.length() > 8) ||
					!newPin.equalsIgnoreCase(compPin) ||
					wrongParam){
				
				String msg = "Invalid new pin or new pins does not match";
				logMessage(msg, "Error");
				throw new LoginException("<ClearTrust PAM> " + msg);		
			}
			
			logMessage("Request for authenticating user: " + authenticatedUser + ", state: " + currentState);			

			// The new PIN replaces CREDENTIALS in the request for the same user.
			Map userMap = getUserMap(authenticatedUser, "SC_SECURID_NEW_PIN", newPin, 
					 getHttpServletRequest().getRemoteAddr());
			
			logMessage("Authenticating user: " + authenticatedUser);				
			
			Map response = new HashMap();
			try {			
				//attempt to authenticate user
				response = runtimeAPI.authenticate(userMap);
			} catch (Exception e) {
				logMessage("Error authenticating user and new pin information\n" +
				e.getMessage(), "Error");
				e.printStackTrace();
				throw new LoginException("<ClearTrust PAM> Error authenticating.\n" +
				e.getMessage());
			}
			
			String result = (String) response.get("AUTHENTICATION_RESULT");
			logMessage("Authentication result for user \"" + authenticatedUser + "\": " + result);
			
			// After a PIN change the server may still ask for the next code. Any other result,
			// including NEW_PIN_REQUIRED, fails the login.
			if ("NEXT_CODE_REQUIRED".equalsIgnoreCase(result)){
				logMessage("Next code required. Moving to third screen");
				setNextScreen(3);
			}
			else if ("VALID_USER".equalsIgnoreCase(result) ||
					"NEW_PIN_ACCEPTED".equalsIgnoreCase(result)){
				
				setNextScreen(-1);
				handleSuccessfulAuth(authenticatedUser, response);						
			}
			else{
				logMessage("Authentication failed: " + result, "Error");
				throw new LoginException("<ClearTrust PAM> Authentication failed.\n"+ result);				
			}
		}
		else if (currentState == 3){
			
			logMessage("Request for authenticating user: " + authenticatedUser + ", state: " + currentState);			

			// The single token on this screen is sent as the next code.
			Map userMap = getUserMap(authenticatedUser, "SC_SECURID_NEXT_CODE", getToken(1), 
					getHttpServletRequest().getRemoteAddr());
			
			logMessage("Authenticating user: " + authenticatedUser);

			Map response = new HashMap();
			try {			
				//attempt to authenticate user
				response = runtimeAPI.authenticate(userMap);
			} catch (Exception e) {
				logMessage("Error authenticating user and new pin information\n" +
				e.getMessage(), "Error");
				e.printStackTrace();
				throw new LoginException("<ClearTrust PAM> Error authenticating.\n" +
				e.getMessage());
			}
			
			String result = (String) response.get("AUTHENTICATION_RESULT");
			logMessage("Authentication result for user \"" + authenticatedUser + "\": " + result);
			
			// State 3 can go back to screen 2, so the two screens can follow each other until one
			// ends in success or failure.
			if ("NEW_PIN_REQUIRED".equalsIgnoreCase(result)){
				logMessage("New pin required. Moving to second screen");
				setNextScreen(2);				
			}			
			else if ("VALID_USER".equalsIgnoreCase(result) ||
					"NEXT_CODE_ACCEPTED".equalsIgnoreCase(result)){
				setNextScreen(-1);
				handleSuccessfulAuth(authenticatedUser, response);						
			}
			else{
				logMessage("Authentication failed: " + result, "Error");
				throw new LoginException("<ClearTrust PAM> Authentication failed.\n"+ result);				
			}			
		}
		else{
			// Any state other than 1, 2 or 3 ends the login with an error.
			String msg = "Invalid state: " + currentState;
			logMessage(msg, "Error");
			throw new LoginException("<ClearTrust PAM> " + msg);			
		}		
		
	}
	
	/**
	 * Builds the request map that all three states send. Only the key/value pair changes:
	 * CREDENTIALS, SC_SECURID_NEW_PIN or SC_SECURID_NEXT_CODE.
	 */
	private Map getUserMap(String userID, String key, String value, String ip){
		Map userMap = new HashMap();
		userMap.put("SC_USER_ID", userID);
		userMap.put(key, value);
		userMap.put("AUTHENTICATION_TYPE", "SC_SECURID");
		// IP address of users browser
		userMap.put("SC_END_USER_IP", ip);
		userMap.put("SC_IS_VALID", "true");
		
		return userMap;
	}
	
	/**
	 * With ssoEnabled, a missing SC_TOKEN only logs an error and the login still succeeds. A
	 * replication failure becomes a LoginException, so the login fails even though ClearTrust
	 * accepted the user.
	 */
	private void handleSuccessfulAuth (String userID, Map response) throws LoginException{
		
		logMessage("Authentication succeeded for user: " + userID);
		authenticatedUser = userID;
		//set user's ClearTrust cookie
		if (ssoEnabled) {
			String cookie = (String) response.get("SC_TOKEN");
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
				CTAuthReplicator repl = new CTAuthReplicator();
				repl.replicateUser(authenticatedUser);
			} catch (CTAuthorizationException e) {
				e.printStackTrace();
				logMessage("Error replicating user: " + e.getMessage());
				throw new LoginException(e.getMessage());
			}				
		}
	}
}
