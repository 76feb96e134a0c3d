/*
 * Checked exception raised when replicating a user fails; its message becomes the login error.
 */
package zenvatia.portalserver.iplanet.exception;

public class CTAuthorizationException
    extends Exception
{

    public CTAuthorizationException()
    {
    }

    public CTAuthorizationException(String msg)
    {
        super(msg);
    }
}
