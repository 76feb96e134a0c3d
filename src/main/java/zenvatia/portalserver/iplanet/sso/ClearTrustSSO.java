/*
 * Authenticates a portal login from a ClearTrust token passed as a request parameter. validate
 * reads the parameter named by cookieName, decodes its URL-encoded characters with
 * translateCookie, asks runtimeAPI for the token's SC_USER_ID value and stores it in
 * authenticatedUser. The token is then saved with setCookie and, when authorizeFromCT is set, the
 * user is replicated through CTReplicator. Each failure is logged and rethrown as a
 * LoginException, which ends the login.
 */
package zenvatia.portalserver.iplanet.sso;

import com.iplanet.portalserver.auth.server.LoginException;

import javax.servlet.http.HttpServletRequest;

import zenvatia.portalserver.iplanet.authorization.CTReplicator;
import zenvatia.portalserver.iplanet.common.ClearTrustLogin;
import zenvatia.portalserver.iplanet.exception.CTAuthorizationException;
import zenvatia.runtime.RuntimeAPIException;

public class ClearTrustSSO
    extends ClearTrustLogin
{

    public ClearTrustSSO()
        throws LoginException
    {
        super("SC_SSO");
    }

    public void validate()
        throws LoginException
    {

        logMessage("In validate method call for ClearTrust SSO Module");
        HttpServletRequest servletRequest = getHttpServletRequest();
        logMessage("Retrieving token from the URI");
        String cookie = servletRequest.getParameter(cookieName);

        // A missing parameter is rejected before decoding, since translateCookie would fail on a
        // null string.
        if(cookie == null)
        {
            logMessage("Cookie not found in the URI. Invalid request" , "Error");
            throw new LoginException("<ClearTrust SSO> ClearTrust token is not present");
        }

        cookie = translateCookie(cookie);

        try
        {
            authenticatedUser = runtimeAPI.getTokenValue(cookie, "SC_USER_ID");
        }
        catch(RuntimeAPIException e)
        {
            logMessage("Invalid token: " + e.getMessage() , "Error");
            e.printStackTrace();
            throw new LoginException("<ClearTrust SSO> Authentication failed.\n" + e.getMessage());
        }

        if(authenticatedUser == null)
        {
            logMessage("Invalid user. Could not validate the token" , "Error");
            throw new LoginException("<ClearTrust SSO> Invalid user. Retry login");
        }

        // Runs only after the token has yielded a user, so a rejected token is never stored.
        setCookie(cookie);

        if(authorizeFromCT)
        {
            try
            {
                logMessage("Replicating user: " + authenticatedUser);
                CTReplicator repl = new CTReplicator();
                repl.replicateUser(authenticatedUser);
            }
            catch(CTAuthorizationException e)
            {
                e.printStackTrace();
                logMessage("Error replicating user: " + e.getMessage());
                throw new LoginException(e.getMessage());
            }

        }
    }

    // Decodes the URL-encoded characters of the token; any remaining spaces become '+'.
    private String translateCookie(String cookie)
    {
        char[] map = {
            '/', '+', '=', ' '
        };
        for(int i = 0; i < map.length; i++)
        {
            // Integer.toHexString gives lowercase hex, so '/' (0x2f) is searched for as "%2f" and
            // ' ' (0x20) as "%20".
            String encodedChar = "%" + Integer.toHexString(map[i]);
            int index = cookie.indexOf(encodedChar);
            while(index != -1)
            {
                cookie = cookie.substring(0, index) + map[i] + cookie.substring(index + encodedChar.length());
                index = cookie.indexOf(encodedChar);
            }
        }

        // Every space, including ones just decoded from %20, ends up as '+'; for example "a%20b"
        // becomes "a+b".
        return cookie.replace(' ', '+');
    }
}
