package zenvatia.portalserver.iplanet.common;

import com.iplanet.portalserver.auth.server.Login;
import com.iplanet.portalserver.auth.server.LoginException;

import java.util.Date;

import javax.servlet.http.Cookie;

import zenvatia.runtime.RuntimeAPI;

/**
* Base class of the ClearTrust login modules: reads their settings, gets the ClearTrust
* Runtime API, sets the ClearTrust cookie and hands the authenticated user to the portal.
*/
public abstract class ClearTrustLogin extends Login
{
	protected RuntimeAPI	runtimeAPI			= null;
	protected String		authenticatedUser	= null;
	protected boolean		ssoEnabled			= false;
	protected boolean		authorizeFromCT		= false;
	protected String		cookieName			= null;

	private String			authType			= null;

	public ClearTrustLogin( String authType ) throws LoginException {
		this.authType = authType;
		try {
			ssoEnabled		= CommonUtils.getBooleanProperty( "securecontrol.integration.portal.ssoenabled" );
			authorizeFromCT	= CommonUtils.getBooleanProperty( "securecontrol.integration.portal.authorizefromct" );
			cookieName		= CommonUtils.getStringProperty( "securecontrol.integration.portal.cookiename" );
			runtimeAPI		= CommonUtils.getRuntimeAPI( false );
		} catch (Exception e) {
			logMessage("Error initializing the module: "+ e.getMessage(), "Error");
			throw new LoginException("<ClearTrust PAM> Error initializing.\n"+ e.getMessage());
		}
	}

	/**
	* Returns the authenticated user; the portal calls it after the last screen.
	*/
	public String getUserTokenId() {
		return authenticatedUser;
	}

	/**
	* Sets the ClearTrust token as the SSO cookie, so other ClearTrust-protected servers know the user.
	*/
	protected void setCookie( String token ) {
		logMessage("Setting the cookie: "+ cookieName);
		Cookie cookie = new Cookie( cookieName, token );
		cookie.setPath( "/" );
		getHttpServletResponse().addCookie( cookie );
	}

	protected void logMessage( String msg ) {
		logMessage(msg, "Info");
	}

	protected void logMessage( String msg, String type ) {
		System.out.println(new Date() +" - <"+ authType +">: "+ msg);
	}
}
